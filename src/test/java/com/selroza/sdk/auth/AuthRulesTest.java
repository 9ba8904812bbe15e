/*
 * Tests the rules of the email login, Google sign-in task and email password recovery classes on
 * plain JSON, with no Activity or looper. The test class is itself the listener of both
 * controllers: usernames from logins and addresses from resets go into done, and user-facing
 * messages go into messages. Each controller's sender records the path and keeps its callback, and
 * reply(i, body) completes callback i later, a null body standing for a network failure. The now
 * field is the controllers' clock, so the 60-second code wait can be stepped across exactly.
 */
package com.selroza.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroza.sdk.domain.HttpResult;
import com.selroza.sdk.domain.ResultCode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/** The auth classes' rules, without Android. */
public class AuthRulesTest implements EmailLoginController.Listener, EmailPasswordRecoveryController.Listener {
    /**
     * A well-formed successful login reply; login(from, to) swaps one piece of it to build each
     * broken variant.
     */
    private static final String LOGIN = "{\"z\":1,\"b\":\"sy1\",\"c\":\"\",\"token\":\"t\",\"d\":\"s\",\"e\":5,"
            + "\"isRz\":false,\"email\":\"a@b.co\"}";
    /**
     * Its task_id and expires_at match the T1 and 700 that task() and validateAuthorizeUrl are
     * given, so only the altered piece makes a variant fail.
     */
    private static final String URL = "https://h5.gamesdk.example/#/sdk/google-login?task_id=T1&launch_ticket=L&nonce=N&expires_at=700";
    private long now = 1000;
    private final List<String> sent = new ArrayList<>();
    private final List<Object> replies = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> done = new ArrayList<>();
    private boolean current = true;

    /**
     * Passes on any Exception; fail throws an AssertionError, which is not an Exception, so a call
     * that is accepted still fails the test.
     */
    private static void throwsOn(Callable<?> call) {
        try {
            call.call();
            fail("accepted");
        } catch (Exception expected) {
        }
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private static JSONObject login(String from, String to) throws Exception {
        return json(LOGIN.replace(from, to));
    }

    @Override public void onChanged() {}
    @Override public void onMessage(String message) { messages.add(message); }
    @Override public void onLogin(ResultCode result) { done.add(result.username); }
    @Override public void onReset(String email) { done.add(email); }

    private String last() {
        return messages.get(messages.size() - 1);
    }

    private void reply(int i, String body) throws Exception {
        JSONObject b = body == null ? null : json(body);
        // Both controllers store their callbacks in the same replies list, so the callback's type
        // picks which complete to call.
        if (replies.get(i) instanceof EmailLoginController.Callback) {
            ((EmailLoginController.Callback) replies.get(i)).complete(b, b == null);
        } else {
            ((EmailPasswordRecoveryController.Callback) replies.get(i)).complete(b, b == null);
        }
    }

    @Test
    public void emailLoginControllerStates() throws Exception {
        EmailLoginController c = new EmailLoginController(() -> now, (path, body, callback) -> {
            sent.add(path);
            replies.add(callback);
        }, new EmailLoginController.Requests() {
            @Override public JSONObject code(String email) throws org.json.JSONException {
                return EmailAuthProtocol.codeRequest(email, "1001");
            }
            @Override public JSONObject login(String email, String code) throws org.json.JSONException {
                return EmailAuthProtocol.loginRequest(email, code, "2001", "1001", "default", "", "", "", "0", "");
            }
            // Always true here, so only an address change or the background state can drop or hold
            // a reply in this test.
            @Override public boolean isCurrent(JSONObject request, boolean login) {
                return true;
            }
        }, this);
        c.setEmail("a@b.co");
        c.sendCode();
        assertTrue("nothing is sent while inactive", sent.isEmpty());
        c.setActive(true);
        c.setEmail("a@b");
        c.sendCode();
        assertEquals("请输入正确的电子邮箱", last());

        c.setEmail(" A@B.co ");
        c.sendCode();
        c.sendCode();
        assertEquals("one request at a time", 1, sent.size());
        reply(0, "{\"z\":0,\"d\":\"发送太频繁\"}");
        assertEquals("发送太频繁", last());
        assertEquals("a failed send starts no wait", 0, c.remainingSeconds());
        c.sendCode();
        reply(1, "{\"z\":1,\"d\":\"\"}");
        assertEquals("验证码已发送，请查收邮箱", last());
        assertEquals(60, c.remainingSeconds());
        now += 59001;
        c.sendCode();
        assertEquals("no new code within 60 s", 2, sent.size());
        now += 999;
        assertEquals(0, c.remainingSeconds());

        c.login("12345a");
        assertEquals("请输入6位邮箱验证码", last());
        c.login("123456");
        assertEquals(EmailAuthProtocol.LOGIN_PATH, sent.get(2));
        c.setEmail("other@b.co");
        reply(2, LOGIN);
        assertTrue("a reply for the old address is dropped", done.isEmpty());
        c.login("123456");
        c.setForeground(false);
        reply(3, LOGIN);
        assertTrue("held while in the background", done.isEmpty());
        c.setForeground(true);
        assertEquals("sy1", done.get(0));
        c.login("123456");
        assertEquals("no second login once done", 4, sent.size());
        c.setActive(false);
        c.setActive(true);
        c.login("123456");
        reply(4, null);
        assertEquals("网络异常，请重试登录", last());
    }

    @Test
    public void emailAuthProtocolChecks() throws Exception {
        // A code is exactly six ASCII digits; a leading zero is fine, while a full-width digit or
        // a letter is refused.
        assertTrue(EmailAuthProtocol.validCode("012345"));
        for (String bad : new String[]{"12345", "1234567", "12345６", "12345a"}) {
            assertFalse(bad, EmailAuthProtocol.validCode(bad));
        }
        assertTrue(EmailAuthProtocol.validEmail(" Me@Mail.Example "));
        // An address needs a dot after the at sign, and surrounding spaces are trimmed before the
        // check.
        assertFalse(EmailAuthProtocol.validEmail("me@mail"));
        assertEquals("me@mail.example", EmailAuthProtocol.codeRequest(" Me@Mail.Example", "1001").getString("b"));
        throwsOn(() -> EmailAuthProtocol.codeRequest("me@mail.example", " "));
        JSONObject request = EmailAuthProtocol.loginRequest("Me@Mail.Example", "123456", "2001", "1001", "default", null, "id", null, "0", null);
        assertEquals("me@mail.example", request.getString("z"));
        // The request carries the trimmed lowercase address in z, the game id in d and the app id
        // in x, and c comes out empty.
        assertEquals("2001|1001|", request.getString("d") + "|" + request.getString("x") + "|" + request.getString("c"));

        String[][] broken = {{"\"token\":\"t\",", ""}, {"\"e\":5,", ""}, {"a@b.co", ""}, {"\"isRz\":false", "\"isRz\":\"true\""}};
        for (String[] b : broken) {
            // A login reply missing its token, its e value or its email, or holding isRz as a
            // string, is rejected.
            throwsOn(() -> EmailAuthProtocol.parse(login(b[0], b[1]), true));
        }
        throwsOn(() -> EmailAuthProtocol.parse(json("{\"z\":\"ok\"}"), false));
        // The API refuses a path other than its own and a code request body holding only c.
        throwsOn(() -> new EmailAuthApi().request("/user/changePassword", new JSONObject()));
        throwsOn(() -> new EmailAuthApi().request(EmailAuthProtocol.CODE_PATH, json("{\"c\":\"6\"}")));
    }

    private static JSONObject task(String url, long expiresIn, long expiresAt, int poll) throws Exception {
        return new JSONObject().put("task_id", "T1").put("poll_secret", "S").put("authorize_url", url)
                .put("server_time", 100).put("expires_at", expiresAt).put("expires_in", expiresIn)
                .put("poll_interval", poll);
    }

    @Test
    public void googleAuthProtocolChecks() throws Exception {
        // The host is compared without regard to case and an explicit port 443 is accepted; each
        // bad URL below changes one thing, such as the scheme, host, user part, port, query, route
        // or the nonce parameter.
        GoogleAuthProtocol.validateAuthorizeUrl(URL.replace("h5.gamesdk", "H5.GameSDK").replace("example/", "example:443/"), "T1", 700);
        String[] bad = {URL.replace("https", "http"), URL.replace(".example/", ".example.evil.com/"),
                URL.replace("https://", "https://me@"), URL.replace("example/", "example:8443/"),
                URL.replace("example/#", "example/?a=1#"), URL.replace("google-login", "other"),
                URL + "&nonce=M", URL + "&extra=1", URL.replace("&nonce=N", ""), URL.replace("nonce=N", "nonce=")};
        for (String url : bad) {
            throwsOn(() -> { GoogleAuthProtocol.validateAuthorizeUrl(url, "T1", 700); return null; });
        }
        throwsOn(() -> { GoogleAuthProtocol.validateAuthorizeUrl(URL, "T2", 700); return null; });
        throwsOn(() -> { GoogleAuthProtocol.validateAuthorizeUrl(URL, "T1", 701); return null; });

        JSONObject context = new JSONObject().put("gameid", "2001").put("appid", "1001");
        GoogleAuthProtocol.Task t = GoogleAuthProtocol.Task.create(context, task(URL, 900, 700, 0), "claim", 5000);
        // server_time 100 and expires_at 700 leave 600 s, shorter than expires_in 900, so the
        // deadline is 5000 + 600000 ms; a poll interval of 0 becomes 2 s.
        assertEquals("the shorter lifetime wins", 5000 + 600000, t.localDeadline);
        assertEquals(2, t.pollSeconds);
        assertEquals(60, GoogleAuthProtocol.Task.create(context, task(URL, 60, 700, 300), "c", 0).pollSeconds);
        // An expiry equal to the server time is refused, and so is one 3900 s ahead.
        throwsOn(() -> GoogleAuthProtocol.Task.create(context, task(URL.replace("700", "100"), 60, 100, 2), "c", 0));
        throwsOn(() -> GoogleAuthProtocol.Task.create(context, task(URL.replace("700", "4000"), 9999, 4000, 2), "c", 0));

        JSONObject saved = t.persist();
        GoogleAuthProtocol.Task back = GoogleAuthProtocol.Task.restore(saved, new JSONObject(context.toString()).put("request_id", "x"));
        assertEquals(t.localDeadline, back.localDeadline);
        // The claim carries the claim string given to create as its request_id, not the x in the
        // restore context.
        assertEquals("T1claim", back.claim().getString("task_id") + back.claim().getString("request_id"));
        throwsOn(() -> GoogleAuthProtocol.Task.restore(saved, new JSONObject().put("gameid", "2002").put("appid", "1001")));
        // Restoring under another game id, or with a saved URL naming another task, is refused.
        throwsOn(() -> GoogleAuthProtocol.Task.restore(new JSONObject(saved.toString()).put("authorize_url", URL.replace("T1", "T9")), context));

        JSONObject login = json(LOGIN);
        // A valid reply is returned as the very same object, not a copy.
        assertTrue(GoogleAuthProtocol.validateLogin(login) == login);
        String[][] broken = {{"\"z\":1", "\"z\":0"}, {"\"d\":\"s\"", "\"d\":\" \""}, {"\"e\":5", "\"e\":0"}, {"\"isRz\":false", "\"isRz\":1"}};
        for (String[] b : broken) {
            throwsOn(() -> GoogleAuthProtocol.validateLogin(login(b[0], b[1])));
        }
    }

    @Test
    public void emailPasswordRecoveryControllerStates() throws Exception {
        EmailPasswordRecoveryController c = new EmailPasswordRecoveryController(() -> now, (path, body, callback) -> {
            sent.add(path + " " + body);
            replies.add(callback);
        }, new EmailPasswordRecoveryController.Requests() {
            @Override public JSONObject code(String email) throws org.json.JSONException {
                return EmailPasswordProtocol.codeRequest(email, "1001");
            }
            @Override public boolean isCurrent() {
                return current;
            }
        }, this);
        c.setActive(true);
        c.setEmail("Me@Mail.Example");
        c.sendCode();
        assertTrue(sent.get(0).startsWith("/login/emailCode") && sent.get(0).contains("\"c\":\"5\""));
        reply(0, "{\"z\":0,\"d\":\"该邮箱未绑定账号\"}");
        assertEquals("该邮箱未绑定账号", last());
        c.sendCode();
        reply(1, "{\"z\":1,\"d\":\"验证码已发送\"}");
        assertEquals(60, c.remainingSeconds());
        c.sendCode();
        assertEquals(2, sent.size());

        String[][] refused = {{"12345", "secret1", "secret1", "请输入6位邮箱验证码"},
                {"123456", "short", "short", "请输入6\u201312位新密码"},
                {"123456", "secret1", "secret2", "两次新密码输入不一致"}};
        for (String[] r : refused) {
            c.reset(r[0], r[1], r[2]);
            assertEquals(r[3], last());
        }
        assertEquals(2, sent.size());
        c.reset("123456", "secret1", "secret1");
        assertTrue(sent.get(2).startsWith(EmailPasswordProtocol.RESET_PATH));
        reply(2, "{\"code\":0,\"msg\":\"验证码错误\"}");
        assertEquals("验证码错误", last());
        c.reset("123456", "secret1", "secret1");
        current = false;
        reply(3, "{\"code\":1}");
        assertTrue("a reply for a page no longer current is dropped", done.isEmpty());
        current = true;

        c.reset("123456", "secret1", "secret1");
        c.setForeground(false);
        reply(4, "{\"code\":1,\"msg\":\"ok\"}");
        assertTrue(done.isEmpty());
        c.setForeground(true);
        assertEquals("me@mail.example", done.get(0));
        c.reset("123456", "secret1", "secret1");
        assertEquals("no request after a reset", 5, sent.size());
    }

    @Test
    public void emailPasswordProtocolChecks() throws Exception {
        // Passwords of 6 to 12 characters pass; 5 and 13 are refused.
        assertTrue(EmailPasswordProtocol.validPassword("123456") && EmailPasswordProtocol.validPassword("123456789012"));
        assertFalse(EmailPasswordProtocol.validPassword("12345") || EmailPasswordProtocol.validPassword("1234567890123"));
        assertEquals("a@b.co", EmailPasswordProtocol.resetRequest(" A@B.co", "123456", "secret1", "secret1").getString("email"));
        throwsOn(() -> EmailPasswordProtocol.resetRequest("a@b.co", "123456", "secret1", "secret2"));
        throwsOn(() -> EmailPasswordProtocol.resetRequest("a@b", "123456", "secret1", "secret1"));

        // The reply's a and b fields are read as code and msg, giving "1" and "ok".
        HttpResult<Object> r = EmailPasswordProtocol.parseReset(json("{\"a\":1,\"b\":\"ok\"}"));
        assertEquals("1ok", r.getCode() + r.getMsg());
        assertEquals("0", EmailPasswordProtocol.parseReset(json("{\"code\":\"0\"}")).getCode());
        // A code of 1.0 is refused, while the string "0" is read as a code.
        throwsOn(() -> EmailPasswordProtocol.parseReset(json("{\"code\":1.0}")));

        assertEquals("a@b.co", EmailPasswordProtocol.passwordLoginRequest(json("{\"z\":\" A@B.co\"}")).getString("z"));
        // The address in z is trimmed and lowercased only when the body has no tk field; with tk
        // it is sent as given.
        assertEquals(" A@B.co", EmailPasswordProtocol.passwordLoginRequest(json("{\"z\":\" A@B.co\",\"tk\":\"t\"}")).getString("z"));
        assertEquals("密码错误", EmailPasswordProtocol.parsePasswordLogin(json("{\"z\":0,\"x\":\"密码错误\"}")).msg);
        assertEquals("sy1", EmailPasswordProtocol.parsePasswordLogin(json(LOGIN)).username);
        // A success with e of 0, or a reply with no z, is refused; a failure takes its message
        // from x.
        throwsOn(() -> EmailPasswordProtocol.parsePasswordLogin(login("\"e\":5", "\"e\":0")));
        throwsOn(() -> EmailPasswordProtocol.parsePasswordLogin(json("{\"x\":\"no z\"}")));
    }
}
