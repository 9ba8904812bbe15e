/*
 * Exercises the side window that opens from the float icon after a login: home, settings rows,
 * email and phone binding, real name, switching account, the anti-addiction dialog, web pages,
 * tool tiles and box-app entries. account makes a verified stub account with password secret01 and
 * a nickname. loginAndPick plays the login for the given is_hw, picks the first sub-account and
 * waits for loginSuccess. home clicks the float icon and waits until the home page shows the
 * account. page returns the top child of the side window's fl_container, so after each click the
 * test reads the page just pushed. Settings changed on the stub server reach the open window
 * through WancmsSDKManager.initAiquSetting.
 */
package com.selroza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroza.sdk.dialog.XHHSDialog;
import com.selroza.sdk.domain.RoleData;
import com.selroza.sdk.floatwindow.WindowFloat;
import com.selroza.sdk.sideview.WindowHomePageNew;
import com.selroza.sdk.sideview.newsdk.ViewHome;
import com.selroza.sdk.stub.SdkStubServer;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.SaveUserInfoManager;
import com.selroza.sdk.util.UConstants;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** The float icon's side window: home, settings, binding, real name, switching account, anti-addiction. */
public class FloatWindowTest extends SdkTestBase {

    /**
     * Every account shares the password secret01 and is verified unless a test changes isRz.
     */
    private SdkStubServer.Account account(String name, String phone) {
        SdkStubServer.Account account = server.addAccount(name, "secret01");
        account.isRz = true;
        account.phone = phone;
        account.nickname = "昵称" + name;
        return account;
    }

    /** Plays the game's login (is_hw when asked), picks a sub-account and clicks the float icon. */
    private View openHome(String name, boolean hw) {
        loginAndPick(name, hw);
        return home(name);
    }

    /** Clicks the float icon and waits for the account's data on the home page. */
    private View home(String name) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The float icon is taken to be the last child of the decor view.
        decor.getChildAt(decor.getChildCount() - 1).performClick();
        idle();
        View home = ViewHome.instance.containerView;
        // The home page loads account data asynchronously, so this waits for the account line to
        // match.
        waitUntil("home data", () -> text(home, "main_id").equals("账号: " + name));
        return home;
    }

    private void loginAndPick(String name, boolean hw) {
        server.settings("1001").is_hw = hw;
        openLogin();
        // Waits until the settings reply has set is_hw to the requested value, so the login page
        // matches it.
        waitUntil("settings", () -> WancmsSDKAppService.gameInfo.is_hw == hw);
        passwordLogin(name, "secret01");
        pickFirstSubAccount();
        // Clicks sumbit2 only when that view is on the top page after the pick.
        if (view(top(), "sumbit2") != null) {
            click(top(), "sumbit2");
        }
        waitUntil("loginSuccess", () -> success != null);
    }

    private View dialog() {
        // Views inside dialogs are looked up from the latest dialog's decor view.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private String text(View root, String name) {
        return ((TextView) view(root, name)).getText().toString();
    }

    /** The page on top of the side window's container. */
    private View page() {
        ViewGroup container = view(ViewHome.instance.containerView, "fl_container");
        // The last child of fl_container is the page on top.
        return container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    public void homeShowsAccountCoinsWelfareToolboxAndRedDot() {
        SdkStubServer.Account account = account("flo01", "13812345678");
        account.ptb = 12.5;
        account.flb = 3;
        account.weidu = 2;
        // Turning translate off leaves four tiles instead of five.
        server.settings("1001").toolbox_translate = false;
        View home = openHome("flo01", false);
        assertTrue(WindowHomePageNew.instance.isShowing());
        assertEquals("昵称: 昵称flo01", text(home, "main_user"));
        // The phone keeps its first three and last four digits: 13812345678 becomes 138****5678.
        assertEquals("手机: 138****5678", text(home, "main_phone"));
        // The bind link hides when a phone is present.
        assertEquals(View.GONE, view(home, "main_phone_djbd").getVisibility());
        waitUntil("coins", () -> text(home, "tv_yue").equals("平台币: 12.5"));
        // The welfare count 3 is shown as 3.0.
        assertEquals("福利币：3.0", text(home, "tv_flb"));
        assertEquals(View.VISIBLE, view(home, "ll_flb").getVisibility());
        assertEquals(View.VISIBLE, view(home, "v_red").getVisibility());
        ViewGroup tiles = view(home, "gl_container");
        assertEquals(4, tiles.getChildCount());
        assertEquals("加速器", text(tiles.getChildAt(1), "tv_toolbox_title"));

        // With speed off, reloading settings rebuilds the tiles in place: three remain and the
        // click tool moves to index 1.
        server.settings("1001").toolbox_speed = false;
        WancmsSDKManager.initAiquSetting(activity);
        waitUntil("tiles rebuilt", () -> tiles.getChildCount() == 3);
        assertEquals("连点器", text(tiles.getChildAt(1), "tv_toolbox_title"));
    }

    @Test
    public void homeSaysLoadingThenFailedRetriesAndKeepsSettingsUntilLoaded() throws Exception {
        account("flo02", "13812345678");
        server.settings("1001").is_flb = false;
        loginAndPick("flo02", false);
        String base = UConstants.BASE_URL;
        View home;
        // The socket accepts connections but never answers, so home requests hang in the loading
        // state.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            UConstants.BASE_URL = "https://localhost:" + silent.getLocalPort() + "/sdkapicoupon";
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.getChildAt(decor.getChildCount() - 1).performClick();
            home = ViewHome.instance.containerView;
            settle(200);
            assertEquals("手机: 加载中…", text(home, "main_phone"));
            assertEquals(View.GONE, view(home, "main_phone_djbd").getVisibility());
            click(home, "iv_home_setting");
            // While data is loading, settings refuses to open and says so in a toast.
            assertEquals("账号资料加载中，请稍后重试", toast());
        }
        // Closing the socket at the end of the try makes the pending requests fail. The phone line
        // then shows the failure text, with a trailing space, and the link turns into a retry.
        waitUntil("the failure", () -> text(home, "main_phone").equals("手机: 加载失败 "));
        assertEquals("点击重试", text(home, "main_phone_djbd"));
        click(home, "iv_home_setting");
        assertEquals("账号资料加载失败，请点击重试", toast());

        // The real URL is restored before the retry so it succeeds.
        UConstants.BASE_URL = base;
        click(home, "main_phone_djbd");
        waitUntil("the retry", () -> text(home, "main_phone").equals("手机: 138****5678"));
        assertEquals(View.GONE, view(home, "main_phone_djbd").getVisibility());
        // With is_flb off, the welfare row and the red dot stay hidden.
        assertEquals(View.GONE, view(home, "ll_flb").getVisibility());
        assertEquals(View.GONE, view(home, "v_red").getVisibility());
        click(home, "iv_home_setting");
        // Once the data has loaded, settings opens.
        assertNotNull(view(page(), "bind_status"));
    }

    @Test
    public void settingsShowBindingRealNameQuickLoginChannelAndCancelRow() {
        account("flo03", "13812345678");
        View home = openHome("flo03", false);
        click(home, "iv_home_setting");
        View settings = page();
        assertEquals("修改手机", text(settings, "bind_text"));
        assertEquals("138****5678", text(settings, "bind_status"));
        assertEquals("已实名", text(settings, "bind_real"));
        assertEquals(View.VISIBLE, view(settings, "rl_account_cancel").getVisibility());
        // A long press on the version row shows default.
        view(settings, "tv_bbh").performLongClick();
        assertEquals("default", text(settings, "tv_bbh"));

        // Turning quick login off clears the static flag and stores false in user_setting.
        // Reopening the login with the flag forced back to true rereads the stored false and shows
        // the password page.
        click(settings, "iv_zddl");
        assertFalse(WancmsSDKAppService.isQuickLogin);
        assertFalse(activity.getSharedPreferences("user_setting", 0).getBoolean("isquicklogin", true));
        WindowLogin.Recycle();
        WancmsSDKAppService.isQuickLogin = true;
        openLogin();
        assertFalse(WancmsSDKAppService.isQuickLogin);
        assertNotNull(view(top(), "et_password"));
        WindowLogin.Recycle();

        // After the reload, settings must be reopened to see the cancel row hidden.
        server.settings("1001").cancellation_show = false;
        WancmsSDKManager.initAiquSetting(activity);
        waitUntil("settings", () -> !WancmsSDKAppService.gameInfo.cancellation_show);
        click(settings, "back");
        click(home, "iv_home_setting");
        assertEquals(View.GONE, view(page(), "rl_account_cancel").getVisibility());
    }

    /** Asks for a new code, reads it from the server's outbox and submits it. */
    private void codeAndSubmit(View form, String address) {
        // Keeps the previous code so the wait can tell that a new one was sent, and waits for the
        // countdown label with its seconds.
        String old = server.lastCode(address);
        click(form, "btn_get_identifycode");
        waitUntil("the code", () -> server.lastCode(address) != null && !server.lastCode(address).equals(old)
                && text(form, "btn_get_identifycode").contains("秒"));
        type(form, "yzm_et", server.lastCode(address));
        click(form, "sumbit");
    }

    @Test
    public void emailBindFromHomeAndUnbindFromSettings() {
        SdkStubServer.Account account = account("flo04", "");
        View home = openHome("flo04", true);
        // For is_hw the home line is labelled for email and is empty until bound.
        assertEquals("邮箱: ", text(home, "main_phone"));
        assertEquals(View.VISIBLE, view(home, "main_phone_djbd").getVisibility());
        click(home, "main_phone_djbd");
        View form = page();
        assertEquals("邮箱绑定", text(form, "title_name"));
        type(form, "phone_et", "mail4@example.com");
        codeAndSubmit(form, "mail4@example.com");
        waitUntil("bound", () -> text(home, "main_phone").equals("邮箱: m***@example.com"));
        assertEquals(View.GONE, view(home, "main_phone_djbd").getVisibility());
        assertEquals("mail4@example.com", account.email);

        click(home, "iv_home_setting");
        View settings = page();
        assertEquals("m***@example.com", text(settings, "bind_status"));
        // With an email bound, this row opens the unbind form.
        click(settings, "phone_re");
        assertEquals("邮箱解绑", text(page(), "title_name"));
        codeAndSubmit(page(), "mail4@example.com");
        // Unbinding updates both settings and home.
        waitUntil("unbound", () -> text(settings, "bind_status").equals("去绑定"));
        waitUntil("home too", () -> view(home, "main_phone_djbd").getVisibility() == View.VISIBLE);
        assertEquals("", account.email);
    }

    @Test
    public void phoneBindFromHomeUnbindAndBindAgainFromSettings() {
        SdkStubServer.Account account = account("flo05", "");
        View home = openHome("flo05", false);
        assertEquals("手机: ", text(home, "main_phone"));
        click(home, "main_phone_djbd");
        type(page(), "phone_et", "13900005555");
        codeAndSubmit(page(), "13900005555");
        waitUntil("bound", () -> text(home, "main_phone").equals("手机: 139****5555"));
        assertEquals(View.GONE, view(home, "main_phone_djbd").getVisibility());

        click(home, "iv_home_setting");
        View settings = page();
        assertEquals("139****5555", text(settings, "bind_status"));
        click(settings, "phone_re");
        assertEquals("解绑手机", text(page(), "title_name"));
        codeAndSubmit(page(), "13900005555");
        waitUntil("unbound", () -> text(settings, "bind_status").equals("去绑定"));
        // After unbinding, home shows an empty phone again.
        waitUntil("home too", () -> text(home, "main_phone").equals("手机: "));
        assertEquals("", account.phone);

        // With nothing bound, the same row now opens the bind form.
        click(settings, "phone_re");
        assertEquals("绑定手机", text(page(), "title_name"));
        type(page(), "phone_et", "13900006666");
        codeAndSubmit(page(), "13900006666");
        waitUntil("bound again", () -> text(settings, "bind_status").equals("139****6666"));
        assertEquals("13900006666", account.phone);
    }

    @Test
    public void realNameFromSettingsOpensBothFormsAndTheRowReadsDone() {
        SdkStubServer.Account account = account("flo06", "13812345678");
        loginAndPick("flo06", false);
        // Verification is removed after login but before home loads, so the page reads as
        // unverified.
        account.isRz = false;
        View home = home("flo06");
        click(home, "iv_home_setting");
        View settings = page();
        assertEquals("去认证", text(settings, "bind_real"));
        click(settings, "real_re");
        View form = page();
        assertEquals("实名认证", text(form, "title_name"));
        // The form is also pushed onto the side window's own fl_container; back on that copy
        // leaves one child there, while the form reached through page() is still filled in below.
        ViewGroup window = WindowHomePageNew.instance.findViewById(id("fl_container"));
        View over = window.getChildAt(window.getChildCount() - 1);
        assertEquals("实名认证", text(over, "title_name"));
        click(over, "back");
        assertEquals(1, window.getChildCount());

        type(form, "et_name", "张三");
        type(form, "et_idcard", "110101199001011234");
        click(form, "sumbit");
        waitUntil("verified", () -> text(settings, "bind_real").equals("已实名"));
        // Once verified, the row stops being clickable and settings is back on top.
        assertFalse(view(settings, "real_re").isClickable());
        assertEquals(settings, page());
        assertTrue(account.isRz);
    }

    @Test
    public void switchAccountEndsTheSessionAndTheNextLoginSendsTheLogoutRecord() {
        SdkStubServer.Account account = account("flo07", "13812345678");
        View home = openHome("flo07", false);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The icon is kept so the test can check it is detached after the switch.
        View icon = decor.getChildAt(decor.getChildCount() - 1);
        click(home, "fl_switch");
        assertEquals("确定切换账号？", text(dialog(), "tv_content"));
        click(dialog(), "tv_confirm");
        // Confirming the switch clears the token, ends the session, closes the side window and
        // float icon and shows the login window.
        assertEquals("", WancmsSDKAppService.userinfo.token);
        assertFalse(WancmsSDKAppService.isLogin);
        assertNull(WindowHomePageNew.instance);
        assertNull(WindowFloat.instance);
        assertNull(icon.getParent());
        assertTrue(WindowLogin.instance.isShowing());
        // The server receives exactly one logout.
        waitUntil("the logout", () -> account.logouts == 1);

        // Reset so the next wait sees only the new login.
        success = null;
        passwordLogin("flo07", "secret01");
        // The next login sends the stored logout time, and the stored value is cleared.
        waitUntil("the logout record", () -> account.loggedOutAt > 0);
        assertEquals("", SaveUserInfoManager.getInstance(activity).get("logout_time"));
        settle(1000); // past the double-tap guard of the first pick
        pickFirstSubAccount();
        waitUntil("loginSuccess", () -> success != null);
        assertNotNull(WindowFloat.instance);
    }

    @Test
    public void antiAddictionDialogCannotBeDismissedAndLogsOut() {
        SdkStubServer.Account account = account("flo08", "13812345678");
        // The recovery flag with this message makes the server demand the anti-addiction dialog
        // after login.
        account.anxinwanRecovery = true;
        account.anxinwanMessage = "您今日游戏时间已用完";
        openHome("flo08", false);
        waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() instanceof XHHSDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您今日游戏时间已用完", text(dialog(), "tv_message"));
        // The back key must not dismiss the dialog.
        dialog.onBackPressed();
        idle();
        assertTrue(dialog.isShowing());
        // Its only button logs out and returns to the password login page.
        click(dialog(), "tv_sure");
        assertFalse(dialog.isShowing());
        assertFalse(WancmsSDKAppService.isLogin);
        assertNull(WindowHomePageNew.instance);
        assertTrue(WindowLogin.instance.isShowing());
        assertNotNull(view(top(), "et_password"));
    }

    // The other entries of home and settings.

    @Test
    public void settingsWebPagesOpenWithTitleAndUrlAndBackCloses() {
        account("flo09", "13812345678");
        View home = openHome("flo09", false);
        click(home, "iv_home_setting");
        View settings = page();
        // Each row holds the settings row id, the page title and a fragment the loaded URL must
        // contain.
        String[][] rows = {
                {"rl_account_cancel", "账号注销", "https://h5.portal.example/#/AccountCancel?username=flo09"},
                {"charge_re", "游戏账单", "sdkBill?uid="},
                {"rl_yhxy", "用户协议", "yhxy.html"},
                {"rl_yszc", "隐私政策", "ysxy.html"},
                {"rl_dsf", "第三方共享清单", "disanfang.html"}};
        for (String[] row : rows) {
            click(settings, row[0]);
            View web = page();
            assertEquals(row[1], text(web, "title_name"));
            WebView webView = view(web, "wv_content");
            assertTrue(shadowOf(webView).getLastLoadedUrl().contains(row[2]));
            click(web, "back");
            // Back closes the web page and returns settings to the top.
            assertEquals(settings, page());
        }
    }

    @Test
    public void noticeBoardShowsTheServersNotice() {
        account("flo10", "13812345678");
        server.settings("1001").notice = "今晚八点维护";
        View home = openHome("flo10", false);
        click(home, "fl_notice");
        View notice = page();
        // The notice loads asynchronously from the settings value.
        waitUntil("the notice", () -> text(notice, "tv_notice").equals("今晚八点维护"));
        click(notice, "back");
        // Back detaches the notice page from its container.
        assertNull(notice.getParent());
    }

    @Test
    public void platformCoinPageShowsTheLoadedBalance() {
        account("flo11", "13812345678").ptb = 88.0;
        View home = openHome("flo11", false);
        waitUntil("coins", () -> text(home, "tv_yue").equals("平台币: 88.0"));
        click(home, "ll_gocharge");
        View charge = page();
        // The charge page shows the balance already loaded on home.
        assertEquals("平台币余额: 88.0", text(charge, "tv_ptb"));
        click(charge, "back");
        assertNull(charge.getParent());
    }

    @Test
    public void subAccountPageListsTheNicknames() {
        account("flo12", "13812345678");
        server.addSubAccount("flo12", "2001", "战士");
        server.addSubAccount("flo12", "2001", "法师");
        View home = openHome("flo12", false);
        click(home, "ll_home_xiaohaogl");
        ViewGroup list = view(page(), "ll_xhgl");
        waitUntil("the list", () -> list.getChildCount() == 2);
        // Nicknames appear in the order the sub-accounts were added.
        assertEquals("战士", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("法师", ((TextView) list.getChildAt(1)).getText().toString());
    }

    @Test
    public void boxAppEntriesOfferTheInstallOrStartItWithTheAccountAndType() {
        account("flo13", "13812345678");
        View home = openHome("flo13", false);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Without the box app installed, a dialog offers the install, and its positive button
        // opens an ACTION_VIEW intent.
        click(home, "ll_home_yuekahy");
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(install).getMessage().toString().contains("没有安装盒子App"));
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, app.getNextStartedActivity().getAction());

        // Registers a package under the box app's name so the entries launch it instead.
        PackageInfo box = new PackageInfo();
        box.packageName = UConstants.URL_APP_BOX;
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = UConstants.URL_APP_BOX;
        shadowOf(activity.getPackageManager()).installPackage(box);
        RoleData role = new RoleData();
        role.setUserName("角色甲");
        WancmsSDKAppService.roleData = role;
        // Each entry starts the box launch activity with the account name and its type; the
        // open-app entry sends an empty type.
        String[][] entries = {{"ll_home_yuekahy", "mouthcard"}, {"ll_home_lianxikf", "kefu"}, {"ll_home_openapp", ""}};
        for (String[] entry : entries) {
            click(home, entry[0]);
            Intent started = app.getNextStartedActivity();
            assertEquals("com.zhekou.sy.LaunchActivity", started.getComponent().getClassName());
            assertEquals("flo13", started.getStringExtra("username"));
            assertEquals(entry[1], started.getStringExtra("type"));
        }
        ClipboardManager clip = activity.getSystemService(ClipboardManager.class);
        // After the entries, the clipboard holds the role's user name from roleData.
        assertEquals("账号：角色甲", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareWindowShowsTheLinkAndQrAndCopiesTheLink() throws Exception {
        account("flo14", "13812345678");
        // A local drawable file serves as the QR image URL, so the image loads without a network.
        File png = new File("src/main/res/drawable/aiqu_user_icon.png");
        server.settings("1001").qrcode = png.toURI().toString();
        String url = server.settings("1001").shareUrl;
        loginAndPick("flo14", false);
        // The share URL arrives with the settings, so the test waits before opening home.
        waitUntil("the share url", () -> url.equals(WancmsSDKAppService.gameInfo.shareGameUrl));
        View home = home("flo14");
        assertEquals(View.VISIBLE, view(home, "ll_home_sharegame").getVisibility());
        click(home, "ll_home_sharegame");
        assertEquals(url, text(dialog(), "tv_share_url"));
        ImageView qr = view(dialog(), "iv_qrcode");
        waitUntil("the QR image", () -> qr.getDrawable() != null);
        // Copy puts the link on the clipboard and confirms with a toast.
        click(dialog(), "tv_copy");
        assertEquals("链接已复制", toast());
        ClipboardManager clip = activity.getSystemService(ClipboardManager.class);
        assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void hideFloatClosesTheSideWindowAndIconAndTheTranslateTool() {
        account("flo15", "13812345678");
        View home = openHome("flo15", false);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View icon = decor.getChildAt(decor.getChildCount() - 1);
        ViewGroup tiles = view(home, "gl_container");
        // Opens the translate tool so the test can check that hiding the float also removes it.
        tiles.getChildAt(1).performClick();
        View translate = page();
        click(home, "iv_home_setting");
        click(page(), "iv_xfc");
        assertEquals("隐藏悬浮标", text(dialog(), "tv_title"));
        // Confirming sets isHidFloat, closes the side window, and detaches the icon and the open
        // tool page.
        click(dialog(), "tv_confirm");
        assertTrue(WancmsSDKAppService.isHidFloat);
        assertNull(WindowHomePageNew.instance);
        assertNull(WindowFloat.instance);
        assertNull(icon.getParent());
        assertNull(translate.getParent());
    }

    @Test
    public void toolboxTilesOpenTheirPagesAndRefreshRereadsTheSwitch() {
        account("flo16", "13812345678");
        View home = openHome("flo16", false);
        ViewGroup tiles = view(home, "gl_container");
        // With every tool on there are five tiles.
        assertEquals(5, tiles.getChildCount());
        View clicker = null;
        for (int i = 0; i < 5; i++) {
            String title = text(tiles.getChildAt(i), "tv_toolbox_title");
            tiles.getChildAt(i).performClick();
            View tool = page();
            assertEquals(title, text(tool, "title_name"));
            assertTrue(text(tool, "tv_toolbox_state").contains("本游戏已开启"));
            // Keeps the click tool's page open and closes the others, each of which must detach.
            if ("连点器".equals(title)) {
                clicker = tool;
            } else {
                click(tool, "back");
                assertNull(tool.getParent());
            }
        }
        View open = clicker;
        // Turning the click tool off rebuilds the tiles to four, and the page still open updates
        // its state text.
        server.settings("1001").toolbox_click = false;
        WancmsSDKManager.initAiquSetting(activity);
        waitUntil("tiles rebuilt", () -> tiles.getChildCount() == 4);
        assertTrue(text(open, "tv_toolbox_state").contains("本游戏未开启"));
    }
}
