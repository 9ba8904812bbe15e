/*
 * Builds the real-name verification screen in the login window. It checks that the name and ID
 * number are not empty, then sends them with the current username to GetDataImpl.checkIdCard on an
 * AsyncTask. On success it updates the shared user info before calling onBindSuccess. The title's
 * back arrow calls back(). The loading indicator is used only when WindowLogin.instance exists.
 */
package com.selroza.sdk.view.login;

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
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 概述：登录后实名认证（账号未实名时显示）
 */
public class ViewLoginIdentify {

    public View containerView;
    private Context mContext;
    private CallBack callBack;
    private EditText et_name;
    private EditText et_idcard;
    private TextView sumbit;

    public ViewLoginIdentify(Context context) {
        this.mContext = context;
        containerView = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "view_login_identify"), null);
        AppUtil.initTitleDark(context, containerView, "实名认证", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callBack != null) {
                    callBack.back(containerView);
                }
            }
        });
        et_name = (EditText) find("et_name");
        et_idcard = (EditText) find("et_idcard");
        sumbit = (TextView) find("sumbit");
        sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    public static ViewLoginIdentify getInstance(Context context) {
        return new ViewLoginIdentify(context);
    }

    public ViewLoginIdentify setCallBack(CallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    private void submit() {
        // Both inputs are trimmed, so whitespace-only entries count as empty.
        String name = et_name.getText().toString().trim();
        String idcard = et_idcard.getText().toString().trim();
        if (name.equals("")) {
            Toast.makeText(mContext, "请输入真实姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        if (idcard.equals("")) {
            Toast.makeText(mContext, "请输入身份证号码", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // Request keys: z holds the signed-in username, b the entered name, c the ID number.
            json.put("z", WancmsSDKAppService.userinfo.username);
            json.put("b", name);
            json.put("c", idcard);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String data = json.toString();
        // The button stays disabled until onPostExecute enables it, so this button starts one
        // request at a time.
        sumbit.setClickable(false);
        // WindowLogin.instance may be null; in that case no loading indicator is shown or hidden.
        if (WindowLogin.instance != null) {
            WindowLogin.instance.showLoadSelf();
        }
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                return GetDataImpl.getInstance(mContext).checkIdCard(data);
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                if (WindowLogin.instance != null) {
                    WindowLogin.instance.hideLoadSelf();
                }
                sumbit.setClickable(true);
                // result is never null, because call() always returns a ResultCode; any code other
                // than 1 counts as failure and keeps the form open.
                if (result.code != 1) {
                    Toast.makeText(mContext, TextUtils.isEmpty(result.msg) ? "认证失败" : result.msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(mContext, TextUtils.isEmpty(result.msg) ? "认证成功" : result.msg, Toast.LENGTH_SHORT).show();
                // Updates the shared user info in place.
                WancmsSDKAppService.userinfo.isRz = true;
                // Only a non-negative age overwrites the stored one; a negative value leaves it
                // unchanged.
                if (result.age >= 0) {
                    WancmsSDKAppService.userinfo.age = result.age;
                }
                if (callBack != null) {
                    // Always passes true, since this point is reached only after a successful
                    // check.
                    callBack.onBindSuccess(containerView, true);
                }
            }
        }.execute();
    }

    private View find(String name) {
        return containerView.findViewById(MResource.getIdByName(mContext, "id", name));
    }

    public interface CallBack {
        void back(View view);

        void onBindSuccess(View view, boolean isRz);
    }
}
