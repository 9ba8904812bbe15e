/*
 * Converts dp to pixels and caps screen dimensions at 375dp.
 */
package com.selroza.sdk.util;

import android.content.Context;

public class DimensionUtil {
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 375dp at density 3.0 gives
        // 1125.5, cast to 1125.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 屏幕宽度，最多 375dp */
    public static int getWidthWithMin375(Context context) {
        // Despite the name, this is a cap: a 1080 px width at density 3.0 gives min(1080, 1125) =
        // 1080.
        return Math.min(context.getResources().getDisplayMetrics().widthPixels, dip2px(context, 375));
    }

    /** 屏幕高度，最多 375dp */
    public static int getHeightWithMin375(Context context) {
        return Math.min(context.getResources().getDisplayMetrics().heightPixels, dip2px(context, 375));
    }
}
