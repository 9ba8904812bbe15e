/*
 * Validates the server's answers for a browser-based authorization task and turns them into an
 * immutable Task record. Task.create checks a fresh start response and derives a local deadline.
 * Task.restore rebuilds a saved task only when the device context still matches, and persist
 * writes exactly the keys that restore reads back. Every string field passes through text, the
 * authorize URL through validateAuthorizeUrl, and the final login object through validateLogin.
 * Any failed check surfaces as a thrown Exception.
 */
package com.selroza.sdk.auth;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Google authorization protocol validation. */
public final class GoogleAuthProtocol {

    public static final String PAGE_HOST = "h5.gamesdk.example";
    public static final String PAGE_PATH = "/sdk/google-login";
    public static final String API_BASE = "https://api.gamesdk.example/sdkapicoupon";

    /**
     * The eight fields that identify the game and device. sameContext compares only these, so
     * extra keys such as request_id never affect a match.
     */
    private static final String[] CONTEXT_KEYS = new String[]{
            "gameid", "appid", "cpsname", "package_name", "sdk_version", "device_type", "imei", "isSimulator"
    };

    private GoogleAuthProtocol() {
    }

    public static final class Task {
        public final JSONObject context;
        public final String taskId;
        public final String pollSecret;
        public final String authorizeUrl;
        public final String claimRequestId;
        public final long expiresAt;
        public final long localDeadline;
        public final int pollSeconds;

        private Task(JSONObject context, String taskId, String pollSecret, String authorizeUrl,
                     String claimRequestId, long expiresAt, long localDeadline, int pollSeconds) {
            this.context = context;
            this.taskId = taskId;
            this.pollSecret = pollSecret;
            this.authorizeUrl = authorizeUrl;
            this.claimRequestId = claimRequestId;
            this.expiresAt = expiresAt;
            this.localDeadline = localDeadline;
            // Clamps the poll interval to 2..60 seconds: a server value of 1 becomes 2, and 90
            // becomes 60.
            this.pollSeconds = Math.max(2, Math.min(60, pollSeconds));
        }

        /**
         * Missing keys make get or getLong throw, so an incomplete response never yields a Task.
         */
        public static Task create(JSONObject request, JSONObject data, String claimRequestId, long nowMillis)
                throws Exception {
            String taskId = text(data, "task_id");
            String pollSecret = text(data, "poll_secret");
            String authorizeUrl = text(data, "authorize_url");
            long serverTime = data.getLong("server_time");
            long expiresAt = data.getLong("expires_at");
            // Takes the shorter of the advertised lifetime and the server's own expires_at minus
            // server_time, so the device clock enters only through nowMillis. For example,
            // expires_in 600 with expires_at - server_time = 590 gives 590, and the local deadline
            // becomes nowMillis + 590000.
            long expiresIn = Math.min(data.getLong("expires_in"), expiresAt - serverTime);
            // Accepts 1..3600 seconds; zero, negative values or anything over an hour is rejected.
            if (expiresIn <= 0 || expiresIn > 3600) {
                throw new Exception("invalid_auth_expiry");
            }
            validateAuthorizeUrl(authorizeUrl, taskId, expiresAt);
            // The request is copied through its JSON text, so the stored context does not follow
            // later edits to the caller's object.
            return new Task(new JSONObject(request.toString()), taskId, pollSecret, authorizeUrl,
                    claimRequestId, expiresAt, nowMillis + expiresIn * 1000L, data.optInt("poll_interval", 2));
        }

        /**
         * The saved local_deadline is used as stored; checking it against the clock is left to the
         * caller.
         */
        public static Task restore(JSONObject data, JSONObject currentContext) throws Exception {
            JSONObject context = data.getJSONObject("context");
            if (!sameContext(context, currentContext)) {
                throw new Exception("auth_context_changed");
            }
            String taskId = text(data, "task_id");
            String authorizeUrl = text(data, "authorize_url");
            long expiresAt = data.getLong("expires_at");
            validateAuthorizeUrl(authorizeUrl, taskId, expiresAt);
            return new Task(context, taskId, text(data, "poll_secret"), authorizeUrl,
                    text(data, "claim_request_id"), expiresAt, data.getLong("local_deadline"),
                    data.optInt("poll_interval", 2));
        }

        /**
         * Builds the result-query payload: a fresh copy of the context plus the task id, poll
         * secret and claim request id. The stored context itself is not modified.
         */
        public JSONObject claim() throws JSONException {
            return new JSONObject(context.toString())
                    .put("task_id", taskId)
                    .put("poll_secret", pollSecret)
                    .put("request_id", claimRequestId);
        }

        /**
         * Writes the same keys that restore reads, so a persisted task round-trips through
         * restore.
         */
        public JSONObject persist() throws JSONException {
            return new JSONObject()
                    .put("context", context)
                    .put("task_id", taskId)
                    .put("poll_secret", pollSecret)
                    .put("authorize_url", authorizeUrl)
                    .put("claim_request_id", claimRequestId)
                    .put("expires_at", expiresAt)
                    .put("local_deadline", localDeadline)
                    .put("poll_interval", pollSeconds);
        }
    }

    public static boolean sameContext(JSONObject first, JSONObject second) {
        for (String key : CONTEXT_KEYS) {
            // optString with an empty default means a key missing from one object matches only an
            // empty or missing value in the other.
            if (!first.optString(key, "").equals(second.optString(key, ""))) {
                return false;
            }
        }
        return true;
    }

    public static String text(JSONObject data, String key) throws Exception {
        // get throws when the key is absent, so an absent key and a non-string value both fail.
        Object value = data.get(key);
        if (!(value instanceof String)) {
            throw new Exception("invalid_auth_response");
        }
        String result = (String) value;
        // Rejects blank values and values longer than 4096 characters; the original, untrimmed
        // string is returned.
        if (result.trim().isEmpty() || result.length() > 4096) {
            throw new Exception("invalid_auth_response");
        }
        return result;
    }

    public static void validateAuthorizeUrl(String value, String taskId, long expiresAt) throws Exception {
        URI uri = new URI(value);
        // Allows only https to the fixed page host, with no user info, the default port or 443, a
        // root or empty path, and no query. Everything the page needs must therefore sit in the
        // fragment.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !PAGE_HOST.equalsIgnoreCase(uri.getHost())
                || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)
                || (!"/".equals(uri.getPath()) && !"".equals(uri.getPath())) || uri.getRawQuery() != null) {
            throw new Exception("invalid_authorize_url");
        }
        // The page route and its parameters live in the fragment: "#/sdk/google-login?..."
        String fragment = uri.getRawFragment();
        if (fragment == null || !fragment.startsWith(PAGE_PATH + "?")) {
            throw new Exception("invalid_authorize_url");
        }
        Map<String, String> parameters = new HashMap<>();
        // Skips the path and the '?' to reach the parameter list, e.g.
        // 'task_id=a&launch_ticket=b&nonce=c&expires_at=123'.
        for (String item : fragment.substring(PAGE_PATH.length() + 1).split("&")) {
            String[] pair = item.split("=", 2);
            String key = URLDecoder.decode(pair[0], "UTF-8");
            // Only these four keys are allowed; any other key fails at once.
            if (!"task_id".equals(key) && !"launch_ticket".equals(key)
                    && !"nonce".equals(key) && !"expires_at".equals(key)) {
                throw new Exception("invalid_authorize_url");
            }
            // Each item must carry '=' and each key may appear once, so a duplicate cannot
            // override an earlier value.
            if (pair.length != 2 || parameters.containsKey(key)) {
                throw new Exception("invalid_authorize_url");
            }
            String decoded = URLDecoder.decode(pair[1], "UTF-8");
            if (decoded.isEmpty() || decoded.length() > 4096) {
                throw new Exception("invalid_authorize_url");
            }
            parameters.put(key, decoded);
        }
        // All four keys must be present, task_id must equal the task's id, and expires_at must
        // parse to the same number. A non-numeric expires_at makes parseLong throw.
        if (parameters.size() != 4 || !taskId.equals(parameters.get("task_id"))
                || Long.parseLong(parameters.get("expires_at")) != expiresAt) {
            throw new Exception("invalid_authorize_url");
        }
    }

    public static JSONObject validateLogin(JSONObject login) throws Exception {
        // A null login or a z value other than 1 is rejected; a missing z makes getInt throw.
        if (login == null || login.getInt("z") != 1) {
            throw new Exception("invalid_login");
        }
        // Called only for its checks: b, token and d must each be non-blank strings of at most
        // 4096 characters.
        text(login, "b");
        text(login, "token");
        text(login, "d");
        // e must be positive and isRz must be an actual Boolean rather than a string. The same
        // object is returned unchanged.
        if (login.getLong("e") <= 0 || !(login.get("isRz") instanceof Boolean)) {
            throw new Exception("invalid_login");
        }
        return login;
    }

}
