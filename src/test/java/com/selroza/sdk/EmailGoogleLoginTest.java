/*
 * Covers the email and Google login pages of is_hw games, each on an activity whose lifecycle the
 * test drives through host. openHw marks the game is_hw on the stub server, opens the login window
 * and waits for the setting to arrive. startGoogle clicks the Google entry, accepts privacy and
 * returns the browser intent the page fired. The tests check email validation and the 60-second
 * resend countdown, and a Google task that is polled only while the activity is resumed. They also
 * check that cancel and expiry clear the task saved in the aiqu_google_auth preferences, and that
 * a saved task survives the activity being recreated. assertLoggedIn counts reaching the real-name
 * page as success.
 */
package com.selroza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selroza.sdk.db.UserLoginInfoDao;
import com.selroza.sdk.domain.GameInfo;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.DimensionUtil;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class EmailGoogleLoginTest extends SdkTestBase {

    /**
     * Lets tests pause, resume and destroy the activity.
     */
    private ActivityController<Activity> host;

    /** Opens the login window of an is_hw game on an activity whose lifecycle the test drives. */
    private WindowLogin openHw() {
        // Replaces the shared activity with one whose lifecycle this test controls.
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
        // Set before the window opens so the settings reply carries is_hw.
        server.settings("1001").is_hw = true;
        WindowLogin window = openLogin();
        waitUntil("is_hw", () -> WancmsSDKAppService.gameInfo.is_hw);
        return window;
    }

    /** The login was accepted: saved, then the real-name page (new accounts are not verified). */
    private void assertLoggedIn(String email) {
        waitUntil("real-name page", () -> view(top(), "et_idcard") != null);
        // The email is checked on the shared userinfo, and the saved login must be the same
        // account.
        assertEquals(email, WancmsSDKAppService.userinfo.email);
        assertEquals(WancmsSDKAppService.userinfo.username,
                UserLoginInfoDao.getInstance(activity).getUserInfoLast().username);
    }

    private String text(String name) {
        return ((TextView) view(top(), name)).getText().toString();
    }

    @Test
    public void emailCodeLoginMakesTheAccountAndGoesToRealName() {
        openHw();
        assertNotNull("the email page shows", view(top(), "aiqu_google_entry"));
        type(top(), "et_phone", "not-an-email");
        click(top(), "btn_get_identifycode");
        // Refusing privacy sends nothing and shows no toast, not even the format error.
        answerPrivacy(false);
        assertNull("refused: nothing checked or sent", toast());
        click(top(), "btn_get_identifycode");
        answerPrivacy(true);
        // Only after consent is the address checked.
        assertEquals("请输入正确的电子邮箱", toast());

        type(top(), "et_phone", "New.Player@Example.com");
        click(top(), "btn_get_identifycode");
        waitUntil("code sent", () -> "验证码已发送".equals(toast()));
        // The code is looked up under the lower-cased address, so the mixed-case address typed
        // above is lower-cased before it is sent.
        String code = server.lastCode("new.player@example.com");
        Button send = view(top(), "btn_get_identifycode");
        // After a send the button is disabled with a 60-second label; advancing the main looper by
        // 60 seconds restores it.
        assertFalse(send.isEnabled());
        assertEquals("60秒后重试", send.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(send.isEnabled());
        assertEquals("获取验证码", send.getText().toString());

        // Five digits are refused locally with a toast, before any request.
        type(top(), "et_yzm", "12345");
        click(top(), "sumbit");
        assertEquals("请输入6位邮箱验证码", toast());
        // Picks a six-digit code that differs from the real one: 111111 if the real code is
        // 000000, otherwise 000000.
        type(top(), "et_yzm", code.equals("000000") ? "111111" : "000000");
        click(top(), "sumbit");
        waitUntil("wrong code", () -> "验证码错误".equals(toast()));

        type(top(), "et_yzm", code);
        click(top(), "sumbit");
        assertLoggedIn("new.player@example.com");
        // A new account's username starts with sy.
        assertTrue("a new account", WancmsSDKAppService.userinfo.username.startsWith("sy"));
    }

    private String savedTask() {
        // An empty string means no Google task is saved.
        return activity.getSharedPreferences("aiqu_google_auth", Context.MODE_PRIVATE).getString("task", "");
    }

    /** Opens the Google page through the email page's entry and returns the browser's intent. */
    private Intent startGoogle() {
        click(top(), "aiqu_google_entry");
        answerPrivacy(true);
        // peek waits without consuming the intent; the get below then takes it.
        waitUntil("browser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private void poll() {
        // Advances the main looper's clock by two seconds so a scheduled poll can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void googleLoginOpensTheBrowserPollsAndLogsIn() {
        openHw();
        Intent browser = startGoogle();
        String task = server.lastGoogleTask();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser URL carries the task id the server issued.
        assertTrue(browser.getDataString().startsWith("https://h5.gamesdk.example/#/sdk/google-login?task_id=" + task));
        assertEquals("等待 Google 授权", text("aiqu_google_title"));
        // The task is saved as soon as the browser opens, so it can be restored later.
        assertFalse(savedTask().isEmpty());

        poll();
        waitUntil("pending answered", () -> text("aiqu_google_message").startsWith("尚未收到授权结果"));
        // From here the server has the result, but the title must not change while paused, even
        // after ten seconds of looper time.
        host.pause();
        server.completeGoogle(task, "Someone@gmail.com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle(300);
        assertEquals("no polling while paused", "等待 Google 授权", text("aiqu_google_title"));
        // Resuming starts polling again, which finds the result, logs in and clears the saved
        // task.
        host.resume();
        assertLoggedIn("someone@gmail.com");
        assertTrue(savedTask().isEmpty());
    }

    @Test
    public void googleEntryCancelExpiryAndALoginHeldWhilePaused() {
        WindowLogin window = openHw();
        View entry = view(top(), "aiqu_google_entry");
        assertEquals(View.VISIBLE, entry.getVisibility());
        // With is_hw on, the entry shows and its parent row is 44dp tall; with is_hw off the entry
        // hides and the row shrinks to 30dp.
        assertEquals(DimensionUtil.dip2px(activity, 44), ((View) entry.getParent()).getLayoutParams().height);
        WancmsSDKAppService.gameInfo.is_hw = false;
        window.refreshGoogleAvailability();
        assertEquals(View.GONE, entry.getVisibility());
        assertEquals(DimensionUtil.dip2px(activity, 30), ((View) entry.getParent()).getLayoutParams().height);
        assertNull("the phone page has no entry", view(top(), "aiqu_google_entry"));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // With is_hw off, starting Google login does nothing: no privacy dialog and no task.
        window.startGoogleLogin();
        assertEquals("no privacy dialog, no task", dialogs, ShadowDialog.getShownDialogs().size());
        WancmsSDKAppService.gameInfo.is_hw = true;
        window.refreshGoogleAvailability();

        startGoogle();
        // Cancel returns to the email page and clears the saved task.
        click(top(), "aiqu_google_cancel");
        assertNotNull("back on the email page", view(top(), "aiqu_google_entry"));
        assertTrue(savedTask().isEmpty());

        // No privacy answer is needed here because consent was stored by the first start.
        click(top(), "aiqu_google_entry");
        waitUntil("browser", () -> shadowOf(activity).getNextStartedActivity() != null);
        server.expireGoogle(server.lastGoogleTask());
        // A manual check of an expired task shows the expired title, clears the task and relabels
        // the open button for a retry.
        click(top(), "aiqu_google_check");
        waitUntil("expired", () -> "授权已过期".equals(text("aiqu_google_title")));
        assertTrue(savedTask().isEmpty());
        assertEquals("重新发起 Google 登录", text("aiqu_google_open"));

        click(top(), "aiqu_google_open");
        waitUntil("browser", () -> shadowOf(activity).getNextStartedActivity() != null);
        server.completeGoogle(server.lastGoogleTask(), "held@gmail.com");
        // performClick is called directly, and the activity pauses at once, so the successful
        // answer arrives while paused and the login must wait for resume.
        view(top(), "aiqu_google_check").performClick();
        host.pause();
        settle(500);
        assertNull("held while paused", view(top(), "et_idcard"));
        host.resume();
        assertLoggedIn("held@gmail.com");
    }

    @Test
    public void googleTaskSavedBeforeRecreationIsRestoredAndFinishes() {
        openHw();
        startGoogle();
        String task = server.lastGoogleTask();
        // Destroying the activity drops the login window's static instance.
        host.pause().stop().destroy();
        assertNull(WindowLogin.instance);

        // A new process: the game calls showLogin in onCreate, before its settings arrive.
        WancmsSDKAppService.gameInfo = new GameInfo();
        // Only created here; the login is shown before start and resume.
        host = Robolectric.buildActivity(Activity.class).create();
        activity = host.get();
        showLogin();
        host.start().resume();
        waitUntil("is_hw", () -> WancmsSDKAppService.gameInfo.is_hw);
        // Even before the settings arrive again, the restored task's page shows rather than the
        // email page.
        assertNotNull("the restored task still shows", view(top(), "aiqu_google_title"));
        waitUntil("pending answered", () -> text("aiqu_google_message").startsWith("尚未收到授权结果"));
        server.completeGoogle(task, "again@gmail.com");
        poll();
        assertLoggedIn("again@gmail.com");
    }
}
