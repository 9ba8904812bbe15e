/*
 * A single login dialog slides in from the right in landscape or up from the bottom in portrait.
 * It stacks its login pages (phone, email, ordinary account, quick register) in one FrameLayout
 * and pushes follow-up pages (real-name identify, forgot password, notice) over them. Every
 * successful login, whether from the account form, the email page or the Google controller, ends
 * in acceptLoginResult. That method fills the shared WancmsSDKAppService.userinfo, saves the
 * account and routes to either the identify page or the notice page, whose backToLogin reports to
 * WancmsSDKManager.loginlistener and closes the dialog. The static instance and
 * WancmsSDKAppService.gameInfo.is_hw are shared state: is_hw decides whether the email page or the
 * phone page is offered, and showLoginContent picks the first page and may start a silent login.
 */
package com.selroza.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.WancmsSDKManager;
import com.selroza.sdk.auth.GoogleLoginController;
import com.selroza.sdk.auth.GoogleLoginEntry;
import com.selroza.sdk.db.UserLoginInfoDao;
import com.selroza.sdk.domain.HamePageMessage;
import com.selroza.sdk.domain.LoginErrorMsg;
import com.selroza.sdk.domain.LogincallBack;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.domain.RoleData;
import com.selroza.sdk.domain.WancmsUserInfo;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.DialogUtil;
import com.selroza.sdk.util.DimensionUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.Logger;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.SaveUserInfoManager;
import com.selroza.sdk.util.SharedPrefs;
import com.selroza.sdk.util.UConstants;
import com.selroza.sdk.view.login.ViewLoginEmail;
import com.selroza.sdk.view.login.ViewLoginForget;
import com.selroza.sdk.view.login.ViewLoginIdentify;
import com.selroza.sdk.view.login.ViewLoginOrdinary;
import com.selroza.sdk.view.login.ViewLoginPhone;
import com.selroza.sdk.view.login.ViewLoginQuickRegister;
import com.selroza.sdk.view.login.ViewLoginTrumpet;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 概述：登陆窗口
 */
public class WindowLogin extends AlertDialog implements View.OnClickListener {
    /**
     * The one shared dialog, created by getInstance and cleared by Recycle or by the Google
     * controller's onHostDestroyed callback.
     */
    public static WindowLogin instance;
    /**
     * Cast to Activity in many places, so the context passed in must be an Activity.
     */
    private Context mContext;
    private FrameLayout fl_container;
    private LinearLayout ll_load;
    private ImageView iv_pd;
    private ViewLoginPhone view_login_phone;
    private ViewLoginOrdinary view_login_ordinary;
    private ViewLoginQuickRegister view_login_quick_register;
    private ViewLoginEmail view_login_email;
    private GoogleLoginController googleLogin;
    private Configuration mConfiguration;
    /**
     * Holds the type setNavigation settled on after its is_hw swap, not the type that was
     * requested. refreshGoogleAvailability and resumeEmailPageIfVisible compare against it.
     */
    private Type currentType;
    /**
     * Receives sendMessage(false) from hideWindow each time a showing dialog is cancelled.
     */
    private HamePageMessage hamePageMessage;

    private int ori;
    /**
     * True while the privacy agreement dialog opened by startGoogleLogin is on screen, so a second
     * tap does not stack another dialog.
     */
    private boolean googleConsentPending;
    private int gameSystemVisibility = 0, landscapeDirection = 0;

    /**
     * Runs the two SDK initialisation calls first, then show(). show() drives onCreate, which
     * builds the page container, so the pages exist as soon as the constructor returns.
     */
    WindowLogin(Context mcontext) {
        super(mcontext, MResource.getIdByName(mcontext, "style", "customDialog"));
        this.mContext = mcontext;
        WancmsSDKManager.initializeAfterPrivacyConsent((Activity) mcontext);
        WancmsSDKManager.initAiquSetting((Activity) mcontext);
        show();

    }

    /**
     * The context is used only on the first call. Later calls return the existing dialog even if a
     * different context is passed.
     */
    public static WindowLogin getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new WindowLogin(context);
        return instance;
    }

    /**
     * Shuts down the email page and the Google controller, hides both loading indicators and the
     * dialog, then drops the shared reference so the next getInstance builds a new dialog.
     */
    public static void Recycle() {
        if (instance != null) {
            if (instance.view_login_email != null) {
                instance.view_login_email.close();
            }
            if (instance.googleLogin != null) {
                instance.googleLogin.close(true);
            }
            DialogUtil.hideLoading();
            instance.hideWindow();
        }
        instance = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before initview, because initview looks up fl_container, ll_load
        // and iv_circle in it.
        setContentView(MResource.getIdByName(getContext(),
                "layout", "window_login"));
        initview();

        // 窗体处理
        mConfiguration = mContext.getResources().getConfiguration(); // 获取设置的配置信息
        ori = mConfiguration.orientation; // 获取屏幕方向

        //设置背景窗口大小
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // In landscape the width is DimensionUtil.getHeightWithMin375 plus dip2px(52), the height
        // fills the screen and the panel sits on the right. Portrait mirrors this with a computed
        // height, full width and the bottom edge.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            lp.width = DimensionUtil.getHeightWithMin375(mContext) + DimensionUtil.dip2px(mContext, 52);
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.dimAmount = 0.3f;
            lp.gravity = Gravity.RIGHT;
            lp.windowAnimations = MResource.getIdByName(mContext, "style", "RightAnimStyle");
        } else {//竖屏
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = DimensionUtil.getWidthWithMin375(mContext) + DimensionUtil.dip2px(mContext, 52);
            lp.dimAmount = 0.3f;
            lp.gravity = Gravity.BOTTOM;
            lp.windowAnimations = MResource.getIdByName(mContext, "style", "BottomAnimStyle");
        }
        // The edited attributes only take effect once they are written back to the window.
        dialogWindow.setAttributes(lp);

        // 让窗口可获取焦点，输入框才能弹出软键盘
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back presses and outside touches cannot close the dialog. hideWindow still closes it
        // through cancel(), which also runs the OnCancelListener below.
        setCancelable(false); // 窗口不可被取消
        // Runs on every show, including each reshow after hideNormal, and posts the work to the
        // activity's UI thread.
        setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSystemVisibility();
                    }
                });
            }
        });
        // Fires for every hideWindow, because hideWindow closes through cancel(). This keeps the
        // email page inactive while the dialog is hidden.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (view_login_email != null) {
                    view_login_email.setActive(false);
                }
                clearSystemVisibility();
            }
        });
    }

    private void setSystemVisibility() {
        Log.i("gmh", "setSystemVisibility");
    }

    private void clearSystemVisibility() {
        Log.i("gmh", "clearSystemVisibility");
    }

    private void initview() {
        fl_container = findViewById(MResource.getIdByName(mContext, "id", "fl_container"));
        ll_load = findViewById(MResource.getIdByName(mContext, "id", "ll_load"));
        iv_pd = findViewById(MResource.getIdByName(mContext, "id", "iv_circle"));

        // Starts the spinner inside ll_load. It is only seen when showLoadSelf makes the overlay
        // visible.
        iv_pd.startAnimation(AppUtil.rotaAnimation());
        // Asks for the phone page. setNavigation turns this into the email page when is_hw is set.
        setNavigation(Type.VIEW_LOGIN_PHONE);
    }

    /**
     * 概述： 切换
     *
     * @param type
     */
    public void setNavigation(Type type) {
        // Before any switch, the Google flow and its overlay are cancelled, the inline loading is
        // hidden and the email page is deactivated. Only the email branch below reactivates it.
        cancelGoogleLogin();
        hideLoadSelf();
        if (view_login_email != null) {
            view_login_email.setActive(false);
        }
        // Phone and email are exchanged to match the region flag. With is_hw true, PHONE becomes
        // EMAIL; with it false, EMAIL becomes PHONE. ORDINARY and QUICK_REGISTER pass through
        // unchanged.
        if (type == Type.VIEW_LOGIN_PHONE && WancmsSDKAppService.gameInfo.is_hw) {
            type = Type.VIEW_LOGIN_EMAIL;
        }
        if (type == Type.VIEW_LOGIN_EMAIL && !WancmsSDKAppService.gameInfo.is_hw) {
            type = Type.VIEW_LOGIN_PHONE;
        }
        currentType = type;

        // Each page is built once, added to fl_container and reused. On later calls it is made the
        // only visible page and brought to the top.
        if (type == Type.VIEW_LOGIN_EMAIL) {
            if (view_login_email == null) {
                // Results from the email page go straight into acceptLoginResult, with the
                // result's own username as the name to save.
                view_login_email = new ViewLoginEmail((Activity) mContext, code -> {
                    acceptLoginResult(code, code.username);
                });
                fl_container.addView(view_login_email.containerView);
            }
            setCurrentViewVisibility(view_login_email.containerView);
            fl_container.bringChildToFront(view_login_email.containerView);
            view_login_email.setActive(true);
        } else if (type == Type.VIEW_LOGIN_PHONE) {
            if (view_login_phone == null) {
                view_login_phone = ViewLoginPhone.getInstance((Activity) mContext,
                        new ViewLoginPhone.LoginPhoneListener() {

                            @Override
                            public void loginSuccess(String username, String password, String token, boolean isRz) {
                                Log.e("ll", "WancmsSDKAppService.userinfo2 = " + WancmsSDKAppService.userinfo);
                                Log.e("ll", " initView -loginSuccess--");
                                if (!TextUtils.isEmpty(password)) {
                                    if (view_login_ordinary != null) {
                                        Log.e("ll", "WancmsSDKAppService.userinfo4 = " + WancmsSDKAppService.userinfo);
                                        view_login_ordinary.setUsername(username, password);
                                        Log.e("ll", "WancmsSDKAppService.userinfo5 = " + WancmsSDKAppService.userinfo);
                                    }
                                }
                                isShowIdentify(isRz);
                                Log.e("ll", "WancmsSDKAppService.userinfo3 = " + WancmsSDKAppService.userinfo);
                            }
                        });
                fl_container.addView(view_login_phone.containerView);
                // A child just added is already last in the container, so no bringChildToFront is
                // needed on first creation.
                setCurrentViewVisibility(view_login_phone.containerView);
            } else {
                view_login_phone.setFocus();
                setCurrentViewVisibility(view_login_phone.containerView);
                fl_container.bringChildToFront(view_login_phone.containerView);
            }
        } else if (type == Type.VIEW_LOGIN_ORDINARY) {
            if (view_login_ordinary == null) {
                // Submissions from the account form go through doLogin, which cancels any Google
                // flow before calling the server.
                view_login_ordinary = ViewLoginOrdinary.getInstance(((Activity) mContext),
                        new LoginLinener() {

                            @Override
                            public void SumbitLogin(String username, String password) {
                                Log.e("ll", " checkUpdate -SumbitLogin--");
                                doLogin(username, password);
                            }
                        });
                fl_container.addView(view_login_ordinary.containerView);
                setCurrentViewVisibility(view_login_ordinary.containerView);
            } else {
                view_login_ordinary.setFocus();
                setCurrentViewVisibility(view_login_ordinary.containerView);
                fl_container.bringChildToFront(view_login_ordinary.containerView);
            }
        } else if (type == Type.VIEW_LOGIN_QUICK_REGISTER) {// 快速试玩
            if (view_login_quick_register == null) {
                // Quick register submits through the same doLogin path as the account form.
                view_login_quick_register = ViewLoginQuickRegister.getInstance(((Activity) mContext),
                        new LoginLinener() {

                            @Override
                            public void SumbitLogin(String username, String password) {
                                doLogin(username, password);
                            }
                        });
                fl_container.addView(view_login_quick_register.containerView);

                setCurrentViewVisibility(view_login_quick_register.containerView);
            } else {
                view_login_quick_register.setFocus();
                setCurrentViewVisibility(view_login_quick_register.containerView);
                fl_container.bringChildToFront(view_login_quick_register.containerView);
            }
        }
    }

    /**
     * 概述：点击切换时，由于添加进去了，显示隐藏就同时存在，所以点击切换时先全部隐藏，然后在显示选中项
     *
     * @param view
     */
    private void setCurrentViewVisibility(View view) {
        // Added pages stay in the container, so all four are hidden before the chosen one is
        // shown. Follow-up pages and the Google overlay are not touched here.
        if (view_login_email != null) {
            view_login_email.containerView.setVisibility(View.GONE);
        }
        if (view_login_ordinary != null) {
            view_login_ordinary.containerView.setVisibility(View.GONE);
        }
        if (view_login_quick_register != null) {
            view_login_quick_register.containerView.setVisibility(View.GONE);
        }
        if (view_login_phone != null) {
            view_login_phone.containerView.setVisibility(View.GONE);
        }
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 当前界面选中
     *
     * @param type
     * @return
     */
    public WindowLogin setCurrentTab(Type type) {
        // Returns the dialog so the call can be chained after getInstance or setCallBack.
        setNavigation(type);
        return WindowLogin.this;
    }

    /**
     * Each call adds a new follow-up view on top of whatever is there. Only that view's own
     * callbacks remove it again.
     */
    public void setSecondNavigation(SecondType type) {
        if (type == SecondType.VIEW_LOGIN_IDENTIFY) {//用户名实名认证
            // back removes the identify page and reshows the dialog. onBindSuccess removes it and
            // moves on to the notice page.
            fl_container.addView(ViewLoginIdentify.getInstance(mContext).setCallBack(new ViewLoginIdentify.CallBack() {

                @Override
                public void back(View view) {
                    fl_container.removeView(view);
                    showNormal();
                    refreshGoogleAvailability();
                    resumeEmailPageIfVisible();
                }

                @Override
                public void onBindSuccess(View view, boolean isRz) {
                    Log.e("ll", "WancmsSDKAppService.userinfo8 = " + WancmsSDKAppService.userinfo);
                    fl_container.removeView(view);
                    getNoticeBoard();
                    Log.e("ll", "WancmsSDKAppService.userinfo9 = " + WancmsSDKAppService.userinfo);
                }
            }).containerView);
        } else if (type == SecondType.VIEW_LOGIN_FORGET_PASSWORD) {//忘记密码
            // After an email reset the ordinary page is shown and prefilled. setNavigation creates
            // that page if it is missing, so view_login_ordinary is non-null at the next line.
            fl_container.addView(ViewLoginForget.getInstance(mContext).setCallBack(new ViewLoginForget.CallBack() {

                @Override
                public void back(View view) {
                    fl_container.removeView(view);
                    refreshGoogleAvailability();
                    resumeEmailPageIfVisible();
                }

                @Override
                public void onEmailReset(View view, String email) {
                    fl_container.removeView(view);
                    setNavigation(Type.VIEW_LOGIN_ORDINARY);
                    view_login_ordinary.setRecoveredEmail(email);
                }
            }).containerView);
        } else if (type == SecondType.VIEW_LOGIN_TRUMPET) {//最新公告
            Log.e("ll", "WancmsSDKAppService.userinfo10 = " + WancmsSDKAppService.userinfo);
            // backToLogin ends the login. An empty account becomes loginError with code -1;
            // otherwise loginSuccess receives the account, uid and token. Both paths then hide the
            // loading and the dialog.
            fl_container.addView(ViewLoginTrumpet.getInstance((Activity) mContext,
                    new ViewLoginTrumpet.LoginTrumpetListener() {


                        @Override
                        public void back(View view) {
                            fl_container.removeView(view);
                            refreshGoogleAvailability();
                            resumeEmailPageIfVisible();
                        }


                        @Override
                        public void backToLogin(View view, String gameAccount, long gameUid, String token) {
                            fl_container.removeView(view);
                            if (WancmsSDKManager.loginlistener != null) {
                                if (TextUtils.isEmpty(gameAccount)) {
                                    LoginErrorMsg loginErrorMsg = new LoginErrorMsg(-1, "获取到的用户名为空");
                                    WancmsSDKManager.loginlistener.loginError(loginErrorMsg);
                                } else {
                                    LogincallBack logincallBack = new LogincallBack(gameAccount, gameUid, token);
                                    WancmsSDKManager.loginlistener.loginSuccess(logincallBack);
                                }
                            } else {
                                // Without a registered listener nothing is reported, and only a
                                // toast appears.
                                Toast.makeText(mContext, "登录回调onLoginListener为空", Toast.LENGTH_SHORT).show();
                            }
                            DialogUtil.hideLoading();
                            hideWindow();
                        }
                    }).containerView);
        }
    }

    /**
     * 概述：通过设备号登录以后实名验证
     *
     * @param isHavedRealyNameAuthentication
     */
    public void oneKeyIsShowIdentify(boolean isHavedRealyNameAuthentication) {
        // Switches to the account page first, so the identify page is pushed over that page rather
        // than the phone page.
        setCurrentTab(Type.VIEW_LOGIN_ORDINARY);
        isShowIdentify(isHavedRealyNameAuthentication);
    }

    /**
     * 概述： 登录成功之后判断是否需要显示实名认证
     *
     * @param isHavedRealyNameAuthentication
     */
    private void isShowIdentify(boolean isHavedRealyNameAuthentication) {
        Log.e("ll", " isShowIdentify st");
        // Without real-name status, the username is copied into roleData (created if missing), the
        // dialog is reshown and the identify page is pushed. With it, the flow goes straight to
        // the notice page.
        if (!isHavedRealyNameAuthentication) {
            if (WancmsSDKAppService.roleData == null) {
                WancmsSDKAppService.roleData = new RoleData();
            }
            WancmsSDKAppService.roleData.setUserName(WancmsSDKAppService.userinfo.username);
            showNormal();
            Log.e("ll", "WancmsSDKAppService.userinfo6 = " + WancmsSDKAppService.userinfo);
            setSecondNavigation(SecondType.VIEW_LOGIN_IDENTIFY);
            Log.e("ll", "WancmsSDKAppService.userinfo7 = " + WancmsSDKAppService.userinfo);
        } else {
            getNoticeBoard();
        }
    }

    /**
     * 概述： 获取最新公告
     */
    private void getNoticeBoard() {
        // The dialog was hidden by hideNormal during acceptLoginResult, so it is shown again
        // before the notice page is pushed.
        showNormal();
        setSecondNavigation(SecondType.VIEW_LOGIN_TRUMPET);
    }

    /**
     * 概述：本地数据库
     */
    private WancmsUserInfo getSqliteUser() {
        Log.e("ll", " getSqliteUser---");
        //本地数据库用户名
        WancmsUserInfo mWancmsUserInfo = UserLoginInfoDao.getInstance(mContext).getUserInfoLast();
        if (mWancmsUserInfo != null) {
            if (!TextUtils.isEmpty(mWancmsUserInfo.username)
                    && !TextUtils.isEmpty(mWancmsUserInfo.password)) {
                return mWancmsUserInfo;
            }
        }
        return null;
    }

    /**
     * 概述： 盒子
     */
    private WancmsUserInfo getBoxUser() {
        // The default provider authority is tried first, then each package name in
        // UConstants.apknames in list order. The first provider that yields a row wins.
        WancmsUserInfo wancmsUserInfo = getBoxUserInfo();
        if (wancmsUserInfo != null) {
            return wancmsUserInfo;
        }
        if (UConstants.apknames != null && UConstants.apknames.size() > 0) {
            ArrayList<String> strings = UConstants.apknames;
            for (int i = 0; i < strings.size(); i++) {
                wancmsUserInfo = getBoxUserInfo(strings.get(i));
                if (wancmsUserInfo != null) {
                    return wancmsUserInfo;
                }
            }
        }
        return null;
    }

    /**
     * 概述： 本地盒子数据库
     */
    @SuppressLint("Range")
    private WancmsUserInfo getBoxUserInfo() {
        Log.e("ll", " getBoxUserInfo---");
        WancmsUserInfo wancmsUserInfo = null;
        Uri mUri = Uri.parse("content://" + UConstants.URL_APP_BOX + "/" + "userlogin");
        ContentResolver resolver = mContext.getContentResolver();
        if (resolver == null) {
            return null;
        }
        Cursor mCursor = resolver.query(mUri, new String[]{"NewSDK"}, null, null, null);
        if (mCursor == null) {
            return null;
        }

        // An empty cursor yields null. The cursor is closed on both branches.
        if (mCursor.moveToLast()) {
            wancmsUserInfo = new WancmsUserInfo();
            wancmsUserInfo.username = mCursor.getString(mCursor.getColumnIndex("username"));
            wancmsUserInfo.password = mCursor.getString(mCursor.getColumnIndex("password"));
            mCursor.close();
        } else {
            mCursor.close();
            return null;
        }

        return wancmsUserInfo;
    }

    /**
     * 概述： 本地盒子数据库
     */
    @SuppressLint("Range")
    private WancmsUserInfo getBoxUserInfo(String path) {
        // Same read as the overload above, but against the authority passed in by getBoxUser.
        Log.e("gmh", " getBoxUserInfo---" + path);
        WancmsUserInfo wancmsUserInfo = null;
        Uri mUri = Uri.parse("content://" + path + "/" + "userlogin");
        ContentResolver resolver = mContext.getContentResolver();
        if (resolver == null) {
            return null;
        }
        Cursor mCursor = resolver.query(mUri, new String[]{"NewSDK"}, null, null, null);
        if (mCursor == null) {
            return null;
        }

        if (mCursor.moveToLast()) {
            wancmsUserInfo = new WancmsUserInfo();
            wancmsUserInfo.username = mCursor.getString(mCursor.getColumnIndex("username"));
            wancmsUserInfo.password = mCursor.getString(mCursor.getColumnIndex("password"));
            mCursor.close();
        } else {
            mCursor.close();
            return null;
        }

        return wancmsUserInfo;
    }


    /**
     * 概述： 显示window
     */
    private void showWindow() {
        // Repeated calls while the dialog is visible do nothing.
        if (!isShowing()) {
            show();
        }
    }

    /**
     * 概述： 隐藏window
     */
    private void hideWindow() {
        // The email page is deactivated even when the dialog is already hidden. The cancel and the
        // false message to hamePageMessage happen only when it was showing, so each show produces
        // at most one message.
        if (view_login_email != null) {
            view_login_email.setActive(false);
        }
        if (isShowing()) {
            cancel();
            if (hamePageMessage != null) {
                hamePageMessage.sendMessage(false);
            }
        }
    }

    /**
     * 概述： 显示loading
     */
    public void showLoadSelf() {
        // This is the overlay inside the dialog, used around the account-password request. It is
        // separate from the DialogUtil loading shown by hideNormal.
        ll_load.setVisibility(View.VISIBLE);
    }

    /**
     * 概述： 隐藏loading
     */
    public void hideLoadSelf() {
        ll_load.setVisibility(View.GONE);
    }

    /**
     * Used while a login result is being processed: the dialog goes away and a standalone loading
     * indicator takes its place.
     */
    private void hideNormal() {
        hideWindow();
        DialogUtil.showLoading(mContext);
    }

    /**
     * Reverses hideNormal. It is also used after failed logins and before follow-up pages.
     */
    private void showNormal() {
        showWindow();
        DialogUtil.hideLoading();
    }

    /**
     * 父类设置回调
     *
     * @param hamePageMessage
     * @return
     */
    public WindowLogin setCallBack(HamePageMessage hamePageMessage) {
        this.hamePageMessage = hamePageMessage;
        return this;
    }

    /**
     * Re-applies everything that depends on is_hw: the Google entry on the email page, the
     * ordinary page's region, the code-login labels, a stale Google flow, the wrong login page
     * being on top, and the email page's active state.
     */
    public void refreshGoogleAvailability() {
        Activity activity = (Activity) mContext;
        if (view_login_email != null) GoogleLoginEntry.refresh(activity, view_login_email.containerView);
        if (view_login_ordinary != null) view_login_ordinary.refreshRegion();
        refreshCodeLoginLabel(view_login_ordinary == null ? null : view_login_ordinary.containerView);
        refreshCodeLoginLabel(view_login_quick_register == null ? null : view_login_quick_register.containerView);
        boolean hw = WancmsSDKAppService.gameInfo.is_hw;
        // A task restored before the settings arrive is kept until is_hw is known.
        if (!hw && WancmsSDKAppService.gameInfo.loaded && googleView != null) cancelGoogleLogin();
        // The last child is the one drawn on top. An empty container gives null here, which
        // matches no page.
        View current = fl_container.getChildAt(fl_container.getChildCount() - 1);
        if (googleView == null) {
            // Pages are swapped only when no Google overlay exists and the mismatched page itself
            // is on top. For example, with is_hw now true and the phone page on top, the dialog
            // moves to the email page; an identify page lying on top blocks the swap.
            if (currentType == Type.VIEW_LOGIN_PHONE && hw && view_login_phone != null && current == view_login_phone.containerView) {
                setNavigation(Type.VIEW_LOGIN_EMAIL);
            } else if (currentType == Type.VIEW_LOGIN_EMAIL && !hw && view_login_email != null && current == view_login_email.containerView) {
                setNavigation(Type.VIEW_LOGIN_PHONE);
            }
        }
        if (!hw && view_login_email != null) {
            view_login_email.setActive(false);
        }
    }

    /**
     * Sets the tv_login_phone item to one of two fixed labels chosen by is_hw. Pages without that
     * item are left as they are.
     */
    private void refreshCodeLoginLabel(View view) {
        if (view == null) return;
        TextView item = view.findViewById(MResource.getIdByName(mContext, "id", "tv_login_phone"));
        if (item != null) {
            item.setText(WancmsSDKAppService.gameInfo.is_hw ? "\u90ae\u7bb1\u767b\u5f55" : "\u624b\u673a\u53f7\u767b\u5f55");
        }
    }

    /**
     * Works only when is_hw is set. If privacy has not been agreed, the agreement dialog opens
     * first; OK saves the agreement and starts the flow, and cancel just clears the pending flag.
     */
    public void startGoogleLogin() {
        if (!WancmsSDKAppService.gameInfo.is_hw) return;
        if (googleConsentPending) return;
        if (!SharedPrefs.getValue(mContext, "isAgreePrivacy", false)) {
            googleConsentPending = true;
            DialogUtil.popLoginAgreementView(mContext, new DialogUtil.ICallBack() {
                @Override
                public void onOkClick() {
                    googleConsentPending = false;
                    SharedPrefs.putValue(mContext, "isAgreePrivacy", true);
                    beginGoogleLogin();
                }

                @Override
                public void onCancel() {
                    googleConsentPending = false;
                }
            });
        } else {
            beginGoogleLogin();
        }
    }

    /**
     * Stops the Google flow and leaves the email page inactive, without touching the dialog's
     * visibility.
     */
    public void cancelPendingLogins() {
        cancelGoogleLogin();
        if (view_login_email != null) {
            view_login_email.setActive(false);
        }
    }

    /**
     * Checks is_hw and visibility again, because this can run later from the agreement dialog's OK
     * button, after the dialog has closed.
     */
    private void beginGoogleLogin() {
        if (!WancmsSDKAppService.gameInfo.is_hw || !isShowing()) return;
        if (view_login_email != null) view_login_email.setActive(false);
        getGoogleLogin().start();
    }

    /**
     * The controller is created lazily and reused. onLogin parses the JSON into a ResultCode,
     * drops the overlay and accepts the result; onState drives the overlay; onHostResumed
     * re-applies region state; onHostDestroyed releases the email page and the controller.
     */
    private GoogleLoginController getGoogleLogin() {
        if (googleLogin == null) {
            googleLogin = new GoogleLoginController((Activity) mContext, new GoogleLoginController.Listener() {
                @Override public void onLogin(JSONObject json) {
                    ResultCode result = new ResultCode();
                    result.parseLoginJson(json);
                    removeGoogleView();
                    acceptLoginResult(result, result.username);
                }

                @Override public void onState(String code, String message, boolean returnable) {
                    showGoogleState(code, message, returnable);
                }

                @Override public void onHostResumed() {
                    refreshGoogleAvailability();
                }

                @Override public void onHostDestroyed() {
                    if (view_login_email != null) view_login_email.close();
                    // Compared against this dialog so a newer dialog held in instance is not
                    // cleared.
                    if (instance == WindowLogin.this) instance = null;
                    googleLogin = null;
                }
            });
        }
        return googleLogin;
    }

    public void cancelGoogleLogin() {
        if (googleLogin != null) {
            googleLogin.cancel();
        }
        removeGoogleView();
        // Run after the overlay is removed, so the email page becomes active again when it is the
        // page left on top.
        resumeEmailPageIfVisible();
    }

    /**
     * Copies token, username, phone, email, password and avatar into the shared userinfo, hides
     * the dialog behind the loading indicator and saves the account. The save callback prefills
     * the ordinary page, and isRz then picks identify or notice.
     */
    private void acceptLoginResult(ResultCode code, String username) {
        WancmsUserInfo user = WancmsSDKAppService.userinfo;
        user.token = code.token;
        user.username = code.username;
        user.phone = code.phone;
        user.email = code.email;
        user.password = code.password;
        user.avatar = code.avatar;
        hideNormal();
        // With is_hw, the server's username is saved. Otherwise the name the caller logged in with
        // is saved, for example the name typed into the account form.
        String saveName = WancmsSDKAppService.gameInfo.is_hw ? code.username : username;
        AppUtil.saveUserInfo(mContext, saveName, new AppUtil.SaveCallBack() {
            @Override public void success(String saveName, String savePassword) {
                if (view_login_ordinary != null) view_login_ordinary.setUsername(saveName, savePassword);
            }
        });
        isShowIdentify(code.isRz);
    }

    /**
     * The overlay is inflated and wired to cancel only once, then brought to the top and updated
     * for each state the controller reports.
     */
    private void showGoogleState(String code, String message, boolean returnable) {
        Activity activity = (Activity) mContext;
        if (googleView == null) {
            googleView = activity.getLayoutInflater().inflate(MResource.getIdByName(mContext, "layout", "view_login_google"), fl_container, false);
            fl_container.addView(googleView);
            googleView.findViewById(MResource.getIdByName(mContext, "id", "aiqu_google_cancel")).setOnClickListener(v -> cancelGoogleLogin());
        }
        fl_container.bringChildToFront(googleView);
        TextView title = googleView.findViewById(MResource.getIdByName(mContext, "id", "aiqu_google_title"));
        TextView detail = googleView.findViewById(MResource.getIdByName(mContext, "id", "aiqu_google_message"));
        TextView open = googleView.findViewById(MResource.getIdByName(mContext, "id", "aiqu_google_open"));
        TextView check = googleView.findViewById(MResource.getIdByName(mContext, "id", "aiqu_google_check"));
        // The "creating" and "checking" states count as loading: the progress view is shown, the
        // open button is disabled and dimmed to half alpha, and the check button is disabled.
        boolean loading = "creating".equals(code) || "checking".equals(code);
        // The title is chosen in order: expired, error, network, loading, then a default. The
        // message line always shows the controller's text.
        title.setText("expired".equals(code) ? "\u6388\u6743\u5df2\u8fc7\u671f" :
                "error".equals(code) ? "\u6682\u65f6\u65e0\u6cd5\u767b\u5f55" :
                        "network".equals(code) ? "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u7ed3\u679c" :
                                loading ? "\u6b63\u5728\u786e\u8ba4\u767b\u5f55" : "\u7b49\u5f85 Google \u6388\u6743");
        detail.setText(message);
        googleView.findViewById(MResource.getIdByName(mContext, "id", "aiqu_google_progress")).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        open.setEnabled(!loading);
        open.setAlpha(loading ? 0.5f : 1f);
        // returnable switches the open button between reopening the browser for the current
        // attempt and starting a new one. It also shows the check button, which asks the
        // controller to query the result.
        open.setText(returnable ? "\u7ee7\u7eed\u524d\u5f80\u6d4f\u89c8\u5668" : "\u91cd\u65b0\u53d1\u8d77 Google \u767b\u5f55");
        // The listeners are set again on every state so they use the latest returnable value.
        open.setOnClickListener(v -> {
            if (returnable) getGoogleLogin().openBrowser();
            else getGoogleLogin().start();
        });
        check.setVisibility(returnable ? View.VISIBLE : View.GONE);
        check.setEnabled(!loading);
        check.setOnClickListener(v -> getGoogleLogin().query());
    }

    /**
     * Clearing the field as well as the view lets googleView double as the marker for whether a
     * Google flow is on screen.
     */
    private void removeGoogleView() {
        if (googleView != null) {
            fl_container.removeView(googleView);
            googleView = null;
        }
    }

    /**
     * The email page is reactivated only if it is the top child, is the current type, the dialog
     * is showing and is_hw is set; if any check fails it stays inactive.
     */
    private void resumeEmailPageIfVisible() {
        View current = fl_container.getChildAt(fl_container.getChildCount() - 1);
        if (view_login_email != null && current == view_login_email.containerView && currentType == Type.VIEW_LOGIN_EMAIL && isShowing() && WancmsSDKAppService.gameInfo.is_hw) {
            view_login_email.setActive(true);
        }
    }

    /**
     * Non-null exactly while the Google overlay is in fl_container. showGoogleState sets it and
     * removeGoogleView clears it.
     */
    private View googleView;


    /**
     * 概述：登录动作
     *
     * @param username 用户名/账号/手机号
     * @param password 密码
     */
    private void doLogin(String username, String password) {
        // Manual form logins cancel a pending Google flow, so only one login is in progress at a
        // time.
        cancelGoogleLogin();
        loginApi(username, password);
    }


    /**
     * 快速登录
     */
    private void quickLogin(String username, String password) {
        // The silent path from showLoginContent skips the Google cancel.
        Log.e("ll"," quickLogin---");
        loginApi(username, password);
    }

    /**
     * 概述：账号密码登录
     */
    private void loginApi(String username, String password) {
        // Inline loading is shown, the credentials are written into the shared userinfo (email
        // cleared) and the request body is built from that object on the background thread.
        showLoadSelf();
        WancmsSDKAppService.userinfo.username = username;
        WancmsSDKAppService.userinfo.email = "";
        WancmsSDKAppService.userinfo.password = password;
        new AsyncTask<Void, Void, ResultCode>() {

            @Override
            protected ResultCode doInBackground(Void... voids) {
                JSONObject js = WancmsSDKAppService.userinfo.buildJson(mContext);
                return GetDataImpl.getInstance(mContext).login(js.toString());
            }

            @Override
            protected void onPostExecute(ResultCode mResultCode) {
                super.onPostExecute(mResultCode);
                hideLoadSelf();
                // Only code 1 counts as success. Any other code, including a failed request, goes
                // to the error branch.
                if (mResultCode.code == 1) {
                    acceptLoginResult(mResultCode, username);
                } else {
                    //登录失败
                    WancmsSDKAppService.isQuickLogin = false;
                    // A null msg means no server reply, so the saved account is kept.
                    if (mResultCode.msg != null && UserLoginInfoDao.getInstance(mContext).findUserLoginInfoByName(username)) {
                        UserLoginInfoDao.getInstance(mContext).deleteUserLoginByName(username);
                    }
                    // Reshows the dialog, which a silent login had hidden, and empties the shared
                    // credentials so a failed attempt leaves nothing behind.
                    showNormal();
                    WancmsSDKAppService.userinfo.token = "";
                    WancmsSDKAppService.userinfo.email = "";
                    WancmsSDKAppService.userinfo.username = "";
                    WancmsSDKAppService.userinfo.password = "";
                    int errorCode = mResultCode.code;
                    // Without a server message, a fixed network error text is used both for the
                    // listener and for the toast.
                    String errorMsg = (mResultCode.msg != null) ? mResultCode.msg : "网络出问题了，请稍后再试";
                    LoginErrorMsg mLoginErrorMsg = new LoginErrorMsg(errorCode, errorMsg);
                    WancmsSDKManager.loginlistener.loginError(mLoginErrorMsg);
                    Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    public void showLoginContent() {
        // A restored Google flow takes priority: the dialog is shown and no saved-account logic
        // runs.
        if (getGoogleLogin().restore()) { showNormal(); return; }
        Log.e("sdk", "showLogin WancmsSDKAppService.gameInfo.onkeylogin:" + WancmsSDKAppService.gameInfo.onkeylogin);
        // Looks for a saved account in the local database first, then in the box providers. No
        // account gives the phone page; otherwise the account page prefilled with it.
        WancmsUserInfo wancmsUserInfo = getSqliteUser();//检测是否已存在用户信息
        if (wancmsUserInfo == null) {
            wancmsUserInfo = getBoxUser();
        }
        //窗口显示
        if (wancmsUserInfo == null) {
            setNavigation(Type.VIEW_LOGIN_PHONE);
        } else {
            setNavigation(Type.VIEW_LOGIN_ORDINARY);
            view_login_ordinary.setUsername(wancmsUserInfo.username, wancmsUserInfo.password);
        }
        //静默登录处理
        Log.e("sdk", "showLogin WancmsSDKAppService.isQuickLogin:" + WancmsSDKAppService.isQuickLogin);
        // A silent login runs only when isQuickLogin is set and an account was found. The dialog
        // is hidden behind the loading indicator and loginApi decides the outcome.
        if (WancmsSDKAppService.isQuickLogin && wancmsUserInfo != null) {
            Logger.msg("quick login");
            if (!TextUtils.isEmpty(wancmsUserInfo.username) && !TextUtils.isEmpty(wancmsUserInfo.password)) {
                hideNormal();
                quickLogin(wancmsUserInfo.username, wancmsUserInfo.password);
                return;
            }
            // getSqliteUser returns only records that have a password, so this branch is reached
            // only for a box account with an empty password. The stored token is then sent in the
            // password slot.
            if (!TextUtils.isEmpty(wancmsUserInfo.username) && !TextUtils.isEmpty(SaveUserInfoManager.getInstance(mContext).get("token"))) {
                hideNormal();
                quickLogin(wancmsUserInfo.username, SaveUserInfoManager.getInstance(mContext).get("token"));
                return;
            }
        }
        // Without a silent login, the chosen page is shown as the final state.
        showNormal();
    }


    /**
     * Follow-up pages pushed over the login pages by setSecondNavigation.
     */
    public enum SecondType {
        VIEW_LOGIN_IDENTIFY,//实名认证
        VIEW_LOGIN_FORGET_PASSWORD,//忘记密码
        VIEW_LOGIN_TRUMPET//公告
    }

    /**
     * PHONE and EMAIL are exchanged by setNavigation according to is_hw, so the requested value
     * may differ from currentType.
     */
    public enum Type {
        VIEW_LOGIN_PHONE,//手机号登录
        VIEW_LOGIN_EMAIL,//谷歌/邮箱登录
        VIEW_LOGIN_ORDINARY,//普通登录
        VIEW_LOGIN_QUICK_REGISTER//快速试玩
    }

    /**
     * Submit callback shared by the account and quick-register pages; both route to doLogin.
     */
    public interface LoginLinener {
        void SumbitLogin(String username, String password);
    }

    @Override
    public void onClick(View v) {

    }

}
