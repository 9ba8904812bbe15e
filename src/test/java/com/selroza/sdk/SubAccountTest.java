package com.selroza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.sdk.auth.EmailAuthProtocol;
import com.selroza.sdk.auth.EmailBindingController;
import com.selroza.sdk.auth.EmailBindingProtocol;
import com.selroza.sdk.auth.EmailBindingReminder;
import com.selroza.sdk.floatwindow.WindowFloat;
import com.selroza.sdk.stub.SdkStubServer;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.SaveUserInfoManager;
import com.selroza.sdk.util.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The sub-account page after a login, its bind prompts and the game's login callback. */
public class SubAccountTest extends SdkTestBase {

    private SdkStubServer.Account account(String name, String phone) {
        SdkStubServer.Account account = server.addAccount(name, "secret01");
        account.isRz = true;
        account.phone = phone;
        return account;
    }

    /** Logs in and returns the sub-account page once its list has come. */
    private View loginToList(String name) {
        passwordLogin(name, "secret01");
        waitUntil("sub-accounts", () -> {
            ListView list = view(top(), "trumpet_listview");
            return list != null && list.getCount() > 0;
        });
        return top();
    }

    private void hw() {
        server.settings("1001").is_hw = true;
        openLogin();
        waitUntil("is_hw", () -> WancmsSDKAppService.gameInfo.is_hw);
    }

    private String text(View root, String name) {
        return ((TextView) view(root, name)).getText().toString();
    }

    private View row(View page, int position) {
        ListView list = view(page, "trumpet_listview");
        return list.getAdapter().getView(position, null, list);
    }

    private void pick(View page, int position) {
        ((ListView) view(page, "trumpet_listview")).performItemClick(row(page, position), position, position);
        idle();
    }

    private void waitForGame() {
        waitUntil("loginSuccess", () -> success != null);
    }

    @Test
    public void pageShowsAccountPhoneAvatarAndLastUsedSubAccount() {
        account("sub01", "13812345678");
        server.addSubAccount("sub01", "2001", "战士");
        server.addSubAccount("sub01", "2001", "法师");
        SaveUserInfoManager.getInstance(activity).save("last_login_small_account", "法师");
        server.settings("1001").qrcode = "https://h5.gamesdk.example/qr.png";
        openLogin();
        View page = loginToList("sub01");
        waitUntil("group info", () -> "https://h5.gamesdk.example/qr.png".equals(WancmsSDKAppService.gameInfo.shareGameImage));
        assertEquals(server.settings("1001").shareUrl, WancmsSDKAppService.gameInfo.shareGameUrl);
        assertEquals("账号：sub01", text(page, "trumpet_username"));
        assertEquals("手机：138****5678", text(page, "trumpet_phone"));
        ImageView avatar = view(page, "iv_avatar");
        assertEquals(MResource.getIdByName(activity, "drawable", "aiqu_user_icon"),
                shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertEquals(2, ((ListView) view(page, "trumpet_listview")).getCount());
        assertEquals("战士", text(row(page, 0), "lv_trumpet_username"));
        assertEquals("", text(row(page, 0), "tv_flag"));
        assertEquals("法师", text(row(page, 1), "lv_trumpet_username"));
        assertEquals("[上次使用]", text(row(page, 1), "tv_flag"));
    }

    @Test
    public void addSubAccountTakesTheServersListOrShowsItsRefusal() {
        account("sub02", "13812345678");
        openLogin();
        View page = loginToList("sub02");
        click(page, "trumpet_introduce");
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals("小号说明", text(help.getWindow().getDecorView(), "tv_title"));
        click(help.getWindow().getDecorView(), "tv_confirm");
        assertFalse(help.isShowing());

        click(page, "trumpet_add");
        Dialog add = ShadowDialog.getLatestDialog();
        View form = add.getWindow().getDecorView();
        click(form, "tv_confirm");
        assertEquals("昵称不能为空", toast());
        assertTrue(add.isShowing());
        type(form, "et_nick", "法师");
        click(form, "tv_confirm");
        assertFalse(add.isShowing());
        ListView list = view(page, "trumpet_listview");
        waitUntil("the new list", () -> list.getCount() == 2);
        assertEquals("添加成功", toast());
        assertEquals("法师", text(row(page, 1), "lv_trumpet_username"));

        click(page, "trumpet_add");
        form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(form, "et_nick", "  ");
        click(form, "tv_confirm");
        waitUntil("the refusal", () -> "请输入小号昵称".equals(toast()));
        assertEquals(2, list.getCount());
    }

    @Test
    public void pickingASubAccountLogsTheGameInWithItAndShowsTheFloatIcon() {
        account("sub03", "13812345678");
        server.addSubAccount("sub03", "2001", "战士");
        server.addSubAccount("sub03", "2001", "法师");
        openLogin();
        View page = loginToList("sub03");
        pick(page, 1);
        waitForGame();
        assertEquals(WancmsSDKAppService.userinfo.subUsername, success.username);
        assertTrue(success.username.startsWith("xh"));
        assertTrue(success.logintime > 0);
        assertEquals(WancmsSDKAppService.userinfo.sign, success.sign);
        assertEquals("法师", SaveUserInfoManager.getInstance(activity).get("last_login_small_account"));
        assertFalse(WindowLogin.instance.isShowing());
        assertNotNull(WindowFloat.instance);
    }

    @Test
    public void hiddenFloatStaysHiddenAfterThePick() {
        account("sub04", "13812345678");
        WancmsSDKAppService.isHidFloat = true;
        openLogin();
        pick(loginToList("sub04"), 0);
        waitForGame();
        assertNull(WindowFloat.instance);
    }

    @Test
    public void phonePromptBindsThePhoneThenGoesOn() {
        SdkStubServer.Account account = account("sub05", "");
        openLogin();
        View page = loginToList("sub05");
        pick(page, 0);
        assertEquals("绑定手机", text(page, "title_name"));
        assertNull("no callback before the prompt is answered", success);
        type(page, "phone_et", "13900001111");
        click(page, "btn_get_identifycode");
        waitUntil("the SMS code", () -> server.lastCode("13900001111") != null);
        type(page, "yzm_et", server.lastCode("13900001111"));
        click(page, "sumbit");
        waitForGame();
        assertTrue(text(page, "trumpet_phone").contains("13900001111"));
        assertEquals("13900001111", account.phone);
    }

    @Test
    public void emailPromptBindsWithTheAccountsTokenThenGoesOn() {
        SdkStubServer.Account account = account("sub07", "");
        hw();
        View page = loginToList("sub07");
        assertEquals("邮箱：未绑定", text(page, "trumpet_phone"));
        pick(page, 0);
        assertEquals("绑定邮箱", text(page, "title_name"));
        type(page, "phone_et", "Player7@Example.com");
        click(page, "btn_get_identifycode");
        waitUntil("the email code", () -> server.lastCode("player7@example.com") != null
                && text(page, "btn_get_identifycode").contains("秒"));
        type(page, "yzm_et", server.lastCode("player7@example.com"));
        click(page, "sumbit");
        waitForGame();
        assertEquals("邮箱：p***@example.com", text(page, "trumpet_phone"));
        assertEquals("player7@example.com", account.email);
    }

    @Test
    public void accountWithEmailShowsItMaskedAndMeetsNoPrompt() {
        account("sub09", "").email = "mail9@example.com";
        hw();
        View page = loginToList("sub09");
        assertEquals("邮箱：m***@example.com", text(page, "trumpet_phone"));
        pick(page, 0);
        waitForGame();
    }

    /** Ends the session and logs in again a day after the last prompt. */
    private View nextDay(String name) {
        AppUtil.loginOut();
        idle();
        success = null;
        String dayAgo = String.valueOf(System.currentTimeMillis() - EmailBindingReminder.INTERVAL_MILLIS - 1000);
        SharedPrefs.putValue(activity, "login_bind_phone_time", dayAgo);
        SharedPrefs.putValue(activity, EmailBindingReminder.preferenceKey("1001", name) + "_shown", dayAgo);
        return loginToList(name);
    }

    /** Back stays on the list; once a day; skip goes on; don't remind stops it. */
    private void promptRules(String name) {
        View page = loginToList(name);
        pick(page, 0);
        click(page, "back");
        assertNull(view(page, "tv_no_tip"));
        assertEquals(page, top());
        assertNull(success);
        pick(page, 0);
        assertNull("no second prompt the same day", view(page, "tv_no_tip"));
        waitForGame();

        page = nextDay(name);
        pick(page, 0);
        click(page, "sumbit2");
        waitForGame();
        page = nextDay(name);
        pick(page, 0);
        click(page, "tv_no_tip");
        waitForGame();
        page = nextDay(name);
        pick(page, 0);
        assertNull(view(page, "tv_no_tip"));
        waitForGame();
    }

    @Test
    public void phonePromptBackStaysOnceADaySkipGoesOnDontRemindStops() {
        account("sub06", "");
        openLogin();
        promptRules("sub06");
        assertEquals("1", SaveUserInfoManager.getInstance(activity).get("bind_no_tip"));
    }

    @Test
    public void emailPromptBackStaysOnceADaySkipGoesOnDontRemindStops() {
        account("sub08", "");
        hw();
        promptRules("sub08");
    }

    @Test
    public void reminderShowsOncePerDayPerAppAndAccount() {
        long day = EmailBindingReminder.INTERVAL_MILLIS;
        long now = 10 * day;
        assertTrue(EmailBindingReminder.shouldShow("", false, "0", now));
        assertTrue(EmailBindingReminder.shouldShow(null, false, "garbage", now));
        assertFalse(EmailBindingReminder.shouldShow("", false, String.valueOf(now - day + 1), now));
        assertTrue(EmailBindingReminder.shouldShow(" ", false, String.valueOf(now - day), now));
        assertTrue("the clock went back", EmailBindingReminder.shouldShow("", false, String.valueOf(now + 1), now));
        assertFalse(EmailBindingReminder.shouldShow("a@b.co", false, "0", now));
        assertFalse(EmailBindingReminder.shouldShow("", true, "0", now));
        String key = EmailBindingReminder.preferenceKey("1001", "ab");
        assertNotEquals(key, EmailBindingReminder.preferenceKey("1002", "ab"));
        assertNotEquals(key, EmailBindingReminder.preferenceKey("1001", "abc"));
        assertNotEquals(EmailBindingReminder.preferenceKey("ab", "c"), EmailBindingReminder.preferenceKey("a", "bc"));
        for (String[] bad : new String[][]{{"", "ab"}, {"1001", null}}) {
            try {
                EmailBindingReminder.preferenceKey(bad[0], bad[1]);
                fail("key for " + bad[0] + "/" + bad[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void bindingProtocolChecksRequestsRepliesAndTokens() throws Exception {
        assertEquals("a***@example.com", EmailBindingProtocol.maskEmail(" Abc@Example.COM "));
        assertEquals("", EmailBindingProtocol.maskEmail(null));
        assertEquals("***", EmailBindingProtocol.maskEmail("@example.com"));
        assertEquals("6", EmailBindingProtocol.codeRequest("a@b.co", "1001", false).getString("c"));
        assertEquals("7", EmailBindingProtocol.codeRequest("a@b.co", "1001", true).getString("c"));
        assertEquals("a@b.co", EmailBindingProtocol.updateRequest("A@B.co", "123456").getString("email"));
        JSONObject bound = new JSONObject("{\"code\":\"1\",\"msg\":\"ok\",\"data\":{\"email\":\"a@b.co\"}}");
        EmailBindingProtocol.Reply reply = EmailBindingProtocol.parseUpdate(bound, false, "A@b.co");
        assertTrue(reply.success);
        assertEquals("a@b.co", reply.email);
        reply = EmailBindingProtocol.parseUpdate(new JSONObject("{\"code\":0,\"msg\":\"验证码错误\"}"), false, "a@b.co");
        assertFalse(reply.success);
        assertEquals("验证码错误", reply.message);
        assertTrue(EmailBindingProtocol.parseUpdate(new JSONObject("{\"code\":1,\"data\":{\"email\":\"\"}}"), true, "").success);
        Object[][] refused = {
                {bound, false, "other@b.co"}, {bound, true, "a@b.co"},
                {new JSONObject("{\"code\":1.0,\"data\":{\"email\":\"a@b.co\"}}"), false, "a@b.co"},
                {new JSONObject("{\"code\":1}"), false, "a@b.co"}, {null, false, "a@b.co"}};
        for (Object[] bad : refused) {
            try {
                EmailBindingProtocol.parseUpdate((JSONObject) bad[0], (Boolean) bad[1], (String) bad[2]);
                fail("accepted " + bad[0]);
            } catch (IllegalArgumentException expected) {
            }
        }
        for (String token : new String[]{null, " ", "ab\r\nX-Evil: 1"}) {
            try {
                EmailBindingProtocol.requireToken(token);
                fail("token " + token);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            EmailBindingProtocol.updateRequest("a@b.co", "12345");
            fail("five-digit code");
        } catch (IllegalArgumentException expected) {
        }
    }

    private final List<Object[]> sent = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final boolean[] current = {true};
    private final long[] clock = {1000};
    private String updated;

    private EmailBindingController controller(boolean unbind, String email) {
        return new EmailBindingController(unbind, email, () -> clock[0],
                (path, payload, callback) -> sent.add(new Object[]{path, payload, callback}),
                new EmailBindingController.Requests() {
                    public boolean isCurrent() {
                        return current[0];
                    }

                    public JSONObject code(String value) throws org.json.JSONException {
                        return EmailBindingProtocol.codeRequest(value, "1001", unbind);
                    }
                },
                new EmailBindingController.Listener() {
                    public void onChanged() {
                    }

                    public void onMessage(String message) {
                        messages.add(message);
                    }

                    public void onUpdated(String value, String message) {
                        updated = value;
                    }
                });
    }

    private void reply(int request, String json) throws Exception {
        ((EmailBindingController.Callback) sent.get(request)[2]).complete(json == null ? null : new JSONObject(json), json == null);
    }

    private String lastMessage() {
        return messages.get(messages.size() - 1);
    }

    @Test
    public void bindingControllerThrottlesDropsStaleRepliesAndCompletesOnce() throws Exception {
        EmailBindingController c = controller(false, "");
        c.setEmail("a@b.co");
        c.sendCode();
        assertTrue("inactive until attached", sent.isEmpty());
        c.setActive(true);
        c.setEmail("bad");
        c.sendCode();
        assertEquals("请输入正确的电子邮箱", lastMessage());
        c.setEmail("A@b.co");
        c.sendCode();
        assertEquals(EmailAuthProtocol.CODE_PATH, sent.get(0)[0]);
        assertTrue(c.isBusy());
        c.setEmail("c@d.co");
        reply(0, "{\"z\":1,\"d\":\"sent\"}");
        assertEquals("a changed email drops the reply", 0, c.remainingSeconds());
        c.sendCode();
        reply(1, "{\"z\":1,\"d\":\"验证码已发送\"}");
        assertEquals(60, c.remainingSeconds());
        c.sendCode();
        assertEquals("throttled", 2, sent.size());
        clock[0] += 59500;
        assertEquals(1, c.remainingSeconds());
        c.submit("12ab56");
        assertEquals("请输入6位邮箱验证码", lastMessage());
        c.submit("123456");
        assertEquals(EmailBindingProtocol.BIND_PATH, sent.get(2)[0]);
        assertTrue(c.isUpdating());
        c.setForeground(false);
        reply(2, "{\"code\":1,\"msg\":\"\",\"data\":{\"email\":\"c@d.co\"}}");
        assertNull("held while in the background", updated);
        c.setForeground(true);
        assertEquals("c@d.co", updated);
        assertFalse("completed: no more changes", c.setEmail("e@f.co"));
        c.submit("123456");
        assertEquals(3, sent.size());

        EmailBindingController unbind = controller(true, "c@d.co");
        unbind.setActive(true);
        unbind.submit("123456");
        assertEquals(EmailBindingProtocol.UNBIND_PATH, sent.get(3)[0]);
        reply(3, null);
        assertEquals("网络异常，请重试", lastMessage());
        current[0] = false;
        unbind.sendCode();
        assertEquals("账号信息已变化，请返回后重试", lastMessage());
        assertEquals(4, sent.size());
    }
}
