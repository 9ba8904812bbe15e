/*
 * Reads and writes booleans and strings in the private "wancms_sdk" preferences file, which is
 * separate from SaveUserInfoManager's "wancms_user". Writes use apply(), so they return before
 * reaching disk.
 */
package com.selroza.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("wancms_sdk", Context.MODE_PRIVATE);
    }

    /**
     * The boolean and string overloads share one key space; reading a key stored as the other type
     * throws ClassCastException.
     */
    public static boolean getValue(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static String getValue(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putValue(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
