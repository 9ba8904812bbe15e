/*
 * Runs one scripted player login against the SDK under Robolectric. A local SdkStubServer is
 * seeded with an account and a sub-account, GameActivity opens the login window, and the test
 * fills fields and clicks views by their resource names. The listener inside GameActivity writes
 * each outcome into the static received field, which the test clears and then polls to know when a
 * step has finished. top finds the page currently showing in the login window, and settle runs the
 * main looper until a condition holds or time runs out.
 */
package com.selroza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.WancmsSDKManager;
import com.selroza.sdk.domain.LoginErrorMsg;
import com.selroza.sdk.domain.LogincallBack;
import com.selroza.sdk.domain.OnLoginListener;
import com.selroza.sdk.stub.SdkStubServer;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.UConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 示例：游戏接入 SDK 并以玩家身份完成一次登录（先输错密码，再正确登录并选择小号）。
 * 运行：mvn -q test -Dtest=ExampleGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /**
     * Text of the last callback. Null means no callback has arrived since the field was last
     * cleared, and the settle conditions wait for it to become non-null.
     */
    private static String received;

    /** 游戏的 Activity：设置 appid、gameid、agentid 并调用 SDK 登录入口 */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // These are set before showLogin because SDK code such as initAiquSetting and
            // getIdentifyCode reads these static fields when it builds requests.
            WancmsSDKAppService.appid = "1001";
            WancmsSDKAppService.gameid = "2001";
            WancmsSDKAppService.agentid = "default";
            WancmsSDKManager.showLogin(this, new OnLoginListener() {
                @Override
                public void loginSuccess(LogincallBack back) {
                    received = "loginSuccess username=" + back.username + " logintime=" + back.logintime + " sign=" + back.sign;
                    System.out.println("[game] " + received);
                }

                @Override
                public void loginError(LoginErrorMsg error) {
                    received = "loginError code=" + error.code + " msg=" + error.msg;
                    System.out.println("[game] " + received);
                }
            });
        }
    }

    @Test
    public void playOneLogin() throws Exception {
        SdkStubServer server = SdkStubServer.start();
        // BASE_URL is pointed at the local server before the activity is built, so any request
        // built from it goes to this server.
        UConstants.BASE_URL = server.baseUrl();
        // isRz is set on the account object that addAccount returns. The sub-account is tied to
        // gameid 2001, which matches the id GameActivity sets.
        server.addAccount("player01", "secret01").isRz = true;
        server.addSubAccount("player01", "2001", "战士");
        System.out.println("[run] stand-in server at " + server.baseUrl());

        // setup drives the activity through onCreate to the resumed state, so showLogin has
        // already run and WindowLogin.instance is set by the next line.
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        WindowLogin window = WindowLogin.instance;
        // The condition is never true, so this just idles the looper for about 500 ms and lets
        // queued main-thread work run.
        settle(() -> false, 500);
        System.out.println("[run] login window opens on: " + describe(top(window)));

        click(top(window), "tv_login_ordinary");
        type(top(window), "et_username", "player01");
        type(top(window), "et_password", "wrong-pw");
        // The first submit uses a wrong password, so the error path runs before the later
        // successful attempt.
        click(top(window), "sumbit");
        // The submit brings up a privacy dialog. getLatestDialog returns the most recently shown
        // one, and tv_confirm is looked up there, not in the login window.
        Dialog privacy = ShadowDialog.getLatestDialog();
        System.out.println("[run] privacy dialog shown; the player agrees");
        privacy.findViewById(id(game, "tv_confirm")).performClick();
        // Waits up to 10 s for the listener to fill received after the wrong-password attempt.
        settle(() -> received != null, 10000);
        System.out.println("[run] toast: " + ShadowToast.getTextOfLatestToast());

        // Cleared so that the next waits see a fresh callback rather than the earlier error.
        received = null;
        type(top(window), "et_username", "player01");
        type(top(window), "et_password", "secret01");
        click(top(window), "sumbit");
        // Waits until the sub-account list exists on the top page and has at least one row,
        // because the list can appear before its rows do.
        settle(() -> top(window).findViewById(id(game, "trumpet_listview")) != null
                && ((ListView) top(window).findViewById(id(game, "trumpet_listview"))).getCount() > 0, 10000);
        ListView list = top(window).findViewById(id(game, "trumpet_listview"));
        System.out.println("[run] sub-account page: " + list.getCount() + " sub-account(s); the player picks the first");
        // performItemClick gets the row view that the adapter builds for position 0, which acts as
        // a tap on the first sub-account.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // After the pick, either the listener fires or a page with sumbit2 appears, and this
        // condition covers both outcomes.
        settle(() -> received != null || top(window).findViewById(id(game, "sumbit2")) != null, 10000);
        // With no callback yet, the sumbit2 page is showing, so it is clicked and the test waits
        // again.
        if (received == null) {
            System.out.println("[run] the phone bind prompt shows; the player skips it");
            click(top(window), "sumbit2");
            settle(() -> received != null, 10000);
        }
        System.out.println("[run] login window showing: " + window.isShowing());
        server.stop();
    }

    /**
     * Scans the fl_container children from last to first and returns the first visible one it
     * meets, which is the topmost page. If none is visible it returns the container itself.
     * Example: children [account, phone with GONE] give account.
     */
    private static View top(WindowLogin window) {
        ViewGroup container = window.findViewById(id(window.getContext(), "fl_container"));
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                return container.getChildAt(i);
            }
        }
        return container;
    }

    /**
     * Tells the two pages apart only by whether they contain et_phone.
     */
    private static String describe(View page) {
        return page.findViewById(id(page.getContext(), "et_phone")) != null ? "the phone page" : "the account page";
    }

    /**
     * View ids are resolved by name through MResource at run time rather than through R constants.
     */
    private static int id(android.content.Context context, String name) {
        return MResource.getIdByName(context, "id", name);
    }

    private static void click(View page, String name) {
        page.findViewById(id(page.getContext(), name)).performClick();
        // Idling the main looper after the click runs the work that the click posted, before the
        // next step reads the UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View page, String name, String text) {
        ((EditText) page.findViewById(id(page.getContext(), name))).setText(text);
    }

    /**
     * Polls done about every 20 ms until it returns true or millis elapse. On timeout it returns
     * without an error, so a later step is the first to notice. Example: millis 10000 gives at
     * most about 500 rounds.
     */
    private static void settle(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // The looper is idled before every check, so the condition is tested at least once
            // even when millis is 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
