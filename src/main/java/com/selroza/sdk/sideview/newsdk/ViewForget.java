/*
 * Builds the forgot-password panel, which has a phone field, a verification code field and two
 * new-password fields. The title back action and a successful reset both return to the host
 * through CallBack. Requesting a code checks the phone format, starts a 60-second countdown on the
 * button, and sends the request on an AsyncTask. Submitting checks the passwords locally, disables
 * the button, shows the shared loading overlay and posts the reset. When gameInfo.is_hw is set, an
 * EmailPasswordRecovery is also built on the same container, and its back action goes to the same
 * callback.
 */
package com.selroza.sdk.sideview.newsdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.auth.EmailPasswordRecovery;
import com.selroza.sdk.domain.HttpResult;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.sideview.WindowHomePageNew;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.CountDownTimerUtils;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewForget implements View.OnClickListener {
    /**
     * Optional +86, then eleven digits starting with 1 and a second digit from 3 to 9;
     * "13812345678" matches and "12812345678" does not.
     */
    private static final String PHONE_REGEX = "^(\\+86)?1[3-9]\\d{9}$";
    private Context mContext;
    public LinearLayout containerView;
    private LayoutInflater inflater;
    private CallBack callback;

    private Button btn_get_identifycode;
    private EditText yzm_et;
    private EditText phone_et;
    private EditText new_password;
    private EditText new_password2;
    private TextView sumbit;
    private LinearLayout sum_lin;
    /**
     * Passing this to the title makes onClick handle the back view; init runs before the email
     * recovery so that all fields are bound first.
     */
    ViewForget(Context context) {
        this.mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = (LinearLayout) inflater.inflate(MResource.getIdByName(mContext, "layout",
                "view_forget"), null);
        AppUtil.initTitleDark(mContext, containerView, "忘记密码", this);
        init();

        // This branch casts the context to Activity, so in this mode the panel needs an Activity
        // context.
        if(WancmsSDKAppService.gameInfo.is_hw){
            new EmailPasswordRecovery((Activity) mContext, containerView, true, view -> {
                if (callback != null) {
                    callback.back(containerView);
                }
            });
        }
    }

    /**
     * The timer starts before the request is sent, so the button counts down over 60000 ms in 1000
     * ms steps whatever the result is.
     */
    private void getIdentifyCodeApi() {
        CountDownTimerUtils timer = new CountDownTimerUtils(mContext, btn_get_identifycode,
                60000, 1000);
        timer.start();
        AsyncTask<Void, Void, ResultCode> task = new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... args) {
                JSONObject data = new JSONObject();
                try {
                    data.put("b", phone_et.getText().toString());
                    data.put("z", WancmsSDKAppService.appid);
                    data.put("c", "5");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return GetDataImpl.getInstance(mContext).getIdentifyCode(data.toString());
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                // Only code 1 counts as success; otherwise the server message is shown, or a
                // generic failure text when it is null.
                if (result.code == 1) {
                    Toast.makeText(mContext, "获取验证码成功,请查看手机!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, result.msg == null ? "获取失败" : result.msg,
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Public factory for the package-private constructor.
     */
    public static ViewForget getInstance(Context context) {
        return new ViewForget(context);
    }

    private void init() {
        btn_get_identifycode =
                containerView.findViewById(
                        MResource.getIdByName(mContext, "id", "btn_get_identifycode")
                );
        yzm_et = containerView.findViewById(MResource.getIdByName(mContext, "id", "yzm_et"));
        phone_et =
                containerView.findViewById(
                        MResource.getIdByName(mContext, "id", "phone_et")
                );
        new_password =
                containerView.findViewById(
                        MResource.getIdByName(mContext, "id", "new_password")
                );
        new_password2 =
                containerView.findViewById(
                        MResource.getIdByName(mContext, "id", "new_password2")
                );

        sumbit = containerView.findViewById(MResource.getIdByName(mContext, "id",
                "sumbit"));
        sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The checks run in this order: first password empty, confirmation empty, then
                // mismatch; the first failure shows a toast and stops. The phone and code fields
                // are not checked here.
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
                // The button stays unclickable until onPostExecute restores it, which prevents a
                // double submit.
                sumbit.setClickable(false);
                sumbit();
            }
        });


        btn_get_identifycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone format is checked only before requesting a code.
                if (!isValidPhoneNumber(phone_et.getText().toString())) {
                    Toast.makeText(mContext, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                getIdentifyCodeApi();
            }
        });
    }

    public static boolean isValidPhoneNumber(String input) {
        // 仅支持以下格式：
        // 11位手机号 + 可选国家码
        return Pattern.matches(PHONE_REGEX, input);
    }

    private void sumbit() {
        // The shared overlay shown here is hidden again in onPostExecute.
        WindowHomePageNew.getInstance(mContext).showLoadSelf();
        AsyncTask<Void, Void, HttpResult<Object>> task = new AsyncTask<Void, Void, HttpResult<Object>>() {
            @Override
            protected HttpResult<Object> doInBackground(Void... args) {
                JSONObject data = new JSONObject();
                try {
                    data.put("phone", phone_et.getText().toString());
                    data.put("yzm", yzm_et.getText().toString());
                    data.put("password", new_password.getText().toString());
                    data.put("repassword", new_password2.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return GetDataImpl.getInstance(mContext).forgetPassword(data.toString());
            }

            @Override
            protected void onPostExecute(HttpResult<Object> result) {
                super.onPostExecute(result);
                // The overlay and the button are restored before the result is checked, so a null
                // result still leaves the panel usable.
                WindowHomePageNew.getInstance(mContext).hideLoadSelf();
                sumbit.setClickable(true);
                if (result != null) {
                    // A code of "1" means success and returns to the host; any other code shows
                    // the server message or a generic failure text.
                    if (result.getCode().equals("1")) {
                        Toast.makeText(mContext, "修改成功", Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.back(containerView);
                        }
                    } else {
                        Toast.makeText(mContext,
                                result.getMsg() != null ? result.getMsg() : "修改失败",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        task.execute();
    }

    @Override
    public void onClick(View v) {
        // Reacts only to the view whose resource id is "back"; other views passed in are ignored.
        if (v.getId() == MResource.getIdByName(mContext, "id", "back")) {
            if (callback != null) {
                callback.back(containerView);
            }
        }
    }

    /**
     * Fluent setter; while no callback is set, the back action and a successful reset do not
     * navigate.
     */
    public ViewForget setCallBack(CallBack callback) {
        this.callback = callback;
        return this;
    }

    public interface CallBack {
        void back(View view);
    }


}
