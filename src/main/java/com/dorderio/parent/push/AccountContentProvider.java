package com.dorderio.parent.push;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The content authority that AccountLiveService's sync adapter is declared for. It holds no data:
 * a sync run only notifies CONTENT_URI (see res/xml/sync_adapter.xml and the manifest).
 */
public class AccountContentProvider extends ContentProvider {

    /**
     * Has to stay equal to the authority the manifest and sync adapter XML declare.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.dorderio.parent.account.provider");

    @Override
    public boolean onCreate() {
        // There is nothing to load. Returning true reports the provider as ready.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns null rather than an empty cursor, so callers must handle null. Writes change
        // nothing: insert gives null, and delete and update report 0 rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
