package com.selroza.sdk.sideview.newsdk;

import android.content.Context;

import com.selroza.sdk.WancmsSDKAppService;

/**
 * Network accelerator tile: a stand-in page. The accelerator's engine needs the device and is not
 * rebuilt; the page only says whether the tool is switched on in gameInfo.
 */
public class ViewNetworkAccel extends ViewToolbox {

    ViewNetworkAccel(Context context) {
        super(context, "网络");
    }

    public static ViewNetworkAccel getInstance(Context context) {
        return new ViewNetworkAccel(context);
    }

    @Override
    boolean switchedOn() {
        return WancmsSDKAppService.gameInfo.toolboxNetworkEnabled;
    }
}
