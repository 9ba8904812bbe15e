/*
 * Writes debug-level log lines tagged "sdk", but only while UConstants.isdebug is true.
 */
package com.selroza.sdk.util;

import android.util.Log;

public class Logger {
    public static void msg(String msg) {
        if (UConstants.isdebug) {
            Log.d("sdk", msg);
        }
    }
}
