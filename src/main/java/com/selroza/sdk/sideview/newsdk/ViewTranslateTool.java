package com.selroza.sdk.sideview.newsdk;

import android.content.Context;

import com.selroza.sdk.WancmsSDKAppService;

/**
 * Screen translation tile: a stand-in page. The translation engine needs the device and is not
 * rebuilt; the page only says whether the tool is switched on in gameInfo.
 */
public class ViewTranslateTool extends ViewToolbox {
    /** The page last opened; AiquTranslateBridge closes it when the float is hidden. */
    public static ViewTranslateTool current;

    ViewTranslateTool(Context context) {
        super(context, "翻译");
    }

    public static ViewTranslateTool getInstance(Context context) {
        current = new ViewTranslateTool(context);
        return current;
    }

    @Override
    boolean switchedOn() {
        return WancmsSDKAppService.gameInfo.toolboxTranslateEnabled;
    }
}
