/*
 * Provides the calls a game makes into the SDK. showLogin registers the game's listener and opens
 * the login window. initializeAfterPrivacyConsent fills device details into the shared DeviceMsg.
 * initAiquSetting loads game settings in the background. Results pass through the
 * WancmsSDKAppService statics: initAiquSetting writes gameInfo and then asks an existing
 * WindowLogin and ViewHome to refresh.
 */
package com.selroza.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.selroza.sdk.domain.GameInfo;
import com.selroza.sdk.domain.HamePageMessage;
import com.selroza.sdk.domain.OnLoginListener;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.floatwindow.WindowFloat;
import com.selroza.sdk.sideview.newsdk.ViewHome;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.Logger;

import org.json.JSONObject;

/**
 * 游戏调用 SDK 的入口
 */
public class WancmsSDKManager {
    /**
     * Holds the listener from the most recent showLogin, so a second call replaces the first. It
     * is kept statically where other SDK code can reach it.
     */
    public static OnLoginListener loginlistener;

    /**
     * 打开登录窗口；登录完成、窗口隐藏后显示悬浮图标
     */
    public static void showLogin(final Activity activity, OnLoginListener listener) {
        loginlistener = listener;
        WindowLogin.getInstance(activity).setCallBack(new HamePageMessage() {
            @Override
            public void sendMessage(boolean windowIsShow) {
                // The icon appears only after a login and when the game has not hidden it.
                // WindowFloat.getInstance creates the icon once and returns the existing one on
                // later calls.
                if (WancmsSDKAppService.isLogin && !WancmsSDKAppService.isHidFloat) {
                    WindowFloat.getInstance(activity);
                }
            }
        }).showLoginContent();
    }

    /**
     * Reads device identity, emulator hints, screen density and network type into
     * WancmsSDKAppService.dm, and loads the quick-login preference.
     */
    public static void initializeAfterPrivacyConsent(Activity activity) {
        AppUtil.getUniqueId(activity);
        // The result is "1" when the fingerprint contains generic or the model contains Emulator
        // or sdk, and "0" otherwise. contains is case-sensitive, so a model named SDK123 gives
        // "0".
        WancmsSDKAppService.dm.isSimulator = Build.FINGERPRINT.contains("generic")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("sdk") ? "1" : "0";
        WancmsSDKAppService.dm.dpi = String.valueOf(activity.getResources().getDisplayMetrics().densityDpi);
        WancmsSDKAppService.dm.devicename = Build.MODEL;
        WancmsSDKAppService.dm.deviceinfo = Build.MANUFACTURER + " Android " + Build.VERSION.RELEASE;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both give net_type "none". Otherwise
        // the value is the type name, such as WIFI.
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        WancmsSDKAppService.dm.net_type = network == null ? "none" : network.getTypeName();
        // Defaults to true when the user_setting preferences have no isquicklogin entry.
        WancmsSDKAppService.isQuickLogin = activity.getSharedPreferences("user_setting", Context.MODE_PRIVATE)
                .getBoolean("isquicklogin", true);
    }

    /**
     * 后台获取游戏配置，填入 gameInfo 后刷新已打开的登录窗口与悬浮窗首页
     */
    public static void initAiquSetting(final Activity activity) {
        // The request runs in doInBackground. onPostExecute runs on the main thread, where it may
        // touch the windows.
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                JSONObject json = new JSONObject();
                try {
                    // A failed put is only printed, and the request still goes out with the keys
                    // added before the failure.
                    json.put("z", WancmsSDKAppService.appid);
                    json.put("d", WancmsSDKAppService.gameid);
                    json.put("f", WancmsSDKAppService.agentid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return GetDataImpl.getInstance(activity).getGameSettings(json.toString());
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                // Code 1 means success. Any other code is logged, and gameInfo stays as it was,
                // including loaded.
                if (result.code != 1) {
                    Logger.msg("game settings failed: " + result.msg);
                    return;
                }
                try {
                    // optBoolean gives false for a missing key, so an absent flag turns its
                    // feature off. Data that is not a JSON object reaches the catch before any
                    // field is written.
                    JSONObject settings = new JSONObject(result.data);
                    GameInfo gameInfo = WancmsSDKAppService.gameInfo;
                    gameInfo.is_hw = settings.optBoolean("is_hw");
                    gameInfo.onkeylogin = settings.optBoolean("onkeylogin");
                    gameInfo.cancellation_show = settings.optBoolean("cancellation_show");
                    gameInfo.toolboxNetworkEnabled = settings.optBoolean("toolbox_network");
                    gameInfo.toolboxTranslateEnabled = settings.optBoolean("toolbox_translate");
                    gameInfo.toolboxSpeedEnabled = settings.optBoolean("toolbox_speed");
                    gameInfo.toolboxClickEnabled = settings.optBoolean("toolbox_click");
                    gameInfo.toolboxRecordEnabled = settings.optBoolean("toolbox_record");
                    // loaded is set only after every flag is written, so a main-thread reader that
                    // checks it sees all flags filled.
                    gameInfo.loaded = true;
                } catch (Exception e) {
                    Logger.msg("game settings unreadable");
                    return;
                }
                // Each refresh runs only if its static instance exists.
                if (WindowLogin.instance != null) {
                    WindowLogin.instance.refreshGoogleAvailability();
                }
                if (ViewHome.instance != null) {
                    ViewHome.instance.refreshGMList();
                }
            }
        }.execute();
    }
}
