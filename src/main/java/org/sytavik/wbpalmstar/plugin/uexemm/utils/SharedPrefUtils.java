/*
 * Wraps private SharedPreferences files, chosen by name, for string and boolean values; each put
 * writes synchronously before it returns.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;

/**
 * Private shared preferences; every write is committed at once.
 */
public class SharedPrefUtils {

    /**
     * A missing key reads as empty text.
     */
    public static String getString(Context context, String name, String key) {
        return getString(context, name, key, "");
    }

    public static String getString(Context context, String name, String key, String defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String name, String key, String value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * If the key is stored under another type, getBoolean throws ClassCastException, as
     * SharedPreferences does.
     */
    public static boolean getBoolean(Context context, String name, String key, boolean defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
