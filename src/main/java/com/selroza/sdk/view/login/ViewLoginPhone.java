/*
 * Builds the phone-number login page: it inflates a layout found by resource name, then wires a
 * clear icon, a get-code button, a submit button and two links that switch the login window to
 * other pages. The code request and the submit both pass through withConsent first. withConsent
 * runs the action at once when the privacy flag is stored, and otherwise asks with a dialog and
 * stores a yes. On submit, checkLogin validates phone and code on the main thread and posts the
 * request in an AsyncTask. On a reply whose code is 1, it copies the account fields into the
 * shared userinfo, saves the username and calls the listener. The quick-register page also calls
 * the package-static withConsent.
 */
package com.selroza.sdk.view.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.domain.WancmsUserInfo;
import com.selroza.sdk.sideview.newsdk.ViewBind;
import com.selroza.sdk.sideview.newsdk.ViewForget;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.DialogUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.SharedPrefs;

/**
 * 概述：手机号 + 短信验证码登录（非海外版的默认登录页）
 */
public class ViewLoginPhone {

    /**
     * Root of the inflated page; find searches inside it, so it must be assigned before any find
     * call.
     */
    public View containerView;
    private Activity activity;
    private LoginPhoneListener listener;
    private EditText et_phone;
    private EditText et_yzm;
    private Button btn_get_identifycode;
    private TextView sumbit;

    public ViewLoginPhone(final Activity activity, LoginPhoneListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Inflated with a null parent, so the XML root's layout params are applied only once a
        // caller adds this view to a container.
        containerView = activity.getLayoutInflater().inflate(MResource.getIdByName(activity, "layout", "view_login_phone"), null);
        ((TextView) find("aiqu_code_login_title")).setText("手机号快速注册/登录");
        et_phone = (EditText) find("et_phone");
        et_phone.setHint("请输入手机号");
        et_yzm = (EditText) find("et_yzm");
        et_yzm.setHint("请输入验证码");
        btn_get_identifycode = (Button) find("btn_get_identifycode");
        sumbit = (TextView) find("sumbit");
        wireClear(find("iv_clear"), et_phone);
        btn_get_identifycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                withConsent(activity, new Runnable() {
                    @Override
                    public void run() {
                        // Runs only after consent; the phone is read and trimmed at click time, so
                        // edits made while the dialog was open are used.
                        ViewBind.getIdentifyCode(activity, btn_get_identifycode, et_phone.getText().toString().trim(), "4");
                    }
                });
            }
        });
        sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                withConsent(activity, new Runnable() {
                    @Override
                    public void run() {
                        checkLogin();
                    }
                });
            }
        });
        find("tv_login_ordinary").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigate(WindowLogin.Type.VIEW_LOGIN_ORDINARY);
            }
        });
        find("tv_login_quick_register").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigate(WindowLogin.Type.VIEW_LOGIN_QUICK_REGISTER);
            }
        });
        // Called last so the cursor starts in the phone field once every widget is wired.
        setFocus();
    }

    /**
     * Builds a new page on every call; no instance is kept, so each call inflates a fresh layout
     * with fresh listeners.
     */
    public static ViewLoginPhone getInstance(Activity activity, LoginPhoneListener listener) {
        return new ViewLoginPhone(activity, listener);
    }

    /**
     * The clear icon empties the field and shows only while the field has text.
     */
    static void wireClear(final View iv_clear, final EditText field) {
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                field.setText("");
            }
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icon only changes on a text change, so its state before the first edit comes
                // from the layout.
                iv_clear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * 登录、注册和获取验证码都要先同意隐私政策，同意后记住，不再询问。
     */
    static void withConsent(final Activity activity, final Runnable action) {
        // The flag defaults to false, so the first use on a device always shows the dialog.
        if (SharedPrefs.getValue(activity, "isAgreePrivacy", false)) {
            action.run();
            return;
        }
        DialogUtil.popLoginAgreementView(activity, new DialogUtil.ICallBack() {
            @Override
            public void onCancel() {
                // Nothing is stored and the action is dropped, so the next click asks again.
                Toast.makeText(activity, "请同意隐私政策后再进行登录", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onOkClick() {
                // Stored before the action runs, so every later call skips the dialog.
                SharedPrefs.putValue(activity, "isAgreePrivacy", true);
                action.run();
            }
        });
    }

    /**
     * Checks run in this order: empty phone, phone format, empty code. Each one stops with its own
     * toast, so an empty phone with an empty code reports only the phone.
     */
    private void checkLogin() {
        String phone = et_phone.getText().toString().trim();
        String code = et_yzm.getText().toString().trim();
        if (phone.equals("")) {
            Toast.makeText(activity, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ViewForget.isValidPhoneNumber(phone)) {
            Toast.makeText(activity, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        if (code.equals("")) {
            Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        WancmsUserInfo request = new WancmsUserInfo();
        request.username = phone;
        // The login is by code, so the request carries an empty password next to the code.
        request.password = "";
        request.identifycode = code;
        final String data = request.buildJson(activity).toString();
        // Submit stays unclickable until onPostExecute restores it, so a double tap cannot send a
        // second request while one is in flight.
        sumbit.setClickable(false);
        WindowLogin.getInstance(activity).showLoadSelf();
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                // Runs off the main thread; only onPostExecute touches views.
                return GetDataImpl.getInstance(activity).phoneLogin(data);
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                WindowLogin.getInstance(activity).hideLoadSelf();
                sumbit.setClickable(true);
                // Any code other than 1 is a failure. An empty server message falls back to a
                // generic network-error toast.
                if (result.code != 1) {
                    Toast.makeText(activity, TextUtils.isEmpty(result.msg) ? "网络出问题了，请稍后再试" : result.msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Clears the used code so the same code is not resubmitted by a second tap.
                et_yzm.setText("");
                // Fills the shared userinfo object in place, so other SDK code reading
                // WancmsSDKAppService.userinfo sees this login.
                final WancmsUserInfo user = WancmsSDKAppService.userinfo;
                user.username = result.username;
                user.password = result.password;
                user.token = result.token;
                user.phone = result.phone;
                user.email = result.email;
                user.avatar = result.avatar;
                user.isRz = result.isRz;
                user.sign = result.sign;
                user.logintime = result.logintime;
                // Only the username is passed here, and the success callback does nothing.
                AppUtil.saveUserInfo(activity, result.username, new AppUtil.SaveCallBack() {
                    @Override
                    public void success(String saveName, String savePassword) {
                    }
                });
                // The listener receives the values just copied from the reply.
                listener.loginSuccess(user.username, user.password, user.token, user.isRz);
            }
        }.execute();
    }

    private void navigate(WindowLogin.Type type) {
        // Without an open login window the link click does nothing.
        if (WindowLogin.instance != null) {
            WindowLogin.instance.setNavigation(type);
        }
    }

    private View find(String name) {
        // The id is looked up by resource name on every call, then searched for under
        // containerView.
        return containerView.findViewById(MResource.getIdByName(activity, "id", name));
    }

    public void setFocus() {
        et_phone.requestFocus();
        // Puts the cursor after any text already in the field.
        et_phone.setSelection(et_phone.getText().length());
    }

    public interface LoginPhoneListener {
        void loginSuccess(String username, String password, String token, boolean isRz);
    }
}
