/*
 * A phone-unbinding page that is its own click listener for back, get-code and submit. The user
 * requests a code for the bound phone through ViewBind.getIdentifyCode, and submit sends that code
 * with the username and phone in a background task. On success it clears the phone in userinfo,
 * calls sendMessage(false) when a HamePageMessage was given, and removes itself from ViewHome.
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
import com.selroza.sdk.domain.HamePageMessage;
import com.selroza.sdk.domain.MainfragmentResult;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 概述：解绑手机（验证码发到已绑定的手机），成功后 sendMessage(false) 并移除本页。
 * Layout view_unbind is shared with ViewEmailBinding's unbind mode.
 */
public class ViewUnBind implements View.OnClickListener {
    private Context mContext;
    public LinearLayout containerView;
    private HamePageMessage hamePageMessage;
    private String phone;
    private EditText yzm_et;
    private Button btn_get_identifycode;
    private TextView sumbit;

    ViewUnBind(Context context, MainfragmentResult.CBean.UinfoBean data, HamePageMessage hamePageMessage) {
        mContext = context;
        this.hamePageMessage = hamePageMessage;
        // A null phone becomes empty, so the masking and the requests never see null. The field
        // keeps the full number and only the label is masked. With 7 or more characters, the first
        // 3 and last 4 stay, so 12345678901 shows as 123****8901. Shorter values show only ****.
        phone = data.getPhone() == null ? "" : data.getPhone();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = (LinearLayout) inflater.inflate(MResource.getIdByName(mContext, "layout",
                "view_unbind"), null);
        AppUtil.initTitleDark(mContext, containerView, "解绑手机", this);
        yzm_et = (EditText) containerView.findViewById(MResource.getIdByName(mContext, "id", "yzm_et"));
        btn_get_identifycode = (Button) containerView.findViewById(MResource.getIdByName(mContext, "id", "btn_get_identifycode"));
        sumbit = (TextView) containerView.findViewById(MResource.getIdByName(mContext, "id", "sumbit"));
        ((TextView) containerView.findViewById(MResource.getIdByName(mContext, "id", "phone"))).setText("您的手机: "
                + (phone.length() >= 7 ? phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4) : "****"));
        ((TextView) containerView.findViewById(MResource.getIdByName(mContext, "id", "unbind_hint")))
                .setText("验证已绑定的手机后可解绑；更换手机请在解绑后绑定新手机。");
        // The hint and button text are set in code so that this page, not the layout, decides what
        // the shared layout shows here.
        yzm_et.setHint("请输入验证码");
        sumbit.setText("确认解绑");
        btn_get_identifycode.setOnClickListener(this);
        sumbit.setOnClickListener(this);
    }

    public static ViewUnBind getInstance(Context context, MainfragmentResult.CBean.UinfoBean data,
                                         HamePageMessage hamePageMessage) {
        return new ViewUnBind(context, data, hamePageMessage);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == MResource.getIdByName(mContext, "id", "back")) {
            ViewHome.instance.removeView(containerView);
        } else if (v.getId() == btn_get_identifycode.getId()) {
            // This passes the full, unmasked phone, the type argument "4" as it stands, and the
            // button itself.
            ViewBind.getIdentifyCode(mContext, btn_get_identifycode, phone, "4");
        } else if (v.getId() == sumbit.getId()) {
            // The code is trimmed before the empty check, so a code made only of spaces gets the
            // same toast as an empty one.
            String code = yzm_et.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(mContext, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            unbindPhone(code);
        }
    }

    private void unbindPhone(final String code) {
        // The button is disabled before the task starts and re-enabled in onPostExecute whatever
        // the result, so this button can start only one unbind request at a time.
        sumbit.setClickable(false);
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                JSONObject data = new JSONObject();
                try {
                    data.put("z", WancmsSDKAppService.userinfo.username);
                    data.put("b", phone);
                    data.put("i", code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return GetDataImpl.getInstance(mContext).unbindPhone(data.toString());
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                sumbit.setClickable(true);
                if (result.code == 1) {
                    // The local phone is cleared only after the server reports code 1, so pages
                    // that read userinfo afterwards see no bound phone.
                    WancmsSDKAppService.userinfo.phone = "";
                    Toast.makeText(mContext, TextUtils.isEmpty(result.msg) ? "解绑成功" : result.msg,
                            Toast.LENGTH_SHORT).show();
                    // hamePageMessage may be null, and then the home page gets no notice.
                    if (hamePageMessage != null) {
                        hamePageMessage.sendMessage(false);
                    }
                    ViewHome.instance.removeView(containerView);
                } else {
                    Toast.makeText(mContext, TextUtils.isEmpty(result.msg) ? "解绑失败" : result.msg,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
