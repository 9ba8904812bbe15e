/*
 * Builds the phone-binding screen, wires its inputs and buttons, and reports the outcome through
 * LoginBindPhoneListener. Opening the screen records the current time. The code request and the
 * bind request go through ViewBind. A successful bind, the skip button and the don't-remind button
 * all end in goGame, and the don't-remind button first stores a flag in SaveUserInfoManager. The
 * title's back arrow calls back instead.
 */
package com.selroza.sdk.view.login;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selroza.sdk.sideview.newsdk.ViewBind;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.SaveUserInfoManager;
import com.selroza.sdk.util.SharedPrefs;

/**
 * 概述：选择小号进入游戏前，提示未绑定手机的账号绑定手机（可跳过或不再提醒）
 */
public class ViewLoginBindPhone {

    /**
     * Root of the inflated layout; it is the view passed to both listener callbacks.
     */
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
        // Saves the build time as a millisecond string in SharedPrefs each time an instance is
        // created.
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
        // Hooks the clear icon to the phone field through ViewLoginPhone's shared helper.
        ViewLoginPhone.wireClear(find("iv_clear"), phone_et);
        btn_get_identifycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the trimmed phone number with code type "4" and passes the button to
                // ViewBind as well.
                ViewBind.getIdentifyCode(activity, btn_get_identifycode, phone_et.getText().toString().trim(), "4");
            }
        });
        sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // goGame is not called here; it is handed to ViewBind.bindPhone as a Runnable,
                // along with the trimmed inputs.
                ViewBind.bindPhone(activity, sumbit, phone_et.getText().toString().trim(), yzm_et.getText().toString().trim(), new Runnable() {
                    @Override
                    public void run() {
                        listener.goGame(containerView);
                    }
                });
            }
        });
        find("sumbit2").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips binding and continues into the game without saving anything.
                listener.goGame(containerView);
            }
        });
        find("tv_no_tip").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored in the user preferences file, not SharedPrefs, under "bind_no_tip" with
                // the value "1".
                SaveUserInfoManager.getInstance(activity).save("bind_no_tip", "1");
                listener.goGame(containerView);
            }
        });
    }

    public static ViewLoginBindPhone getInstance(Activity activity, LoginBindPhoneListener listener) {
        return new ViewLoginBindPhone(activity, listener);
    }

    private View find(String name) {
        return containerView.findViewById(MResource.getIdByName(activity, "id", name));
    }

    public interface LoginBindPhoneListener {
        void back(View view);

        void goGame(View view);
    }
}
