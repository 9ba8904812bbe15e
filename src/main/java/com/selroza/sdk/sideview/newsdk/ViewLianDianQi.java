package com.selroza.sdk.sideview.newsdk;

import android.content.Context;

import com.selroza.sdk.WancmsSDKAppService;

/**
 * Auto-clicker tile: a stand-in page. The clicker's engine needs the device and is not rebuilt;
 * the page only says whether the tool is switched on in gameInfo.
 */
public class ViewLianDianQi extends ViewToolbox {

    ViewLianDianQi(Context context) {
        super(context, "连点器");
    }

    public static ViewLianDianQi getInstance(Context context) {
        return new ViewLianDianQi(context);
    }

    @Override
    boolean switchedOn() {
        return WancmsSDKAppService.gameInfo.toolboxClickEnabled;
    }

    public void getAllData() {
        refreshState();
    }
}
