/*
 * Static helpers that build request bodies and check response bodies for email password login and
 * email password reset. The request builders validate or normalize their input before sending, and
 * reset input that fails the rules throws IllegalArgumentException. The parsers turn server JSON
 * into ResultCode or HttpResult and throw IllegalArgumentException when a response has the wrong
 * shape. Callers must therefore catch these exceptions. The class holds no state.
 */
package com.selroza.sdk.auth;

import com.selroza.sdk.domain.HttpResult;
import com.selroza.sdk.domain.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmailPasswordProtocol {
    public static final String LOGIN_PATH = "/login/dologin";
    public static final String RESET_PATH = "/user/emailForgetPassword";

    private EmailPasswordProtocol() {}

    public static JSONObject codeRequest(String email, String appid) throws JSONException {
        // Adds "c" = "5" to the shared email code request; put returns the same object, so the
        // call chains.
        return EmailAuthProtocol.codeRequest(email, appid).put("c", "5");
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    public static ResultCode parsePasswordLogin(JSONObject body) throws JSONException {
        if (body == null || !body.has("z")) {
            throw new IllegalArgumentException("invalid_password_login_response");
        }
        // Rejects responses whose status field is not numeric.
        body.getInt("z");
        ResultCode result = new ResultCode();
        result.parseLoginJson(body);
        // Non-success codes are returned as they are, without field checks. Only code 1 must carry
        // a username, token and sign, and a positive logintime.
        if (result.code != 1) {
            return result;
        }
        if (empty(result.username) || empty(result.token) || empty(result.sign)
                || result.logintime <= 0L) {
            throw new IllegalArgumentException("incomplete_password_login_response");
        }
        return result;
    }

    public static HttpResult<Object> parseReset(JSONObject body) {
        if (body == null) {
            throw new IllegalArgumentException("invalid_email_reset_response");
        }
        // Prefers "code" and "msg" and falls back to "a" and "b". For example, {"a":1,"b":"ok"}
        // gives code "1" and msg "ok".
        String code = body.has("code") ? "code" : "a";
        Object status = body.opt(code);
        if (!(status instanceof String) && !(status instanceof Number)) {
            throw new IllegalArgumentException("invalid_email_reset_response");
        }

        String normalized = String.valueOf(status);
        // Only whole numbers pass. A Double 1.0 becomes "1.0" through String.valueOf, fails the
        // pattern and throws here.
        if (!normalized.matches("-?[0-9]+")) {
            throw new IllegalArgumentException("invalid_email_reset_status");
        }
        HttpResult<Object> result = new HttpResult<>();
        result.setCode(normalized);
        result.setMsg(body.optString(body.has("msg") ? "msg" : "b", ""));
        return result;
    }

    public static JSONObject passwordLoginRequest(JSONObject log) throws JSONException {
        // Copies the input by serializing it and parsing it again, so the caller's object is never
        // modified.
        JSONObject request = new JSONObject(log.toString());
        // Rewrites "z" to its normalized form only when "tk" is absent or empty and "z" holds a
        // valid email. Otherwise the copy goes out unchanged.
        if (request.optString("tk", "").isEmpty()
                && EmailAuthProtocol.validEmail(request.optString("z", ""))) {
            request.put("z", EmailAuthProtocol.normalize(request.getString("z")));
        }
        return request;
    }

    public static JSONObject resetRequest(
            String email, String yzm, String pwd, String repwd) throws JSONException {
        // The equals call is safe from nulls because validPassword has already rejected a null
        // pwd.
        if (!EmailAuthProtocol.validEmail(email) || !EmailAuthProtocol.validCode(yzm)
                || !validPassword(pwd) || !pwd.equals(repwd)) {
            throw new IllegalArgumentException("invalid_email_reset");
        }
        return new JSONObject()
                .put("email", EmailAuthProtocol.normalize(email))
                .put("yzm", yzm)
                .put("password", pwd)
                .put("repassword", repwd);
    }

    public static boolean validPassword(String value) {
        // Length counts UTF-16 chars, and both bounds are inclusive, so 6 and 12 pass while 5 and
        // 13 fail.
        return value != null && value.length() >= 6 && value.length() <= 12;
    }
}
