/*
 * Looks up a resource id by type and name in the app's own package; Android returns 0 when nothing
 * matches.
 */
package com.selroza.sdk.util;

import android.content.Context;

public class MResource {
    public static int getIdByName(Context context, String className, String name) {
        return context.getResources().getIdentifier(name, className, context.getPackageName());
    }
}
