/*
 * Builds the account-settings panel shown inside the SDK side view and routes each row tap to a
 * child screen. The constructor inflates the layout, and init() looks up the rows, registers this
 * class as their click listener and sets the first labels from the account record and shared
 * preferences. refreshBinding() draws the phone-or-email row and runs again whenever
 * updateAccountData() receives a new record. onClick() pushes child views onto ViewHome.instance;
 * their callbacks write back into the same data object and labels, then ask ViewHome to reload its
 * main data. The quick-login switch is held in three places that must agree: the isQuick field,
 * WancmsSDKAppService.isQuickLogin and the "user_setting" preferences.
 */
package com.selroza.sdk.sideview.newsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.auth.EmailBindingProtocol;
import com.selroza.sdk.domain.HamePageMessage;
import com.selroza.sdk.domain.MainfragmentResult;
import com.selroza.sdk.floatwindow.WindowFloat;
import com.selroza.sdk.sideview.WindowHomePage;
import com.selroza.sdk.sideview.WindowHomePageNew;
import com.selroza.sdk.sideview.WindowReal;
import com.selroza.sdk.translate.AiquTranslateBridge;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.CommonDialog;
import com.selroza.sdk.util.DimensionUtil;
import com.selroza.sdk.util.MResource;

public class ViewSetting implements View.OnClickListener {

    private Context mContext;
    private LayoutInflater inflater;

    public LinearLayout containerView;
    private TextView bind_status, bind_text, bind_real;
    private RelativeLayout password_re, phone_re, rl_account_cancel, real_re;
    private RelativeLayout charge_re, rl_yhxy, rl_yszc, rl_dsf;
    /**
     * Account record shared with the child views this panel opens; bind and unbind callbacks
     * change it in place, so this panel sees their changes without a reload.
     */
    private MainfragmentResult.CBean.UinfoBean data;
    /**
     * Local copy of the quick-login flag; it starts true, which matches the default read from
     * preferences in init().
     */
    private boolean isQuick = true;
    private ImageView iv_zddl, iv_xfc;
    private TextView tv_bbh;

    /**
     * The layout is inflated with no parent, so ViewHome attaches containerView later. The title
     * bar gets this class as its listener, which is how the back tap reaches onClick(). init()
     * must run after inflation because every lookup searches containerView.
     */
    ViewSetting(Context context, MainfragmentResult.CBean.UinfoBean data) {
        mContext = context;
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = (LinearLayout) inflater.inflate(MResource.getIdByName(mContext, "layout",
                "view_setting"), null);
        AppUtil.initTitleDark(mContext, containerView, "设置", this);
        init();
    }

    /**
     * Creates a new panel on every call; nothing is cached, so each opening reads the account
     * record and preferences afresh.
     */
    public static ViewSetting getInstance(Context context, MainfragmentResult.CBean.UinfoBean data) {
        return new ViewSetting(context, data);
    }

    private void init() {
        password_re = containerView.findViewById(MResource.getIdByName(mContext,
                "id","password_re"));
        password_re.setOnClickListener(this);

        phone_re = containerView.findViewById(MResource.getIdByName(mContext,
                "id","phone_re"));
        phone_re.setOnClickListener(this);
        bind_status = containerView.findViewById(MResource.getIdByName(mContext, "id",
                "bind_status"));
        bind_real = containerView.findViewById(MResource.getIdByName(mContext, "id",
                "bind_real"));
        bind_text = containerView.findViewById(MResource.getIdByName(mContext, "id",
                "bind_text"));

        iv_zddl = containerView.findViewById(MResource.getIdByName(mContext, "id",
                "iv_zddl"));
        iv_xfc = containerView.findViewById(MResource.getIdByName(mContext, "id",
                "iv_xfc"));
        rl_account_cancel = containerView.findViewById(
                MResource.getIdByName(mContext, "id", "rl_account_cancel"));
        rl_yhxy = containerView.findViewById(MResource.getIdByName(mContext, "id", "rl_yhxy"));
        rl_yhxy.setOnClickListener(this);
        rl_yszc = containerView.findViewById(MResource.getIdByName(mContext, "id", "rl_yszc"));
        rl_yszc.setOnClickListener(this);
        rl_dsf = containerView.findViewById(MResource.getIdByName(mContext, "id", "rl_dsf"));
        rl_dsf.setOnClickListener(this);

        tv_bbh = containerView.findViewById(MResource.getIdByName(mContext, "id", "tv_bbh"));
        // A long press swaps the version text for the agent id until the panel is rebuilt.
        // Returning false tells Android the long press was not consumed.
        tv_bbh.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                tv_bbh.setText(WancmsSDKAppService.agentid);
                return false;
            }
        });

        iv_zddl.setOnClickListener(this);
        iv_xfc.setOnClickListener(this);
        rl_account_cancel.setOnClickListener(this);
        real_re = containerView.findViewById(MResource.getIdByName(mContext, "id",
                "real_re"));
        real_re.setOnClickListener(this);
        // Runs only after bind_text and bind_status are found above, because it writes to both.
        refreshBinding();

        // This comes after setOnClickListener on purpose: Android marks a view clickable when a
        // listener is set, so calling setClickable(false) first would be undone.
        if (data.getId_card().equals("1")) {
            real_re.setClickable(false);
            bind_real.setTextColor(Color.parseColor("#999999"));
            bind_real.setText("已实名");
        }
        charge_re = containerView.findViewById(MResource.getIdByName(mContext,
                "id","charge_re"));
        charge_re.setOnClickListener(this);

        // The account-cancellation row appears only when the game config enables it; its listener
        // is still registered but cannot fire while the row is GONE.
        if (!WancmsSDKAppService.gameInfo.cancellation_show) {
            rl_account_cancel.setVisibility(View.GONE);
        }

        // A missing key counts as quick login on, so new installs show the switch as open.
        SharedPreferences shp = mContext.getSharedPreferences("user_setting", Context.MODE_PRIVATE);
        isQuick = shp.getBoolean("isquicklogin", true);
        if (isQuick) {
            iv_zddl.setImageResource(MResource.getIdByName(mContext, "drawable",
                    "wancms_setting_switch_open"));
        } else {
            iv_zddl.setImageResource(MResource.getIdByName(mContext, "drawable",
                    "wancms_setting_switch_close"));
        }
    }

    private void refreshBinding() {
        // In this mode the row manages an email address, not a phone number. The early return
        // keeps the phone formatting below from overwriting the email labels.
        if (WancmsSDKAppService.gameInfo.is_hw) {
            boolean hasEmail = !TextUtils.isEmpty(data.getEmail());
            bind_text.setText(hasEmail ? "邮箱解绑" : "绑定邮箱");
            bind_status.setText(hasEmail ? EmailBindingProtocol.maskEmail(data.getEmail()) : "去绑定");
            bind_status.setTextColor(Color.parseColor(hasEmail ? "#999999" : "#ff0000"));
            bind_status.setSingleLine(true);
            // 180dp becomes pixels for the current screen; with one line and an end ellipsis, a
            // long masked address is cut off with "…" and does not push the row wider.
            bind_status.setMaxWidth(DimensionUtil.dip2px(mContext, 180.0F));
            bind_status.setEllipsize(TextUtils.TruncateAt.END);
            return;
        }
        // A phone counts as bound only when a number is present and the mobile flag is exactly
        // "1"; a number with any other flag shows the unbound labels.
        if (!TextUtils.isEmpty(data.getPhone()) && "1".equals(data.getMobile())) {
            String mobile = data.getPhone();
            // Keeps the first 3 and last 4 digits, so "13812345678" (11 chars) shows as
            // "138****5678". Any number shorter than 7 characters shows only "****", which avoids
            // overlapping substrings.
            bind_status.setText(mobile.length() >= 7
                    ? mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4)
                    : "****");
            bind_status.setTextColor(Color.parseColor("#999999"));
            bind_text.setText("修改手机");
        } else {
            bind_status.setText("去绑定");
            bind_text.setText("绑定手机");
            bind_status.setTextColor(Color.parseColor("#ff0000"));
        }
    }

    @Override
    public void onClick(View v) {
        // This id belongs to the back button that initTitleDark adds to the title bar; tapping it
        // removes this panel from ViewHome.
        if (v.getId() == MResource.getIdByName(mContext, "id", "back")) {
            ViewHome.instance.removeView(containerView);
            return;
        }else if (rl_account_cancel.getId() == v.getId()) {
            // Opens a web page for account cancellation with the current username in the query;
            // the page's back callback removes only that web view.
            ViewHome.instance.addView(ViewWeb.getInstance(mContext, "账号注销",
                    "https://h5.portal.example/#/AccountCancel?username=" + WancmsSDKAppService.userinfo.username).setCallBack(new ViewWeb.CallBack() {
                @Override
                public void back(View view) {
                    ViewHome.instance.removeView(view);
                }
            }).containerView);
        } else if (password_re.getId() == v.getId()) {
            ViewHome.instance.addView(ViewPssword.getInstance(mContext).containerView);
        } else if (phone_re.getId() == v.getId()) {
            // In email mode, ViewHome opens the email-binding flow itself; this panel's labels
            // change when updateAccountData() later receives the new record.
            if (WancmsSDKAppService.gameInfo.is_hw) {
                ViewHome.instance.openEmailBinding();
                return;
            }
            // When a phone is bound, this opens the unbind screen. Its callback clears the flag
            // and number in the shared record, resets the labels to the unbound state and reloads
            // ViewHome's data.
            if (data.getMobile().equals("1"))
                ViewHome.instance.addView(ViewUnBind.getInstance(mContext, data,
                        new HamePageMessage() {
                            @Override
                            public void sendMessage(boolean windowIsShow) {
                                data.setMobile("0");
                                data.setPhone("");
                                bind_status.setText("去绑定");
                                bind_text.setText("绑定手机");
                                bind_status.setTextColor(Color.parseColor("#ff0000"));
                                ViewHome.instance.getMainData();
                            }
                        }).containerView);
            else
                ViewHome.instance.addView(ViewBind.getInstance(mContext, data).setCallBack(new ViewBind.CallBack() {
                    @Override
                    public void setPhone(String phone) {
                        data.setMobile("1");
                        data.setPhone(phone);
                        bind_status.setText(data.getPhone().substring(0, 3) + "****" + data.getPhone().substring(data.getPhone().length() - 4, data.getPhone().length()));
                        bind_text.setText("修改手机");
                        bind_status.setTextColor(Color.parseColor("#999999"));
                        ViewHome.instance.getMainData();
                    }
                }).containerView);
        } else if (real_re.getId() == v.getId()) {
            // Once verification succeeds, the row is disabled and labelled verified, the same way
            // init() shows an account that already has an id card. ViewHome's data is reloaded and
            // the child view closes.
            ViewHome.instance.addView(ViewReal.getInstance(mContext).setCallBack(new ViewReal.CallBack() {
                @Override
                public void back(View view) {
                    ViewHome.instance.removeView(view);
                }

                @Override
                public void setIsRz(View view, boolean isRz) {
                    real_re.setClickable(false);

                    bind_real.setTextColor(Color.parseColor("#999999"));
                    bind_real.setText("已实名");

                    ViewHome.instance.getMainData();
                    ViewHome.instance.removeView(view);
                }
            }).containerView);

            // Also adds a WindowReal to WindowHomePage, with a callback that does nothing.
            WindowHomePage.addView(WindowReal.getInstance(mContext, new HamePageMessage() {
                @Override
                public void sendMessage(boolean windowIsShow) {
                }
            }));
        } else if (charge_re.getId() == v.getId()) {
            ViewHome.instance.addView(ViewWeb.getInstance(mContext, "游戏账单",
                    "https://h5.portal.example/#/sdkBill?uid=" + WancmsSDKAppService.userinfo.uid).setCallBack(new ViewWeb.CallBack() {
                @Override
                public void back(View view) {
                    ViewHome.instance.removeView(view);
                }
            }).containerView);
        } else if (iv_xfc.getId() == v.getId()) {
            // Before hiding the floating icon this asks for confirmation; mContext must be an
            // Activity because of this cast. Cancel only closes the dialog.
            CommonDialog.with((Activity) mContext).setContentView(MResource.getIdByName(mContext,
                    "layout", "window_common_tip"))
                    .setText(MResource.getIdByName(mContext, "id", "tv_title"), "隐藏悬浮标")
                    .setText(MResource.getIdByName(mContext, "id", "tv_content"), "下次启动游戏时，悬浮图标将会重新启动")
                    .setOnClickListener(MResource.getIdByName(mContext, "id", "tv_cancel"),
                            new CommonDialog.OnClickListener() {
                                @Override
                                public void onClick(CommonDialog dialog, View v) {
                                    dialog.cancel();
                                }
                            })
                    .setOnClickListener(MResource.getIdByName(mContext, "id", "tv_confirm"),
                            new CommonDialog.OnClickListener() {
                                @Override
                                public void onClick(CommonDialog dialog, View v) {
                                    dialog.cancel();
                                    // Confirming tears down the home page window, then sets the
                                    // static hidden flag and tells the translate bridge the icon
                                    // is gone. Last, the floating view is hidden and then removed.
                                    WindowHomePageNew.Recycle();
                                    WancmsSDKAppService.isHidFloat = true;
                                    AiquTranslateBridge.onHostFloatHidden();
                                    WindowFloat.getInstance(mContext).hideFloatView();
                                    WindowFloat.getInstance(mContext).removeFloatView();
                                }
                            });
        } else if (iv_zddl.getId() == v.getId()) {
            SharedPreferences shp = mContext.getSharedPreferences("user_setting",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = shp.edit();
            // Flips the switch. The field, the icon and the static flag are all changed together,
            // so they stay in step.
            if (isQuick) {
                isQuick = false;
                iv_zddl.setImageResource(MResource.getIdByName(mContext, "drawable",
                        "wancms_setting_switch_close"));
                WancmsSDKAppService.isQuickLogin = false;
            } else {
                isQuick = true;
                iv_zddl.setImageResource(MResource.getIdByName(mContext, "drawable",
                        "wancms_setting_switch_open"));
                WancmsSDKAppService.isQuickLogin = true;
            }
            // The value written comes from the static flag just set, so preferences match isQuick.
            // commit() writes synchronously, so the value is on disk before the next launch reads
            // it.
            edit.putBoolean("isquicklogin", WancmsSDKAppService.isQuickLogin);
            edit.commit();
        }else if (rl_yhxy.getId() ==v.getId()){
            ViewHome.instance.addView(ViewWeb.getInstance(mContext, "用户协议",
                    "https://oss.sdkvendor.example/xieyi/sdk/yhxy.html").setCallBack(new ViewWeb.CallBack() {
                @Override
                public void back(View view) {
                    ViewHome.instance.removeView(view);
                }
            }).containerView);
        }else if (rl_yszc.getId() == v.getId()){
            ViewHome.instance.addView(ViewWeb.getInstance(mContext, "隐私政策",
                    "https://oss.sdkvendor.example/xieyi/sdk/ysxy.html").setCallBack(new ViewWeb.CallBack() {
                @Override
                public void back(View view) {
                    ViewHome.instance.removeView(view);
                }
            }).containerView);
        }else if (rl_dsf.getId() ==v.getId()){
            ViewHome.instance.addView(ViewWeb.getInstance(mContext, "第三方共享清单",
                    "https://oss.sdkvendor.example/xieyi/sdk/disanfang.html").setCallBack(new ViewWeb.CallBack() {
                @Override
                public void back(View view) {
                    ViewHome.instance.removeView(view);
                }
            }).containerView);
        }
    }

    /**
     * A null record is ignored and the old one stays. Only the phone-or-email row is redrawn; the
     * real-name row and the quick-login switch keep their current state.
     */
    public void updateAccountData(MainfragmentResult.CBean.UinfoBean data) {
        if (data == null) {
            return;
        }
        this.data = data;
        refreshBinding();
    }

}
