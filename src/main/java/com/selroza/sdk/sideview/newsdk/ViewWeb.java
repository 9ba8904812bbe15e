/*
 * A web page under a dark title bar. The constructor loads the given URL into a WebView with
 * JavaScript switched on. Back is handed to the caller's CallBack with this page's view instead of
 * the page removing itself, so without a CallBack, back does nothing.
 */
package com.selroza.sdk.sideview.newsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.MResource;

/**
 * 概述：标题栏 + WebView 的网页页。
 */
public class ViewWeb {
    public LinearLayout containerView;
    private CallBack callback;

    @SuppressLint("SetJavaScriptEnabled")
    ViewWeb(Context context, String title, String url) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = (LinearLayout) inflater.inflate(MResource.getIdByName(context, "layout",
                "view_web"), null);
        AppUtil.initTitleDark(context, containerView, title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback field is read at click time, so a setCallBack call after
                // getInstance still takes effect.
                if (callback != null) {
                    callback.back(containerView);
                }
            }
        });
        WebView webView = (WebView) containerView.findViewById(MResource.getIdByName(context, "id", "wv_content"));
        // 协议与账单页是单页应用，需要 JavaScript；链接留在本页打开
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Loading starts inside the constructor, before the caller has any chance to set a
        // CallBack.
        webView.loadUrl(url);
    }

    public static ViewWeb getInstance(Context context, String title, String url) {
        return new ViewWeb(context, title, url);
    }

    public ViewWeb setCallBack(CallBack callback) {
        this.callback = callback;
        return this;
    }

    public interface CallBack {
        void back(View view);
    }
}
