/*
 * A platform-independent state machine for resetting a password by email; the clock, transport,
 * request builder and listener are all injected. It validates input, then sends either a code
 * request or a reset request, one at a time. A generation counter discards responses from
 * superseded or cancelled requests. Messages and a reset success that arrive while in the
 * background are held and delivered once on return to the foreground. A successful code send
 * starts a 60-second resend cooldown, and a successful reset blocks all further requests.
 */
package com.selroza.sdk.auth;

import com.selroza.sdk.domain.HttpResult;
import com.selroza.sdk.domain.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmailPasswordRecoveryController {
    public interface Callback { void complete(JSONObject body, boolean failed); }
    public interface Clock { long now(); }

    public interface Transport {
        void request(String path, JSONObject body, Callback callback);
    }

    public interface Requests {
        JSONObject code(String email) throws JSONException;
        boolean isCurrent();
    }

    public interface Listener {
        void onChanged();
        void onMessage(String message);
        void onReset(String email);
    }

    private final Clock clock;
    private final Transport transport;
    private final Requests requests;
    private final Listener listener;
    private String email = "";
    private long resendAt;
    /**
     * Incremented on every send, completion and cancellation. A callback acts only if its captured
     * id still equals this value.
     */
    private long generation;
    private boolean active;
    private boolean closed;
    private boolean busy;
    private boolean resetting;
    /**
     * Set after a successful reset; canRequest then stays false for the life of the controller.
     */
    private boolean completed;
    private boolean foreground = true;
    /**
     * Deferred results for the background case. In setForeground a pending reset email takes
     * priority over a pending message.
     */
    private String pendingEmail;
    private String pendingMessage;

    public EmailPasswordRecoveryController(
            Clock clock, Transport transport, Requests requests, Listener listener) {
        this.clock = clock;
        this.transport = transport;
        this.requests = requests;
        this.listener = listener;
    }

    public void close() {
        closed = true;
        active = false;
        cancelPending();
    }

    public boolean isBusy() { return busy; }
    /**
     * resetting is not cleared when a request ends, so it is masked with busy.
     */
    public boolean isResetting() { return busy && resetting; }

    public int remainingSeconds() {
        // Rounds up to whole seconds. 59001 ms left gives (59001+999)/1000 = 60, and 1 ms gives 1.
        // A past resendAt, such as -2000 ms, gives -1, which max clamps to 0.
        return (int) Math.max(0L, (resendAt - clock.now() + 999L) / 1000L);
    }

    public void reset(String yzm, String pwd, String repwd) {
        if (!canRequest()) return;
        if (!checkEmail()) return;
        // Checks run in order, and only the first failure is reported.
        if (!EmailAuthProtocol.validCode(yzm)) { message("请输入6位邮箱验证码"); return; }
        if (!EmailPasswordProtocol.validPassword(pwd)) { message("请输入6\u201312位新密码"); return; }
        if (!pwd.equals(repwd)) { message("两次新密码输入不一致"); return; }
        try {
            // resetRequest validates again; any exception it throws falls into the catch below.
            request(true, EmailPasswordProtocol.resetRequest(email, yzm, pwd, repwd));
        } catch (Exception ignored) {
            message("重置信息有误，请检查后重试");
        }
    }

    public void sendCode() {
        // During the cooldown, sendCode returns silently without a message.
        if (!canRequest() || remainingSeconds() > 0 || !checkEmail()) return;
        try {
            request(false, requests.code(email));
        } catch (Exception ignored) {
            message("账号信息尚未准备好，请稍后重试");
        }
    }

    public void setActive(boolean value) {
        if (closed || active == value) return;
        active = value;
        // Deactivating bumps the generation, so an in-flight response is ignored.
        if (!value) cancelPending();
        listener.onChanged();
    }

    public boolean setEmail(String value) {
        String next = EmailAuthProtocol.normalize(value);
        // Compares normalized values. An unchanged address returns false, so the caller keeps the
        // entered code.
        if (next.equals(email)) return false;
        email = next;
        cancelPending();
        listener.onChanged();
        return true;
    }

    public void setForeground(boolean value) {
        if (closed) return;
        foreground = value;
        // Going to the background only records the flag. On return, pending items are cleared and
        // delivered once, and only if the context is still current; otherwise they are lost.
        if (!value || !active) return;

        String resetEmail = pendingEmail;
        String text = pendingMessage;
        pendingEmail = null;
        pendingMessage = null;
        if (requests.isCurrent()) {
            if (resetEmail != null) listener.onReset(resetEmail);
            else if (text != null) listener.onMessage(text);
        }
        listener.onChanged();
    }

    private boolean canRequest() {
        return active && foreground && !closed && !completed && !busy && requests.isCurrent();
    }

    private void cancelPending() {
        // Bumping the generation invalidates any in-flight callback. busy clears at once, even
        // though the transport may still be running.
        generation++;
        busy = false;
        pendingEmail = null;
        pendingMessage = null;
    }

    private boolean checkEmail() {
        if (EmailAuthProtocol.validEmail(email)) return true;
        message("请输入正确的电子邮箱");
        return false;
    }

    private void message(String text) {
        if (foreground) listener.onMessage(text);
        else pendingMessage = text;
    }

    private void request(final boolean resetRequest, JSONObject body) {
        final long id = ++generation;
        // Captured at send time, so onReset reports the address the request actually used.
        final String sentEmail = email;
        busy = true;
        resetting = resetRequest;
        listener.onChanged();
        transport.request(resetRequest ? EmailPasswordProtocol.RESET_PATH
                : "/login/emailCode", body, (resp, failed) -> {
            // Responses from superseded or cancelled requests are ignored.
            if (closed || !active || id != generation) return;
            // Advancing the generation makes a second completion for the same request a no-op.
            generation++;
            busy = false;
            // If the app, game or view context changed meanwhile, the result is dropped without a
            // message.
            if (!requests.isCurrent()) {
                cancelPending();
                listener.onChanged();
                return;
            }

            // A transport failure picks a network message by request type. Otherwise the server
            // error text stays in place if parsing throws.
            String text = failed
                    ? resetRequest ? "网络异常，请重试修改密码" : "网络异常，请重新获取验证码"
                    : "服务器响应异常，请稍后重试";
            if (!failed) {
                try {
                    if (resetRequest) {
                        HttpResult<Object> success = EmailPasswordProtocol.parseReset(resp);
                        if ("1".equals(success.getCode())) {
                            completed = true;
                            if (foreground) listener.onReset(sentEmail);
                            else pendingEmail = sentEmail;
                            listener.onChanged();
                            return;
                        }
                        text = text(success.getMsg(), "密码修改失败，请重试");
                    } else {
                        ResultCode result = EmailAuthProtocol.parse(resp, false);
                        // The cooldown starts only on code 1. For example, now=10_000 gives
                        // resendAt=70_000, so remainingSeconds reports 60.
                        if (result.code == 1) resendAt = clock.now() + 60_000L;
                        text = text(result.msg, result.code == 1
                                ? "验证码已发送，请查收邮箱" : "验证码发送失败，请重试");
                    }
                } catch (Exception ignored) {
                }
            }
            message(text);
            listener.onChanged();
        });
    }

    private static String text(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
