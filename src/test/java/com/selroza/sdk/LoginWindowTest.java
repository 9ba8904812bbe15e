/*
 * Drives the SDK's login window through Robolectric against a stub server, with one test per
 * behaviour. Each test opens the window, taps views by resource name, then checks toasts, which
 * page is on top, the saved-account store and the session held in WancmsSDKAppService. Private
 * helpers wrap the inherited lookup and typing calls, so each test reads as a sequence of user
 * actions. State shared between steps lives in the static userinfo and gameInfo, the
 * UserLoginInfoDao, shared preferences, and the stub server's accounts and codes. BoxAppProvider's
 * static login is cleared after every test.
 */
package com.selroza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selroza.sdk.db.UserLoginInfoDao;
import com.selroza.sdk.stub.BoxAppProvider;
import com.selroza.sdk.stub.SdkStubServer;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.SharedPrefs;
import com.selroza.sdk.util.UConstants;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The login window's jobs: account page, saved accounts, quick login, phone, quick register, real-name, region. */
public class LoginWindowTest extends SdkTestBase {

    /**
     * Runs after every test so a box-app login set by one test cannot feed another test's quick
     * login.
     */
    @After
    public void forgetBox() {
        BoxAppProvider.setLogin(null, null);
    }

    /**
     * Returns the saved-account store bound to the current activity; the tests read the newest
     * entry through getUserInfoLast.
     */
    private UserLoginInfoDao dao() {
        return UserLoginInfoDao.getInstance(activity);
    }

    /**
     * Writes the quick-login switch straight into the user_setting preferences with commit, so the
     * value is stored before openLogin reads it.
     */
    private void quickLoginOff() {
        activity.getSharedPreferences("user_setting", Context.MODE_PRIVATE).edit().putBoolean("isquicklogin", false).commit();
    }

    /**
     * Stores privacy consent ahead of time so later submits skip the consent dialog that
     * answerPrivacy would otherwise have to answer.
     */
    private void agreed() {
        SharedPrefs.putValue(activity, "isAgreePrivacy", true);
    }

    /**
     * A page is recognised by a view only it holds, looked up on the window's top page: et_phone
     * for phone login, et_password for the account page, et_idcard for real-name and
     * trumpet_listview for sub-accounts.
     */
    private boolean onPage(String id) {
        return view(top(), id) != null;
    }

    private void waitPage(String id) {
        waitUntil("page with " + id, () -> onPage(id));
    }

    private String text(String name) {
        return ((TextView) view(top(), name)).getText().toString();
    }

    private void submitOrdinary(String account, String password) {
        type(top(), "et_username", account);
        type(top(), "et_password", password);
        click(top(), "sumbit");
    }

    /**
     * Waits for the success toast before reading the code, so the value returned is the one the
     * stub recorded for this request.
     */
    private String sendSms(String phone) {
        type(top(), "et_phone", phone);
        click(top(), "btn_get_identifycode");
        waitUntil("sms code", () -> "获取验证码成功,请查看手机!".equals(toast()));
        return server.lastCode(phone);
    }

    // Job 1: account and password login.
    @Test
    public void accountLoginSavesTheAccountAndOpensSubAccounts() {
        // isRz marks the account as already verified, so login skips the real-name page and lands
        // on the sub-account list.
        server.addAccount("acc01", "secret01").isRz = true;
        openLogin();
        passwordLogin("acc01", "secret01");
        waitPage("trumpet_listview");
        assertEquals("acc01", dao().getUserInfoLast().username);
        // The store keeps the session token in the password slot, so the saved value must equal
        // the live token.
        assertEquals("the saved password is the session token", WancmsSDKAppService.userinfo.token,
                dao().getUserInfoLast().password);
        assertNull(error);
    }

    @Test
    public void accountPageAsksConsentAndRefusesEmptyFields() {
        server.addAccount("acc02", "secret02").isRz = true;
        openLogin();
        click(top(), "tv_login_ordinary");
        submitOrdinary("acc02", "secret02");
        // Refusing consent must stop the login: the toast shows, the account page stays, no token
        // is set and nothing is saved.
        answerPrivacy(false);
        assertEquals("请同意隐私政策后再进行登录", toast());
        settle(300);
        assertTrue(onPage("et_password"));
        assertEquals("", WancmsSDKAppService.userinfo.token);
        assertNull(dao().getUserInfoLast());

        // With consent stored, each empty field gets its own toast and still nothing reaches the
        // saved-account store.
        agreed();
        submitOrdinary("acc02", "");
        assertEquals("请输入密码", toast());
        submitOrdinary("", "secret02");
        assertEquals("请输入用户名", toast());
        settle(300);
        assertNull(dao().getUserInfoLast());
        assertNull(error);
    }

    @Test
    public void hwAccountPageTrimsTakesAnEmailAndRefusesAMalformedOne() {
        // acc03 is not marked verified, so a successful login ends on the real-name page rather
        // than the sub-account list.
        server.addAccount("acc03", "secret03").email = "player@mail.example";
        server.settings("1001").is_hw = true;
        openLogin();
        // Waits until the settings carrying is_hw have arrived, because the account page's input
        // checks differ under that flag.
        waitUntil("settings", () -> WancmsSDKAppService.gameInfo.is_hw);
        agreed();
        click(top(), "tv_login_ordinary");
        // A username of only spaces counts as empty after trimming, and player@mail is refused as
        // malformed before any request.
        submitOrdinary(" ", "secret03");
        assertEquals("请输入账号或邮箱", toast());
        submitOrdinary("player@mail", "secret03");
        assertEquals("请输入正确的电子邮箱", toast());
        // Spaces and upper case around the email still find acc03, shown by the server answering
        // with a wrong-password error.
        submitOrdinary(" Player@mail.example ", "wrong-pw");
        waitUntil("loginError", () -> error != null);
        assertEquals("the email reached its account", "密码错误", error.msg);
        submitOrdinary("  acc03 ", "secret03");
        waitPage("et_idcard");
        assertEquals("acc03", dao().getUserInfoLast().username);
    }

    // Job 2: saved accounts in the dropdown.
    @Test
    public void dropdownListsSavedAccountsPicksAndDeletes() {
        // Quick login is turned off so the saved accounts only fill the form instead of logging
        // in.
        quickLoginOff();
        dao().saveUserLoginInfo("old01", "pw-old");
        dao().saveUserLoginInfo("new01", "pw-new");
        openLogin();
        // The newer of the two saves fills the fields when the window opens.
        assertEquals("the newest prefills", "new01", text("et_username"));
        assertEquals("pw-new", text("et_password"));
        assertEquals("quick login off: nobody logged in", "", WancmsSDKAppService.userinfo.token);

        click(top(), "iv_userselect");
        // The dropdown is a PopupWindow, and Robolectric's shadow hands back the latest one shown.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView list = view(popup.getContentView(), "lv_pw");
        assertEquals(2, list.getCount());
        // Position 1 is old01 because the list is ordered newest first: new01 at 0 and old01 at 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertEquals("old01", text("et_username"));
        assertEquals("pw-old", text("et_password"));

        click(top(), "iv_userselect");
        // Deleting new01 at row 0 leaves old01 as the only row, so row 0 is old01 next; deleting
        // it clears the fields that showed it, and the empty list closes the popup.
        click(list.getAdapter().getView(0, null, list), "ib_delete");
        assertFalse(dao().findUserLoginInfoByName("new01"));
        assertEquals("another account's delete keeps the fields", "old01", text("et_username"));
        click(list.getAdapter().getView(0, null, list), "ib_delete");
        assertFalse(dao().findUserLoginInfoByName("old01"));
        assertEquals("", text("et_username"));
        assertEquals("", text("et_password"));
        assertFalse(popup.isShowing());
    }

    // Job 3: silent quick login.
    @Test
    public void quickLoginLogsInTheSavedAccountWithoutTheForm() {
        // With quick login left on and a matching saved account, opening the window logs in
        // silently and goes straight to sub-accounts.
        server.addAccount("quick01", "secret01").isRz = true;
        dao().saveUserLoginInfo("quick01", "secret01");
        openLogin();
        waitPage("trumpet_listview");
        assertEquals("quick01", WancmsSDKAppService.userinfo.username);
    }

    @Test
    public void quickLoginFallsBackToTheBoxAppsAccount() {
        // No saved account exists here, so quick login falls back to the box app's account and
        // then saves it locally.
        server.addAccount("box01", "secret01").isRz = true;
        BoxAppProvider.setLogin("box01", "secret01");
        // Registers BoxAppProvider under the box-app authority so the login window's query reaches
        // it.
        Robolectric.buildContentProvider(BoxAppProvider.class).create(UConstants.URL_APP_BOX);
        openLogin();
        waitPage("trumpet_listview");
        assertEquals("box01", WancmsSDKAppService.userinfo.username);
        assertEquals("box01", dao().getUserInfoLast().username);
    }

    @Test
    public void failedQuickLoginForgetsTheSavedAccountAndTellsTheGame() {
        server.addAccount("stale01", "secret01");
        // The saved password is neither secret01 nor a token the stub issued, so the quick login
        // is rejected.
        dao().saveUserLoginInfo("stale01", "0123456789abcdef0123456789abcdef");
        openLogin();
        waitUntil("loginError", () -> error != null);
        assertEquals("登录已失效，请重新登录", error.msg);
        assertEquals("登录已失效，请重新登录", toast());
        assertFalse(dao().findUserLoginInfoByName("stale01"));
        // A failed quick login must clear the flag, keep the window open and leave the name in the
        // field for a retry.
        assertFalse(WancmsSDKAppService.isQuickLogin);
        assertTrue(WindowLogin.instance.isShowing());
        assertEquals("stale01", text("et_username"));
    }

    // Job 4: phone page.
    @Test
    public void phonePageSendsACodeCountsDownAndLogsIn() {
        openLogin();
        // The phone page opens first, and the consent dialog appears on the first code request.
        assertTrue("the default page", onPage("et_phone"));
        type(top(), "et_phone", "13800138001");
        click(top(), "btn_get_identifycode");
        answerPrivacy(true);
        TextView button = view(top(), "btn_get_identifycode");
        // The button disables at once and starts a 60-second countdown.
        assertFalse(button.isEnabled());
        assertEquals("60秒后重试", button.getText().toString());
        waitUntil("sms code", () -> server.lastCode("13800138001") != null);
        // Advancing the main looper 61 seconds carries the countdown past zero, so the button
        // re-enables and shows its first label again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(button.isEnabled());
        assertEquals("获取验证码", button.getText().toString());

        type(top(), "et_yzm", server.lastCode("13800138001"));
        click(top(), "sumbit");
        // A fresh phone account is not verified, so login ends on the real-name page.
        waitPage("et_idcard");
        assertEquals("13800138001", WancmsSDKAppService.userinfo.phone);
        assertEquals(WancmsSDKAppService.userinfo.username, dao().getUserInfoLast().username);
    }

    @Test
    public void phonePageRefusesABadNumberAndShowsAWrongCodesMessage() {
        openLogin();
        agreed();
        // 1380013 has only 7 digits, so the request is refused locally and the button stays
        // enabled.
        type(top(), "et_phone", "1380013");
        click(top(), "btn_get_identifycode");
        assertEquals("手机号格式不正确", toast());
        assertTrue(((TextView) view(top(), "btn_get_identifycode")).isEnabled());
        // Gives any stray request time to reach the stub before checking that no code was issued.
        settle(200);
        assertNull(server.lastCode("1380013"));

        String code = sendSms("13800138002");
        // Picks a code surely different from the real one: 111111 if the stub sent 000000,
        // otherwise 000000.
        type(top(), "et_yzm", "000000".equals(code) ? "111111" : "000000");
        click(top(), "sumbit");
        waitUntil("toast", () -> "验证码错误".equals(toast()));
        assertTrue(onPage("et_phone"));
        assertEquals("", WancmsSDKAppService.userinfo.token);
    }

    // Job 5: quick register.
    @Test
    public void quickRegisterMakesAnAccountAndLogsIn() {
        openLogin();
        // Quick register asks only for a password; the server picks the account name.
        click(top(), "tv_login_quick_register");
        type(top(), "et_password", "mypass01");
        click(top(), "sumbit");
        answerPrivacy(true);
        waitPage("et_idcard");
        String name = WancmsSDKAppService.userinfo.username;
        assertTrue(name, name.startsWith("sy"));
        assertEquals("注册成功，您的账号：" + name, toast());
        assertEquals(name, dao().getUserInfoLast().username);
    }

    @Test
    public void quickRegisterRefusesABadPasswordLength() {
        openLogin();
        agreed();
        click(top(), "tv_login_quick_register");
        // Three characters is outside the six-to-twelve range, so no register request runs and no
        // user is set.
        type(top(), "et_password", "abc");
        click(top(), "sumbit");
        assertEquals("密码长度为6-12位", toast());
        settle(200);
        assertEquals("", WancmsSDKAppService.userinfo.username);
    }

    // Job 6: real-name check.
    @Test
    public void realNameCheckPassesOnToSubAccounts() {
        // A fresh account is not verified, so login stops on the real-name page.
        SdkStubServer.Account account = server.addAccount("rz01", "secret01");
        openLogin();
        passwordLogin("rz01", "secret01");
        waitPage("et_idcard");
        type(top(), "et_name", "张三");
        type(top(), "et_idcard", "11010119900307451X");
        click(top(), "sumbit");
        waitPage("trumpet_listview");
        // After a valid id number, both the stub account and the local session are marked
        // verified.
        assertTrue(account.isRz);
        assertTrue(WancmsSDKAppService.userinfo.isRz);
    }

    @Test
    public void realNameRefusalShowsTheServersMessageAndBackReturns() {
        SdkStubServer.Account account = server.addAccount("rz02", "secret02");
        openLogin();
        passwordLogin("rz02", "secret02");
        waitPage("et_idcard");
        type(top(), "et_name", "张三");
        // The server refuses this id number, its message is shown as a toast and the page stays.
        type(top(), "et_idcard", "110101199013074514");
        click(top(), "sumbit");
        waitUntil("toast", () -> "身份证号码格式错误".equals(toast()));
        assertTrue(onPage("et_idcard"));
        assertFalse(account.isRz);
        click(top(), "back");
        assertTrue("back on the account page", onPage("et_password"));
    }

    // Job 7: region.
    @Test
    public void regionMovesThePhonePageAndRelabelsTheCodeLoginLinks() {
        // A controller-built activity replaces the base one so the test can pause and resume it.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
        openLogin();
        // onkeylogin turning true is the sign that the game settings have loaded.
        waitUntil("settings", () -> WancmsSDKAppService.gameInfo.onkeylogin);
        click(top(), "tv_login_ordinary");
        // Keeps the account and register pages, which stay in the window's stack, so their labels
        // can be checked after the region changes.
        View ordinary = top();
        click(top(), "tv_login_quick_register");
        View register = top();
        click(top(), "tv_login_phone");
        assertTrue(onPage("et_phone"));

        server.settings("1001").is_hw = true;
        // Re-fetches settings after is_hw is switched on at the stub, and the window swaps the
        // phone page for the email page and relabels the links.
        WancmsSDKManager.initAiquSetting(activity);
        waitUntil("email page", () -> onPage("aiqu_google_entry"));
        assertEquals("邮箱登录", ((TextView) view(ordinary, "tv_login_phone")).getText().toString());
        assertEquals("邮箱登录", ((TextView) view(register, "tv_login_phone")).getText().toString());

        // Switching the flag off locally, then pausing and resuming the host, brings back the
        // phone page and the original labels.
        WancmsSDKAppService.gameInfo.is_hw = false;
        host.pause().resume();
        idle();
        assertTrue(onPage("et_phone"));
        assertFalse(onPage("aiqu_google_entry"));
        assertEquals("手机号登录", ((TextView) view(ordinary, "tv_login_phone")).getText().toString());
        assertEquals("手机号登录", ((TextView) view(register, "tv_login_phone")).getText().toString());
    }
}
