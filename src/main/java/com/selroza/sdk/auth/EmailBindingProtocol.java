/*
 * Builds the bind and unbind request payloads and validates the server's replies, reusing
 * EmailAuthProtocol's email normalization and code rules. parseUpdate returns a failed Reply for
 * any status other than 1. A reply claiming success but carrying a malformed or unexpected email
 * throws IllegalArgumentException. requireToken gates the authenticated calls in EmailAuthApi.
 */
package com.selroza.sdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmailBindingProtocol {
  public static final String BIND_PATH = "/user/emailBind";
  public static final String UNBIND_PATH = "/user/emailUnbind";
  public static final String TOKEN_HEADER = "wancms-users-token";

  /**
   * Instances come only from parseUpdate. On failure, email is "". On success, email is the
   * server's value: "" for unbind, or the bound address.
   */
  public static final class Reply {
    public final boolean success;
    public final String message;
    public final String email;

    private Reply(boolean success, String message, String email) {
      this.success = success;
      this.message = message;
      this.email = email;
    }
  }

  private EmailBindingProtocol() {}

  public static JSONObject codeRequest(
      String email,
      String appId,
      boolean unbind
  ) throws JSONException {
    // EmailAuthProtocol validates first. Then its "c" of "4" is replaced with "7" for unbind or
    // "6" for bind.
    return EmailAuthProtocol.codeRequest(email, appId)
        .put("c", unbind ? "7" : "6");
  }

  public static String maskEmail(String email) {
    String normalized = EmailAuthProtocol.normalize(email);
    if (normalized.isEmpty()) {
      return "";
    }
    int index = normalized.lastIndexOf('@');
    if (index <= 0 || index >= normalized.length() - 1) {
      return "***";
    }
    return normalized.substring(0, 1) + "***" + normalized.substring(index);
  }

  public static Reply parseUpdate(
      JSONObject body,
      boolean unbind,
      String expectedEmail
  ) throws JSONException {
    if (body == null || !body.has("code")) {
      throw new IllegalArgumentException("invalid_email_binding_response");
    }
    Object statusValue = body.opt("code");
    // A number or a string of integer digits passes, such as 1 or "-2". A boolean or 1.5 fails. A
    // digit string too large for an int, such as "99999999999", passes this check but makes
    // parseInt throw NumberFormatException.
    if (!((statusValue instanceof Number)
        || (statusValue instanceof String))
        || !String.valueOf(statusValue).matches("-?[0-9]+")) {
      throw new IllegalArgumentException("invalid_email_binding_status");
    }
    int status = Integer.parseInt(String.valueOf(statusValue));
    // A missing or non-string "msg" becomes "".
    String message = body.opt("msg") instanceof String
        ? body.getString("msg")
        : "";
    // A failure status returns without looking at "data".
    if (status != 1) {
      return new Reply(false, message, "");
    }
    JSONObject data = body.optJSONObject("data");
    if (data == null || !(data.opt("email") instanceof String)) {
      throw new IllegalArgumentException("missing_bound_email");
    }
    String result = data.getString("email");
    // Unbinding must clear the email; binding must echo the requested one.
    if (unbind ? !result.isEmpty() : !EmailAuthProtocol.validEmail(result)
        || !result.equals(EmailAuthProtocol.normalize(result))
        || !result.equals(EmailAuthProtocol.normalize(expectedEmail))) {
      throw new IllegalArgumentException("unexpected_bound_email");
    }
    return new Reply(true, message, result);
  }

  public static void requireToken(String token) {
    // Whitespace-only tokens are rejected. Other whitespace inside a token is allowed; only CR and
    // LF are refused.
    if (token == null || token.trim().isEmpty()
        || token.contains("\r") || token.contains("\n")) {
      throw new IllegalArgumentException("invalid_sdk_session");
    }
  }

  public static JSONObject updateRequest(String email, String code)
      throws JSONException {
    if (!EmailAuthProtocol.validEmail(email) || !EmailAuthProtocol.validCode(code)) {
      throw new IllegalArgumentException("invalid_email_binding");
    }
    // The code is sent unchanged under "yzm". The email is sent normalized.
    return new JSONObject()
        .put("email", EmailAuthProtocol.normalize(email))
        .put("yzm", code);
  }
}
