/*
 * getInstance attaches callbacks to ViewReal's form and returns its containerView, leaving the
 * caller to place it in a window. The isRz value that ViewReal reports is not passed on, so the
 * caller learns only that the page closed.
 */
package com.selroza.sdk.sideview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.selroza.sdk.domain.HamePageMessage;
import com.selroza.sdk.sideview.newsdk.ViewReal;

/**
 * 概述：侧边窗口的实名认证页（ViewReal 的表单），返回或认证成功后移除自己并通知 sendMessage(false)。
 */
public class WindowReal {

    public static View getInstance(Context context, final HamePageMessage hamePageMessage) {
        return ViewReal.getInstance(context).setCallBack(new ViewReal.CallBack() {
            @Override
            public void back(View view) {
                close(view, hamePageMessage);
            }

            @Override
            public void setIsRz(View view, boolean isRz) {
                close(view, hamePageMessage);
            }
        }).containerView;
    }

    private static void close(View view, HamePageMessage hamePageMessage) {
        // Also works for a view that was never attached: the removal is skipped and the message is
        // still sent. A null hamePageMessage just skips the notice.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (hamePageMessage != null) {
            hamePageMessage.sendMessage(false);
        }
    }
}
