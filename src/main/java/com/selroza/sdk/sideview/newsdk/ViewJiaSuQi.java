package com.selroza.sdk.sideview.newsdk;

import android.content.Context;

import com.selroza.sdk.WancmsSDKAppService;

/**
 * Game speed tile: a stand-in page. The speed engine needs the device and is not rebuilt; the
 * page only says whether the tool is switched on in gameInfo.
 */
public class ViewJiaSuQi extends ViewToolbox {

    ViewJiaSuQi(Context context) {
        super(context, "加速器");
    }

    public static ViewJiaSuQi getInstance(Context context) {
        return new ViewJiaSuQi(context);
    }

    @Override
    boolean switchedOn() {
        return WancmsSDKAppService.gameInfo.toolboxSpeedEnabled;
    }

    public ViewJiaSuQi initSpeed() {
        refreshState();
        return this;
    }
}
