package com.selroza.sdk.sideview.newsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 概述：实名认证页（姓名 + 身份证号），与登录窗口的 ViewLoginIdentify 共用布局 view_login_identify。
 */
public class ViewReal {
    private Context mContext;
    public View containerView;
    private CallBack callBack;
    private EditText et_name, et_idcard;
    private TextView sumbit;

    ViewReal(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = inflater.inflate(MResource.getIdByName(mContext, "layout", "view_login_identify"), null);
        // 叠在其他页面上时不让点击穿透
        containerView.setClickable(true);
        AppUtil.initTitleDark(mContext, containerView, "实名认证", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.back(containerView);
                }
            }
        });
        et_name = (EditText) containerView.findViewById(MResource.getIdByName(mContext, "id", "et_name"));
        et_idcard = (EditText) containerView.findViewById(MResource.getIdByName(mContext, "id", "et_idcard"));
        sumbit = (TextView) containerView.findViewById(MResource.getIdByName(mContext, "id", "sumbit"));
        sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = et_name.getText().toString().trim();
                String idcard = et_idcard.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(mContext, "请输入真实姓名", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(idcard)) {
                    Toast.makeText(mContext, "请输入身份证号", Toast.LENGTH_SHORT).show();
                    return;
                }
                checkIdCard(name, idcard);
            }
        });
    }

    public static ViewReal getInstance(Context context) {
        return new ViewReal(context);
    }

    public ViewReal setCallBack(CallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    private void checkIdCard(final String name, final String idcard) {
        sumbit.setClickable(false);
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                JSONObject data = new JSONObject();
                try {
                    data.put("z", WancmsSDKAppService.userinfo.username);
                    data.put("b", name);
                    data.put("c", idcard);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return GetDataImpl.getInstance(mContext).checkIdCard(data.toString());
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                sumbit.setClickable(true);
                if (result.code == 1) {
                    WancmsSDKAppService.userinfo.isRz = true;
                    Toast.makeText(mContext, TextUtils.isEmpty(result.msg) ? "认证成功" : result.msg,
                            Toast.LENGTH_SHORT).show();
                    if (callBack != null) {
                        callBack.setIsRz(containerView, true);
                    }
                } else {
                    Toast.makeText(mContext, TextUtils.isEmpty(result.msg) ? "认证失败" : result.msg,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    public interface CallBack {
        void back(View view);

        void setIsRz(View view, boolean isRz);
    }
}
