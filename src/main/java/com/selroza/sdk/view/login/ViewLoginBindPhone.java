package com.selroza.sdk.view.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.domain.WancmsUserInfo;
import com.selroza.sdk.sideview.newsdk.ViewForget;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.CountDownTimerUtils;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.SaveUserInfoManager;
import com.selroza.sdk.util.SharedPrefs;

/**
 * 概述：选择小号进入游戏前，提示未绑定手机的账号绑定手机（可跳过或不再提醒）
 */
public class ViewLoginBindPhone {

    public View containerView;
    private Activity activity;
    private LoginBindPhoneListener listener;
    private EditText phone_et;
    private EditText yzm_et;
    private Button btn_get_identifycode;
    private TextView sumbit;

    public ViewLoginBindPhone(final Activity activity, final LoginBindPhoneListener listener) {
        this.activity = activity;
        this.listener = listener;
        containerView = activity.getLayoutInflater().inflate(MResource.getIdByName(activity, "layout", "view_login_bind_phone"), null);
        // Shown over a RelativeLayout, whose default child size would be wrap_content.
        containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SharedPrefs.putValue(activity, "login_bind_phone_time", String.valueOf(System.currentTimeMillis()));
        AppUtil.initTitleDark(activity, containerView, "绑定手机", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.back(containerView);
            }
        });
        ((TextView) find("username")).setText("为保障您的账号安全，请绑定手机号！绑定后，您可以使用手机号登录或找回密码。");
        phone_et = (EditText) find("phone_et");
        phone_et.setHint("请输入手机号");
        yzm_et = (EditText) find("yzm_et");
        yzm_et.setHint("请输入验证码");
        btn_get_identifycode = (Button) find("btn_get_identifycode");
        sumbit = (TextView) find("sumbit");
        final View iv_clear = find("iv_clear");
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phone_et.setText("");
            }
        });
        phone_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                iv_clear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        btn_get_identifycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getIdentifyCode();
            }
        });
        sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bind();
            }
        });
        find("sumbit2").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.goGame(containerView);
            }
        });
        find("tv_no_tip").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveUserInfoManager.getInstance(activity).save("bind_no_tip", "1");
                listener.goGame(containerView);
            }
        });
    }

    public static ViewLoginBindPhone getInstance(Activity activity, LoginBindPhoneListener listener) {
        return new ViewLoginBindPhone(activity, listener);
    }

    private void getIdentifyCode() {
        String phone = phone_et.getText().toString().trim();
        if (!ViewForget.isValidPhoneNumber(phone)) {
            Toast.makeText(activity, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        new CountDownTimerUtils(activity, btn_get_identifycode, 60000, 1000).start();
        WancmsUserInfo request = new WancmsUserInfo();
        request.phone = phone;
        final String data = request.buildIdentifyJson().toString();
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                return GetDataImpl.getInstance(activity).getIdentifyCode(data);
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                if (result.code == 1) {
                    Toast.makeText(activity, "获取验证码成功,请查看手机!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, TextUtils.isEmpty(result.msg) ? "获取失败" : result.msg, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    private void bind() {
        final String phone = phone_et.getText().toString().trim();
        String code = yzm_et.getText().toString().trim();
        if (!ViewForget.isValidPhoneNumber(phone)) {
            Toast.makeText(activity, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        if (code.equals("")) {
            Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The request carries the new phone; the account keeps its old one until the server agrees.
        WancmsUserInfo user = WancmsSDKAppService.userinfo;
        String oldPhone = user.phone;
        user.phone = phone;
        user.identifycode = code;
        final String data = user.buildVisitorBindingJson(activity).toString();
        user.phone = oldPhone;
        user.identifycode = "";
        sumbit.setClickable(false);
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                return GetDataImpl.getInstance(activity).bindPhone(data);
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                sumbit.setClickable(true);
                if (result.code != 1) {
                    Toast.makeText(activity, TextUtils.isEmpty(result.msg) ? "绑定失败" : result.msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(activity, TextUtils.isEmpty(result.msg) ? "绑定成功" : result.msg, Toast.LENGTH_SHORT).show();
                WancmsSDKAppService.userinfo.phone = phone;
                listener.goGame(containerView);
            }
        }.execute();
    }

    private View find(String name) {
        return containerView.findViewById(MResource.getIdByName(activity, "id", name));
    }

    public interface LoginBindPhoneListener {
        void back(View view);

        void goGame(View view);
    }
}
