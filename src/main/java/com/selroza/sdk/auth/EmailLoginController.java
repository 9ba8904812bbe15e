/*
 * Drives email code login. It sends a code, which starts a 60-second resend cooldown, and then
 * submits the code, one request at a time. A generation counter drops callbacks from superseded
 * requests. Requests builds each payload and answers isCurrent(payload, login) before sending and
 * again when the reply arrives. A successful login is passed to onLogin. In the background it is
 * held with its payload, and replayed on setForeground(true) only if that payload is still
 * current. Reactivating clears completed, so another login can start.
 */
package com.selroza.sdk.auth;

import com.selroza.sdk.domain.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmailLoginController {
  public interface Clock {
    long now();
  }

  public interface Transport {
    void request(String path, JSONObject payload, Callback callback);
  }

  public interface Callback {
    void complete(JSONObject response, boolean failed);
  }

  public interface Requests {
    JSONObject code(String email) throws JSONException;
    JSONObject login(String email, String code) throws JSONException;
    boolean isCurrent(JSONObject request, boolean login);
  }

  public interface Listener {
    void onChanged();
    void onMessage(String message);
    void onLogin(ResultCode result);
  }

  private final Clock clock;
  private final Transport transport;
  private final Requests requests;
  private final Listener listener;
  private String email = "";
  private long resendAt;
  // Bumped to invalidate callbacks of requests still in flight.
  private long generation;
  private ResultCode pendingLogin;
  private JSONObject pendingLoginRequest;
  private String pendingMessage;
  private boolean active;
  private boolean foreground = true;
  private boolean closed;
  private boolean busy;
  private boolean loggingIn;
  private boolean completed;

  public EmailLoginController(
      Clock clock,
      Transport transport,
      Requests requests,
      Listener listener
  ) {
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

  public boolean isBusy() {
    return busy;
  }

  public boolean isLoggingIn() {
    return busy && loggingIn;
  }

  public void login(String code) {
    if (!canRequest()) {
      return;
    }
    // The code is checked before the email; request() then rejects an invalid address.
    if (!EmailAuthProtocol.validCode(code)) {
      message("请输入6位邮箱验证码");
      return;
    }
    request(true, code);
  }

  public int remainingSeconds() {
    return (int) Math.max(0L, (resendAt - clock.now() + 999L) / 1000L);
  }

  public void sendCode() {
    if (!canRequest()) {
      return;
    }
    if (remainingSeconds() > 0) {
      return;
    }
    // A code request takes no code, so an empty string is passed and ignored.
    request(false, "");
  }

  public void setActive(boolean value) {
    if (closed || active == value) {
      return;
    }
    if (value) {
      completed = false;
    }
    active = value;
    if (!value) {
      cancelPending();
    }
    listener.onChanged();
  }

  /**
   * Unlike the other setters, this has no closed or completed guard. A real change cancels the
   * in-flight request and any deferred login, which also clears completed.
   */
  public boolean setEmail(String value) {
    String next = EmailAuthProtocol.normalize(value);
    if (email.equals(next)) {
      return false;
    }
    email = next;
    cancelPending();
    listener.onChanged();
    return true;
  }

  public void setForeground(boolean value) {
    if (closed) {
      return;
    }
    foreground = value;
    if (!value || !active) {
      return;
    }
    ResultCode pending = pendingLogin;
    if (pending != null) {
      pendingLogin = null;
      // The deferred login is checked against its own stored payload. If stale, it is dropped and
      // completed is cleared so the user can log in again.
      if (requests.isCurrent(pendingLoginRequest, true)) {
        listener.onLogin(pending);
      } else {
        completed = false;
      }
      pendingLoginRequest = null;
    } else if (pendingMessage != null) {
      String text = pendingMessage;
      pendingMessage = null;
      listener.onMessage(text);
    }
    listener.onChanged();
  }

  private boolean canRequest() {
    // Every rejection is silent; callers get no message explaining why nothing happened.
    return active && !closed && !completed && foreground && !busy;
  }

  private void cancelPending() {
    // A dropped deferred login clears completed, as a mismatch in setForeground does.
    if (pendingLogin != null) {
      completed = false;
    }
    generation++;
    busy = false;
    pendingLogin = null;
    pendingLoginRequest = null;
    pendingMessage = null;
  }

  private void message(String text) {
    if (foreground) {
      listener.onMessage(text);
    } else {
      pendingMessage = text;
    }
  }

  private void request(boolean login, String code) {
    if (!EmailAuthProtocol.validEmail(email)) {
      message("请输入正确的电子邮箱");
      return;
    }
    JSONObject payload;
    try {
      // The payload is built and checked before busy or generation change, so a failure here
      // leaves the controller idle.
      payload = login
          ? requests.login(email, code)
          : requests.code(email);
      if (!requests.isCurrent(payload, login)) {
        // A stale context and a builder exception both reach the same catch and show the same
        // message.
        throw new IllegalStateException();
      }
    } catch (Exception e) {
      message("登录信息尚未准备好，请稍后重试");
      return;
    }
    long current = ++generation;
    busy = true;
    loggingIn = login;
    listener.onChanged();
    transport.request(login ? EmailAuthProtocol.LOGIN_PATH : EmailAuthProtocol.CODE_PATH,
        payload,
        (response, failed) -> {
          if (closed || !active) {
            return;
          }
          if (current != generation) {
            return;
          }
          generation++;
          // This check comes before busy is reset, but cancelPending clears busy and drops
          // deferred state either way.
          if (!requests.isCurrent(payload, login)) {
            cancelPending();
            listener.onChanged();
            return;
          }
          busy = false;
          if (failed) {
            message(login ? "网络异常，请重试登录" : "网络异常，请重新获取验证码");
          } else {
            try {
              ResultCode result = EmailAuthProtocol.parse(response, login);
              if (result.code == 1) {
                if (login) {
                  completed = true;
                  if (foreground) {
                    listener.onLogin(result);
                  } else {
                    pendingLogin = result;
                    // The payload is kept so setForeground can repeat the isCurrent check later.
                    pendingLoginRequest = payload;
                  }
                } else {
                  // The cooldown starts only after a successful send; after a failed send the user
                  // can request another code at once.
                  resendAt = clock.now() + 60000L;
                  message(result.msg == null || result.msg.isEmpty() ? "验证码已发送，请查收邮箱" : result.msg);
                }
              } else {
                message(result.msg == null || result.msg.isEmpty()
                    ? (login ? "登录失败，请重试" : "验证码发送失败，请重试")
                    : result.msg);
              }
            } catch (Exception e) {
              message("服务器响应异常，请稍后重试");
            }
          }
          listener.onChanged();
        });
  }
}
