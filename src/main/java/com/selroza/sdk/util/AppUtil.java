/*
 * Static helpers used across the SDK's pages and windows: a per-install id, title-bar wiring, a
 * spinner animation, background image loading, a one-second click guard, saving login data,
 * launching another app with the user's login, and logout. Two kinds of state are shared between
 * calls. lastClickTime serves the click guard. The session fields in WancmsSDKAppService.userinfo
 * are read by saveUserInfo and openOtherAppWithUserInfoAndType, and loginOut clears several of
 * them.
 */
package com.selroza.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.db.UserLoginInfoDao;
import com.selroza.sdk.floatwindow.WindowFloat;
import com.selroza.sdk.sideview.WindowHomePageNew;
import com.selroza.sdk.ui.WindowLogin;

import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {
    /**
     * Time of the previous isFrequentlyClick call in milliseconds. It is 0 before the first call,
     * so the first call always returns false.
     */
    private static long lastClickTime;

    /** 本机安装的唯一标识，首次生成后保存 */
    public static String getUniqueId(Context context) {
        String id = SharedPrefs.getValue(context, "unique_id", "");
        // An empty stored value means no id exists yet. A new one is a random UUID without dashes,
        // 32 hex characters, and it is saved so later calls return the same id.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            SharedPrefs.putValue(context, "unique_id", id);
        }
        return id;
    }

    /**
     * The page view must contain views named title_name and back. The listener is attached only to
     * back.
     */
    public static void initTitleDark(Context context, View page, String title, View.OnClickListener listener) {
        ((TextView) page.findViewById(MResource.getIdByName(context, "id", "title_name"))).setText(title);
        page.findViewById(MResource.getIdByName(context, "id", "back")).setOnClickListener(listener);
    }

    public static Animation rotaAnimation() {
        // Makes one full turn per second around the view's centre, repeated without end at
        // constant speed.
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    public static void loadImage(final String url, final ImageView imageView, int type) {
        // Download and decode run on a new thread. Only a decoded bitmap is posted to the main
        // thread, so a failed load leaves the image unchanged and only a log line remains.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.msg("loadImage failed: " + url);
                }
            }
        }).start();
    }

    /** 一秒内的第二次点击返回 true */
    public static boolean isFrequentlyClick() {
        // Example: calls at 5000 and 5600 ms, and the second returns true. A third call at 6700
        // returns false, because it is compared with 5600, the last call, not the last one let
        // through.
        long now = System.currentTimeMillis();
        boolean frequently = now - lastClickTime < 1000;
        lastClickTime = now;
        return frequently;
    }

    /**
     * 保存登录账号（密码或 token）与 token
     */
    public static void saveUserInfo(Context context, String saveName, SaveCallBack callBack) {
        // Stores the saved name with the session password, then stores the token separately, and
        // passes the name and password to callBack, which must be non-null.
        String savePassword = WancmsSDKAppService.userinfo.password;
        UserLoginInfoDao.getInstance(context).saveUserLoginInfo(saveName, savePassword);
        SaveUserInfoManager.getInstance(context).save("token", WancmsSDKAppService.userinfo.token);
        callBack.success(saveName, savePassword);
    }

    public static boolean isAppInstalledBox(Context context) {
        try {
            // Only checks whether the package named by URL_APP_BOX exists. NameNotFoundException
            // means it is not installed.
            context.getPackageManager().getPackageInfo(UConstants.URL_APP_BOX, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showInstallWindow(final Activity activity) {
        // Needs an Activity for the dialog. The positive button opens a download page through
        // ACTION_VIEW.
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("您还没有安装盒子App，请下载安装后使用此功能")
                .setPositiveButton("去下载", (dialog, which) -> activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gamebox.example/download"))))
                .setNegativeButton("取消", null)
                .show();
    }

    public static void openOtherAppWithUserInfo(Context context, String pkg, String cls) {
        // The same as the typed variant, called with an empty type.
        openOtherAppWithUserInfoAndType(context, pkg, cls, "");
    }

    public static void openOtherAppWithUserInfoAndType(Context context, String pkg, String cls, String type) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, cls));
        // NEW_TASK lets this start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launched app receives the current username and password as extras.
        intent.putExtra("username", WancmsSDKAppService.userinfo.username);
        intent.putExtra("password", WancmsSDKAppService.userinfo.password);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * 退出登录：通知服务器，保存退出记录，清除会话，关闭悬浮窗并重新显示登录窗口
     */
    public static void loginOut() {
        // The username is read before the session fields below are cleared, because the request
        // body and the logout record both need it.
        final String username = WancmsSDKAppService.userinfo.username;
        final JSONObject json = new JSONObject();
        WindowLogin login = WindowLogin.instance;
        try {
            json.put("z", username);
            json.put("x", WancmsSDKAppService.appid);
            // Without a login window, no logout record is saved and no server request is sent,
            // because both need its context.
            if (login != null) {
                JSONObject record = new JSONObject();
                record.put("username", username);
                record.put("time", System.currentTimeMillis() / 1000);
                SaveUserInfoManager.getInstance(login.getContext()).save("logout_time", record.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (login != null) {
            // The application context and the token are captured now because the token is blanked
            // just below, before the background request runs.
            final Context context = login.getContext().getApplicationContext();
            final String token = WancmsSDKAppService.userinfo.token;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    GetDataImpl.getInstance(context).logout(json.toString(), token);
                    return null;
                }
            }.execute();
        }
        // The session is cleared at once, whether or not the server call has finished or
        // succeeded. The username is left in place.
        WancmsSDKAppService.userinfo.token = "";
        WancmsSDKAppService.userinfo.password = "";
        WancmsSDKAppService.userinfo.subUsername = "";
        WancmsSDKAppService.userinfo.sign = "";
        WancmsSDKAppService.isLogin = false;
        WancmsSDKAppService.isQuickLogin = false;
        // The home page and floating window are torn down next. The login content is shown again
        // only when a login window exists.
        WindowHomePageNew.Recycle();
        if (WindowFloat.instance != null) {
            WindowFloat.instance.removeFloatView();
        }
        if (login != null) {
            login.showLoginContent();
        }
    }

    public interface SaveCallBack {
        void success(String saveName, String savePassword);
    }
}
