package com.selroza.sdk.sideview.newsdk;

import android.content.Context;

import com.selroza.sdk.WancmsSDKAppService;

/**
 * Screen recorder tile: a stand-in page. The recorder's engine needs the device and is not
 * rebuilt; the page only says whether the tool is switched on in gameInfo.
 */
public class ViewLuPing extends ViewToolbox {

    ViewLuPing(Context context) {
        super(context, "视频录制");
    }

    public static ViewLuPing getInstance(Context context) {
        return new ViewLuPing(context);
    }

    @Override
    boolean switchedOn() {
        return WancmsSDKAppService.gameInfo.toolboxRecordEnabled;
    }

    public void getAllData() {
        refreshState();
    }
}
