/*
 * Thin wrappers over the app's default SharedPreferences: one getter and one setter each for
 * strings and longs, under a key the caller supplies.
 */
package com.calnotro.tessar.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 读写应用默认的 SharedPreferences
 */
public class PreferenceUtil {

    // 未设置时返回 ""
    public static String getFromDefault(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * Reading a key that holds a string through this overload throws ClassCastException, so each
     * key must keep one type.
     */
    public static long getFromDefault(Context context, String key, long defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defValue);
    }

    public static void setToDefault(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following get in
        // the same process already sees the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void setToDefault(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }
}
