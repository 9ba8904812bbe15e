// Stand-in for the SDK's account server (https://…/sdkapicoupon): in-memory accounts, codes, settings and Google tasks.
package com.selroza.sdk.stub;

import com.selroza.sdk.util.Encrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SdkStubServer {

    public static final class Account {
        public String name;
        public String password;
        public String email = "";
        public String phone = "";
        public boolean isRz;
        public String realName = "";
        public String idCard = "";
        public String nickname;
        public String avatar = "";
        public String uid;
        public String referer = "";
        public double ptb;
        public double flb;
        public double djq;
        public double ldydjq;
        public boolean anxinwanRecovery;
        public String anxinwanMessage = "";
        public int logouts;
        public long loggedOutAt;
        public int weidu;
        final Map<String, List<String[]>> subs = new HashMap<>();
    }

    public static final class GameSettings {
        public boolean is_hw;
        public boolean onkeylogin = true;
        public boolean cancellation_show = true;
        public boolean toolbox_network = true;
        public boolean toolbox_translate = true;
        public boolean toolbox_speed = true;
        public boolean toolbox_click = true;
        public boolean toolbox_record = true;
        public boolean is_flb = true;
        public String shareUrl;
        public String qrcode = "";
        public String notice = "欢迎来到游戏，祝您游戏愉快！";
    }

    private static final class Code {
        String code;
        String purpose;
        Account owner;
    }

    private static final class GoogleTask {
        String id;
        String secret;
        String requestId;
        JSONObject context;
        long expiresAt;
        JSONObject login;
        String claimedBy;
    }

    private static final String[] CONTEXT_KEYS = {
            "gameid", "appid", "cpsname", "package_name", "sdk_version", "device_type", "imei", "isSimulator"
    };
    private static final String EMAIL = "^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$";

    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> inbox = new HashMap<>();
    private final Map<String, GameSettings> settings = new HashMap<>();
    private final Map<String, GoogleTask> googleTasks = new LinkedHashMap<>();
    private String lastGoogleTask;
    private int serial = 100000;
    private HttpsServer server;
    private ExecutorService executor;

    public static SdkStubServer start() {
        SdkStubServer stub = new SdkStubServer();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/sdk-stub.p12")) {
                store.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            stub.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            stub.server.createContext("/sdkapicoupon", stub::handle);
            stub.executor = Executors.newCachedThreadPool();
            stub.server.setExecutor(stub.executor);
            stub.server.start();
        } catch (Exception e) {
            throw new IllegalStateException("sdk stub server failed to start", e);
        }
        return stub;
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/sdkapicoupon";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized Account addAccount(String name, String password) {
        if (find(name) != null) {
            throw new IllegalArgumentException("account exists: " + name);
        }
        return create(name, password);
    }

    public synchronized void addSubAccount(String account, String gameid, String nickname) {
        Account a = find(account);
        if (a == null) {
            throw new IllegalArgumentException("no account: " + account);
        }
        subs(a, gameid).add(new String[]{"xh" + (++serial), nickname});
    }

    public synchronized GameSettings settings(String appid) {
        String key = appid == null ? "" : appid;
        GameSettings s = settings.get(key);
        if (s == null) {
            s = new GameSettings();
            s.shareUrl = "https://h5.gamesdk.example/share/" + key;
            settings.put(key, s);
        }
        return s;
    }

    public synchronized String lastCode(String phoneOrEmail) {
        return inbox.get(key(phoneOrEmail));
    }

    public synchronized void completeGoogle(String taskId, String googleEmail) {
        GoogleTask task = googleTasks.get(taskId);
        if (task == null || !validEmail(googleEmail)) {
            throw new IllegalArgumentException("no such task or bad email");
        }
        if (now() >= task.expiresAt) {
            throw new IllegalStateException("google task expired");
        }
        String email = key(googleEmail);
        Account a = findByEmail(email);
        if (a == null) {
            a = create(newName(), randomHex(4));
            a.email = email;
        }
        try {
            task.login = login(a);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void expireGoogle(String taskId) {
        GoogleTask task = googleTasks.get(taskId);
        if (task != null) {
            task.expiresAt = now() - 1;
        }
    }

    public synchronized String lastGoogleTask() {
        return lastGoogleTask;
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            InputStream in = new ByteArrayInputStream(body);
            if (body.length > 1 && (body[0] & 0xff) == 31 && (body[1] & 0xff) == 139) {
                in = new GZIPInputStream(in);
            }
            String path = exchange.getRequestURI().getPath().substring("/sdkapicoupon".length());
            JSONObject reply;
            try {
                JSONObject request = new JSONObject(Encrypt.decode(new String(readAll(in), StandardCharsets.UTF_8)));
                synchronized (this) {
                    reply = answer(path, request, tokens.get(exchange.getRequestHeaders().getFirst("wancms-users-token")));
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] out = Encrypt.encode(reply.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String path, JSONObject q, Account session) throws Exception {
        switch (path) {
            case "/login/dologin": return doLogin(q);
            case "/login/phoneLogin": return phoneLogin(q);
            case "/login/oneKeyRegister": return oneKeyRegister(q);
            case "/sms/code": return smsCode(q);
            case "/user/forgetPassword": return forgetPassword(q.optString("phone"), q, false);
            case "/user/emailForgetPassword": return forgetPassword(key(q.optString("email")), q, true);
            case "/user/changePassword": return changePassword(q, session);
            case "/user/idCheck": return idCheck(q, session);
            case "/user/bindPhone": return bindPhone(q, session);
            case "/user/unbindPhone": return unbindPhone(q, session);
            case "/game/notice": return new JSONObject().put("code", 1).put("data", settings(q.optString("z")).notice).put("msg", "");
            case "/login/logout": return logout(q, session);
            case "/game/settings": return gameSettings(q);
            case "/user/info": return userInfo(q, session);
            case "/user/amount": return amount(q, session);
            case "/trumpet/list": return trumpet(q, session, false);
            case "/trumpet/add": return trumpet(q, session, true);
            case "/game/groupInfo": return groupInfo(q);
            case "/login/emailCode": return emailCode(q, session);
            case "/login/emailLogin": return emailLogin(q);
            case "/user/emailBind": return emailBind(q, session, false);
            case "/user/emailUnbind": return emailBind(q, session, true);
            case "/login/googleStart": return googleStart(q);
            case "/login/googleResult": return googleResult(q);
            default: return null;
        }
    }

    private JSONObject doLogin(JSONObject q) throws Exception {
        String z = q.optString("z");
        String tk = q.optString("tk");
        String b = q.optString("b");
        if (z.isEmpty()) return fail("z", "x", "请输入账号");
        Account out = q.optString("t").isEmpty() ? null : find(q.optString("t"));
        if (out != null) out.loggedOutAt = q.optLong("u");
        Account a = find(z);
        if (a == null) return fail("z", "x", "账号不存在");
        if (!tk.isEmpty()) {
            if (tokens.get(tk) != a) return fail("z", "x", "登录已失效，请重新登录");
        } else if (b.isEmpty()) {
            return fail("z", "x", "请输入密码");
        } else if (!b.equals(a.password)) {
            return fail("z", "x", "密码错误");
        }
        return login(a);
    }

    private JSONObject phoneLogin(JSONObject q) throws Exception {
        String phone = q.optString("z").trim();
        if (!validPhone(phone)) return fail("z", "x", "手机号格式错误");
        if (!take(phone, "4", q.optString("i"), null)) return fail("z", "x", "验证码错误");
        Account a = findByPhone(phone);
        if (a == null) {
            a = create(find(phone) == null ? phone : newName(), randomHex(4));
            a.phone = phone;
        }
        return login(a);
    }

    private JSONObject oneKeyRegister(JSONObject q) throws Exception {
        String password = q.optString("b");
        if (!validPassword(password)) return fail("z", "c", "密码长度为6-20位");
        Account a = create(newName(), password);
        return new JSONObject().put("z", 1).put("b", a.name).put("c", "注册成功");
    }

    private JSONObject smsCode(JSONObject q) throws Exception {
        String phone = q.optString("b").trim();
        String purpose = q.optString("c");
        if (!validPhone(phone)) return fail("z", "b", "手机号格式错误");
        if ("5".equals(purpose) && findByPhone(phone) == null) return fail("z", "b", "该手机号未绑定账号");
        if (!"4".equals(purpose) && !"5".equals(purpose)) return fail("z", "b", "验证码类型错误");
        send(phone, purpose, null);
        return new JSONObject().put("z", 1).put("b", "验证码已发送");
    }

    private JSONObject forgetPassword(String address, JSONObject q, boolean email) throws Exception {
        String password = q.optString("password");
        Account a = email ? findByEmail(address) : findByPhone(address);
        if (a == null) return fail("code", "msg", email ? "该邮箱未绑定账号" : "该手机号未绑定账号");
        if (!validPassword(password)) return fail("code", "msg", "密码长度为6-20位");
        if (!password.equals(q.optString("repassword"))) return fail("code", "msg", "两次输入的密码不一致");
        if (!take(address, "5", q.optString("yzm"), null)) return fail("code", "msg", "验证码错误");
        a.password = password;
        return new JSONObject().put("code", 1).put("msg", "密码重置成功");
    }

    private JSONObject changePassword(JSONObject q, Account a) throws Exception {
        if (!owns(a, q.optString("z"))) return fail("z", "b", "登录已失效，请重新登录");
        String fresh = q.optString("c");
        if (!q.optString("b").equals(a.password)) return fail("z", "b", "原密码错误");
        if (!validPassword(fresh)) return fail("z", "b", "密码长度为6-20位");
        if (!fresh.equals(q.optString("d"))) return fail("z", "b", "两次输入的密码不一致");
        a.password = fresh;
        return new JSONObject().put("z", 1).put("b", "密码修改成功");
    }

    private JSONObject idCheck(JSONObject q, Account a) throws Exception {
        if (!owns(a, q.optString("z"))) return fail("z", "b", "登录已失效，请重新登录");
        String name = q.optString("b").trim();
        String id = q.optString("c").trim();
        if (name.isEmpty()) return fail("z", "b", "请输入真实姓名");
        int age = age(id);
        if (age < 0) return fail("z", "b", "身份证号码格式错误");
        a.realName = name;
        a.idCard = id;
        a.isRz = true;
        return new JSONObject().put("z", 1).put("b", "实名认证成功").put("c", age);
    }

    private JSONObject bindPhone(JSONObject q, Account a) throws Exception {
        if (!owns(a, q.optString("u"))) return fail("z", "d", "登录已失效，请重新登录");
        String phone = q.optString("h").trim();
        if (!validPhone(phone)) return fail("z", "d", "手机号格式错误");
        if (!a.phone.isEmpty()) return fail("z", "d", "该账号已绑定手机号");
        Account other = findByPhone(phone);
        if (other != null && other != a) return fail("z", "d", "该手机号已绑定其他账号");
        if (!take(phone, "4", q.optString("i"), null)) return fail("z", "d", "验证码错误");
        a.phone = phone;
        return new JSONObject().put("z", 1).put("b", a.name).put("c", q.optString("j")).put("d", "绑定成功");
    }

    private JSONObject unbindPhone(JSONObject q, Account a) throws Exception {
        if (!owns(a, q.optString("z"))) return fail("z", "b", "登录已失效，请重新登录");
        String phone = q.optString("b").trim();
        if (a.phone.isEmpty() || !a.phone.equals(phone)) return fail("z", "b", "该手机号不是本账号绑定的手机号");
        if (!take(phone, "4", q.optString("i"), null)) return fail("z", "b", "验证码错误");
        a.phone = "";
        return new JSONObject().put("z", 1).put("b", "解绑成功");
    }

    private JSONObject logout(JSONObject q, Account a) throws Exception {
        if (!owns(a, q.optString("z"))) return fail("z", "b", "登录已失效，请重新登录");
        a.logouts++;
        return new JSONObject().put("z", 1).put("b", "退出成功");
    }

    private JSONObject gameSettings(JSONObject q) throws Exception {
        String appid = q.optString("z");
        if (appid.isEmpty()) return fail("z", "b", "appid不能为空");
        GameSettings s = settings(appid);
        JSONObject c = new JSONObject()
                .put("is_hw", s.is_hw)
                .put("onkeylogin", s.onkeylogin)
                .put("cancellation_show", s.cancellation_show)
                .put("toolbox_network", s.toolbox_network)
                .put("toolbox_translate", s.toolbox_translate)
                .put("toolbox_speed", s.toolbox_speed)
                .put("toolbox_click", s.toolbox_click)
                .put("toolbox_record", s.toolbox_record);
        return new JSONObject().put("z", 1).put("b", "").put("c", c);
    }

    private JSONObject userInfo(JSONObject q, Account a) throws Exception {
        if (!owns(a, q.optString("z"))) return new JSONObject().put("a", "0").put("b", "登录已失效，请重新登录");
        JSONObject uinfo = new JSONObject()
                .put("avatar", a.avatar)
                .put("nicename", a.nickname)
                .put("flb", a.flb)
                .put("ptb", a.ptb)
                .put("djq", a.djq)
                .put("ldydjq", a.ldydjq)
                .put("weidu", a.weidu)
                .put("mobile", a.phone.isEmpty() ? "0" : "1")
                .put("id_card", a.isRz ? "1" : "0")
                .put("phone", a.phone)
                .put("uid", a.uid)
                .put("email", a.email);
        JSONObject ginfo = new JSONObject()
                .put("is_flb", settings(q.optString("x")).is_flb)
                .put("dyEscalation", false)
                .put("haveGift", false)
                .put("haveCoupon", false)
                .put("gid", q.optString("d"))
                .put("vip", "0")
                .put("box_content", "")
                .put("gamename", "")
                .put("qun", "")
                .put("fanli", "")
                .put("fanlimode", "");
        JSONObject c = new JSONObject()
                .put("uinfo", uinfo)
                .put("ginfo", ginfo)
                .put("referer", a.referer)
                .put("anxinwanRecovery", a.anxinwanRecovery)
                .put("anxinwanMessage", a.anxinwanMessage);
        return new JSONObject().put("a", "1").put("b", "").put("c", c);
    }

    private JSONObject amount(JSONObject q, Account a) throws Exception {
        if (!owns(a, q.optString("z"))) return fail("code", "msg", "登录已失效，请重新登录");
        JSONObject uinfo = new JSONObject().put("ptb", a.ptb).put("flb", a.flb);
        return new JSONObject().put("code", 1).put("data", new JSONObject().put("uinfo", uinfo));
    }

    private JSONObject trumpet(JSONObject q, Account a, boolean add) throws Exception {
        JSONObject failed = new JSONObject().put("code", "0").put("data", new JSONArray());
        if (!owns(a, q.optString("z"))) return failed.put("msg", "登录已失效，请重新登录");
        List<String[]> list = subs(a, q.optString("c"));
        if (add) {
            String nickname = q.optString("x").trim();
            if (nickname.isEmpty()) return failed.put("msg", "请输入小号昵称");
            if (list.size() >= 10) return failed.put("msg", "小号数量已达上限");
            list.add(new String[]{"xh" + (++serial), nickname});
        } else if (list.isEmpty()) {
            list.add(new String[]{"xh" + (++serial), "小号1"});
        }
        String time = String.valueOf(System.currentTimeMillis());
        JSONArray data = new JSONArray();
        for (String[] sub : list) {
            data.put(new JSONObject().put("username", sub[0]).put("nickname", sub[1])
                    .put("sign", sign(sub[0], time)).put("login_time", time));
        }
        return new JSONObject().put("code", "1").put("msg", add ? "添加成功" : "").put("data", data);
    }

    private JSONObject groupInfo(JSONObject q) throws Exception {
        GameSettings s = settings(q.optString("z"));
        return new JSONObject().put("a", "1")
                .put("c", new JSONObject().put("gameurl", s.shareUrl).put("qrcode", s.qrcode));
    }

    private JSONObject emailCode(JSONObject q, Account session) throws Exception {
        String email = key(q.optString("b"));
        String purpose = q.optString("c");
        if (!validEmail(email)) return fail("z", "d", "邮箱格式错误");
        Account owner = null;
        switch (purpose) {
            case "4":
                break;
            case "5":
                if (findByEmail(email) == null) return fail("z", "d", "该邮箱未绑定账号");
                break;
            case "6":
            case "7":
                if (session == null) return fail("z", "d", "登录已失效，请重新登录");
                Account holder = findByEmail(email);
                if ("6".equals(purpose) && holder != null && holder != session) return fail("z", "d", "该邮箱已绑定其他账号");
                if ("7".equals(purpose) && holder != session) return fail("z", "d", "该邮箱不是本账号绑定的邮箱");
                owner = session;
                break;
            default:
                return fail("z", "d", "验证码类型错误");
        }
        send(email, purpose, owner);
        return new JSONObject().put("z", 1).put("d", "验证码已发送");
    }

    private JSONObject emailLogin(JSONObject q) throws Exception {
        String email = key(q.optString("z"));
        if (!validEmail(email)) return fail("z", "x", "邮箱格式错误");
        if (!take(email, "4", q.optString("i"), null)) return fail("z", "x", "验证码错误");
        Account a = findByEmail(email);
        if (a == null) {
            a = create(newName(), randomHex(4));
            a.email = email;
        }
        return login(a);
    }

    private JSONObject emailBind(JSONObject q, Account a, boolean unbind) throws Exception {
        if (a == null) return fail("code", "msg", "登录已失效，请重新登录");
        String email = key(q.optString("email"));
        if (!validEmail(email)) return fail("code", "msg", "邮箱格式错误");
        Account holder = findByEmail(email);
        if (unbind && holder != a) return fail("code", "msg", "该邮箱不是本账号绑定的邮箱");
        if (!unbind && holder != null && holder != a) return fail("code", "msg", "该邮箱已绑定其他账号");
        if (!take(email, unbind ? "7" : "6", q.optString("yzm"), a)) return fail("code", "msg", "验证码错误");
        a.email = unbind ? "" : email;
        return new JSONObject().put("code", 1).put("msg", unbind ? "解绑成功" : "绑定成功")
                .put("data", new JSONObject().put("email", a.email));
    }

    private JSONObject googleStart(JSONObject q) throws Exception {
        for (String k : CONTEXT_KEYS) {
            if (q.optString(k).trim().isEmpty()) return error(4000, k + " 参数错误");
        }
        String requestId = q.optString("request_id");
        if (requestId.isEmpty()) return error(4000, "request_id 参数错误");
        GoogleTask task = null;
        for (GoogleTask t : googleTasks.values()) {
            if (requestId.equals(t.requestId) && sameContext(t.context, q) && now() < t.expiresAt) task = t;
        }
        if (task == null) {
            task = new GoogleTask();
            task.id = randomHex(16);
            task.secret = randomHex(16);
            task.requestId = requestId;
            task.context = q;
            task.expiresAt = now() + 600;
            googleTasks.put(task.id, task);
        }
        lastGoogleTask = task.id;
        long serverTime = now();
        String url = "https://h5.gamesdk.example/#/sdk/google-login?task_id=" + task.id
                + "&launch_ticket=" + randomHex(16) + "&nonce=" + randomHex(8) + "&expires_at=" + task.expiresAt;
        JSONObject data = new JSONObject()
                .put("task_id", task.id)
                .put("poll_secret", task.secret)
                .put("authorize_url", url)
                .put("server_time", serverTime)
                .put("expires_at", task.expiresAt)
                .put("expires_in", task.expiresAt - serverTime)
                .put("poll_interval", 2);
        return new JSONObject().put("code", 1).put("msg", "").put("data", data);
    }

    private JSONObject googleResult(JSONObject q) throws Exception {
        GoogleTask task = googleTasks.get(q.optString("task_id"));
        if (task == null || !task.secret.equals(q.optString("poll_secret"))) {
            return error(4404, "授权任务不存在");
        }
        if (!sameContext(task.context, q)) return error(4405, "登录环境已变化");
        String requestId = q.optString("request_id");
        if (task.login != null) {
            if (task.claimedBy == null) task.claimedBy = requestId;
            if (!task.claimedBy.equals(requestId)) return error(4404, "授权结果已被领取");
            JSONObject data = new JSONObject().put("status", "completed").put("login", task.login);
            return new JSONObject().put("code", 1).put("msg", "").put("data", data);
        }
        if (now() >= task.expiresAt) return error(4402, "授权已过期");
        return new JSONObject().put("code", 1).put("msg", "").put("data", new JSONObject().put("status", "pending"));
    }

    private JSONObject login(Account a) throws Exception {
        String token = randomHex(16);
        tokens.put(token, a);
        long e = System.currentTimeMillis();
        return new JSONObject()
                .put("z", 1)
                .put("b", a.name)
                .put("c", "")
                .put("token", token)
                .put("d", sign(a.name, String.valueOf(e)))
                .put("e", e)
                .put("isRz", a.isRz)
                .put("mobile", a.phone)
                .put("avatar", a.avatar)
                .put("email", validEmail(a.email) ? a.email : "");
    }

    private static JSONObject fail(String codeKey, String msgKey, String msg) throws Exception {
        return new JSONObject().put(codeKey, 0).put(msgKey, msg);
    }

    private static JSONObject error(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private void send(String address, String purpose, Account owner) {
        Code c = new Code();
        c.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        c.purpose = purpose;
        c.owner = owner;
        codes.put(address, c);
        inbox.put(address, c.code);
    }

    private boolean take(String address, String purpose, String code, Account owner) {
        Code c = codes.get(address);
        if (c == null || !c.code.equals(code) || !c.purpose.equals(purpose) || c.owner != owner) {
            return false;
        }
        codes.remove(address);
        return true;
    }

    private boolean owns(Account session, String claimed) {
        return session != null && (claimed.isEmpty() || claimed.equals(session.name)
                || claimed.equals(session.phone) || key(claimed).equals(session.email));
    }

    private Account create(String name, String password) {
        Account a = new Account();
        a.name = name;
        a.password = password;
        a.nickname = name;
        a.uid = String.valueOf(++serial);
        accounts.add(a);
        return a;
    }

    private String newName() {
        String name;
        do {
            name = "sy" + (++serial);
        } while (find(name) != null);
        return name;
    }

    private Account find(String z) {
        for (Account a : accounts) {
            if (z.equals(a.name)) return a;
        }
        Account a = findByEmail(key(z));
        return a != null ? a : findByPhone(z);
    }

    private Account findByEmail(String email) {
        for (Account a : accounts) {
            if (!email.isEmpty() && email.equals(key(a.email))) return a;
        }
        return null;
    }

    private Account findByPhone(String phone) {
        for (Account a : accounts) {
            if (!phone.isEmpty() && phone.equals(a.phone)) return a;
        }
        return null;
    }

    private static List<String[]> subs(Account a, String gameid) {
        List<String[]> list = a.subs.get(gameid);
        if (list == null) {
            list = new ArrayList<>();
            a.subs.put(gameid, list);
        }
        return list;
    }

    private static boolean sameContext(JSONObject first, JSONObject second) {
        for (String k : CONTEXT_KEYS) {
            if (!first.optString(k).equals(second.optString(k))) return false;
        }
        return true;
    }

    private static int age(String id) {
        if (!id.matches("\\d{17}[\\dXx]")) return -1;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        format.setLenient(false);
        Date birth;
        try {
            birth = format.parse(id.substring(6, 14));
        } catch (ParseException e) {
            return -1;
        }
        Calendar born = Calendar.getInstance();
        born.setTime(birth);
        Calendar today = Calendar.getInstance();
        if (born.get(Calendar.YEAR) < 1900 || born.after(today)) return -1;
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH)
                < born.get(Calendar.MONTH) * 100 + born.get(Calendar.DAY_OF_MONTH)) age--;
        return age;
    }

    private static String sign(String name, String time) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest((name + ":" + time).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    private String randomHex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    private static String key(String phoneOrEmail) {
        String s = phoneOrEmail == null ? "" : phoneOrEmail.trim();
        return s.contains("@") ? s.toLowerCase(Locale.ROOT) : s;
    }

    private static boolean validEmail(String email) {
        return email != null && key(email).matches(EMAIL);
    }

    private static boolean validPhone(String phone) {
        return phone.matches("1\\d{10}");
    }

    private static boolean validPassword(String password) {
        return password.length() >= 6 && password.length() <= 20;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
