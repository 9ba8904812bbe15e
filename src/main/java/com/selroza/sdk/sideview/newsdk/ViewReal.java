/*
 * A real-name verification page for the floating window that reuses ViewLoginIdentify's view and
 * forwards its callbacks. back passes through unchanged, and onBindSuccess becomes setIsRz on this
 * class's CallBack. Both are skipped while no CallBack is set.
 */
package com.selroza.sdk.sideview.newsdk;

import android.content.Context;
import android.view.View;

import com.selroza.sdk.view.login.ViewLoginIdentify;

/**
 * 概述：悬浮窗的实名认证页，与登录窗口的 ViewLoginIdentify 共用布局和接口。
 */
public class ViewReal {
    public View containerView;
    private CallBack callBack;

    ViewReal(Context context) {
        // The anonymous callback reads the callBack field when it fires, so setCallBack can be
        // called after construction and still takes effect.
        containerView = ViewLoginIdentify.getInstance(context).setCallBack(new ViewLoginIdentify.CallBack() {
            @Override
            public void back(View view) {
                if (callBack != null) {
                    callBack.back(view);
                }
            }

            @Override
            public void onBindSuccess(View view, boolean isRz) {
                if (callBack != null) {
                    callBack.setIsRz(view, isRz);
                }
            }
        }).containerView;
        // 叠在其他页面上时不让点击穿透
        containerView.setClickable(true);
    }

    public static ViewReal getInstance(Context context) {
        return new ViewReal(context);
    }

    public ViewReal setCallBack(CallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public interface CallBack {
        void back(View view);

        void setIsRz(View view, boolean isRz);
    }
}
