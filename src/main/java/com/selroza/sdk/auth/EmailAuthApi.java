/*
 * Sends email authentication calls through a new SdkAuthTransport, but only for a fixed set of
 * paths. request() takes the unauthenticated login, code and password paths.
 * requestAuthenticated() takes bind, unbind and binding-code requests, and checks the token first.
 * Any other path throws IllegalArgumentException before anything is sent.
 */
package com.selroza.sdk.auth;

import org.json.JSONObject;

public final class EmailAuthApi {
    /**
     * A null payload gives false. A payload counts as a binding code only when its "c" field is
     * exactly the string "6" or "7", which are the values EmailBindingProtocol.codeRequest writes.
     */
    private boolean isBindingCode(JSONObject payload) {
        return payload != null
                && ("6".equals(payload.optString("c")) || "7".equals(payload.optString("c")));
    }

    public JSONObject request(String path, JSONObject params) throws Exception {
        if (!"/login/emailCode".equals(path)
                && !"/login/emailLogin".equals(path)
                && !"/user/emailForgetPassword".equals(path)
                && !"/login/dologin".equals(path)) {
            throw new IllegalArgumentException("unsupported_auth_path");
        }
        // Binding codes need an authenticated session.
        if ("/login/emailCode".equals(path) && isBindingCode(params)) {
            throw new IllegalArgumentException("sdk_session_required");
        }
        return new SdkAuthTransport().request(path, params);
    }

    public JSONObject requestAuthenticated(String path, JSONObject params, String token) throws Exception {
        // A "/login/emailCode" call passes here only when its payload is a binding code. Plain
        // code requests must use request() instead.
        if (!(("/login/emailCode".equals(path) && isBindingCode(params))
                || "/user/emailBind".equals(path)
                || "/user/emailUnbind".equals(path))) {
            throw new IllegalArgumentException("unsupported_authenticated_email_path");
        }
        // This runs before any transport is built. A blank token, or one containing CR or LF,
        // throws "invalid_sdk_session".
        EmailBindingProtocol.requireToken(token);
        return new SdkAuthTransport().request(path, params, token);
    }
}
