/*
 * Adds the device's ANDROID_ID to an outgoing JSON object under "AndroidId" only while the
 * isAgreePrivacy flag in SharedPrefs is true; otherwise the object is left unchanged.
 */
package com.selroza.sdk.util;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 仅在玩家同意隐私政策后才上报 AndroidId
 */
public class DeviceIdentifierPolicy {
    public static void putAndroidIdIfEnabled(JSONObject json, Context context) throws JSONException {
        if (SharedPrefs.getValue(context, "isAgreePrivacy", false)) {
            json.put("AndroidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
    }
}
