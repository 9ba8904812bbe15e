package com.selroza.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroza.sdk.domain.HttpResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/** The auth classes' rules, without Android. */
public class AuthRulesTest {
    private long now = 1000;
    private final List<String> paths = new ArrayList<>();
    private final List<EmailLoginController.Callback> loginReplies = new ArrayList<>();
    private final List<EmailPasswordRecoveryController.Callback> resetReplies = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> done = new ArrayList<>();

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

    private String lastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    private EmailLoginController loginController() {
        EmailLoginController c = new EmailLoginController(() -> now, (path, body, callback) -> {
            paths.add(path);
            loginReplies.add(callback);
        }, new EmailLoginController.Requests() {
            @Override public JSONObject code(String email) throws org.json.JSONException {
                return EmailAuthProtocol.codeRequest(email, "1001");
            }
            @Override public JSONObject login(String email, String code) throws org.json.JSONException {
                return EmailAuthProtocol.loginRequest(email, code, "2001", "1001", "default", "", "", "", "0", "");
            }
            @Override public boolean isCurrent(JSONObject request, boolean login) {
                return true;
            }
        }, new EmailLoginController.Listener() {
            @Override public void onChanged() {}
            @Override public void onMessage(String message) { messages.add(message); }
            @Override public void onLogin(com.selroza.sdk.domain.ResultCode result) { done.add(result.username); }
        });
        return c;
    }

    private static final String LOGIN = "{\"z\":1,\"b\":\"sy1\",\"c\":\"\",\"token\":\"t\",\"d\":\"s\",\"e\":5,"
            + "\"isRz\":false,\"email\":\"a@b.co\"}";

    @Test
    public void emailLoginControllerStates() throws Exception {
        EmailLoginController c = loginController();
        c.setEmail("a@b.co");
        c.sendCode();
        assertTrue("nothing is sent while inactive", paths.isEmpty());
        c.setActive(true);
        c.setEmail("a@b");
        c.sendCode();
        assertEquals("请输入正确的电子邮箱", lastMessage());

        c.setEmail(" A@B.co ");
        c.sendCode();
        assertEquals(EmailAuthProtocol.CODE_PATH, paths.get(0));
        c.sendCode();
        assertEquals("one request at a time", 1, paths.size());
        loginReplies.get(0).complete(json("{\"z\":0,\"d\":\"发送太频繁\"}"), false);
        assertEquals("发送太频繁", lastMessage());
        assertEquals("a failed send starts no wait", 0, c.remainingSeconds());
        c.sendCode();
        loginReplies.get(1).complete(json("{\"z\":1,\"d\":\"\"}"), false);
        assertEquals("验证码已发送，请查收邮箱", lastMessage());
        assertEquals(60, c.remainingSeconds());
        now += 59001;
        c.sendCode();
        assertEquals("no new code within 60 s", 2, paths.size());
        now += 999;
        assertEquals(0, c.remainingSeconds());

        c.login("12345a");
        assertEquals("请输入6位邮箱验证码", lastMessage());
        c.login("123456");
        c.setEmail("other@b.co");
        loginReplies.get(2).complete(json(LOGIN), false);
        assertTrue("a reply for the old address is dropped", done.isEmpty());

        c.login("123456");
        c.setForeground(false);
        loginReplies.get(3).complete(json(LOGIN), false);
        assertTrue("held while in the background", done.isEmpty());
        c.setForeground(true);
        assertEquals("sy1", done.get(0));
        c.login("123456");
        assertEquals("no second login once done", 4, paths.size());
        c.setActive(false);
        c.setActive(true);
        c.login("123456");
        loginReplies.get(4).complete(null, true);
        assertEquals("网络异常，请重试登录", lastMessage());
    }

    @Test
    public void emailAuthProtocolChecks() throws Exception {
        assertTrue(EmailAuthProtocol.validCode("012345"));
        assertFalse(EmailAuthProtocol.validCode("12345"));
        assertFalse(EmailAuthProtocol.validCode("1234567"));
        assertFalse(EmailAuthProtocol.validCode("12345６"));
        assertTrue(EmailAuthProtocol.validEmail(" Me@Mail.Example "));
        assertFalse(EmailAuthProtocol.validEmail("me@mail"));
        assertFalse(EmailAuthProtocol.validEmail("m e@mail.com"));
        assertEquals("me@mail.example", EmailAuthProtocol.codeRequest(" Me@Mail.Example", "1001").getString("b"));
        throwsOn(() -> EmailAuthProtocol.codeRequest("me@mail.example", " "));
        throwsOn(() -> EmailAuthProtocol.loginRequest("me@mail.example", "12345", "g", "a", "c", null, null, null, null, null));
        JSONObject login = EmailAuthProtocol.loginRequest("Me@Mail.Example", "123456", "2001", "1001", "default", null, "id", null, "0", null);
        assertEquals("me@mail.example", login.getString("z"));
        assertEquals("2001", login.getString("d"));
        assertEquals("1001", login.getString("x"));
        assertEquals("", login.getString("c"));

        assertEquals("验证码错误", EmailAuthProtocol.parse(json("{\"z\":0,\"x\":\"验证码错误\"}"), true).msg);
        assertEquals("a@b.co", EmailAuthProtocol.parse(json(LOGIN), true).email);
        for (String broken : new String[]{"\"token\":\"t\",", "\"isRz\":false,", "\"e\":5,"}) {
            String text = LOGIN.replace(broken, "");
            throwsOn(() -> EmailAuthProtocol.parse(json(text), true));
        }
        throwsOn(() -> EmailAuthProtocol.parse(json(LOGIN.replace("a@b.co", "")), true));
        throwsOn(() -> EmailAuthProtocol.parse(json(LOGIN.replace("\"isRz\":false", "\"isRz\":\"true\"")), true));
        throwsOn(() -> EmailAuthProtocol.parse(json("{\"z\":\"ok\"}"), false));
        throwsOn(() -> new EmailAuthApi().request("/user/changePassword", new JSONObject()));
        throwsOn(() -> new EmailAuthApi().request(EmailAuthProtocol.CODE_PATH, json("{\"c\":\"6\"}")));
    }

    private static final String URL = "https://h5.gamesdk.example/#/sdk/google-login?task_id=T1&launch_ticket=L&nonce=N&expires_at=700";

    private static JSONObject task(String url, long expiresIn, long expiresAt, int poll) throws Exception {
        return new JSONObject().put("task_id", "T1").put("poll_secret", "S").put("authorize_url", url)
                .put("server_time", 100).put("expires_at", expiresAt).put("expires_in", expiresIn)
                .put("poll_interval", poll);
    }

    @Test
    public void googleAuthProtocolChecks() throws Exception {
        GoogleAuthProtocol.validateAuthorizeUrl(URL, "T1", 700);
        GoogleAuthProtocol.validateAuthorizeUrl(URL.replace("h5.gamesdk", "H5.GameSDK").replace("example/", "example:443/"), "T1", 700);
        String[] bad = {URL.replace("https", "http"), URL.replace("h5.gamesdk.example", "h5.gamesdk.example.evil.com"),
                URL.replace("https://", "https://me@"), URL.replace("example/", "example:8443/"),
                URL.replace("example/#", "example/x#"), URL.replace("example/#", "example/?a=1#"),
                URL.replace("google-login", "other"), URL + "&nonce=M", URL + "&extra=1",
                URL.replace("&nonce=N", ""), URL.replace("nonce=N", "nonce="), URL.replace("&nonce=N", "&nonce")};
        for (String url : bad) {
            throwsOn(() -> { GoogleAuthProtocol.validateAuthorizeUrl(url, "T1", 700); return null; });
        }
        throwsOn(() -> { GoogleAuthProtocol.validateAuthorizeUrl(URL, "T2", 700); return null; });
        throwsOn(() -> { GoogleAuthProtocol.validateAuthorizeUrl(URL, "T1", 701); return null; });

        JSONObject context = new JSONObject().put("gameid", "2001").put("appid", "1001").put("request_id", "r1");
        GoogleAuthProtocol.Task t = GoogleAuthProtocol.Task.create(context, task(URL, 900, 700, 0), "claim", 5000);
        assertEquals("the shorter lifetime wins", 5000 + 600000, t.localDeadline);
        assertEquals(2, t.pollSeconds);
        assertEquals(60, GoogleAuthProtocol.Task.create(context, task(URL, 60, 700, 300), "c", 0).pollSeconds);
        throwsOn(() -> GoogleAuthProtocol.Task.create(context, task(URL.replace("700", "100"), 60, 100, 2), "c", 0));
        throwsOn(() -> GoogleAuthProtocol.Task.create(context, task(URL.replace("700", "4000"), 9999, 4000, 2), "c", 0));
        throwsOn(() -> GoogleAuthProtocol.Task.create(context, task(URL, 60, 700, 2).put("poll_secret", 7), "c", 0));

        JSONObject saved = t.persist();
        GoogleAuthProtocol.Task back = GoogleAuthProtocol.Task.restore(saved, new JSONObject().put("gameid", "2001").put("appid", "1001"));
        assertEquals(t.localDeadline, back.localDeadline);
        JSONObject claim = back.claim();
        assertEquals("T1", claim.getString("task_id"));
        assertEquals("claim", claim.getString("request_id"));
        throwsOn(() -> GoogleAuthProtocol.Task.restore(saved, new JSONObject().put("gameid", "2002").put("appid", "1001")));
        saved.put("authorize_url", URL.replace("T1", "T9"));
        throwsOn(() -> GoogleAuthProtocol.Task.restore(saved, context));

        JSONObject login = json(LOGIN);
        assertTrue(GoogleAuthProtocol.validateLogin(login) == login);
        throwsOn(() -> GoogleAuthProtocol.validateLogin(json(LOGIN.replace("\"z\":1", "\"z\":0"))));
        throwsOn(() -> GoogleAuthProtocol.validateLogin(json(LOGIN.replace("\"d\":\"s\"", "\"d\":\" \""))));
        throwsOn(() -> GoogleAuthProtocol.validateLogin(json(LOGIN.replace("\"e\":5", "\"e\":0"))));
        throwsOn(() -> new GoogleAuthApi().request("/login/emailLogin", new JSONObject()));
    }

    private EmailPasswordRecoveryController recovery(boolean[] current) {
        return new EmailPasswordRecoveryController(() -> now, (path, body, callback) -> {
            paths.add(path + " " + body);
            resetReplies.add(callback);
        }, new EmailPasswordRecoveryController.Requests() {
            @Override public JSONObject code(String email) throws org.json.JSONException {
                return EmailPasswordProtocol.codeRequest(email, "1001");
            }
            @Override public boolean isCurrent() {
                return current[0];
            }
        }, new EmailPasswordRecoveryController.Listener() {
            @Override public void onChanged() {}
            @Override public void onMessage(String message) { messages.add(message); }
            @Override public void onReset(String email) { done.add(email); }
        });
    }

    @Test
    public void emailPasswordRecoveryControllerStates() throws Exception {
        boolean[] current = {true};
        EmailPasswordRecoveryController c = recovery(current);
        c.setActive(true);
        c.setEmail("Me@Mail.Example");
        c.sendCode();
        assertTrue(paths.get(0).startsWith("/login/emailCode") && paths.get(0).contains("\"c\":\"5\""));
        resetReplies.get(0).complete(json("{\"z\":0,\"d\":\"该邮箱未绑定账号\"}"), false);
        assertEquals("该邮箱未绑定账号", lastMessage());
        c.sendCode();
        resetReplies.get(1).complete(json("{\"z\":1,\"d\":\"验证码已发送\"}"), false);
        assertEquals(60, c.remainingSeconds());
        c.sendCode();
        assertEquals(2, paths.size());

        c.reset("12345", "secret1", "secret1");
        assertEquals("请输入6位邮箱验证码", lastMessage());
        c.reset("123456", "short", "short");
        assertEquals("请输入6\u201312位新密码", lastMessage());
        c.reset("123456", "thirteen-char", "thirteen-char");
        assertEquals("请输入6\u201312位新密码", lastMessage());
        c.reset("123456", "secret1", "secret2");
        assertEquals("两次新密码输入不一致", lastMessage());
        c.reset("123456", "secret1", "secret1");
        assertTrue(paths.get(2).startsWith(EmailPasswordProtocol.RESET_PATH));
        resetReplies.get(2).complete(json("{\"code\":0,\"msg\":\"验证码错误\"}"), false);
        assertEquals("验证码错误", lastMessage());
        c.reset("123456", "secret1", "secret1");
        resetReplies.get(3).complete(null, true);
        assertEquals("网络异常，请重试修改密码", lastMessage());

        c.reset("123456", "secret1", "secret1");
        current[0] = false;
        resetReplies.get(4).complete(json("{\"code\":1}"), false);
        assertTrue("a reply for a page no longer current is dropped", done.isEmpty());
        current[0] = true;

        c.reset("123456", "secret1", "secret1");
        c.setForeground(false);
        resetReplies.get(5).complete(json("{\"code\":1,\"msg\":\"ok\"}"), false);
        assertTrue(done.isEmpty());
        c.setForeground(true);
        assertEquals("me@mail.example", done.get(0));
        c.reset("123456", "secret1", "secret1");
        assertEquals("no request after a reset", 6, paths.size());
    }

    @Test
    public void emailPasswordProtocolChecks() throws Exception {
        assertTrue(EmailPasswordProtocol.validPassword("123456"));
        assertTrue(EmailPasswordProtocol.validPassword("123456789012"));
        assertFalse(EmailPasswordProtocol.validPassword("12345"));
        assertFalse(EmailPasswordProtocol.validPassword("1234567890123"));
        JSONObject reset = EmailPasswordProtocol.resetRequest(" A@B.co", "123456", "secret1", "secret1");
        assertEquals("a@b.co", reset.getString("email"));
        throwsOn(() -> EmailPasswordProtocol.resetRequest("a@b.co", "123456", "secret1", "secret2"));
        throwsOn(() -> EmailPasswordProtocol.resetRequest("a@b", "123456", "secret1", "secret1"));

        HttpResult<Object> r = EmailPasswordProtocol.parseReset(json("{\"a\":1,\"b\":\"ok\"}"));
        assertEquals("1", r.getCode());
        assertEquals("ok", r.getMsg());
        assertEquals("0", EmailPasswordProtocol.parseReset(json("{\"code\":\"0\"}")).getCode());
        throwsOn(() -> EmailPasswordProtocol.parseReset(json("{\"code\":1.0}")));
        throwsOn(() -> EmailPasswordProtocol.parseReset(json("{\"code\":true}")));
        throwsOn(() -> EmailPasswordProtocol.parseReset(null));

        assertEquals("a@b.co", EmailPasswordProtocol.passwordLoginRequest(json("{\"z\":\" A@B.co\"}")).getString("z"));
        assertEquals(" A@B.co", EmailPasswordProtocol.passwordLoginRequest(json("{\"z\":\" A@B.co\",\"tk\":\"t\"}")).getString("z"));
        assertEquals("Name", EmailPasswordProtocol.passwordLoginRequest(json("{\"z\":\"Name\"}")).getString("z"));
        assertEquals("密码错误", EmailPasswordProtocol.parsePasswordLogin(json("{\"z\":0,\"x\":\"密码错误\"}")).msg);
        assertEquals("sy1", EmailPasswordProtocol.parsePasswordLogin(json(LOGIN)).username);
        throwsOn(() -> EmailPasswordProtocol.parsePasswordLogin(json(LOGIN.replace("\"e\":5", "\"e\":0"))));
        throwsOn(() -> EmailPasswordProtocol.parsePasswordLogin(json("{\"x\":\"no z\"}")));
    }
}
