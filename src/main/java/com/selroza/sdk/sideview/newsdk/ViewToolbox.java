package com.selroza.sdk.sideview.newsdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.MResource;

/**
 * Shared stand-in page of the five toolbox tiles (layout view_toolbox). The tools' engines need
 * the device and are not rebuilt: the page shows the tile's title and whether the tool is switched
 * on in gameInfo; back removes it from ViewHome.
 */
abstract class ViewToolbox {
    public LinearLayout containerView;
    private final String title;
    private final TextView tv_toolbox_state;

    ViewToolbox(Context context, String title) {
        this.title = title;
        containerView = (LinearLayout) LayoutInflater.from(context).inflate(
                MResource.getIdByName(context, "layout", "view_toolbox"), null);
        AppUtil.initTitleDark(context, containerView, title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHome.instance.removeView(containerView);
            }
        });
        tv_toolbox_state = (TextView) containerView.findViewById(
                MResource.getIdByName(context, "id", "tv_toolbox_state"));
        refreshState();
    }

    /** The tool's switch in gameInfo. */
    abstract boolean switchedOn();

    /** Re-reads the switch. */
    void refreshState() {
        tv_toolbox_state.setText(title + (switchedOn() ? "：本游戏已开启" : "：本游戏未开启")
                + "\n该工具需要设备上的引擎，本版本未提供。");
    }
}
