/*
 * Exercises password reset and change through the login window and through the floating menu,
 * against the stub server's accounts, phone numbers and email addresses. Each test seeds an
 * account and walks the pages by tapping views by name. It then checks toasts, whether a page has
 * been removed, and the password the stub now holds. Float pages stack in the home view's
 * fl_container with the newest child on top, which floatTop relies on. openPasswordPage chains
 * login, sub-account pick, float icon, settings and password page in the order those screens
 * appear.
 */
package com.selroza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selroza.sdk.floatwindow.WindowFloat;
import com.selroza.sdk.sideview.newsdk.ViewHome;
import com.selroza.sdk.stub.SdkStubServer;

import org.junit.Test;

public class PasswordTest extends SdkTestBase {
    /**
     * One phone number shared by the phone-reset tests; each test adds its own account with it.
     */
    private static final String PHONE = "13800138123";

    private String text(View root, String name) {
        return ((EditText) view(root, name)).getText().toString();
    }

    /**
     * Fills code, new password and confirmation, then submits; passing empty strings tests each
     * required field.
     */
    private void fill(View page, String code, String pwd, String pwd2) {
        type(page, "yzm_et", code);
        type(page, "new_password", pwd);
        type(page, "new_password2", pwd2);
        click(page, "sumbit");
    }

    /** The page on top of the float's home. */
    private View floatTop() {
        // Pages are added as children when they open, so the last child is the visible one.
        ViewGroup container = view(ViewHome.instance.containerView, "fl_container");
        return container.getChildAt(container.getChildCount() - 1);
    }

    /** Logs in, picks a sub-account, opens the float, its settings and the password page. */
    private View openPasswordPage(String name, String password) {
        passwordLogin(name, password);
        pickFirstSubAccount();
        waitUntil("float icon", () -> WindowFloat.instance != null);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Taps the most recently added decor child, which the wait above expects to be the float
        // icon, opening the float's home.
        decor.getChildAt(decor.getChildCount() - 1).performClick();
        idle();
        View home = ViewHome.instance.containerView;
        // Tapping settings inside the poll repeats the tap on each check until a page holding
        // password_re is on top.
        waitUntil("settings", () -> {
            click(home, "iv_home_setting");
            return view(floatTop(), "password_re") != null;
        });
        click(floatTop(), "password_re");
        return floatTop();
    }

    @Test
    public void loginWindowPhoneResetThenTheNewPasswordLogsIn() {
        SdkStubServer.Account account = server.addAccount("pw01", "oldpass1");
        account.phone = PHONE;
        account.isRz = true;
        openLogin();
        click(top(), "tv_login_ordinary");
        click(top(), "iv_pwdishow");
        // iv_pwdishow on the account page opens the forget page, and back removes it again.
        View page = top();
        click(page, "back");
        assertNotNull("back to the account page", view(top(), "et_password"));

        click(top(), "iv_pwdishow");
        page = top();
        type(page, "phone_et", PHONE);
        click(page, "btn_get_identifycode");
        waitUntil("sms", () -> "获取验证码成功,请查看手机!".equals(toast()));
        String code = server.lastCode(PHONE);
        // Local checks run before any request: an empty new password, then an empty confirmation,
        // then a mismatch.
        fill(page, code, "", "");
        assertEquals("请输入新密码", toast());
        fill(page, code, "newpass1", "");
        assertEquals("请再次输入新密码", toast());
        fill(page, code, "newpass1", "newpass2");
        assertEquals("两次新密码输入不一致", toast());
        // Uses a code surely different from the stub's: 111111 if it sent 000000, otherwise
        // 000000.
        fill(page, "000000".equals(code) ? "111111" : "000000", "newpass1", "newpass1");
        waitUntil("wrong code", () -> "验证码错误".equals(toast()));
        fill(page, code, "newpass1", "newpass1");
        waitUntil("reset", () -> "密码重置成功".equals(toast()));
        assertNull("the forget page is gone", page.getParent());

        // The old password must now fail and the new one must reach the sub-account list.
        passwordLogin("pw01", "oldpass1");
        waitUntil("old refused", () -> error != null);
        passwordLogin("pw01", "newpass1");
        waitUntil("sub-accounts", () -> view(top(), "trumpet_listview") != null);
    }

    @Test
    public void loginWindowEmailResetFillsTheAccountPage() {
        SdkStubServer.Account account = server.addAccount("pw02", "oldpass2");
        account.email = "pw02@example.com";
        server.settings("1001").is_hw = true;
        openLogin();
        waitUntil("is_hw", () -> WancmsSDKAppService.gameInfo.is_hw);
        click(top(), "tv_login_ordinary");
        click(top(), "iv_pwdishow");
        View page = top();
        // The address is typed in upper case, but the stub files the code under the lowercase
        // address, so the lookup ignores case.
        type(page, "phone_et", "PW02@example.com");
        click(page, "btn_get_identifycode");
        waitUntil("mail", () -> "验证码已发送".equals(toast()));
        fill(page, server.lastCode("pw02@example.com"), "newpass2", "newpass2");
        waitUntil("account page", () -> view(top(), "et_password") != null);
        assertEquals("密码修改成功", toast());
        assertEquals("pw02@example.com", text(top(), "et_username"));
        // After an email reset the account page gets the address as username and an empty password
        // field.
        assertEquals("", text(top(), "et_password"));
        assertEquals("newpass2", account.password);
    }

    @Test
    public void floatChangePasswordGoesToTheServer() {
        SdkStubServer.Account account = server.addAccount("pw03", "oldpass3");
        account.phone = PHONE;
        account.isRz = true;
        openLogin();
        View page = openPasswordPage("pw03", "oldpass3");
        // The server rejects the wrong old password, and the page stays open for a retry.
        type(page, "old_password", "wrongold");
        type(page, "new_password", "newpass3");
        type(page, "new_password2", "newpass3");
        click(page, "sumbit");
        waitUntil("wrong old", () -> "原密码错误".equals(toast()));
        type(page, "old_password", "oldpass3");
        click(page, "sumbit");
        waitUntil("changed", () -> "密码修改成功".equals(toast()));
        assertNull("the page closes", page.getParent());
        assertEquals("newpass3", account.password);

        // With the change page closed, the settings page is on top again, so its password entry
        // can be reopened.
        click(floatTop(), "password_re");
        page = floatTop();
        click(page, "tv_forget");
        assertNotNull("ViewForget opens", view(floatTop(), "new_password2"));
        // tv_forget pushes a new forget page over the password page.
        assertTrue(floatTop() != page);
    }

    @Test
    public void floatForgetByPhoneReturnsToThePasswordPage() {
        SdkStubServer.Account account = server.addAccount("pw04", "oldpass4");
        account.phone = PHONE;
        account.isRz = true;
        openLogin();
        View password = openPasswordPage("pw04", "oldpass4");
        click(password, "tv_forget");
        View page = floatTop();
        type(page, "phone_et", PHONE);
        click(page, "btn_get_identifycode");
        waitUntil("sms", () -> "获取验证码成功,请查看手机!".equals(toast()));
        fill(page, server.lastCode(PHONE), "newpass4", "newpass4");
        // Success means the forget page leaves the container, which uncovers the same password
        // page instance.
        waitUntil("reset", () -> page.getParent() == null);
        assertEquals("修改成功", toast());
        assertTrue(floatTop() == password);
        assertEquals("newpass4", account.password);
    }

    @Test
    public void floatForgetByEmailIsPrefilledFromTheAccount() {
        SdkStubServer.Account account = server.addAccount("pw05", "oldpass5");
        account.email = "pw05@example.com";
        account.isRz = true;
        server.settings("1001").is_hw = true;
        openLogin();
        waitUntil("is_hw", () -> WancmsSDKAppService.gameInfo.is_hw);
        click(top(), "tv_login_ordinary");
        View password = openPasswordPage("pw05", "oldpass5");
        click(password, "tv_forget");
        View page = floatTop();
        // In hw mode the forget page is prefilled with the account's email, so the code is
        // requested without typing.
        assertEquals("pw05@example.com", text(page, "phone_et"));
        click(page, "btn_get_identifycode");
        waitUntil("mail", () -> "验证码已发送".equals(toast()));
        fill(page, server.lastCode("pw05@example.com"), "newpass5", "newpass5");
        waitUntil("reset", () -> page.getParent() == null);
        assertEquals("密码修改成功", toast());
        assertEquals("newpass5", account.password);
    }
}
