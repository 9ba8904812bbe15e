/*
 * Builds the phone-binding page for the side window, and provides two static helpers,
 * getIdentifyCode and bindPhone, that work with any button passed in. A tap on get-code checks the
 * number, starts a 60 s countdown on the button and requests an SMS. A tap on submit checks the
 * number and code, builds the binding JSON from the shared userinfo and sends it. Network calls
 * run in AsyncTask background threads, and results come back on the main thread as toasts. On
 * success the page reports the phone through CallBack and removes itself from ViewHome.
 */
package com.selroza.sdk.sideview.newsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.MainfragmentResult;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.domain.WancmsUserInfo;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.CountDownTimerUtils;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 概述：绑定手机（手机号 + 短信验证码），成功后回调 setPhone 并移除本页。
 * Layout view_bind is shared with ViewEmailBinding's bind mode.
 */
public class ViewBind implements View.OnClickListener {
    private Context mContext;
    /**
     * Root of the inflated view_bind layout. Callers add it to a window, and
     * ViewHome.instance.removeView takes it away.
     */
    public LinearLayout containerView;
    private CallBack callBack;
    private EditText phone_et, yzm_et;
    private Button btn_get_identifycode;
    private TextView sumbit;

    /**
     * Labels, hints and button text are set in code rather than taken from the layout, so the
     * shared layout shows phone wording here.
     */
    ViewBind(Context context, MainfragmentResult.CBean.UinfoBean data) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = (LinearLayout) inflater.inflate(MResource.getIdByName(mContext, "layout",
                "view_bind"), null);
        // initTitleDark receives this as its listener, which is how the title's back view reaches
        // onClick.
        AppUtil.initTitleDark(mContext, containerView, "绑定手机", this);
        phone_et = (EditText) containerView.findViewById(MResource.getIdByName(mContext, "id", "phone_et"));
        yzm_et = (EditText) containerView.findViewById(MResource.getIdByName(mContext, "id", "yzm_et"));
        btn_get_identifycode = (Button) containerView.findViewById(MResource.getIdByName(mContext, "id", "btn_get_identifycode"));
        sumbit = (TextView) containerView.findViewById(MResource.getIdByName(mContext, "id", "sumbit"));
        ((TextView) containerView.findViewById(MResource.getIdByName(mContext, "id", "binding_identity_label"))).setText("手机号");
        ((TextView) containerView.findViewById(MResource.getIdByName(mContext, "id", "username")))
                .setText("当前用户名: " + WancmsSDKAppService.userinfo.username);
        phone_et.setHint("请输入手机号");
        yzm_et.setHint("请输入验证码");
        sumbit.setText("绑定手机");
        // Both buttons share one onClick, which tells them apart by view id.
        btn_get_identifycode.setOnClickListener(this);
        sumbit.setOnClickListener(this);
    }

    public static ViewBind getInstance(Context context, MainfragmentResult.CBean.UinfoBean data) {
        return new ViewBind(context, data);
    }

    /**
     * Returns this so the call can chain after getInstance. Without a callback, a successful bind
     * still removes the page.
     */
    public ViewBind setCallBack(CallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Read on every click, including back, because both action buttons need the number.
        final String phone = phone_et.getText().toString().trim();
        // The back id is resolved by name on each click, because that view comes from the title
        // set up by initTitleDark and is not held in a field.
        if (v.getId() == MResource.getIdByName(mContext, "id", "back")) {
            // Requires ViewHome.instance to be set, because this page is removed through it.
            ViewHome.instance.removeView(containerView);
        } else if (v.getId() == btn_get_identifycode.getId()) {
            getIdentifyCode(mContext, btn_get_identifycode, phone, "4");
        } else if (v.getId() == sumbit.getId()) {
            // The callback and the removal run only after a successful bind. On failure the page
            // stays open so the player can retry.
            bindPhone(mContext, sumbit, phone, yzm_et.getText().toString().trim(), new Runnable() {
                @Override
                public void run() {
                    if (callBack != null) {
                        // phone is the trimmed value captured at click time, not the field's text
                        // when the reply arrives.
                        callBack.setPhone(phone);
                    }
                    ViewHome.instance.removeView(containerView);
                }
            });
        }
    }

    /**
     * 发送短信验证码（purpose "4"：登录、绑定、解绑；"5"：重置密码）。号码格式不对时只提示；否则按钮倒计时 60 秒。
     */
    public static void getIdentifyCode(final Context context, TextView button, final String phone, final String purpose) {
        // The number is checked before the countdown, so a bad number neither starts the timer nor
        // sends a request.
        if (!ViewForget.isValidPhoneNumber(phone)) {
            Toast.makeText(context, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        // The countdown starts before the request, and nothing here stops it when the request
        // fails.
        new CountDownTimerUtils(context, button, 60000, 1000).start();
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                JSONObject data = new JSONObject();
                try {
                    data.put("b", phone);
                    data.put("z", WancmsSDKAppService.appid);
                    data.put("c", purpose);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return GetDataImpl.getInstance(context).getIdentifyCode(data.toString());
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                // Code 1 counts as sent. Any other code shows the server's msg, or a fixed text
                // when msg is null or empty.
                if (result.code == 1) {
                    Toast.makeText(context, "获取验证码成功,请查看手机!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, TextUtils.isEmpty(result.msg) ? "获取失败" : result.msg,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * 给当前账号绑定手机：成功后写入 userinfo.phone 并执行 onSuccess，失败时提示服务器的消息。
     */
    public static void bindPhone(final Context context, final TextView sumbit, final String phone, String code,
                                 final Runnable onSuccess) {
        // The checks run phone first and code second, so an invalid number is reported even when
        // the code is also empty.
        if (!ViewForget.isValidPhoneNumber(phone)) {
            Toast.makeText(context, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The binding JSON is built from userinfo; the phone is kept there only once bound.
        WancmsUserInfo user = WancmsSDKAppService.userinfo;
        String oldPhone = user.phone;
        user.phone = phone;
        user.identifycode = code;
        // The JSON is built on the main thread before the task starts, so later edits to userinfo
        // cannot change what is sent.
        final String json = user.buildVisitorBindingJson(context).toString();
        user.phone = oldPhone;
        // identifycode is reset to an empty string, not to whatever it held before.
        user.identifycode = "";
        // Turning clicks off blocks a second submit while the request is in flight. onPostExecute
        // turns them back on for both outcomes.
        sumbit.setClickable(false);
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                return GetDataImpl.getInstance(context).bindPhone(json);
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                sumbit.setClickable(true);
                if (result.code == 1) {
                    WancmsSDKAppService.userinfo.phone = phone;
                    Toast.makeText(context, TextUtils.isEmpty(result.msg) ? "绑定成功" : result.msg,
                            Toast.LENGTH_SHORT).show();
                    // onSuccess runs after the toast and on the main thread, so it may change
                    // views directly.
                    onSuccess.run();
                } else {
                    Toast.makeText(context, TextUtils.isEmpty(result.msg) ? "绑定失败" : result.msg,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Implemented by the page's owner to learn the newly bound number.
     */
    public interface CallBack {
        void setPhone(String phone);
    }
}
