/*
 * Shows the announcement text for this app and game. The constructor inflates the page, wires the
 * back button to remove the page from ViewHome, puts a loading text in tv_notice and calls
 * getNoticeBoard at once. The request runs on a background thread, and its reply is written into
 * tv_notice on the main thread, so nothing outside needs to call the page after getInstance.
 */
package com.selroza.sdk.sideview.newsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 概述：公告页，显示服务器返回的公告文字。
 */
public class ViewMessage {
    private Context mContext;
    public LinearLayout containerView;
    private TextView tv_notice;

    ViewMessage(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = (LinearLayout) inflater.inflate(MResource.getIdByName(mContext, "layout",
                "view_message"), null);
        AppUtil.initTitleDark(mContext, containerView, "公告", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHome.instance.removeView(containerView);
            }
        });
        tv_notice = (TextView) containerView.findViewById(MResource.getIdByName(mContext, "id", "tv_notice"));
        // This text stays until onPostExecute replaces it. If the task never posts a result, it
        // stays on screen.
        tv_notice.setText("加载中…");
        getNoticeBoard();
    }

    public static ViewMessage getInstance(Context context) {
        return new ViewMessage(context);
    }

    private void getNoticeBoard() {
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                JSONObject data = new JSONObject();
                // A JSONException from put is only printed, and the request still goes out with
                // whatever keys were added before it.
                try {
                    data.put("z", WancmsSDKAppService.appid);
                    data.put("d", WancmsSDKAppService.gameid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return GetDataImpl.getInstance(mContext).getNoticeBoard(data.toString());
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                // Code 1 counts as success, and then an empty data string shows the
                // no-announcement text. Any other code shows the server's msg, or a generic
                // failure text when msg is empty.
                if (result.code == 1) {
                    tv_notice.setText(TextUtils.isEmpty(result.data) ? "暂无公告" : result.data);
                } else {
                    tv_notice.setText(TextUtils.isEmpty(result.msg) ? "公告加载失败" : result.msg);
                }
            }
        }.execute();
    }
}
