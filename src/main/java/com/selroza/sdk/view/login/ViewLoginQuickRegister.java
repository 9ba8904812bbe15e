/*
 * Builds the quick-register page: the player sets a password of 6 to 12 characters. After consent,
 * register sends that password with the game, app and agent ids and a device id, and the server
 * replies with the new username. On success the page shows the username and hands username and
 * password to the login window's listener, so the normal login follows. Two links switch the login
 * window to the phone page (labelled for email when gameInfo.is_hw is set) and to the ordinary
 * login page.
 */
package com.selroza.sdk.view.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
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
 * 概述：快速试玩，服务器分配账号，玩家自设密码，注册后直接登录
 */
public class ViewLoginQuickRegister {

    /**
     * Root of the inflated page; find searches inside it.
     */
    public View containerView;
    private Activity activity;
    private WindowLogin.LoginLinener loginLinener;
    private EditText et_password;
    private TextView sumbit;

    public ViewLoginQuickRegister(final Activity activity, WindowLogin.LoginLinener loginLinener) {
        this.activity = activity;
        this.loginLinener = loginLinener;
        containerView = activity.getLayoutInflater().inflate(MResource.getIdByName(activity, "layout", "view_login_quick_register"), null);
        et_password = (EditText) find("et_password");
        et_password.setHint("请设置6-12位登录密码");
        sumbit = (TextView) find("sumbit");
        sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewLoginPhone.withConsent(activity, new Runnable() {
                    @Override
                    public void run() {
                        register();
                    }
                });
            }
        });
        TextView tv_login_phone = (TextView) find("tv_login_phone");
        // The label is read from gameInfo once, when the page is built.
        tv_login_phone.setText(WancmsSDKAppService.gameInfo.is_hw ? "邮箱登录" : "手机号登录");
        tv_login_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowLogin.getInstance(activity).setNavigation(WindowLogin.Type.VIEW_LOGIN_PHONE);
            }
        });
        find("tv_login_ordinary").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowLogin.getInstance(activity).setNavigation(WindowLogin.Type.VIEW_LOGIN_ORDINARY);
            }
        });
        setFocus();
    }

    public static ViewLoginQuickRegister getInstance(Activity activity, WindowLogin.LoginLinener loginLinener) {
        return new ViewLoginQuickRegister(activity, loginLinener);
    }

    private void register() {
        // Not trimmed, so spaces count toward the length and are sent as typed.
        final String password = et_password.getText().toString();
        if (password.equals("")) {
            Toast.makeText(activity, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Length counts chars: "abcde" (5) and a 13-char password are refused, while 6 to 12 chars
        // pass.
        if (password.length() < 6 || password.length() > 12) {
            Toast.makeText(activity, "密码长度为6-12位", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // Single-letter keys are the field names of the request body. On JSONException the
            // trace is printed and whatever was put so far is still sent.
            json.put("b", password);
            json.put("d", WancmsSDKAppService.gameid);
            json.put("x", WancmsSDKAppService.appid);
            json.put("f", WancmsSDKAppService.agentid);
            json.put("e", AppUtil.getUniqueId(activity));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String data = json.toString();
        // Submit stays unclickable until the reply arrives, so one tap sends one request.
        sumbit.setClickable(false);
        WindowLogin.getInstance(activity).showLoadSelf();
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                return GetDataImpl.getInstance(activity).oneKeyRegister(data);
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                WindowLogin.getInstance(activity).hideLoadSelf();
                sumbit.setClickable(true);
                // Success needs both code 1 and a non-empty username, so code 1 with an empty
                // username still shows the failure toast.
                if (result.code != 1 || TextUtils.isEmpty(result.username)) {
                    Toast.makeText(activity, TextUtils.isEmpty(result.msg) ? "注册失败" : result.msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(activity, "注册成功，您的账号：" + result.username, Toast.LENGTH_LONG).show();
                et_password.setText("");
                // password is the final local captured before the request, so clearing the field
                // first does not change what is passed on.
                loginLinener.SumbitLogin(result.username, password);
            }
        }.execute();
    }

    private View find(String name) {
        return containerView.findViewById(MResource.getIdByName(activity, "id", name));
    }

    public void setFocus() {
        et_password.requestFocus();
    }
}
