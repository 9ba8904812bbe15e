package com.selroza.sdk.sideview.newsdk;

/*
 * Paying (buying platform coins) goes through a billing service that is not part of this SDK and
 * is not rebuilt: this page only shows the balance and says so.
 */

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.MResource;

/**
 * 概述：平台币页，显示平台币余额。
 */
public class ViewChargePtb {
    public LinearLayout containerView;
    private TextView tv_ptb;

    ViewChargePtb(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = (LinearLayout) inflater.inflate(MResource.getIdByName(context, "layout",
                "view_charge_ptb"), null);
        AppUtil.initTitleDark(context, containerView, "平台币", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHome.instance.removeView(containerView);
            }
        });
        tv_ptb = (TextView) containerView.findViewById(MResource.getIdByName(context, "id", "tv_ptb"));
        ((TextView) containerView.findViewById(MResource.getIdByName(context, "id", "tv_charge_tip")))
                .setText("充值需要接入支付服务，本版本未提供充值功能。");
    }

    public static ViewChargePtb getInstance(Context context) {
        return new ViewChargePtb(context);
    }

    public ViewChargePtb setMoney(double money) {
        tv_ptb.setText("平台币余额: " + money);
        return this;
    }
}
