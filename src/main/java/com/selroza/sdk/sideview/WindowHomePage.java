package com.selroza.sdk.sideview;

import android.view.View;

/**
 * 概述：往已打开的侧边窗口上叠加页面。
 */
public class WindowHomePage {

    /**
     * Puts the view over the open side window; does nothing when none is open.
     */
    public static void addView(View view) {
        if (WindowHomePageNew.instance != null && WindowHomePageNew.instance.isShowing()) {
            WindowHomePageNew.instance.addOverlayView(view);
        }
    }

    public interface TipsLinener {
        void sure();
    }
}
