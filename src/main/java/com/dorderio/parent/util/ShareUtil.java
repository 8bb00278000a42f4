/*
 * Reads, writes and removes string values in one private SharedPreferences file named
 * "share_data".
 */
package com.dorderio.parent.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的共享参数（SharedPreferences）读写
 */
public class ShareUtil {

    private static final String NAME = "share_data";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // Returns null when the key has never been written or was removed.
        return getPreferences(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so no success result
        // comes back.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
