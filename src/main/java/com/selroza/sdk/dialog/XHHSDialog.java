/*
 * Builds a dialog from the dialog_xhhs layout, looking up each resource by name through MResource,
 * so the layout needs tv_message and tv_sure. The button does not dismiss the dialog itself;
 * closing it is left to the sure() implementation.
 */
package com.selroza.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selroza.sdk.sideview.WindowHomePage;
import com.selroza.sdk.util.MResource;

/**
 * 概述：提示弹窗（防沉迷/账号限制），显示消息，唯一的按钮调用 sure()。
 */
public class XHHSDialog extends Dialog {

    public XHHSDialog(Context context, final WindowHomePage.TipsLinener linener, String message) {
        super(context, MResource.getIdByName(context, "style", "customDialog"));
        setContentView(MResource.getIdByName(context, "layout", "dialog_xhhs"));
        ((TextView) findViewById(MResource.getIdByName(context, "id", "tv_message"))).setText(message);
        findViewById(MResource.getIdByName(context, "id", "tv_sure")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // linener is captured as final, and it is first used here, so a null listener goes
                // unnoticed until the button is tapped.
                linener.sure();
            }
        });
    }
}
