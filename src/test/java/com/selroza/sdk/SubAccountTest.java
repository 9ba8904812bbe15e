/*
 * Drives the sub-account page end to end against the local server and checks what the game's
 * listener receives. Each UI test registers an account and its sub-accounts on the server and logs
 * in through the password page. It waits for the list, then picks a row, adds a sub-account or
 * answers a phone or email bind prompt. hw() turns on is_hw in the game settings before the window
 * opens, which switches the page and its prompts from phone to email. The last tests call
 * EmailBindingReminder, EmailBindingProtocol and EmailBindingController directly, giving the
 * controller a settable clock and a sender that records each request so replies can be delivered
 * by hand.
 */
package com.selroza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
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

    /**
     * Every account gets the password secret01 and isRz set; an empty phone leaves the account
     * with no phone, which the prompt tests rely on.
     */
    private SdkStubServer.Account account(String name, String phone) {
        SdkStubServer.Account account = server.addAccount(name, "secret01");
        account.isRz = true;
        account.phone = phone;
        return account;
    }

    /** Logs in and returns the sub-account page once its list has come. */
    private View loginToList(String name) {
        // Returns only once the list has at least one row, so later steps can read or pick row 0
        // without waiting again.
        passwordLogin(name, "secret01");
        waitUntil("sub-accounts", () -> {
            ListView list = view(top(), "trumpet_listview");
            return list != null && list.getCount() > 0;
        });
        return top();
    }

    /**
     * is_hw is set in the settings of app 1001 before the window opens, and the wait makes sure
     * the SDK's gameInfo has taken it before any login step.
     */
    private void hw() {
        server.settings("1001").is_hw = true;
        openLogin();
        waitUntil("is_hw", () -> WancmsSDKAppService.gameInfo.is_hw);
    }

    private String text(View root, String name) {
        return ((TextView) view(root, name)).getText().toString();
    }

    private View dialog() {
        // The decor view of the latest dialog is returned so the view helpers can search the
        // dialog's own layout.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private View row(View page, int position) {
        ListView list = view(page, "trumpet_listview");
        // Builds a fresh row view from the adapter, so rows can be read without depending on what
        // the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private void pick(View page, int position) {
        ((ListView) view(page, "trumpet_listview")).performItemClick(row(page, position), position, position);
        idle();
    }

    /** Asks for a code, reads it from the server's outbox once the button counts down, submits it. */
    private void codeAndSubmit(View form, String address) {
        // Waits for both a code in the server's outbox and the changed button text, so the code
        // typed is the one issued for this request and the countdown has started.
        click(form, "btn_get_identifycode");
        waitUntil("the code", () -> server.lastCode(address) != null
                && text(form, "btn_get_identifycode").contains("秒"));
        type(form, "yzm_et", server.lastCode(address));
        click(form, "sumbit");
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
        // The group image arrives with the game settings, so the test waits until the qrcode
        // setting has been copied into gameInfo.shareGameImage.
        waitUntil("group info", () -> server.settings("1001").qrcode.equals(WancmsSDKAppService.gameInfo.shareGameImage));
        assertEquals("账号：sub01", text(page, "trumpet_username"));
        // The phone is masked to its first three and last four digits, 13812345678 becoming
        // 138****5678.
        assertEquals("手机：138****5678", text(page, "trumpet_phone"));
        ImageView avatar = view(page, "iv_avatar");
        // With no avatar from the server, the page shows the bundled aiqu_user_icon drawable,
        // compared by resource id.
        assertEquals(MResource.getIdByName(activity, "drawable", "aiqu_user_icon"),
                shadowOf(avatar.getDrawable()).getCreatedFromResId());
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
        assertEquals("小号说明", text(dialog(), "tv_title"));
        click(dialog(), "tv_confirm");
        assertFalse(help.isShowing());

        click(page, "trumpet_add");
        Dialog add = ShadowDialog.getLatestDialog();
        View form = dialog();
        click(form, "tv_confirm");
        assertEquals("昵称不能为空", toast());
        assertTrue(add.isShowing());
        type(form, "et_nick", "法师");
        click(form, "tv_confirm");
        assertFalse(add.isShowing());
        ListView list = view(page, "trumpet_listview");
        // The list is refreshed from the server's reply, so the test waits for the second row
        // before reading the toast.
        waitUntil("the new list", () -> list.getCount() == 2);
        assertEquals("添加成功", toast());
        assertEquals("法师", text(row(page, 1), "lv_trumpet_username"));

        click(page, "trumpet_add");
        form = dialog();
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
        assertTrue(success.logintime > 0);
        assertEquals(WancmsSDKAppService.userinfo.sign, success.sign);
        assertEquals("法师", SaveUserInfoManager.getInstance(activity).get("last_login_small_account"));
        assertFalse(WindowLogin.instance.isShowing());
        assertNotNull(WindowFloat.instance);
    }

    @Test
    public void phonePromptBindsThePhoneThenGoesOn() {
        SdkStubServer.Account account = account("sub05", "");
        openLogin();
        View page = loginToList("sub05");
        pick(page, 0);
        assertEquals("绑定手机", text(page, "title_name"));
        assertNull(success);
        type(page, "phone_et", "13900001111");
        codeAndSubmit(page, "13900001111");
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
        codeAndSubmit(page, "player7@example.com");
        waitForGame();
        assertEquals("邮箱：p***@example.com", text(page, "trumpet_phone"));
        assertEquals("player7@example.com", account.email);
    }

    @Test
    public void accountWithEmailMeetsNoPromptAndHiddenFloatStaysHidden() {
        account("sub09", "").email = "mail9@example.com";
        WancmsSDKAppService.isHidFloat = true;
        hw();
        View page = loginToList("sub09");
        assertEquals("邮箱：m***@example.com", text(page, "trumpet_phone"));
        pick(page, 0);
        waitForGame();
        assertNull(WindowFloat.instance);
    }

    /** Ends the session and logs in again a day after the last prompt. */
    private View nextDay(String name) {
        // The session is ended and success cleared so waitForGame waits for the new login, not the
        // previous one.
        AppUtil.loginOut();
        idle();
        success = null;
        // One second older than INTERVAL_MILLIS, so both the phone prompt time and the per-account
        // email shown time count as a day ago.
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
        assertNull(view(page, "tv_no_tip"));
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
        // The phone variant records its don't-remind answer as "1" under bind_no_tip.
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
        assertTrue(EmailBindingReminder.shouldShow(null, false, "garbage", now));
        assertFalse(EmailBindingReminder.shouldShow("", false, String.valueOf(now - day + 1), now));
        assertTrue(EmailBindingReminder.shouldShow(" ", false, String.valueOf(now - day), now));
        assertTrue(EmailBindingReminder.shouldShow("", false, String.valueOf(now + 1), now));
        // A bound address, or true as the second argument, gives false even with a timestamp of 0.
        assertFalse(EmailBindingReminder.shouldShow("a@b.co", false, "0", now));
        assertFalse(EmailBindingReminder.shouldShow("", true, "0", now));
        String key = EmailBindingReminder.preferenceKey("1001", "ab");
        assertNotEquals(key, EmailBindingReminder.preferenceKey("1002", "ab"));
        assertNotEquals(key, EmailBindingReminder.preferenceKey("1001", "abc"));
        // Splitting the same letters differently between app and account must give different keys,
        // so the key tells the two parts apart.
        assertNotEquals(EmailBindingReminder.preferenceKey("ab", "c"), EmailBindingReminder.preferenceKey("a", "bc"));
        assertThrows(IllegalArgumentException.class, () -> EmailBindingReminder.preferenceKey("", "ab"));
    }

    @Test
    public void bindingProtocolChecksRequestsRepliesAndTokens() throws Exception {
        // The address is trimmed and lowercased, then only its first letter is kept before the
        // masked part.
        assertEquals("a***@example.com", EmailBindingProtocol.maskEmail(" Abc@Example.COM "));
        // With true as the third argument the request's c field is "7"; the controller test below
        // passes false and gets "6".
        assertEquals("7", EmailBindingProtocol.codeRequest("a@b.co", "1001", true).getString("c"));
        assertThrows(IllegalArgumentException.class, () -> EmailBindingProtocol.updateRequest("a@b.co", "12345"));
        JSONObject bound = new JSONObject("{\"code\":\"1\",\"msg\":\"ok\",\"data\":{\"email\":\"a@b.co\"}}");
        // The expected address is compared without regard to case, and the reply's own address is
        // returned.
        assertEquals("a@b.co", EmailBindingProtocol.parseUpdate(bound, false, "A@b.co").email);
        EmailBindingProtocol.Reply reply = EmailBindingProtocol.parseUpdate(new JSONObject("{\"code\":0,\"msg\":\"验证码错误\"}"), false, "a@b.co");
        assertFalse(reply.success);
        assertEquals("验证码错误", reply.message);
        // With true as the second argument an empty email in the data is accepted as success.
        assertTrue(EmailBindingProtocol.parseUpdate(new JSONObject("{\"code\":1,\"data\":{\"email\":\"\"}}"), true, "").success);
        // A reply naming another address, or an address when true was passed, is rejected, as is a
        // numeric code of 1.0 or a reply with no data object.
        assertThrows(IllegalArgumentException.class, () -> EmailBindingProtocol.parseUpdate(bound, false, "other@b.co"));
        assertThrows(IllegalArgumentException.class, () -> EmailBindingProtocol.parseUpdate(bound, true, "a@b.co"));
        assertThrows(IllegalArgumentException.class, () -> EmailBindingProtocol.parseUpdate(
                new JSONObject("{\"code\":1.0,\"data\":{\"email\":\"a@b.co\"}}"), false, "a@b.co"));
        assertThrows(IllegalArgumentException.class, () -> EmailBindingProtocol.parseUpdate(
                new JSONObject("{\"code\":1}"), false, "a@b.co"));
        assertThrows(IllegalArgumentException.class, () -> EmailBindingProtocol.requireToken(" "));
        // A blank token is rejected, and so is one containing a line break.
        assertThrows(IllegalArgumentException.class, () -> EmailBindingProtocol.requireToken("ab\r\nX-Evil: 1"));
    }

    /**
     * Each entry is path, payload and callback in that order, so reply can complete request i by
     * hand.
     */
    private final List<Object[]> sent = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private boolean current = true;
    /**
     * The controller reads time only from this field, so the countdown can be stepped in exact
     * milliseconds.
     */
    private long clock = 1000;
    private String updated;

    private void reply(int request, String json) throws Exception {
        ((EmailBindingController.Callback) sent.get(request)[2]).complete(json == null ? null : new JSONObject(json), json == null);
    }

    private String lastMessage() {
        return messages.get(messages.size() - 1);
    }

    @Test
    public void bindingControllerThrottlesDropsStaleRepliesAndCompletesOnce() throws Exception {
        EmailBindingController c = new EmailBindingController(false, "", () -> clock,
                (path, payload, callback) -> sent.add(new Object[]{path, payload, callback}),
                new EmailBindingController.Requests() {
                    public boolean isCurrent() {
                        return current;
                    }

                    public JSONObject code(String value) throws org.json.JSONException {
                        return EmailBindingProtocol.codeRequest(value, "1001", false);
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
        c.setEmail("a@b.co");
        c.sendCode();
        assertTrue(sent.isEmpty());
        c.setActive(true);
        current = false;
        c.sendCode();
        assertEquals("账号信息已变化，请返回后重试", lastMessage());
        current = true;
        c.setEmail("bad");
        c.sendCode();
        assertEquals("请输入正确的电子邮箱", lastMessage());
        c.setEmail("A@b.co");
        c.sendCode();
        assertEquals(EmailAuthProtocol.CODE_PATH, sent.get(0)[0]);
        assertEquals("6", ((JSONObject) sent.get(0)[1]).getString("c"));
        c.setEmail("c@d.co");
        reply(0, "{\"z\":1,\"d\":\"sent\"}");
        assertEquals(0, c.remainingSeconds());
        c.sendCode();
        reply(1, "{\"z\":1,\"d\":\"验证码已发送\"}");
        assertEquals(60, c.remainingSeconds());
        c.sendCode();
        assertEquals(2, sent.size());
        // 59500 ms after the code reply, 500 ms of the 60-second wait are left.
        clock += 59500;
        assertEquals(1, c.remainingSeconds());
        c.submit("12ab56");
        assertEquals("请输入6位邮箱验证码", lastMessage());
        c.submit("123456");
        assertEquals(EmailBindingProtocol.BIND_PATH, sent.get(2)[0]);
        reply(2, null);
        assertEquals("网络异常，请重试", lastMessage());
        c.submit("123456");
        c.setForeground(false);
        reply(3, "{\"code\":1,\"msg\":\"\",\"data\":{\"email\":\"c@d.co\"}}");
        assertNull(updated);
        c.setForeground(true);
        assertEquals("c@d.co", updated);
        assertFalse(c.setEmail("e@f.co"));
        c.submit("123456");
        assertEquals(4, sent.size());
    }
}
