/*
 * Builds the forgot-password screen inside the login window and reports results through CallBack.
 * When gameInfo.is_hw is set, EmailPasswordRecovery takes over the form and the constructor
 * returns early, so the phone fields are never looked up or wired. Otherwise the phone flow checks
 * the two new passwords locally and posts phone, code and passwords through GetDataImpl on an
 * AsyncTask. On success it returns to the previous screen. The callback is set after construction,
 * so each handler checks it for null at click time.
 */
package com.selroza.sdk.view.login;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.auth.EmailPasswordRecovery;
import com.selroza.sdk.domain.HttpResult;
import com.selroza.sdk.sideview.newsdk.ViewBind;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 概述：登录窗口里的忘记密码。手机验证码重置；海外版（gameInfo.is_hw）改为邮箱找回。
 */
public class ViewLoginForget {

    /**
     * Root view passed to every CallBack method.
     */
    public View containerView;
    private Context mContext;
    private CallBack callBack;
    private Button btn_get_identifycode;
    private EditText yzm_et;
    private EditText phone_et;
    private EditText new_password;
    private EditText new_password2;
    private TextView sumbit;

    public ViewLoginForget(Context context) {
        this.mContext = context;
        containerView = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "view_forget"), null);
        AppUtil.initTitleDark(context, containerView, "忘记密码", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callBack != null) {
                    callBack.back(containerView);
                }
            }
        });
        // The flow is chosen once, at construction; is_hw is not read again.
        if (WancmsSDKAppService.gameInfo.is_hw) {
            // The recovery class wires the same form views for the email flow.
            new EmailPasswordRecovery((Activity) context, containerView, false, email -> {
                if (callBack != null) {
                    callBack.onEmailReset(containerView, email);
                }
            });
            return;
        }
        btn_get_identifycode = (Button) find("btn_get_identifycode");
        yzm_et = (EditText) find("yzm_et");
        phone_et = (EditText) find("phone_et");
        new_password = (EditText) find("new_password");
        new_password2 = (EditText) find("new_password2");
        sumbit = (TextView) find("sumbit");
        btn_get_identifycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the raw, untrimmed phone text with code type "5".
                ViewBind.getIdentifyCode(mContext, btn_get_identifycode, phone_et.getText().toString(), "5");
            }
        });
        sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure: empty new password, then
                // empty confirmation, then a mismatch. The phone number and code are not checked
                // here.
                if (new_password.getText().toString().equals("")) {
                    Toast.makeText(mContext, "请输入新密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (new_password2.getText().toString().equals("")) {
                    Toast.makeText(mContext, "请再次输入新密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!new_password.getText().toString().equals(new_password2.getText().toString())) {
                    Toast.makeText(mContext, "两次新密码输入不一致", Toast.LENGTH_SHORT).show();
                    return;
                }
                submit();
            }
        });
    }

    public static ViewLoginForget getInstance(Context context) {
        return new ViewLoginForget(context);
    }

    public ViewLoginForget setCallBack(CallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    private void submit() {
        JSONObject json = new JSONObject();
        try {
            json.put("phone", phone_et.getText().toString());
            json.put("yzm", yzm_et.getText().toString());
            json.put("password", new_password.getText().toString());
            json.put("repassword", new_password2.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String data = json.toString();
        // Blocks repeat taps while the request is in flight; onPostExecute enables the button
        // again whatever the result.
        sumbit.setClickable(false);
        // Shows the login window's own loading indicator; hideLoadSelf in onPostExecute is its
        // pair.
        WindowLogin.getInstance(mContext).showLoadSelf();
        new AsyncTask<Void, Void, HttpResult<Object>>() {
            @Override
            protected HttpResult<Object> doInBackground(Void... voids) {
                return GetDataImpl.getInstance(mContext).forgetPassword(data);
            }

            @Override
            protected void onPostExecute(HttpResult<Object> result) {
                WindowLogin.getInstance(mContext).hideLoadSelf();
                sumbit.setClickable(true);
                // Null means GetDataImpl caught an exception, so it is shown as a network problem.
                if (result == null) {
                    Toast.makeText(mContext, "网络出问题了，请稍后再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Success is the string code "1"; the server message is shown when present,
                // otherwise a default text.
                if ("1".equals(result.getCode())) {
                    Toast.makeText(mContext, TextUtils.isEmpty(result.getMsg()) ? "修改成功" : result.getMsg(), Toast.LENGTH_SHORT).show();
                    if (callBack != null) {
                        // Success leaves the screen through back(); failure keeps the form filled
                        // for another try.
                        callBack.back(containerView);
                    }
                } else {
                    Toast.makeText(mContext, TextUtils.isEmpty(result.getMsg()) ? "修改失败" : result.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    private View find(String name) {
        return containerView.findViewById(MResource.getIdByName(mContext, "id", name));
    }

    public interface CallBack {
        void back(View view);

        void onEmailReset(View view, String email);
    }
}
