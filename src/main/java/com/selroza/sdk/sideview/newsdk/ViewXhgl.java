/*
 * Lists the current user's sub-accounts for this game by nickname. The constructor inflates the
 * page, wires back to remove the page from ViewHome and calls getTrumpet at once. The background
 * task sends the username with the game, agent and app ids. On the main thread, the reply either
 * shows a toast or fills ll_xhgl with one row per entry through addLine.
 */
package com.selroza.sdk.sideview.newsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.domain.TrumpetResult;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.DimensionUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 概述：小号管理页，按昵称列出本账号在本游戏的小号。
 */
public class ViewXhgl {
    private Context mContext;
    public LinearLayout containerView;
    private LinearLayout ll_xhgl;

    ViewXhgl(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = (LinearLayout) inflater.inflate(MResource.getIdByName(mContext, "layout",
                "view_xhgl"), null);
        AppUtil.initTitleDark(mContext, containerView, "小号管理", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHome.instance.removeView(containerView);
            }
        });
        ll_xhgl = (LinearLayout) containerView.findViewById(MResource.getIdByName(mContext, "id", "ll_xhgl"));
        getTrumpet();
    }

    public static ViewXhgl getInstance(Context context) {
        return new ViewXhgl(context);
    }

    private void getTrumpet() {
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("z", WancmsSDKAppService.userinfo.username);
                    obj.put("c", WancmsSDKAppService.gameid);
                    obj.put("e", WancmsSDKAppService.agentid);
                    obj.put("f", WancmsSDKAppService.appid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return GetDataImpl.getInstance(mContext).gettrumpet(obj.toString());
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                // Here success is the string "1" from result.datas, not the int code the other
                // pages check. Any other value shows the server's message, or a default text when
                // it is empty, and leaves the list with no rows.
                if (!"1".equals(result.datas.getCode())) {
                    Toast.makeText(mContext, TextUtils.isEmpty(result.datas.getMsg()) ? "获取小号失败"
                            : result.datas.getMsg(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // An empty list gets a single placeholder row, and the loop after it then adds
                // nothing.
                if (result.mdatas.isEmpty()) {
                    addLine("暂无小号");
                }
                for (TrumpetResult.DataBean bean : result.mdatas) {
                    addLine(bean.getNickname());
                }
            }
        }.execute();
    }

    /**
     * Builds and appends one row to ll_xhgl. Rows are only ever added here, never removed, so each
     * call grows the list by one.
     */
    private void addLine(String text) {
        TextView tv = new TextView(mContext);
        tv.setText(text);
        // The colour is ARGB: fully opaque grey with 0x33 in each colour channel.
        tv.setTextColor(0xFF333333);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Converts 12 dp to pixels for this device, and the padding is applied on all four sides.
        int padding = DimensionUtil.dip2px(mContext, 12);
        tv.setPadding(padding, padding, padding, padding);
        ll_xhgl.addView(tv);
    }
}
