/*
 * Builds the email bind and unbind panel for the SDK side view and connects it to an
 * EmailBindingController, which holds the email, code, cooldown and busy state. The constructor
 * takes a snapshot of the logged-in user, token and app ids. It then picks one of three layouts:
 * the login prompt, unbind when a normalized bound email exists, or bind otherwise. It also gives
 * the controller a transport lambda that runs requests on a two-thread pool and posts results back
 * to the main thread. Attaching the view registers lifecycle callbacks and activates the
 * controller, and detaching it or destroying the activity runs close once. render is driven by
 * controller change events and re-posts itself every second while a cooldown remains.
 */
package com.selroza.sdk.sideview.newsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.auth.EmailAuthApi;
import com.selroza.sdk.auth.EmailAuthProtocol;
import com.selroza.sdk.auth.EmailBindingController;
import com.selroza.sdk.auth.EmailBindingProtocol;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.DimensionUtil;
import com.selroza.sdk.util.MResource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public final class ViewEmailBinding implements View.OnAttachStateChangeListener,
        Application.ActivityLifecycleCallbacks {

    /**
     * Host callbacks: onBack fires from the title back action, and onUpdated fires after the
     * controller reports a successful bind or unbind with the resulting email.
     */
    public interface Listener {
        void onBack(View view);

        void onUpdated(View view, String email);
    }

    /**
     * Used only through forLogin; onSkip receives remember true from the tv_no_tip control and
     * false from sumbit2, and both are gated by canLeavePrompt.
     */
    public interface PromptListener extends Listener {
        void onSkip(View view, boolean remember);
    }

    public final View containerView;
    private final Activity activity;
    /**
     * All controller callbacks, network results and countdown ticks run on this main-thread
     * handler, so view and field access stays on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs the network requests; close shuts it down together with the pending request.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Session snapshot taken in the constructor; currentSession compares these values with the
     * live service values to notice a change of user, token or game.
     */
    private final String username;
    private final String token;
    private final String appid;
    private final String gameid;
    private final String agentid;
    private final String boundEmail;
    /**
     * True when a normalized bound email exists; it selects the unbind layout, texts, code request
     * and success message.
     */
    private final boolean unbind;
    private final boolean loginPrompt;
    private final EmailBindingController controller;
    private final EditText emailInput;
    private final EditText code;
    private final Button send;
    private final TextView submit;
    /**
     * The latest in-flight request; only one is kept, because each new request first cancels the
     * previous one.
     */
    private Future<?> request;
    /**
     * Starts true and follows only the resume and pause events of this view's own activity.
     */
    private boolean foreground = true;
    private boolean attached;
    private boolean closed;
    /**
     * Re-runs render once a second during a cooldown; it is removed at the start of every render,
     * on pause and in close.
     */
    private final Runnable tick = () -> render();

    public ViewEmailBinding(Activity activity, String boundEmail, Listener listener) {
        this(activity, boundEmail, listener, false);
    }

    /**
     * Passes an empty bound email and the prompt flag, so the prompt layout and the bind flow are
     * used.
     */
    public static ViewEmailBinding forLogin(Activity activity, PromptListener listener) {
        return new ViewEmailBinding(activity, "", listener, true);
    }

    private ViewEmailBinding(Activity activity, String rawBoundEmail,
                             Listener listener, boolean loginPrompt) {
        // The snapshot is read once here; later changes to the service fields make currentSession
        // return false instead of updating these values.
        username = WancmsSDKAppService.userinfo.username;
        token = WancmsSDKAppService.userinfo.token;
        appid = WancmsSDKAppService.appid;
        gameid = WancmsSDKAppService.gameid;
        agentid = WancmsSDKAppService.agentid;
        this.activity = activity;
        this.loginPrompt = loginPrompt;
        // The email is normalized so that the emptiness check and the comparison in currentSession
        // both use the same form.
        boundEmail = EmailAuthProtocol.normalize(rawBoundEmail);
        unbind = !boundEmail.isEmpty();
        // The login prompt takes precedence over unbind when choosing the layout and the title.
        containerView = activity.getLayoutInflater().inflate(id("layout",
                loginPrompt ? "view_login_bind_phone" : unbind ? "view_unbind" : "view_bind"), null);
        AppUtil.initTitleDark(activity, containerView,
                loginPrompt ? "绑定邮箱" : unbind ? "邮箱解绑" : "邮箱绑定",
                view -> {
                    // In the prompt, back does nothing while an update is running, while the
                    // activity is paused, or once the session is stale.
                    if (!loginPrompt || canLeavePrompt()) listener.onBack(containerView);
                });
        code = (EditText) find("yzm_et");
        send = (Button) find("btn_get_identifycode");
        submit = (TextView) find("sumbit");
        // Limits the code field to numeric input of at most six characters.
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        code.setSingleLine(true);
        code.setHint("请输入邮箱验证码");
        // Outside the prompt, the code field is placed left of the send button with a 6dp gap so
        // the two do not overlap.
        if (!loginPrompt) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) code.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, send.getId());
            params.rightMargin = DimensionUtil.dip2px(activity, 6f);
            code.setLayoutParams(params);
        }
        // Unbind mode has no email field; it shows the bound email masked, and the controller
        // already holds the address to verify.
        if (unbind) {
            emailInput = null;
            TextView email = (TextView) find("phone");
            email.setText("您的邮箱: " + EmailBindingProtocol.maskEmail(boundEmail));
            email.setSingleLine(true);
            email.setEllipsize(TextUtils.TruncateAt.END);
            email.setPadding(0, 0, DimensionUtil.dip2px(activity, 12f), 0);
            ((TextView) find("unbind_hint")).setText(
                    "验证已绑定邮箱后可解绑；更换邮箱请在解绑后绑定新邮箱。");
        } else {
            emailInput = (EditText) find("phone_et");
            emailInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailInput.setSingleLine(true);
            emailInput.setHint("请输入电子邮箱");
            // Only the prompt swaps in the email icon and the security notice; the plain bind view
            // shows the current username instead.
            if (loginPrompt) {
                ((ImageView) find("iv_phone")).setImageResource(id("drawable", "aiqu_login_email"));
                ((TextView) find("username")).setText(
                        "为保障您的账号安全，请绑定电子邮箱！绑定后，您可以使用邮箱登录或找回密码。");
            } else {
                ((TextView) find("binding_identity_label")).setText("邮箱");
                ((TextView) find("username")).setText("当前用户名: " + username);
            }
        }
        // The controller receives the elapsed-realtime clock, the transport lambda, the request
        // builders and the UI listener.
        controller = new EmailBindingController(unbind, boundEmail, SystemClock::elapsedRealtime,
                (normalized, purpose, callback) -> {
                    // The previous request is cancelled first, so a late result from an older send
                    // or submit cannot reach the controller.
                    cancelRequest();
                    request = executor.submit(() -> {
                        JSONObject value = null;
                        // error stays true unless requestAuthenticated returns normally; any
                        // exception leaves value null and error true for the callback.
                        boolean networkError = true;
                        try {
                            value = new EmailAuthApi().requestAuthenticated(normalized,
                                    purpose, token);
                            networkError = false;
                        } catch (Exception ignored) {
                        }
                        // These are copied into effectively final locals so that the posted lambda
                        // can capture them.
                        JSONObject responseValue = value;
                        boolean error = networkError;
                        // The callback is always delivered on the main thread, on failure as well,
                        // unless close ran first.
                        main.post(() -> {
                            if (!closed) callback.complete(responseValue, error);
                        });
                    });
                },
                new EmailBindingController.Requests() {
                    @Override
                    public JSONObject code(String normalized) throws JSONException {
                        // The code request body is built from the normalized email, appid and the
                        // unbind flag, so bind and unbind ask for different kinds of codes.
                        return EmailBindingProtocol.codeRequest(normalized, appid, unbind);
                    }

                    @Override
                    public boolean isCurrent() {
                        return currentSession();
                    }
                },
                new EmailBindingController.Listener() {
                    @Override
                    public void onChanged() {
                        render();
                    }

                    @Override
                    public void onMessage(String message) {
                        // Messages are dropped after close or while the panel is not visible on
                        // screen.
                        if (!closed && containerView.isShown())
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onUpdated(String email, String message) {
                        // The used code is cleared before the host is told, because the host may
                        // remove this view and trigger close.
                        code.setText("");
                        Toast.makeText(activity, TextUtils.isEmpty(message)
                                        ? (unbind ? "邮箱解绑成功" : "邮箱绑定成功") : message,
                                Toast.LENGTH_SHORT).show();
                        listener.onUpdated(containerView, email);
                    }
                });
        // The email watcher exists only in bind modes, since unbind has no editable email.
        if (emailInput != null) {
            emailInput.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence value, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence value, int start, int before, int count) {
                }

                public void afterTextChanged(Editable value) {
                    if (loginPrompt) {
                        find("iv_clear").setVisibility(value.length() > 0 ?
                                View.VISIBLE : View.GONE);
                    }
                    // When setEmail reports a change, any pending request is cancelled and the
                    // entered code is cleared, so a code meant for the previous address is not
                    // kept.
                    if (controller.setEmail(value.toString())) {
                        cancelRequest();
                        code.setText("");
                    }
                }
            });
        }
        if (loginPrompt) {
            // In the prompt, the clear icon empties the email field, which runs the watcher above
            // and resets the code.
            find("iv_clear").setOnClickListener(view -> emailInput.setText(""));
            find("sumbit2").setOnClickListener(view -> {
                if (canLeavePrompt()) ((PromptListener) listener).onSkip(containerView, false);
            });
            find("tv_no_tip").setOnClickListener(view -> {
                if (canLeavePrompt()) ((PromptListener) listener).onSkip(containerView, true);
            });
        }
        // Sending and submitting go through the controller, which decides whether the action is
        // allowed; submit passes the code text unchanged.
        send.setOnClickListener(view -> controller.sendCode());
        submit.setOnClickListener(view -> controller.submit(code.getText().toString()));
        // Only the IME Done action submits, and it does so through the same click handler as the
        // button; other actions keep their default handling.
        code.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            submit.performClick();
            return true;
        });
        // The attach listener is added last, so activation happens only after the controller and
        // all widgets exist.
        containerView.addOnAttachStateChangeListener(this);
    }

    /**
     * Guards against a repeated attach and against a reattach after close, so the lifecycle
     * callbacks are registered at most once.
     */
    public void onViewAttachedToWindow(View view) {
        if (closed || attached) return;
        attached = true;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        controller.setActive(true);
    }

    /**
     * Detaching ends the view for good: close sets closed, and a later reattach is then ignored.
     */
    public void onViewDetachedFromWindow(View view) {
        close();
    }

    public void onActivityResumed(Activity value) {
        if (value != activity || closed) return;
        foreground = true;
        controller.setForeground(true);
    }

    /**
     * The countdown tick stops while the activity is paused, and render also does nothing while
     * foreground is false.
     */
    public void onActivityPaused(Activity value) {
        if (value != activity || closed) return;
        foreground = false;
        controller.setForeground(false);
        main.removeCallbacks(tick);
    }

    public void onActivityDestroyed(Activity value) {
        if (value == activity) close();
    }

    public void onActivityCreated(Activity value, Bundle state) {
    }

    public void onActivityStarted(Activity value) {
    }

    public void onActivityStopped(Activity value) {
    }

    public void onActivitySaveInstanceState(Activity value, Bundle state) {
    }

    private boolean canLeavePrompt() {
        // Leaving is allowed only when no update is running, the activity is in the foreground,
        // and the session still matches the snapshot.
        return controller != null && !controller.isUpdating() && foreground && currentSession();
    }

    private void cancelRequest() {
        Future<?> pending = request;
        if (pending != null) {
            // cancel(true) interrupts the worker thread; clearing the field lets the next call
            // start fresh.
            pending.cancel(true);
            request = null;
        }
    }

    private void close() {
        if (closed) return;
        // closed is set first, so callbacks that are already posted see it and skip their
        // controller and toast work.
        closed = true;
        controller.close();
        // The null token removes every pending message on this handler, including the tick and
        // posted network callbacks.
        main.removeCallbacksAndMessages(null);
        cancelRequest();
        executor.shutdownNow();
        // Unregistering happens only if the attach step registered, which keeps register and
        // unregister paired.
        if (attached) activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        attached = false;
        containerView.removeOnAttachStateChangeListener(this);
        code.setText("");
    }

    // Valid only while the same user, token, bound email and game are still active and shown.
    private boolean currentSession() {
        // The check also requires gameInfo.is_hw, a non-empty snapshot token and username, and an
        // activity that is not finishing; any change to the live email, once normalized, makes
        // this view stale.
        if (closed || !attached || activity.isFinishing() || WancmsSDKAppService.gameInfo == null ||
                !WancmsSDKAppService.gameInfo.is_hw || WancmsSDKAppService.userinfo == null ||
                TextUtils.isEmpty(token) || TextUtils.isEmpty(username) ||
                !same(username, WancmsSDKAppService.userinfo.username) ||
                !same(token, WancmsSDKAppService.userinfo.token) ||
                !same(boundEmail, EmailAuthProtocol.normalize(
                        WancmsSDKAppService.userinfo.email)) ||
                !same(appid, WancmsSDKAppService.appid) ||
                !same(gameid, WancmsSDKAppService.gameid) ||
                !same(agentid, WancmsSDKAppService.agentid) ||
                !containerView.isShown()) {
            return false;
        }
        return true;
    }

    private static boolean same(String expected, String actual) {
        // A null expected value never matches, so same(null, null) is false, and a missing
        // snapshot value counts as a changed session.
        return expected != null && expected.equals(actual);
    }

    private View find(String name) {
        return containerView.findViewById(id("id", name));
    }

    private int id(String type, String name) {
        // Resources are resolved by name at runtime through MResource rather than through
        // generated R ids.
        return MResource.getIdByName(activity, type, name);
    }

    private void render() {
        // The pending tick is removed first, so at most one tick is queued whichever path calls
        // render.
        main.removeCallbacks(tick);
        if (closed || controller == null) return;
        if (!attached || !foreground) return;
        int delay = controller.remainingSeconds();
        boolean busy = controller.isBusy();
        boolean updating = controller.isUpdating();
        // Sending needs an idle controller and no cooldown; for example, delay 42 disables the
        // button and shows the 42-second retry text.
        send.setEnabled(!busy && delay == 0);
        // Label priority: the cooldown countdown, then the sending text when busy but not
        // updating, otherwise the default label.
        send.setText(delay > 0 ? delay + "秒后重试" :
                (busy && !updating ? "发送中…" : "获取验证码"));
        send.setAlpha(send.isEnabled() ? 1f : 0.5f);
        submit.setEnabled(!busy);
        submit.setText(updating ? "提交中…" : unbind ? "确认解绑" : "绑定邮箱");
        submit.setAlpha(!busy ? 1f : 0.5f);
        // The inputs are locked only during the final update, not while a code is being sent.
        code.setEnabled(!updating);
        if (emailInput != null) emailInput.setEnabled(!updating);
        // While updating, the prompt also disables its back, skip and clear controls, which
        // matches the canLeavePrompt check.
        if (loginPrompt) {
            find("back").setEnabled(!updating);
            find("sumbit2").setEnabled(!updating);
            find("tv_no_tip").setEnabled(!updating);
            find("iv_clear").setEnabled(!updating);
        }
        // Each tick reads remainingSeconds again from the controller's clock instead of counting
        // down locally, so after a pause the label picks up the right value.
        if (delay > 0) main.postDelayed(tick, 1000L);
    }
}
