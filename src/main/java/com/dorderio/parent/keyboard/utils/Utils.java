/*
 * Keeps one boolean flag in the private preferences file emoticons_keyboard. It reads false until
 * setIsInitDb stores a value, and both methods go through the application context.
 */
package com.dorderio.parent.keyboard.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记录表情数据库是否已经写入。
 */
public class Utils {
    private static final String PREFS_NAME = "emoticons_keyboard";
    private static final String KEY_INIT_DB = "isInitDb";

    public static boolean isInitDb(Context context) {
        return prefs(context).getBoolean(KEY_INIT_DB, false);
    }

    public static void setIsInitDb(Context context, boolean isInitDb) {
        // commit writes synchronously, so a read made right after this call sees the new value.
        prefs(context).edit().putBoolean(KEY_INIT_DB, isInitDb).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
