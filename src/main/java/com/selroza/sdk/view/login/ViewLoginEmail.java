/*
 * Builds an email verification-code login page by reusing the phone login layout and handing its
 * fields to an EmailLoginController. The controller gets a transport that runs each request on a
 * background executor and posts the result back to the main thread, builders for the code and
 * login payloads, and a listener that re-renders the buttons and passes login results on. Button
 * taps go through withConsent, which needs the page active, the is_hw flag set and the privacy
 * agreement accepted. Activity lifecycle callbacks track foreground state, and when the host
 * activity is destroyed, close stops the countdown, cancels requests and shuts the executor down.
 */
package com.selroza.sdk.view.login;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.auth.EmailAuthApi;
import com.selroza.sdk.auth.EmailAuthProtocol;
import com.selroza.sdk.auth.EmailLoginController;
import com.selroza.sdk.auth.GoogleLoginEntry;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.DeviceIdentifierPolicy;
import com.selroza.sdk.util.DialogUtil;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.SharedPrefs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Registered for every activity in the application, so each callback first checks that the
 * activity is the one this page belongs to.
 */
public final class ViewLoginEmail implements Application.ActivityLifecycleCallbacks {
    public interface Listener { void onLogin(ResultCode result); }
    private final Activity activity;
    public final View containerView;
    private final EmailLoginController controller;
    private final EditText email;
    private final EditText code;
    private final Button send;
    private final TextView submit;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Only the latest submitted request is kept here, so cancelRequest can interrupt at most one
     * task.
     */
    private Future<?> request;
    /**
     * Re-runs render, which posts this again every 1000 ms while a countdown remains.
     */
    private final Runnable tick = () -> render();
    private boolean active;
    private boolean closed;
    /**
     * Bumped on every setActive call; withConsent saves it so that a dialog confirmed after the
     * page was switched off or on again does nothing.
     */
    private long pageVersion;
    /**
     * Starts true so render can draw before any resume callback arrives.
     */
    private boolean foreground = true;
    private boolean consentPending;

    public ViewLoginEmail(Activity activity, Listener listener) {
        this.activity = activity;
        containerView = activity.getLayoutInflater().inflate(id("layout", "view_login_phone"), null);
        // Reuse the phone login layout, wrapping its content in a scroll view
        ViewGroup root = (ViewGroup) containerView;
        // Only the first child of the inflated root moves into the ScrollView; fillViewport
        // stretches it to the visible height when the content is shorter.
        View page = root.getChildAt(0);
        root.removeView(page);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scroll.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ((TextView) find("aiqu_code_login_title")).setText("邮箱快速注册/登录");
        ((ImageView) find("iv_phone")).setImageResource(id("drawable", "aiqu_login_email"));
        // The phone number and code views are reused here, with email input type and hint.
        email = (EditText) find("et_phone");
        email.setHint("请输入电子邮箱");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setSingleLine(true);
        code = (EditText) find("et_yzm");
        code.setHint("请输入邮箱验证码");
        code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
        // The code field accepts digits only and at most 6 characters.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        send = (Button) find("btn_get_identifycode");
        submit = (TextView) find("sumbit");
        // Each send cancels the previous tracked request, calls EmailAuthApi off the main thread
        // and completes on the main thread; any exception gives null data with failed set to true.
        controller = new EmailLoginController(SystemClock::elapsedRealtime, (path, payload, done) -> {
            cancelRequest(); request = executor.submit(() -> {
                JSONObject data = null; boolean error = false;
                try { data = new EmailAuthApi().request(path, payload); } catch (Exception ignored) { error = true; }
                // Copied into final locals so the posted lambda can capture them.
                JSONObject out = data; boolean failed = error;
                main.post(() -> done.complete(out, failed));
            });
        }, new EmailLoginController.Requests() {
            @Override public JSONObject code(String value) throws org.json.JSONException { return EmailAuthProtocol.codeRequest(value, WancmsSDKAppService.appid); }
            // The Android ID is sent only if DeviceIdentifierPolicy put it into options; otherwise
            // an empty string is passed.
            @Override public JSONObject login(String value, String verification) throws org.json.JSONException { JSONObject options = new JSONObject(); DeviceIdentifierPolicy.putAndroidIdIfEnabled(options, activity); return EmailAuthProtocol.loginRequest(value, verification, WancmsSDKAppService.gameid, WancmsSDKAppService.appid, WancmsSDKAppService.agentid, String.valueOf(WancmsSDKAppService.dm.device), AppUtil.getUniqueId(activity), WancmsSDKAppService.dm.deviceinfo, WancmsSDKAppService.dm.isSimulator, options.optString("AndroidId", "")); }
            // A response counts only when is_hw is set and field x (login) or z (code) equals
            // appid; in login mode d and f must also equal gameid and agentid.
            @Override public boolean isCurrent(JSONObject data, boolean loginMode) { return WancmsSDKAppService.gameInfo.is_hw && data.optString(loginMode ? "x" : "z").equals(WancmsSDKAppService.appid) && (!loginMode || (data.optString("d").equals(WancmsSDKAppService.gameid) && data.optString("f").equals(WancmsSDKAppService.agentid))); }
        }, new EmailLoginController.Listener() {
            @Override public void onChanged() { render(); }
            // Messages are dropped while the page is inactive or closed.
            @Override public void onMessage(String message) { if (active && !closed) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }
            @Override public void onLogin(ResultCode result) { code.setText(""); listener.onLogin(result); }
        });
        find("iv_clear").setOnClickListener(view -> email.setText(""));
        email.addTextChangedListener(new TextWatcher(){
            @Override public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
            @Override public void onTextChanged(CharSequence s,int start,int before,int count) {}
            // When setEmail returns true, the running request is cancelled and the code field
            // cleared, so a code sent to the previous address is not reused.
            @Override public void afterTextChanged(Editable s){find("iv_clear").setVisibility(s.length()==0?View.GONE:View.VISIBLE);if(controller.setEmail(s.toString())){cancelRequest();code.setText("");}}
        });
        send.setOnClickListener(view -> withConsent(controller::sendCode));
        submit.setOnClickListener(view -> withConsent(() -> controller.login(code.getText().toString())));
        // The keyboard Done action only triggers submit's click, so it goes through the same
        // consent checks.
        code.setOnEditorActionListener((view, action, event) -> { if(action!=EditorInfo.IME_ACTION_DONE)return false; submit.performClick(); return true; });
        find("tv_login_ordinary").setOnClickListener(view -> navigate(WindowLogin.Type.VIEW_LOGIN_ORDINARY));
        find("tv_login_quick_register").setOnClickListener(view -> navigate(WindowLogin.Type.VIEW_LOGIN_QUICK_REGISTER));
        GoogleLoginEntry.bind(activity, containerView);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }
    private void withConsent(Runnable action){
        // Each of these conditions silently ignores the tap.
        if(!active||closed||consentPending||!WancmsSDKAppService.gameInfo.is_hw)return;
        if(SharedPrefs.getValue(activity,"isAgreePrivacy",false)){action.run();return;}
        // consentPending stops a second dialog opening while one is shown; the token records which
        // page activation asked.
        consentPending=true; long token=pageVersion;
        // On OK, active, closed, the token and is_hw are checked again before the agreement is
        // stored and the action runs; cancel only clears the pending flag.
        DialogUtil.popLoginAgreementView(activity,new DialogUtil.ICallBack(){@Override public void onOkClick(){consentPending=false;if(active&&!closed&&token==pageVersion){if(!WancmsSDKAppService.gameInfo.is_hw)return;SharedPrefs.putValue(activity,"isAgreePrivacy",true);action.run();}}@Override public void onCancel(){consentPending=false;}});
    }
    /**
     * Removes any queued tick first so that at most one is pending. With 30 seconds remaining,
     * send is disabled, shows the countdown text and a tick is queued for one second later; at 0
     * while busy but not logging in, it shows the sending text. Submit stays disabled while the
     * controller is busy.
     */
    private void render(){ main.removeCallbacks(tick); if(closed||controller==null||!active||!foreground)return; int remaining=controller.remainingSeconds(); boolean busy=controller.isBusy(); send.setEnabled(!busy&&remaining==0); send.setText(remaining>0?remaining+"秒后重试":(busy&&!controller.isLoggingIn())?"发送中…":"获取验证码"); send.setAlpha(send.isEnabled()?1f:.5f); submit.setEnabled(!busy); submit.setText(controller.isLoggingIn()?"正在登录…":"立即登录"); submit.setAlpha(!busy?1f:.5f); code.setEnabled(!controller.isLoggingIn()); if(remaining>0)main.postDelayed(tick,1000); }
    /**
     * Turning the page off cancels the request and clears the code before the controller is told;
     * turning it on focuses the email field.
     */
    public void setActive(boolean value){if(closed)return;active=value;pageVersion++;if(!value){cancelRequest();code.setText("");}controller.setActive(value);if(value)email.requestFocus();}
    private void cancelRequest(){if(request!=null){request.cancel(true);request=null;}}
    private void navigate(WindowLogin.Type type){if(WindowLogin.instance!=null)WindowLogin.instance.setNavigation(type);} 
    private View find(String name){return containerView.findViewById(id("id",name));} private int id(String type,String name){return MResource.getIdByName(activity,type,name);} 
    /**
     * Safe to call twice: the closed flag ends later calls, and it is set before callbacks are
     * removed and the executor is shut down.
     */
    public void close(){if(closed)return;closed=true;active=false;controller.close();main.removeCallbacksAndMessages(null);cancelRequest();executor.shutdownNow();activity.getApplication().unregisterActivityLifecycleCallbacks(this);code.setText("");}
    /**
     * Resuming also refreshes Google login availability through WindowLogin, if one exists.
     */
    @Override public void onActivityResumed(Activity a){if(a!=activity||closed)return;foreground=true;if(WindowLogin.instance!=null)WindowLogin.instance.refreshGoogleAvailability();controller.setForeground(true);} 
    /**
     * Pausing stops the countdown tick; destroying the owning activity closes the page.
     */
    @Override public void onActivityPaused(Activity a){if(a==activity&&!closed){foreground=false;controller.setForeground(false);main.removeCallbacks(tick);}} @Override public void onActivityDestroyed(Activity a){if(a==activity)close();} @Override public void onActivityCreated(Activity a,Bundle b){} @Override public void onActivityStarted(Activity a){} @Override public void onActivityStopped(Activity a){} @Override public void onActivitySaveInstanceState(Activity a,Bundle b){}
}
