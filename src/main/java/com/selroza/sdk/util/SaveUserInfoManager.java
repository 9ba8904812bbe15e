/*
 * Stores strings in the private "wancms_user" preferences file through the application context.
 * get returns "" for a missing key, and save and remove write asynchronously with apply().
 */
package com.selroza.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveUserInfoManager {
    private final SharedPreferences prefs;

    private SaveUserInfoManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("wancms_user", Context.MODE_PRIVATE);
    }

    public static SaveUserInfoManager getInstance(Context context) {
        // Returns a new wrapper on each call.
        return new SaveUserInfoManager(context);
    }

    public String get(String key) {
        return prefs.getString(key, "");
    }

    public void save(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
