/*
 * Drives the SDK against the stub server kept in the shared server field. The tests cover a
 * password login through the sub-account pick to the game, and a wrong password whose server
 * message reaches both the error callback and a toast. Others check reply parsing without a login
 * time, the wire encoding's round trip and its refusals, and row order in the saved-login table.
 * The rest check game settings reaching gameInfo, and how server calls read when the server is
 * stopped.
 */
package com.selroza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroza.sdk.db.UserLoginInfoDao;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.domain.WancmsUserItem;
import com.selroza.sdk.floatwindow.WindowFloat;
import com.selroza.sdk.stub.SdkStubServer;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.Encrypt;
import com.selroza.sdk.util.GetDataImpl;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class CoreTest extends SdkTestBase {

    @Test
    public void passwordLoginReachesSubAccountsAndTheGame() {
        SdkStubServer.Account account = server.addAccount("core01", "secret01");
        account.isRz = true;
        account.phone = "13800138000";
        server.addSubAccount("core01", "2001", "战士");
        WindowLogin window = openLogin();
        // With no saved login the first page is the phone page.
        assertNotNull("the phone page opens without a saved login", view(top(), "et_phone"));

        passwordLogin("core01", "secret01");
        pickFirstSubAccount();

        waitUntil("loginSuccess", () -> success != null);
        // The name reported to the game starts with xh rather than being the account name core01;
        // it comes from the sub-account pick.
        assertTrue(success.username.startsWith("xh"));
        assertTrue(success.logintime > 0);
        assertFalse(success.sign.isEmpty());
        assertFalse(window.isShowing());
        assertNotNull("the float icon shows", WindowFloat.instance);
    }

    @Test
    public void wrongPasswordReportsTheServersMessage() {
        server.addAccount("core02", "secret02");
        openLogin();
        passwordLogin("core02", "nope-nope");
        waitUntil("loginError", () -> error != null);
        assertEquals("密码错误", error.msg);
        assertEquals("密码错误", toast());
        assertNull(success);
    }

    @Test
    public void loginReplyWithoutTimeStillReadsItsMessage() throws Exception {
        ResultCode result = new ResultCode();
        // The reply has a code and a message but no time field, so logintime must stay at its
        // default of 0.
        result.parseJson(new JSONObject("{\"z\":0,\"f\":\"密码错误\"}"));
        assertEquals(0, result.logintime);
        assertEquals("密码错误", result.msg);
    }

    @Test
    public void wireEncodingRoundTripsAndRefusesForeignText() {
        String text = "{\"b\":\"账号 ✓\"}";
        String wire = Encrypt.encode(text);
        // Encoded text is framed by a leading x and a trailing y.
        assertTrue(wire.startsWith("x") && wire.endsWith("y"));
        assertEquals(text, Encrypt.decode(wire));
        // Each of these lacks the leading x, the trailing y, or both, and must throw
        // IllegalArgumentException.
        for (String bad : new String[]{"", "x", "abc", "xabc", "abcy"}) {
            try {
                Encrypt.decode(bad);
                fail("decoded " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void savedLoginsKeepOneRowPerAccountNewestFirst() {
        UserLoginInfoDao dao = UserLoginInfoDao.getInstance(activity);
        assertNull(dao.getUserInfoLast());
        dao.saveUserLoginInfo("alpha", "p1");
        dao.saveUserLoginInfo("beta", "p2");
        // Saving alpha again keeps one row for it with the newest password p3 and moves it ahead
        // of beta.
        dao.saveUserLoginInfo("alpha", "p3");
        assertEquals("alpha", dao.getUserInfoLast().username);
        assertEquals("p3", dao.getUserInfoLast().password);
        List<WancmsUserItem> items = dao.getUserLoginInfos();
        assertEquals(2, items.size());
        // List items carry the account name in their phone field.
        assertEquals("alpha", items.get(0).phone);
        assertEquals("beta", items.get(1).phone);
        dao.deleteUserLoginByName("alpha");
        assertFalse(dao.findUserLoginInfoByName("alpha"));
        // Deleting alpha makes beta the most recent login.
        assertEquals("beta", dao.getUserInfoLast().username);
    }

    @Test
    public void gameSettingsReachGameInfoAndTheOpenWindow() {
        SdkStubServer.GameSettings settings = server.settings("1001");
        settings.is_hw = true;
        settings.cancellation_show = false;
        settings.toolbox_speed = false;
        openLogin();
        // Settings arrive asynchronously after the window opens, so the test waits for is_hw
        // before reading the other flags.
        waitUntil("settings", () -> WancmsSDKAppService.gameInfo.is_hw);
        assertFalse(WancmsSDKAppService.gameInfo.cancellation_show);
        assertFalse(WancmsSDKAppService.gameInfo.toolboxSpeedEnabled);
        // The record tool was not turned off, so it stays enabled.
        assertTrue(WancmsSDKAppService.gameInfo.toolboxRecordEnabled);
        assertNotNull("the email page replaces the phone page", view(top(), "aiqu_google_entry"));
    }

    @Test
    public void serverCallsReadAsFailedWhenTheServerIsGone() throws Exception {
        server.stop();
        JSONObject request = new JSONObject().put("z", "nobody").put("b", "x");
        // With no server, login returns a result with code 0, while forgetPassword and
        // getGroupInfo return null. Callers must handle both forms of failure.
        assertEquals(0, GetDataImpl.getInstance(activity).login(request.toString()).code);
        assertNull(GetDataImpl.getInstance(activity).forgetPassword(request.toString()));
        assertNull(GetDataImpl.getInstance(activity).getGroupInfo());
        // Starts a new server into the shared field after stopping the old one.
        server = SdkStubServer.start();
    }
}
