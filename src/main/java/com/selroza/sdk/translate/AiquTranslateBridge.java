/*
 * Closes the most recently opened translation tool page when the host's floating window hides.
 */
package com.selroza.sdk.translate;

import com.selroza.sdk.sideview.newsdk.ViewHome;
import com.selroza.sdk.sideview.newsdk.ViewTranslateTool;

/**
 * 概述：宿主悬浮窗隐藏时关闭翻译工具的页面（翻译工具本身是替身页，见 ViewTranslateTool）。
 */
public class AiquTranslateBridge {

    public static void onHostFloatHidden() {
        ViewTranslateTool page = ViewTranslateTool.current;
        // The field is cleared before removal, so a repeated call finds nothing and does nothing.
        ViewTranslateTool.current = null;
        if (page != null && ViewHome.instance != null) {
            ViewHome.instance.removeView(page.containerView);
        }
    }
}
