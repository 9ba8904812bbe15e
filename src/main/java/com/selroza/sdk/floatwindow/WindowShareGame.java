/*
 * Shows a dialog for sharing the game, filled from the shareGameUrl and shareGameImage fields of
 * gameInfo. The link text and the copy button both use the url read when the window opens. When an
 * image is present, it is loaded into iv_qrcode after the dialog is built. getInstance returns a
 * new object each time, so each showWindow call makes its own dialog.
 */
package com.selroza.sdk.floatwindow;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.CommonDialog;
import com.selroza.sdk.util.CopyUtil;
import com.selroza.sdk.util.MResource;

/**
 * 概述：分享游戏弹窗：分享链接、二维码和复制链接按钮。
 */
public class WindowShareGame {
    private Context mContext;

    private WindowShareGame(Context context) {
        mContext = context;
    }

    public static WindowShareGame getInstance(Context context) {
        // No instance is kept; each call wraps the context in a new object.
        return new WindowShareGame(context);
    }

    public void showWindow() {
        // Read once and captured, so a later change to shareGameUrl does not reach a dialog that
        // is already open.
        final String url = WancmsSDKAppService.gameInfo.shareGameUrl;
        CommonDialog dialog = CommonDialog.with(mContext)
                .setContentView(MResource.getIdByName(mContext, "layout", "window_share_game"))
                .setBackgroundDimAmount(0.3f)
                .setText(MResource.getIdByName(mContext, "id", "tv_share_url"), url)
                .setOnClickListener(MResource.getIdByName(mContext, "id", "tv_copy"),
                        new CommonDialog.OnClickListener() {
                            @Override
                            public void onClick(CommonDialog dialog, View v) {
                                // Copies without the helper's own toast, then shows one fixed
                                // message in its place.
                                CopyUtil.copyWithNoToast(mContext, url);
                                Toast.makeText(mContext, "链接已复制", Toast.LENGTH_SHORT).show();
                            }
                        })
                .setOnClickListener(MResource.getIdByName(mContext, "id", "tv_close"),
                        new CommonDialog.OnClickListener() {
                            @Override
                            public void onClick(CommonDialog dialog, View v) {
                                dialog.cancel();
                            }
                        });
        String image = WancmsSDKAppService.gameInfo.shareGameImage;
        // A null or empty image leaves iv_qrcode untouched. The view is found through
        // dialog.window because it lives in the dialog's own window.
        if (!TextUtils.isEmpty(image)) {
            ImageView iv_qrcode = (ImageView) dialog.window.findViewById(
                    MResource.getIdByName(mContext, "id", "iv_qrcode"));
            AppUtil.loadImage(image, iv_qrcode, 0);
        }
    }
}
