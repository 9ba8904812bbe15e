/*
 * Builds the side panel's home page. It inflates the layout, routes taps to its own onClick, shows
 * a toolbox grid driven by feature switches in the shared game info, and loads account and balance
 * data on background tasks. An account result is applied only if its generation number still
 * matches and the username and token captured at request time are unchanged. A pending or failed
 * load shows a status line in the phone or email row. Sub-pages are stacked on fl_container
 * through addView and taken off with removeView.
 */
package com.selroza.sdk.sideview.newsdk;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.auth.EmailAuthProtocol;
import com.selroza.sdk.auth.EmailBindingProtocol;
import com.selroza.sdk.dialog.XHHSDialog;
import com.selroza.sdk.domain.GetAmountResult;
import com.selroza.sdk.domain.MainfragmentResult;
import com.selroza.sdk.floatwindow.WindowShareGame;
import com.selroza.sdk.sideview.WindowHomePage;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.CommonDialog;
import com.selroza.sdk.util.CopyUtil;
import com.selroza.sdk.util.DimensionUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.UConstants;

import java.util.ArrayList;

/**
 * One listener serves every home-page tap; onClick compares the tapped view's id with each bound
 * view in turn.
 */
public class ViewHome implements View.OnClickListener {

    public LinearLayout containerView;//在外部调用addView时，用的是该参数
    private LayoutInflater inflater;
    private Context mContext;
    private FrameLayout fl_notice, fl_switch;
    private ImageView iv_home_setting;
    private ImageView user_icon;
    private LinearLayout ll_gocharge;
    private LinearLayout ll_home_xiaohaogl;
    private LinearLayout ll_home_yuekahy;
    private LinearLayout ll_home_lianxikf;
    private LinearLayout ll_home_openapp;
    private LinearLayout ll_home_sharegame;
    private LinearLayout view_coupon;
    private LinearLayout ll_flb;
    private LinearLayout ll_id;
    /**
     * Host for sub-pages stacked over the home content; only addView and removeView touch its
     * children.
     */
    private FrameLayout fl_container;
    /**
     * Replaced by each getInstance call; getMainData's result handler compares against it so a
     * replaced page drops its late result, and the bind callback reloads through it.
     */
    public static ViewHome instance;
    /**
     * Last accepted account result, null until a successful load; hasAccountData checks it before
     * settings, binding or email pages open.
     */
    private MainfragmentResult datas;
    private TextView tv_yue;
    private TextView tv_flb;
    /**
     * Kept once the settings page opens so later account reloads and email updates can push fresh
     * account data into it.
     */
    private ViewSetting viewSetting;
    private LinearLayout gl_container;
    private TextView tv_gjx;
    private Handler handler = new Handler();

    /**
     * Created on the first tap and reused; later taps reload its data instead of building a new
     * page.
     */
    private ViewLianDianQi view_liandianqi;
    private ViewLuPing view_luping;
    private View v_red;

    private TextView main_user;
    private TextView main_id;
    private TextView main_phone;
    private TextView main_phone_djbd;
    XHHSDialog xhhsDialog;
    /**
     * Default value, replaced in initViewData when a result carries a non-empty referer, which is
     * also copied to the shared service field.
     */
    String referer = "http://www.gamebox.example";
    /**
     * Bumped by each getMainData call and by an email update; a background result is applied only
     * while its captured value still equals this, so only the latest request can win.
     */
    private long mainDataGeneration;
    /**
     * True from a getMainData call until its own result is accepted; picks the settings toast text
     * and decides whether the bind button starts a retry.
     */
    private boolean mainDataLoading;

    /**
     * Inflates with a null parent so the root can be attached by the caller; init runs last, so
     * both data requests start during construction.
     */
    ViewHome(Context context) {
        mContext = context;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = (LinearLayout) inflater.inflate(MResource.getIdByName(mContext, "layout", "view_home"), null);
        init();
    }

    /**
     * Always builds a new page, re-inflating the layout and starting fresh account and balance
     * requests, then makes it the current instance.
     */
    public static ViewHome getInstance(Context context) {
        instance = new ViewHome(context);
        return instance;
    }

    private void init() {
        fl_container = containerView.findViewById(MResource.getIdByName(mContext, "id", "fl_container"));
        ll_gocharge = containerView.findViewById(MResource.getIdByName(mContext, "id", "ll_gocharge"));
        ll_home_xiaohaogl = containerView.findViewById(MResource.getIdByName(mContext, "id", "ll_home_xiaohaogl"));
        ll_home_yuekahy = containerView.findViewById(MResource.getIdByName(mContext, "id", "ll_home_yuekahy"));
        ll_home_lianxikf = containerView.findViewById(MResource.getIdByName(mContext, "id", "ll_home_lianxikf"));
        ll_home_openapp = containerView.findViewById(MResource.getIdByName(mContext, "id", "ll_home_openapp"));
        ll_home_sharegame = containerView.findViewById(MResource.getIdByName(mContext, "id", "ll_home_sharegame"));
        ll_flb = containerView.findViewById(MResource.getIdByName(mContext, "id", "ll_flb"));
        user_icon = containerView.findViewById(MResource.getIdByName(mContext, "id", "user_icon"));
        fl_notice = containerView.findViewById(MResource.getIdByName(mContext, "id", "fl_notice"));
        fl_switch = containerView.findViewById(MResource.getIdByName(mContext, "id", "fl_switch"));
        iv_home_setting = containerView.findViewById(MResource.getIdByName(mContext, "id", "iv_home_setting"));
        gl_container = containerView.findViewById(MResource.getIdByName(mContext, "id", "gl_container"));
        tv_gjx = containerView.findViewById(MResource.getIdByName(mContext, "id", "tv_gjx"));
        // Needs gl_container, tv_gjx and inflater, so it must stay after those lookups.
        initGM();
        main_user = containerView.findViewById(MResource.getIdByName(mContext, "id", "main_user"));
        main_id = containerView.findViewById(MResource.getIdByName(mContext, "id", "main_id"));
        main_phone = containerView.findViewById(MResource.getIdByName(mContext, "id", "main_phone"));
        main_phone_djbd = containerView.findViewById(MResource.getIdByName(mContext, "id", "main_phone_djbd"));
        ll_id = containerView.findViewById(MResource.getIdByName(mContext, "id", "ll_id"));
        tv_yue = containerView.findViewById(MResource.getIdByName(mContext, "id", "tv_yue"));
        tv_flb = containerView.findViewById(MResource.getIdByName(mContext, "id", "tv_flb"));
        v_red = containerView.findViewById(MResource.getIdByName(mContext, "id", "v_red"));

        ll_gocharge.setOnClickListener(this);
        ll_home_xiaohaogl.setOnClickListener(this);
        ll_home_yuekahy.setOnClickListener(this);
        ll_home_lianxikf.setOnClickListener(this);
        ll_home_openapp.setOnClickListener(this);
        ll_home_sharegame.setOnClickListener(this);
        fl_notice.setOnClickListener(this);
        fl_switch.setOnClickListener(this);
        iv_home_setting.setOnClickListener(this);
        main_phone_djbd.setOnClickListener(this);
        // The share entry appears only when the game info has a non-empty shareGameUrl.
        ll_home_sharegame.setVisibility(!TextUtils.isEmpty(WancmsSDKAppService.gameInfo.shareGameUrl)? VISIBLE: GONE);

        // Views and listeners must be bound first; because datas is still null here, getMainData
        // starts by showing the loading status in the contact row.
        getMainData();
        getamount();

    }


    /**
     * Collects enabled toolbox codes in a fixed order: network, translate, speed, auto click,
     * screen record. With only speed and record enabled the grid gets two tiles in that order, and
     * the heading tv_gjx hides when no switch is on.
     */
    private void initGM() {
        ArrayList<String> gmList = new ArrayList<>();
        if (WancmsSDKAppService.gameInfo.toolboxNetworkEnabled) {
            gmList.add("aiqu_toolbox_network");
        }
        if (WancmsSDKAppService.gameInfo.toolboxTranslateEnabled) {
            gmList.add("aiqu_toolbox_translate");
        }
        if (WancmsSDKAppService.gameInfo.toolboxSpeedEnabled) {
            gmList.add("aiqu_toolbox_speed");
        }
        if (WancmsSDKAppService.gameInfo.toolboxClickEnabled) {
            gmList.add("aiqu_toolbox_auto_click");
        }
        if (WancmsSDKAppService.gameInfo.toolboxRecordEnabled) {
            gmList.add("aiqu_toolbox_screen_record");
        }
        tv_gjx.setVisibility(gmList.isEmpty() ? GONE : VISIBLE);
        initGMUI(gmList);
    }

    /**
     * Clears the grid before adding tiles, so repeated calls from refreshToolboxEntries rebuild it
     * without duplicates.
     */
    private void initGMUI(ArrayList<String> gmList) {
        int consWidth;
        // The base width comes from the height helper in landscape and from the width helper
        // otherwise.
        int orientation = mContext.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            consWidth = DimensionUtil.getHeightWithMin375(mContext);
        }else {
            consWidth = DimensionUtil.getWidthWithMin375(mContext);
        }
        gl_container.removeAllViews();
        for (int i = 0; i < gmList.size(); i++) {
            final String code = gmList.get(i);
            View gmView = inflater.inflate(MResource.getIdByName(mContext, "layout", "wancms_home_image_item"), null);
            gmView.setBackgroundResource(getToolboxBackgroundRes(code));
            TextView tvToolboxTitle = gmView.findViewById(MResource.getIdByName(mContext, "id", "tv_toolbox_title"));
            tvToolboxTitle.setText(getToolboxTitle(code));
            TextView tvToolboxDesc = gmView.findViewById(MResource.getIdByName(mContext, "id", "tv_toolbox_desc"));
            tvToolboxDesc.setText(getToolboxDesc(code));
            tvToolboxDesc.setTextColor(getToolboxDescColor(code));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Four tiles per row after 42dp of spacing: if the base is 1080px and 42dp converts to
            // 126px, each tile is (1080 - 126) / 4 = 238px wide.
            lp.width = (consWidth - DimensionUtil.dip2px(mContext, 42)) / 4;
            // Height keeps a 216:150 ratio with integer math; a 238px tile gets 238 * 150 / 216 =
            // 165px.
            lp.height = lp.width* 150/216;
            // The last tile gets no right margin so the row ends flush; every tile keeps a 6dp
            // bottom margin.
            lp.rightMargin = i == gmList.size() - 1 ? 0 : DimensionUtil.dip2px(mContext, 6);
            lp.bottomMargin = DimensionUtil.dip2px(mContext, 6);
            gmView.setLayoutParams(lp);
            gl_container.addView(gmView);
            if (code.equals("aiqu_toolbox_network")) {
                gmView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getInstance runs on every tap; if the page is still attached, addView
                        // ignores it.
                        addView(ViewNetworkAccel.getInstance(mContext).containerView);
                    }
                });
            } else if (code.equals("aiqu_toolbox_translate")) {
                gmView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addView(ViewTranslateTool.getInstance(mContext).containerView);
                    }
                });
            } else if (code.equals("aiqu_toolbox_speed")) {
                gmView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("gmh", " iv.setOnClickListener = " + code);
                        // initSpeed runs before containerView is read, on every tap.
                        addView(ViewJiaSuQi.getInstance(mContext).initSpeed().containerView);
                    }
                });
            } else if (code.equals("aiqu_toolbox_auto_click")) {
                gmView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("gmh", " iv.setOnClickListener = " + code);
                        // First tap creates the page; later taps reuse it and reload its data
                        // before it is attached again.
                        if (view_liandianqi == null) {
                            view_liandianqi = ViewLianDianQi.getInstance(mContext);
                        } else {
                            view_liandianqi.getAllData();
                        }
                        addView(view_liandianqi.containerView);
                    }
                });
            } else if (code.equals("aiqu_toolbox_screen_record")) {
                gmView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("gmh", " iv.setOnClickListener = " + code);
                        // Same lazy reuse as the auto-click page, so refreshGMList can reload this
                        // page while it is shown.
                        if (view_luping == null) {
                            view_luping = ViewLuPing.getInstance(mContext);
                        } else {
                            view_luping.getAllData();
                        }
                        addView(view_luping.containerView);
                    }
                });
            }
        }
    }

    /**
     * Unknown codes fall back to a drawable named after the code itself.
     */
    private int getToolboxBackgroundRes(String code) {
        if ("aiqu_toolbox_network".equals(code)) {
            return MResource.getIdByName(mContext, "drawable", "aiqu_toolbox_network_bg");
        } else if ("aiqu_toolbox_translate".equals(code)) {
            return MResource.getIdByName(mContext, "drawable", "aiqu_toolbox_translate_bg");
        } else if ("aiqu_toolbox_speed".equals(code)) {
            return MResource.getIdByName(mContext, "drawable", "aiqu_toolbox_speed_bg");
        } else if ("aiqu_toolbox_auto_click".equals(code)) {
            return MResource.getIdByName(mContext, "drawable", "aiqu_toolbox_click_bg");
        } else if ("aiqu_toolbox_screen_record".equals(code)) {
            return MResource.getIdByName(mContext, "drawable", "aiqu_toolbox_record_bg");
        }
        return MResource.getIdByName(mContext, "drawable", code);
    }

    /**
     * Unknown codes get an empty title.
     */
    private String getToolboxTitle(String code) {
        if ("aiqu_toolbox_network".equals(code)) {
            return "网络";
        } else if ("aiqu_toolbox_translate".equals(code)) {
            return "翻译";
        } else if ("aiqu_toolbox_speed".equals(code)) {
            return "加速器";
        } else if ("aiqu_toolbox_auto_click".equals(code)) {
            return "连点器";
        } else if ("aiqu_toolbox_screen_record".equals(code)) {
            return "视频录制";
        }
        return "";
    }

    /**
     * Unknown codes get an empty description.
     */
    private String getToolboxDesc(String code) {
        if ("aiqu_toolbox_network".equals(code)) {
            return "网络加速功能";
        } else if ("aiqu_toolbox_translate".equals(code)) {
            return "游戏翻译功能";
        } else if ("aiqu_toolbox_speed".equals(code)) {
            return "全局加速节省时间";
        } else if ("aiqu_toolbox_auto_click".equals(code)) {
            return "自动点击解放双手";
        } else if ("aiqu_toolbox_screen_record".equals(code)) {
            return "高能时刻随时记录";
        }
        return "";
    }

    /**
     * Opaque ARGB colors per code; unknown codes get 0xFF666666.
     */
    private int getToolboxDescColor(String code) {
        if ("aiqu_toolbox_network".equals(code)) {
            return 0xFF2BAF78;
        } else if ("aiqu_toolbox_translate".equals(code)) {
            return 0xFF5E75C9;
        } else if ("aiqu_toolbox_speed".equals(code)) {
            return 0xFF20C7C2;
        } else if ("aiqu_toolbox_auto_click".equals(code)) {
            return 0xFFDD912D;
        } else if ("aiqu_toolbox_screen_record".equals(code)) {
            return 0xFF4099F5;
        }
        return 0xFF666666;
    }

    /**
     * The referer is taken whenever the result has a non-empty one, even when the rest of the
     * result is not applied.
     */
    private void initViewData(MainfragmentResult mainfragmentResult) {
        if (mainfragmentResult != null && mainfragmentResult.getC()!=null && !TextUtils.isEmpty(mainfragmentResult.getC().getReferer())) {
            referer = mainfragmentResult.getC().getReferer();
            WancmsSDKAppService.referer = referer;
        }
        // Account fields are applied only when getA() is "1"; the stored datas is replaced only on
        // this path.
        if (mContext != null && mainfragmentResult != null && mainfragmentResult.getA().equals("1")) {
            datas = mainfragmentResult;
            //加载完成首页，标记下动感加成否
            WancmsSDKAppService.upInfo.dyEscalation = mainfragmentResult.getC().getGinfo().isDyEscalation();

            main_user.setText("昵称: " + datas.getC().getUinfo().getNicename());
            main_id.setText("账号: " + WancmsSDKAppService.userinfo.getUsername());
            // The flb row follows the ginfo flag returned with each load.
            if (datas.getC().getGinfo().getIs_flb()) {
                ll_flb.setVisibility(VISIBLE);
            } else {
                ll_flb.setVisibility(GONE);
            }
            // When is_hw is set, the row shows the masked email and the email is copied into the
            // shared user info; otherwise it shows the phone number or a bind button when the
            // number is empty.
            if (WancmsSDKAppService.gameInfo.is_hw) {
                WancmsSDKAppService.userinfo.email = datas.getC().getUinfo().getEmail();
                refreshEmailContact();
            } else if (TextUtils.isEmpty(datas.getC().getUinfo().getPhone())) {
                main_phone_djbd.setVisibility(VISIBLE);
                main_phone.setText("手机: ");
            } else {
                main_phone_djbd.setVisibility(GONE);
                String phone = datas.getC().getUinfo().getPhone();
                // Keeps the first three and last four digits: 12345678901 shows as 123****8901.
                main_phone.setText("手机: " + phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4, phone.length()));
            }
            // The uid from the server is written into the shared user info on every successful
            // load.
            WancmsSDKAppService.userinfo.uid = datas.getC().getUinfo().getUid();
            if (!TextUtils.isEmpty(datas.getC().getUinfo().getAvatar())) {
                AppUtil.loadImage(datas.getC().getUinfo().getAvatar(), user_icon, 1);
            } else {
                user_icon.setImageResource(MResource.getIdByName(mContext, "drawable", "aiqu_user_icon"));
            }
            // The red dot shows only when getWeidu() is above zero.
            if (datas.getC().getUinfo().getWeidu() > 0) {
                v_red.setVisibility(VISIBLE);
            } else {
                v_red.setVisibility(GONE);
            }
            Log.e("ll", "sdk getMainData datas.getC().getAnxinwanMessage()= " + datas.getC().getAnxinwanMessage());
            // When isAnxinwanRecovery is true, a dialog shows the server message and cannot be
            // dismissed by back or an outside tap; its confirm logs out and shows the login
            // content.
            if (datas.getC().isAnxinwanRecovery()) {
                //弹出：限制提示
                xhhsDialog = new XHHSDialog(mContext, new WindowHomePage.TipsLinener() {
                    @Override
                    public void sure() {
                        xhhsDialog.dismiss();
                        AppUtil.loginOut();
                        WindowLogin.getInstance(mContext).showLoginContent();
                    }
                }, datas.getC().getAnxinwanMessage());
                xhhsDialog.show();
                xhhsDialog.setCancelable(false);
                xhhsDialog.setCanceledOnTouchOutside(false);
            }
        }
    }

    /**
     * Android throws when adding a view that already has a parent, so null or attached views are
     * skipped; tapping an entry whose page is already open does nothing.
     */
    public void addView(View child) {
        if (child != null && child.getParent() == null) {
            fl_container.addView(child);
        }
    }

    /**
     * Null or detached views are ignored, so calling this twice for the same page is harmless.
     */
    public void removeView(View child) {
        if (child != null && child.getParent() != null) {
            fl_container.removeView(child);
        }
    }

    /**
     * True once a successful load has stored a result with user info; a later failed load does not
     * clear it.
     */
    private boolean hasAccountData() {
        return datas != null && datas.getC() != null && datas.getC().getUinfo() != null;
    }

    /**
     * Does nothing without account data. Shows the masked email on one ellipsized line; the bind
     * button is visible only while the email is empty.
     */
    private void refreshEmailContact() {
        if (datas == null || datas.getC() == null || datas.getC().getUinfo() == null) {
            return;
        }
        String email = datas.getC().getUinfo().getEmail();
        main_phone.setSingleLine(true);
        main_phone.setEllipsize(TextUtils.TruncateAt.END);
        main_phone.setText("邮箱: " + EmailBindingProtocol.maskEmail(email));
        main_phone_djbd.setVisibility(TextUtils.isEmpty(email) ? VISIBLE : GONE);
    }

    /**
     * With failed false the row shows loading text and hides the button. With failed true the
     * button is enabled with retry text, and onClick maps that tap to a new getMainData.
     */
    private void showContactPending(boolean failed) {
        String prefix = WancmsSDKAppService.gameInfo.is_hw ? "邮箱: " : "手机: ";
        main_phone.setSingleLine(true);
        main_phone.setEllipsize(TextUtils.TruncateAt.END);
        main_phone.setText(prefix + (failed ? "加载失败 " : "加载中…"));
        main_phone_djbd.setText(failed ? "点击重试" : "点击绑定");
        main_phone_djbd.setEnabled(failed);
        main_phone_djbd.setVisibility(failed ? VISIBLE : GONE);
    }


    /**
     * Captures a new generation and the current username and token, then fetches account data off
     * the main thread; the result is applied only if none of these changed.
     */
    public void getMainData() {
        Log.e("ll", "getMainData api st");
        final long generation = ++mainDataGeneration;
        final String account = WancmsSDKAppService.userinfo.username;
        final String session = WancmsSDKAppService.userinfo.token;
        mainDataLoading = true;
        // The pending text appears only when no data is shown yet, so a refresh keeps the old
        // account data visible.
        if (!hasAccountData()) {
            showContactPending(false);
        }
        new AsyncTask<Void, Void, MainfragmentResult>() {

            @Override
            protected MainfragmentResult doInBackground(Void... voids) {
                MainfragmentResult result = null;
                try {
                    // An exception leaves the result null, which the result handler treats as a
                    // failed load.
                    result = GetDataImpl.getInstance(mContext).getUserInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;

            }

            @Override
            protected void onPostExecute(MainfragmentResult result) {
                super.onPostExecute(result);
                // 只处理最近一次请求，且登录账号与会话未变化
                if (generation != mainDataGeneration || instance != ViewHome.this
                        || WancmsSDKAppService.userinfo == null
                        || !TextUtils.equals(account, WancmsSDKAppService.userinfo.username)
                        || !TextUtils.equals(session, WancmsSDKAppService.userinfo.token)) {
                    // A stale result returns here without touching mainDataLoading, which stays as
                    // the newer request set it.
                    return;
                }
                // Cleared only by an accepted result, so a newer request still in flight keeps it
                // true.
                mainDataLoading = false;
                // Success needs getA() to be "1" plus non-null C, uinfo and ginfo, since
                // initViewData dereferences them.
                if (result != null && "1".equals(result.getA()) && result.getC() != null
                        && result.getC().getUinfo() != null && result.getC().getGinfo() != null) {
                    // Resets the button from the retry state to bind mode before initViewData
                    // decides whether it is visible.
                    main_phone_djbd.setText("点击绑定");
                    main_phone_djbd.setEnabled(true);
                    initViewData(result);
                    // Pushes the fresh user info into an open or earlier opened settings page.
                    if (viewSetting != null && datas != null && datas.getC() != null) {
                        viewSetting.updateAccountData(datas.getC().getUinfo());
                    }
                } else if (!hasAccountData()) {
                    // A failure after an earlier success keeps the old data on screen; only with
                    // no data does the row switch to the failed state.
                    showContactPending(true);
                }

            }
        }.execute();
    }

    /**
     * Starts as an empty bean so the charge tap has an object before the balance arrives; replaced
     * by each successful balance load.
     */
    private GetAmountResult.DataBean amountData = new GetAmountResult.DataBean();

    /**
     * Has no generation check, so any result with non-null data overwrites amountData and both
     * balance labels, in whatever order requests finish.
     */
    public void getamount() {
        new AsyncTask<Void, Void, GetAmountResult>() {

            @Override
            protected GetAmountResult doInBackground(Void... voids) {
                return GetDataImpl.getInstance(mContext).getHomeAmount();

            }

            @Override
            protected void onPostExecute(GetAmountResult result) {
                if (result != null && result.getData() != null) {
                    amountData = result.getData();
                    tv_yue.setText("平台币: " + result.getData().getUinfo().getPtb());
                    tv_flb.setText("福利币：" + result.getData().getUinfo().getFlb());
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // Each tap is tested against every branch in turn; the branches are separate ifs, not an
        // else-if chain.
        if (v.getId() == fl_notice.getId()) {
            addView(ViewMessage.getInstance(mContext).containerView);
        }
        if (v.getId() == fl_switch.getId()) {
            // The switch-account dialog only logs out on confirm; cancel just closes it.
            CommonDialog.with(mContext).setContentView(MResource.getIdByName(mContext, "layout", "window_common_tip"))
                    .setBackgroundDimAmount(0.3f)
                    .setText(MResource.getIdByName(mContext, "id", "tv_title"), "切换账号")
                    .setText(MResource.getIdByName(mContext, "id", "tv_content"), "确定切换账号？")
                    .setOnClickListener(MResource.getIdByName(mContext, "id", "tv_cancel"), (dialog, view) -> {
                        dialog.cancel();
                    })
                    .setOnClickListener(MResource.getIdByName(mContext, "id", "tv_confirm"), (dialog, view) -> {
                        dialog.cancel();
                        AppUtil.loginOut();
                    });
        }
        if (v.getId() == iv_home_setting.getId()) {
            // Without account data the settings page can't be built, so a toast tells whether the
            // load is still running or has failed.
            if (!hasAccountData()) {
                Toast.makeText(mContext, mainDataLoading ? "账号资料加载中，请稍后重试" : "账号资料加载失败，请点击重试", Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored so later reloads and email updates refresh the settings page.
            viewSetting = ViewSetting.getInstance(mContext, datas.getC().getUinfo());
            addView(viewSetting.containerView);
        }
        if (v.getId() == main_phone_djbd.getId()) {
            // With no data the bind button acts as retry, but starts no second request while one
            // is running.
            if (!hasAccountData()) {
                if (!mainDataLoading) {
                    getMainData();
                }
                return;
            }
            // When is_hw is set the button binds an email instead of a phone number.
            if (WancmsSDKAppService.gameInfo.is_hw) {
                openEmailBinding();
                return;
            }
            // The callback reloads through the static instance, which is the newest page rather
            // than necessarily this one.
            instance.addView(ViewBind.getInstance(mContext, datas.getC().getUinfo()).setCallBack(new ViewBind.CallBack() {
                @Override
                public void setPhone(String phone) {
                    instance.getMainData();
                }
            }).containerView);
        }
        if (v.getId() == ll_gocharge.getId()) {
            // Passes the platform-coin balance from the latest amount data to the charge page.
            addView(ViewChargePtb.getInstance(mContext).setMoney(amountData.getUinfo().getPtb()).containerView);
        }
        if (v.getId() == ll_home_xiaohaogl.getId()) {
            addView(ViewXhgl.getInstance(mContext).containerView);
        }
        if (v.getId() == ll_home_yuekahy.getId()) {//月卡会员
            // Each box-app entry first checks whether the box app is installed and shows the
            // install window if not.
            if (!AppUtil.isAppInstalledBox(mContext)) {
                AppUtil.showInstallWindow((Activity)mContext);
            } else {
                AppUtil.openOtherAppWithUserInfoAndType(mContext, UConstants.URL_APP_BOX, "com.zhekou.sy.LaunchActivity", "mouthcard");
            }
        }
        if (v.getId() == ll_home_lianxikf.getId()) {//联系客服
            if (!AppUtil.isAppInstalledBox(mContext)) {
                AppUtil.showInstallWindow((Activity)mContext);
            } else {
                // Role data, when present and non-empty, is copied to the clipboard before the
                // support page opens.
                if (WancmsSDKAppService.roleData != null && !TextUtils.isEmpty(WancmsSDKAppService.roleData.toString())) {
                    CopyUtil.copyWithNoToast(mContext, WancmsSDKAppService.roleData.toString());
                    Toast.makeText(mContext, "角色信息已复制", Toast.LENGTH_LONG).show();
                }
                AppUtil.openOtherAppWithUserInfoAndType(mContext, UConstants.URL_APP_BOX, "com.zhekou.sy.LaunchActivity", "kefu");
            }
        }
        if (v.getId() == ll_home_openapp.getId()) {//打开盒子App
            if (!AppUtil.isAppInstalledBox(mContext)) {
                AppUtil.showInstallWindow((Activity)mContext);
            } else {
                AppUtil.openOtherAppWithUserInfo(mContext, UConstants.URL_APP_BOX, "com.zhekou.sy.LaunchActivity");
            }
        }
        if (v.getId() == ll_home_sharegame.getId()) {//推广赚钱
            WindowShareGame.getInstance(mContext).showWindow();
        }
    }

    /**
     * Runs only when is_hw is set, account data is loaded and the session token is non-empty; each
     * failed check shows a toast instead.
     */
    public void openEmailBinding() {
        if (!WancmsSDKAppService.gameInfo.is_hw) {
            return;
        }
        if (datas == null || datas.getC() == null || datas.getC().getUinfo() == null) {
            Toast.makeText(mContext, "账号资料加载中，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(WancmsSDKAppService.userinfo.token)) {
            Toast.makeText(mContext, "登录信息不完整，请重新登录", Toast.LENGTH_SHORT).show();
            return;
        }
        addView(new ViewEmailBinding((Activity) mContext, datas.getC().getUinfo().getEmail(), new ViewEmailBinding.Listener() {
            @Override
            public void onBack(View view) {
                removeView(view);
            }

            @Override
            public void onUpdated(View view, String email) {
                // Bumping the generation drops any account request still in flight so it can't
                // overwrite the new email with older data; getMainData then starts a fresh
                // request.
                mainDataGeneration++;
                // The normalized email goes into both the shared user info and the cached uinfo,
                // so the row and the settings page agree before the reload returns.
                String normalized = EmailAuthProtocol.normalize(email);
                WancmsSDKAppService.userinfo.email = normalized;
                datas.getC().getUinfo().setEmail(normalized);
                refreshEmailContact();
                if (viewSetting != null) {
                    viewSetting.updateAccountData(datas.getC().getUinfo());
                }
                // The binding page is removed before the reload starts, so the home content is
                // visible while it loads.
                removeView(view);
                getMainData();
            }
        }).containerView);
    }

    /**
     * 按当前开关重建工具箱入口。
     */
    public void refreshToolboxEntries() {
        initGM();
    }

    /**
     * Rebuilds the tiles from the current switches, then reloads the auto-click and record pages
     * only if they are currently attached.
     */
    public void refreshGMList() {
        refreshToolboxEntries();
        if (view_liandianqi != null && view_liandianqi.containerView.getParent() != null) {
            view_liandianqi.getAllData();
        }
        if (view_luping != null && view_luping.containerView.getParent() != null) {
            view_luping.getAllData();
        }
    }
}
