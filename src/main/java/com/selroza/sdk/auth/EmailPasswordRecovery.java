/*
 * Connects an existing password-recovery form to EmailPasswordRecoveryController. The controller
 * holds all flow state, and this class adapts it to Android. The transport lambda runs
 * EmailAuthApi calls on a background pool and posts each result back to the main thread. isCurrent
 * treats a request as valid only while the form is attached and shown, the activity is not
 * finishing, and the SDK identifiers still match those captured at construction. Attaching the
 * root registers lifecycle callbacks and activates the controller. Detaching the view or
 * destroying the activity closes everything for good. render repaints button state and reschedules
 * itself every second while the resend countdown runs.
 */
package com.selroza.sdk.auth;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.GameInfo;
import com.selroza.sdk.util.MResource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmailPasswordRecovery
        implements View.OnAttachStateChangeListener, Application.ActivityLifecycleCallbacks {
    public interface Listener { void onReset(String email); }

    private final Activity activity;
    private final View root;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every submit first cancels the previous Future, and close shuts the pool down with
     * shutdownNow.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final EmailPasswordRecoveryController controller;
    private final EditText email;
    private final EditText code;
    private final EditText password;
    private final EditText confirmation;
    private final Button send;
    private final TextView submit;
    /**
     * A single Runnable instance, so removeCallbacks(tick) can find and drop the pending tick.
     */
    private final Runnable tick = this::render;
    /**
     * appid, gameid and channel are captured once here. isCurrent compares them with the live SDK
     * fields to detect a switch of app, game or agent.
     */
    private final String appid = WancmsSDKAppService.appid;
    private final String gameid = WancmsSDKAppService.gameid;
    private final String channel = WancmsSDKAppService.agentid;
    private boolean attached;
    private boolean foreground = true;
    private boolean closed;
    /**
     * The Future of the latest request, or null when none is tracked.
     */
    private Future<?> request;

    public EmailPasswordRecovery(
            Activity activity, View root, boolean prefill, Listener listener) {
        this.activity = activity;
        this.root = root;

        email = (EditText) find("phone_et");
        code = (EditText) find("yzm_et");
        password = (EditText) find("new_password");
        confirmation = (EditText) find("new_password2");
        send = (Button) find("btn_get_identifycode");
        submit = (TextView) find("sumbit");
        email.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setSingleLine(true);
        email.setHint("请输入绑定的电子邮箱");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps input at six characters, matching the six-digit code message in the controller.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        code.setHint("请输入邮箱验证码");
        password.setHint("请输入6\u201312位新密码");
        ImageView identity = (ImageView) find("iv_recovery_identity");
        // The identity image is optional in the layout, so a missing view is skipped.
        if (identity != null) {
            identity.setImageResource(id("drawable", "aiqu_login_email"));
        }
        // Without prefill, the form is moved into a ScrollView so it can scroll when it is taller
        // than its row.
        if (!prefill) makeLoginFormScrollable();

        controller = new EmailPasswordRecoveryController(
                SystemClock::elapsedRealtime,
                (path, body, callback) -> {
                    // Cancelling first keeps only one tracked Future. The controller separately
                    // ignores stale results through its generation counter.
                    cancelRequest();
                    request = executor.submit(() -> {
                        JSONObject resp = null;
                        boolean failed = true;
                        // Any exception, including an interrupt from cancel(true), is reported as
                        // failed with a null body.
                        try {
                            resp = new EmailAuthApi().request(path, body);
                            failed = false;
                        } catch (Exception ignored) {
                        }
                        final JSONObject result = resp;
                        final boolean error = failed;
                        // Posting to the main looper keeps every controller callback on the UI
                        // thread, alongside the click and lifecycle calls.
                        main.post(() -> callback.complete(result, error));
                    });
                },
                new EmailPasswordRecoveryController.Requests() {
                    @Override
                    public JSONObject code(String value) throws JSONException {
                        return EmailPasswordProtocol.codeRequest(value, appid);
                    }

                    @Override
                    public boolean isCurrent() {
                        // Once closed, detached, hidden or finishing, the form stops counting as
                        // current. The controller then refuses new requests and drops late
                        // results.
                        if (closed || !attached || !root.isShown() || activity.isFinishing()) {
                            return false;
                        }
                        GameInfo gameInfo = WancmsSDKAppService.gameInfo;
                        // Also requires gameInfo to be present with is_hw set. same returns false
                        // when a captured value is null, so a missing identifier also fails.
                        return gameInfo != null
                                && gameInfo.is_hw
                                && same(appid, WancmsSDKAppService.appid)
                                && same(gameid, WancmsSDKAppService.gameid)
                                && same(channel, WancmsSDKAppService.agentid);
                    }
                },
                new EmailPasswordRecoveryController.Listener() {
                    @Override
                    public void onChanged() { render(); }

                    @Override
                    public void onMessage(String message) {
                        // Toasts are shown only while the form is visible; otherwise the message
                        // is dropped.
                        if (!closed && attached && root.isShown()) {
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onReset(String value) {
                        // The code and both password fields are wiped before the outer listener
                        // runs.
                        clearSecrets();
                        Toast.makeText(activity, "密码修改成功", Toast.LENGTH_SHORT).show();
                        listener.onReset(value);
                    }
                });

        email.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // setEmail returns true only when the normalized address changed. The in-flight
                // request is then dropped and the old code cleared, since it belongs to the
                // previous address.
                if (controller.setEmail(s.toString())) {
                    cancelRequest();
                    code.setText("");
                }
            }
        });
        send.setOnClickListener(v -> controller.sendCode());
        submit.setOnClickListener(v -> controller.reset(
                code.getText().toString(),
                password.getText().toString(),
                confirmation.getText().toString()));
        // The IME Done action on the confirmation field submits through performClick, taking the
        // same path as a tap.
        confirmation.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            submit.performClick();
            return true;
        });
        // The stored user email is used only if valid. Its setText fires the watcher, which passes
        // it to controller.setEmail.
        if (prefill && WancmsSDKAppService.userinfo != null
                && EmailAuthProtocol.validEmail(WancmsSDKAppService.userinfo.email)) {
            email.setText(EmailAuthProtocol.normalize(WancmsSDKAppService.userinfo.email));
        }

        root.addOnAttachStateChangeListener(this);
        // A view that is already attached gets no attach callback, so the handler is invoked
        // directly.
        if (root.isAttachedToWindow()) onViewAttachedToWindow(root);
    }

    private static boolean same(String left, String right) {
        return left != null && left.equals(right);
    }

    private void cancelRequest() {
        if (request != null) {
            // cancel(true) interrupts the worker if it is running.
            request.cancel(true);
            request = null;
        }
    }

    private void clearSecrets() {
        code.setText("");
        password.setText("");
        confirmation.setText("");
    }

    private void close() {
        // close is idempotent, because both detach and activity destruction can call it.
        if (closed) return;
        closed = true;
        controller.close();
        // Drops every posted callback, including the countdown tick and any response still queued
        // from the executor.
        main.removeCallbacksAndMessages(null);
        cancelRequest();
        executor.shutdownNow();
        // Callbacks are registered only in onViewAttachedToWindow, which also sets attached, so
        // they are unregistered only in that case.
        if (attached) activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        attached = false;
        root.removeOnAttachStateChangeListener(this);
        clearSecrets();
    }

    private View find(String name) {
        return root.findViewById(id("id", name));
    }

    private int id(String type, String name) {
        return MResource.getIdByName(activity, type, name);
    }

    private void makeLoginFormScrollable() {
        LinearLayout row = (LinearLayout) find("sum_lin");
        // Takes the second child of sum_lin as the form and rehosts it in a ScrollView. The
        // ScrollView has weight 1 and zero height, so it fills the row's remaining space.
        View form = row.getChildAt(1);
        row.removeView(form);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        row.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        scrollView.addView(form, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void render() {
        // Clearing first ensures at most one tick is ever queued.
        main.removeCallbacks(tick);
        if (closed || controller == null || !attached || !foreground) return;

        int wait = controller.remainingSeconds();
        boolean sending = controller.isBusy();
        boolean resetting = controller.isResetting();
        send.setEnabled(!sending && wait == 0);
        // With wait=42 the button reads "42秒后重试" and is disabled. While a code request is in
        // flight it reads "发送中…". During a reset it keeps its default label but stays disabled.
        send.setText(wait > 0 ? wait + "秒后重试"
                : sending && !resetting ? "发送中…" : "获取验证码");
        send.setAlpha(send.isEnabled() ? 1F : .5F);
        submit.setEnabled(!sending);
        submit.setText(resetting ? "提交中…" : "确定");
        submit.setAlpha(sending ? .5F : 1F);
        email.setEnabled(!resetting);
        code.setEnabled(!resetting);
        password.setEnabled(!resetting);
        confirmation.setEnabled(!resetting);
        // Reschedules only while a countdown remains, so the tick stops by itself at zero.
        if (wait > 0) main.postDelayed(tick, 1000L);
    }

    @Override public void onViewAttachedToWindow(View view) {
        // Ignores repeated attach events and any attach after close.
        if (closed || attached) return;
        attached = true;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        controller.setActive(true);
    }

    /**
     * Detaching closes for good. A later re-attach returns early because closed is set.
     */
    @Override public void onViewDetachedFromWindow(View view) { close(); }
    @Override public void onActivityCreated(Activity act, Bundle state) {}
    @Override public void onActivityStarted(Activity act) {}
    @Override public void onActivitySaveInstanceState(Activity act, Bundle state) {}
    @Override public void onActivityStopped(Activity act) {}

    @Override public void onActivityResumed(Activity act) {
        // Lifecycle callbacks are application-wide, so events from other activities are filtered
        // out.
        if (act != activity || closed) return;
        foreground = true;
        controller.setForeground(true);
    }

    @Override public void onActivityPaused(Activity act) {
        if (act != activity || closed) return;
        foreground = false;
        controller.setForeground(false);
        // Stops ticking while paused. On resume, controller.setForeground(true) calls onChanged,
        // which runs render and restarts the tick.
        main.removeCallbacks(tick);
    }

    @Override public void onActivityDestroyed(Activity act) {
        if (act == activity) close();
    }
}
