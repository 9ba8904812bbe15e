/*
 * Gives each Robolectric test a fresh SDK and plays the game's part against a local test server.
 * Before every test it starts the server and points UConstants.BASE_URL at it. It then overwrites
 * the static fields of WancmsSDKAppService and WancmsSDKManager, nulls the window singletons,
 * zeroes AppUtil's lastClickTime and builds a started Activity; after every test it stops the
 * server. showLogin or openLogin registers a listener that fills success and error, and the view
 * helpers find widgets by resource name through MResource. Work posted to the main thread only
 * runs when the looper is idled, so checks follow click, idle, settle or waitUntil.
 */
package com.selroza.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.selroza.sdk.domain.DeviceMsg;
import com.selroza.sdk.domain.GameInfo;
import com.selroza.sdk.domain.LoginErrorMsg;
import com.selroza.sdk.domain.LogincallBack;
import com.selroza.sdk.domain.OnLoginListener;
import com.selroza.sdk.domain.UpInfo;
import com.selroza.sdk.domain.WancmsUserInfo;
import com.selroza.sdk.floatwindow.WindowFloat;
import com.selroza.sdk.sideview.WindowHomePageNew;
import com.selroza.sdk.sideview.newsdk.ViewHome;
import com.selroza.sdk.stub.SdkStubServer;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.UConstants;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the stand-in server, resets the SDK's shared state and plays the game's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Created anew in resetSdk and stopped in stopServer, so accounts and settings added by one
     * test never reach the next.
     */
    protected SdkStubServer server;
    protected Activity activity;
    /**
     * Set only by the listener that showLogin registers; null until loginSuccess arrives, which is
     * what the polling helpers in subclasses wait for.
     */
    protected LogincallBack success;
    protected LoginErrorMsg error;

    /**
     * The SDK keeps its state in static fields that outlive a test, so every field a test may
     * change is put back here before the activity is built.
     */
    @Before
    public void resetSdk() throws Exception {
        server = SdkStubServer.start();
        // Every SDK request from here on goes to this test's server, so this must run before any
        // showLogin call.
        UConstants.BASE_URL = server.baseUrl();
        WancmsSDKAppService.appid = "1001";
        WancmsSDKAppService.gameid = "2001";
        WancmsSDKAppService.agentid = "default";
        WancmsSDKAppService.gameInfo = new GameInfo();
        WancmsSDKAppService.userinfo = new WancmsUserInfo();
        WancmsSDKAppService.dm = new DeviceMsg();
        WancmsSDKAppService.upInfo = new UpInfo();
        WancmsSDKAppService.roleData = null;
        WancmsSDKAppService.isHidFloat = false;
        WancmsSDKAppService.isQuickLogin = true;
        WancmsSDKAppService.isLogin = false;
        WancmsSDKManager.loginlistener = null;
        // Nulled so that openLogin and top() read the window this test creates, not one left from
        // an earlier test.
        WindowLogin.instance = null;
        ViewHome.instance = null;
        WindowFloat.instance = null;
        WindowHomePageNew.instance = null;
        // lastClickTime is private, so it is reset to 0 through reflection; otherwise a value
        // written during an earlier test would carry into this one.
        Field click = AppUtil.class.getDeclaredField("lastClickTime");
        click.setAccessible(true);
        click.setLong(null, 0L);
        // setup() takes the activity through create, start and resume, so it can host the login
        // window and its dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The game's call: opens the login window and records what the game receives. */
    protected WindowLogin openLogin() {
        showLogin();
        // Gives the login window and the settings request 300 ms of looper time before
        // WindowLogin.instance is read.
        settle(300);
        return WindowLogin.instance;
    }

    /** The game's call alone, before the game's settings have had time to arrive. */
    protected void showLogin() {
        WancmsSDKManager.showLogin(activity, new OnLoginListener() {
            @Override
            public void loginSuccess(LogincallBack back) {
                success = back;
            }

            @Override
            public void loginError(LoginErrorMsg msg) {
                error = msg;
            }
        });
    }

    /** The page on top of the login window. */
    protected View top() {
        // Walks the children of fl_container from last to first, so the most recently added
        // visible page wins; if none is visible the container itself is returned.
        ViewGroup container = WindowLogin.instance.findViewById(id("fl_container"));
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                return container.getChildAt(i);
            }
        }
        return container;
    }

    protected int id(String name) {
        // Resolves a view id by its resource name through MResource, so tests don't depend on
        // generated R constants.
        return MResource.getIdByName(activity, "id", name);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(View root, String name) {
        return (T) root.findViewById(id(name));
    }

    protected void click(View root, String name) {
        View target = view(root, name);
        // The message carries the view's name, so a missing view is reported by name instead of as
        // a NullPointerException.
        assertTrue("no view " + name, target != null);
        target.performClick();
        // Idles so that anything the click posted to the main thread has run before the next step.
        idle();
    }

    protected void type(View root, String name, String text) {
        ((EditText) view(root, name)).setText(text);
    }

    /** Answers the privacy dialog that is open. */
    protected void answerPrivacy(boolean agree) {
        // Takes the latest dialog to be the privacy dialog; if no dialog was ever shown this
        // throws a NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id(agree ? "tv_confirm" : "tv_cancel")).performClick();
        idle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void idle() {
        // Runs the tasks queued on the main looper; replies from background threads only reach the
        // UI through this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background calls finish, until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier done) {
        // Polls about every 20 ms of wall time for up to 15000 ms, idling before each check so
        // posted replies are handled; on timeout it fails with the given label.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    protected void settle(long millis) {
        // Unlike waitUntil it runs for a fixed wall-clock time, and the final idle after the loop
        // runs tasks posted during the last sleep.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            sleep(20);
        }
        idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep is turned into a test failure instead of being ignored.
            throw new AssertionError(e);
        }
    }

    /** Waits for the sub-account list and picks its first row. */
    protected void pickFirstSubAccount() {
        waitUntil("sub-accounts", () -> {
            ListView list = view(top(), "trumpet_listview");
            return list != null && list.getCount() > 0;
        });
        ListView list = view(top(), "trumpet_listview");
        // performItemClick needs a row view, so the adapter builds a fresh one for position 0 just
        // for the click.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    /** Account and password login from the account page, privacy already agreed or agreed now. */
    protected void passwordLogin(String account, String password) {
        // No et_password on the top page means another login page is showing, so tv_login_ordinary
        // switches to the account page first.
        if (view(top(), "et_password") == null) {
            click(top(), "tv_login_ordinary");
        }
        type(top(), "et_username", account);
        type(top(), "et_password", password);
        click(top(), "sumbit");
        // Agrees only when the latest dialog is still showing and has a tv_confirm view, so a
        // login that needs no privacy answer goes on untouched.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id("tv_confirm")) != null) {
            answerPrivacy(true);
        }
    }
}
