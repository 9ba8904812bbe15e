/*
 * Drives an email bind or unbind flow. It sends a verification code, which starts a 60-second
 * resend cooldown, and then submits that code to the bind or unbind path. Only one request runs at
 * a time. canRequest gates each action on the active, foreground, closed, busy and completed
 * flags. A generation counter turns callbacks from superseded requests into no-ops. A message or a
 * successful update that arrives while in the background is held and replayed on
 * setForeground(true). Requests.isCurrent is checked before sending, in each callback and before a
 * replay, so work is dropped if the account context has changed.
 */
package com.selroza.sdk.auth;

import com.selroza.sdk.domain.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmailBindingController {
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
    boolean isCurrent();
    JSONObject code(String email) throws JSONException;
  }

  public interface Listener {
    void onChanged();
    void onMessage(String message);
    void onUpdated(String email, String message);
  }

  private final boolean unbind;
  private final Clock clock;
  private final Transport transport;
  private final Requests requests;
  private final Listener listener;
  private String email;
  private long resendAt;
  // Bumped to invalidate callbacks of requests still in flight.
  private long generation;
  private EmailBindingProtocol.Reply pendingUpdate;
  private String pendingMessage;
  private boolean active;
  private boolean foreground = true;
  private boolean closed;
  private boolean busy;
  private boolean updating;
  private boolean completed;

  public EmailBindingController(
      boolean unbind,
      String initialEmail,
      Clock clock,
      Transport transport,
      Requests requests,
      Listener listener
  ) {
    this.unbind = unbind;
    // In unbind mode the email comes from the account and never changes. In bind mode it starts
    // empty, so checkEmail fails until setEmail supplies a valid address.
    email = unbind ? EmailAuthProtocol.normalize(initialEmail) : "";
    this.clock = clock;
    this.transport = transport;
    this.requests = requests;
    this.listener = listener;
  }

  /**
   * Closing cannot be undone: setActive, setEmail and setForeground return early afterwards, and
   * in-flight callbacks see closed and stop.
   */
  public void close() {
    closed = true;
    active = false;
    cancelPending();
  }

  public boolean isBusy() {
    return busy;
  }

  /**
   * updating keeps its last value after busy clears, so it only means something together with
   * busy.
   */
  public boolean isUpdating() {
    return busy && updating;
  }

  public int remainingSeconds() {
    // The result rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, and 1 ms
    // gives 1. Once now passes resendAt the negative result clamps to 0. resendAt starts at 0, so
    // there is no cooldown before the first successful send.
    return (int) Math.max(0L, (resendAt - clock.now() + 999L) / 1000L);
  }

  public void sendCode() {
    if (!canRequest()) {
      return;
    }
    // During the cooldown the method returns silently; only a bad email produces a message.
    if (remainingSeconds() > 0 || !checkEmail()) {
      return;
    }
    try {
      request(false, requests.code(email));
    } catch (Exception e) {
      message("账号信息尚未准备好，请稍后重试");
    }
  }

  /**
   * Deactivating cancels any in-flight request and drops deferred results. Reactivating does not
   * clear completed, so a finished bind stays finished.
   */
  public void setActive(boolean next) {
    if (closed || active == next) {
      return;
    }
    active = next;
    if (!next) {
      cancelPending();
    }
    listener.onChanged();
  }

  /**
   * Returns true only when the normalized email actually changed. Any change cancels the request
   * in flight, so a reply for the old address is ignored.
   */
  public boolean setEmail(String value) {
    if (closed || unbind || completed) {
      return false;
    }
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
    // Going to the background just records the flag. Results that arrive meanwhile are deferred by
    // message() and by the callback.
    foreground = value;
    if (!value || !active) {
      return;
    }
    EmailBindingProtocol.Reply update = pendingUpdate;
    String pending = pendingMessage;
    pendingUpdate = null;
    pendingMessage = null;
    // Both deferred values are cleared before this check, so a stale account context discards them
    // silently. A deferred update wins over a deferred message, and the message is then lost.
    if (requests.isCurrent()) {
      if (update != null) {
        listener.onUpdated(update.email, update.message);
      } else if (pending != null) {
        listener.onMessage(pending);
      }
    }
    listener.onChanged();
  }

  public void submit(String code) {
    if (!canRequest()) {
      return;
    }
    if (!checkEmail()) {
      return;
    }
    if (!EmailAuthProtocol.validCode(code)) {
      message("请输入6位邮箱验证码");
      return;
    }
    try {
      // updateRequest throws IllegalArgumentException on bad input, and that lands in this catch.
      request(true, EmailBindingProtocol.updateRequest(email, code));
    } catch (Exception e) {
      message("邮箱信息有误，请检查后重试");
    }
  }

  /**
   * Inactive, background, closed, busy or completed states reject silently. Only when all of those
   * pass does a changed account context show a message.
   */
  private boolean canRequest() {
    if (!active || !foreground || closed || busy) {
      return false;
    }
    if (completed) {
      return false;
    }
    if (!requests.isCurrent()) {
      message("账号信息已变化，请返回后重试");
      return false;
    }
    return true;
  }

  private void cancelPending() {
    // After this increment, a callback still in flight fails its current != generation test and
    // does nothing.
    generation++;
    busy = false;
    pendingUpdate = null;
    pendingMessage = null;
  }

  private boolean checkEmail() {
    if (EmailAuthProtocol.validEmail(email)) {
      return true;
    }
    message(unbind ? "当前账号邮箱信息不完整，请返回刷新" : "请输入正确的电子邮箱");
    return false;
  }

  private void message(String text) {
    if (foreground) {
      listener.onMessage(text);
      return;
    }
    // Only the latest background message is kept; each one overwrites the previous.
    pendingMessage = text;
  }

  private void request(boolean update, JSONObject payload) {
    long current = ++generation;
    // The reply is validated against the address sent with this request. setEmail cancels the
    // request if that address changes.
    String expectedEmail = email;
    busy = true;
    updating = update;
    listener.onChanged();
    transport.request(
        update
            ? (unbind ? EmailBindingProtocol.UNBIND_PATH : EmailBindingProtocol.BIND_PATH)
            : EmailAuthProtocol.CODE_PATH,
        payload,
        (response, failed) -> {
          // No state changes here, because close and setActive(false) have already cleared busy
          // through cancelPending.
          if (closed || !active) {
            return;
          }
          if (current != generation) {
            return;
          }
          // The bump makes a second complete() for the same request a no-op.
          generation++;
          busy = false;
          if (!requests.isCurrent()) {
            cancelPending();
            listener.onChanged();
            return;
          }
          if (failed) {
            message(update ? "网络异常，请重试" : "网络异常，请重新获取验证码");
          } else {
            try {
              if (update) {
                EmailBindingProtocol.Reply result =
                    EmailBindingProtocol.parseUpdate(response, unbind, expectedEmail);
                if (result.success) {
                  // completed blocks further sendCode, submit and setEmail calls for this
                  // controller.
                  completed = true;
                  if (foreground) {
                    listener.onUpdated(result.email, result.message);
                  } else {
                    pendingUpdate = result;
                  }
                } else {
                  message(text(result.message, unbind ? "邮箱解绑失败，请重试" : "邮箱绑定失败，请重试"));
                }
              } else {
                ResultCode result =
                    EmailAuthProtocol.parse(response, false);
                if (result.code == 1) {
                  // The cooldown starts only after a successful send; after a failed send the user
                  // can retry at once.
                  resendAt = clock.now() + 60000L;
                }
                message(text(
                    result.msg,
                    result.code == 1 ? "验证码已发送，请查收邮箱" : "验证码发送失败，请重试"));
              }
            } catch (Exception e) {
              message("服务器响应异常，请稍后重试");
            }
          }
          listener.onChanged();
        });
  }

  /**
   * A server message is preferred; null or an empty string falls back to the local text.
   */
  private static String text(String value, String fallback) {
    return value == null || value.isEmpty() ? fallback : value;
  }
}
