/*
 * Builds the JSON payloads for email code and email login requests, and checks the server's
 * replies to them. Each email is normalized (trimmed, and lowercased with Locale.ROOT) before it
 * is validated or sent. A code must be exactly six ASCII digits. parse() hands the body to
 * ResultCode and, for a successful login, also demands several well-formed fields. Bad input or a
 * bad reply throws IllegalArgumentException with a short tag instead of returning null.
 */
package com.selroza.sdk.auth;

import com.selroza.sdk.domain.ResultCode;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmailAuthProtocol {
  public static final String CODE_PATH = "/login/emailCode";
  public static final String LOGIN_PATH = "/login/emailLogin";

  private static final Pattern EMAIL =
      Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");

  private EmailAuthProtocol() {}

  public static JSONObject codeRequest(String email, String appId)
      throws JSONException {
    if (!validEmail(email) || empty(appId)) {
      throw new IllegalArgumentException("invalid_email_context");
    }
    return new JSONObject()
        .put("b", normalize(email))
        .put("z", appId)
        .put("c", "4");
  }

  private static boolean empty(String value) {
    return value == null || value.trim().isEmpty();
  }

  public static JSONObject loginRequest(
      String email,
      String code,
      String gameId,
      String appId,
      String agentId,
      String device,
      String uniqueId,
      String deviceInfo,
      String isSimulator,
      String androidId
  ) throws JSONException {
    // Only email, code, gameId, appId and agentId are checked; the device fields below are sent as ""
    // when null.
    if (!validEmail(email) || !validCode(code)
        || empty(gameId) || empty(appId) || empty(agentId)) {
      throw new IllegalArgumentException("invalid_email_context");
    }
    return new JSONObject()
        .put("z", normalize(email))
        .put("i", code)
        .put("d", gameId)
        .put("x", appId)
        .put("f", agentId)
        .put("c", value(device))
        .put("e", value(uniqueId))
        .put("h", value(deviceInfo))
        .put("isSimulator", value(isSimulator))
        .put("AndroidId", value(androidId));
  }

  public static String normalize(String email) {
    return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
  }

  public static ResultCode parse(JSONObject body, boolean login)
      throws JSONException {
    if (body == null || !body.has("z")) {
      throw new IllegalArgumentException("invalid_email_response");
    }
    // The result is discarded; the call only forces a "z" that cannot be read as an int to throw
    // JSONException before ResultCode parses the body.
    body.getInt("z");
    ResultCode result = new ResultCode();
    if (login) {
      result.parseLoginJson(body);
    } else {
      result.regJson(body);
    }
    // Only a successful login gets these checks. A failed login and every code reply return
    // whatever ResultCode parsed.
    if (login && result.code == 1) {
      requiredText(body, "b");
      requiredText(body, "token");
      requiredText(body, "d");
      // "e" defaults to 0 when it is missing or not numeric, so it must be present and positive.
      // "isRz" must be a real JSON boolean; the string "true" fails.
      if (!validEmail(requiredText(body, "email"))
          || body.optLong("e", 0L) <= 0L
          || !(body.opt("isRz") instanceof Boolean)) {
        throw new IllegalArgumentException("invalid_email_login");
      }
    }
    return result;
  }

  /**
   * A non-string value, such as the number 5, is rejected even though it is non-empty. An accepted
   * value is returned untrimmed.
   */
  private static String requiredText(JSONObject body, String key) {
    Object value = body.opt(key);
    if (value instanceof String && !empty((String) value)) {
      return (String) value;
    }
    throw new IllegalArgumentException("invalid_email_login");
  }

  public static boolean validCode(String code) {
    // String.matches must match the whole string, so "12345" and "1234567" fail. [0-9] also
    // rejects non-ASCII digits.
    return code != null && code.matches("[0-9]{6}");
  }

  public static boolean validEmail(String email) {
    return EMAIL.matcher(normalize(email)).matches();
  }

  /**
   * Turning null into "" keeps each device key in the payload, because org.json's put with a null
   * value removes the key.
   */
  private static String value(String value) {
    return value == null ? "" : value;
  }
}
