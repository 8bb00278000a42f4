package com.photoselector.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for the PhotoSelector library module (not served by any registry): starts activities
 * (with or without a result) and turns a picture's Uri into a file path.
 */
public class CommonUtils {

    public static void launchActivity(Context context, Class<?> activity) {
        Intent intent = new Intent(context, activity);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchActivity(Fragment fragment, Class<?> activity) {
        fragment.startActivity(new Intent(fragment.getActivity(), activity));
    }

    /** Starts the activity with one string extra. */
    public static void launchActivity(Activity context, Class<?> activity, String key, String value) {
        Intent intent = new Intent(context, activity);
        intent.putExtra(key, value);
        context.startActivity(intent);
    }

    public static void launchActivityForResult(Activity context, Intent intent, int requestCode) {
        context.startActivityForResult(intent, requestCode);
    }

    public static void launchActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void launchActivityForResult(Activity context, Class<?> activity, int requestCode) {
        context.startActivityForResult(new Intent(context, activity), requestCode);
    }

    /**
     * The file path of a picture: a file Uri's path, or a content Uri's data column; null when
     * the Uri is null or the provider gives no path.
     */
    public static String query(Context context, Uri uri) {
        if (uri == null) return null;
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) return null;
        try {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }
}
