/*
 * Forwards requests to SdkAuthTransport, but only for the two Google login paths; any other path
 * throws IllegalArgumentException.
 */
package com.selroza.sdk.auth;

import org.json.JSONObject;

public final class GoogleAuthApi {
    public JSONObject request(String path, JSONObject body) throws Exception {
        if (!"/login/googleStart".equals(path)
                && !"/login/googleResult".equals(path)) {
            throw new IllegalArgumentException("unsupported_auth_path");
        }
        return new SdkAuthTransport().request(path, body);
    }
}
