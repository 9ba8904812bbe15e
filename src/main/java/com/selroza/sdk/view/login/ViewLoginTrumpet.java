/*
 * Builds and runs the sub-account picker shown during login. It inflates a layout, fills a header
 * with the account name, masked email or phone and avatar, and lists sub-accounts fetched in the
 * background. Picking a row copies that sub-account's name, login time, sign and uid into the
 * shared WancmsSDKAppService.userinfo. Depending on gameInfo.is_hw and stored reminder state, it
 * then calls the listener's backToLogin directly or first overlays a phone-binding or
 * email-binding prompt on rl_container. Background results are applied on the main thread to
 * mDatas, the same list the adapter reads, so each change is followed by notifyDataSetChanged.
 */
package com.selroza.sdk.view.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.auth.EmailBindingProtocol;
import com.selroza.sdk.auth.EmailBindingReminder;
import com.selroza.sdk.domain.GroupInfoResult;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.domain.TrumpetResult;
import com.selroza.sdk.sideview.newsdk.ViewEmailBinding;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.CommonDialog;
import com.selroza.sdk.util.DimensionUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.SaveUserInfoManager;
import com.selroza.sdk.util.SharedPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewLoginTrumpet {
    /**
     * Root of the inflated layout; the host attaches it, and every listener callback passes it
     * back so the host can detach it.
     */
    public View containerView;
    private Activity activity;
    private TextView btnAdd, tvUserPhone, tvUsername;
    private TextView trumpet_introduce, trumpet_finish;
    private ListView lvTrumpet;
    private ImageView iv_avatar;
    private TrumpetAdapter adapter;
    /**
     * The same list object is handed to TrumpetAdapter, so it must be changed in place and never
     * reassigned.
     */
    private List<TrumpetResult.DataBean> mDatas;
    private RelativeLayout rl_container;
    private LoginTrumpetListener loginTrumpetListener;
    /**
     * Non-null only while an email-binding prompt is attached to rl_container; cleared when that
     * prompt finishes.
     */
    private View emailBindPrompt;
    /**
     * Set once the email path has gone on to login; with is_hw it makes xiaohaoItemClick ignore
     * further row taps. Backing out of the prompt resets it to false, so another row can be
     * picked.
     */
    private boolean emailLoginCompleted;

    /**
     * Overwritten on every getInstance call and not read anywhere in this class.
     */
    private static ViewLoginTrumpet instance;

    public interface LoginTrumpetListener {
        void backToLogin(View containerView, String subUsername, long logintime, String sign);

        void back(View containerView);
    }

    /**
     * Always builds a fresh view and never reuses the previous instance, so each call also starts
     * new network fetches.
     */
    public static ViewLoginTrumpet getInstance(Activity activity, LoginTrumpetListener loginTrumpetListener) {
        instance = new ViewLoginTrumpet(activity, loginTrumpetListener);
        return instance;
    }

    /**
     * mDatas is created before initView because initView gives that list to the adapter. Both
     * fetches start last, once the adapter they notify exists.
     */
    public ViewLoginTrumpet(Activity activity, LoginTrumpetListener loginTrumpetListener) {
        this.activity = activity;
        this.loginTrumpetListener = loginTrumpetListener;
        containerView = activity.getLayoutInflater().inflate(MResource.getIdByName(activity, "layout", "view_login_trumpet"), null);
        mDatas = new ArrayList<>();
        initView();
        getTrumpet();
        getGroupSetting();
    }

    private void initView() {
        rl_container = containerView.findViewById(MResource.getIdByName(activity, "id", "rl_container"));
        tvUsername = containerView.findViewById(MResource.getIdByName(activity, "id", "trumpet_username"));
        tvUsername.setText("账号：" + WancmsSDKAppService.userinfo.username);
        tvUserPhone = containerView.findViewById(MResource.getIdByName(activity, "id", "trumpet_phone"));
        // Games flagged is_hw show an email line in place of the phone. An empty masked result
        // shows the unbound text. The label is stretched to the left edge of the finish button, so
        // a long address is cut off with an ellipsis instead of running under the button.
        if (WancmsSDKAppService.gameInfo.is_hw) {
            String maskedEmail = EmailBindingProtocol.maskEmail(WancmsSDKAppService.userinfo.email);
            tvUserPhone.setText("邮箱：" + (TextUtils.isEmpty(maskedEmail) ? "未绑定" : maskedEmail));
            tvUserPhone.setSingleLine(true);
            tvUserPhone.setEllipsize(TextUtils.TruncateAt.END);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvUserPhone.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.addRule(RelativeLayout.LEFT_OF, MResource.getIdByName(activity, "id", "trumpet_finish"));
            params.rightMargin = DimensionUtil.dip2px(activity, 8);
            tvUserPhone.setLayoutParams(params);
        } else {
            final String phone = WancmsSDKAppService.userinfo.phone;
            if (TextUtils.isEmpty(phone)) {
                tvUserPhone.setText("手机：未绑定");
            } else {
                // Keeps the first three and last four digits, e.g. "13812345678" gives "138" +
                // "****" + "5678".
                tvUserPhone.setText("手机：" + phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4, phone.length()));
            }
        }
        iv_avatar = containerView.findViewById(MResource.getIdByName(activity, "id", "iv_avatar"));
        // An empty avatar URL falls back to the bundled default icon; otherwise the image is
        // loaded remotely.
        if (!TextUtils.isEmpty(WancmsSDKAppService.userinfo.avatar)) {
            AppUtil.loadImage(WancmsSDKAppService.userinfo.avatar, iv_avatar, 1);
        } else {
            iv_avatar.setImageResource(MResource.getIdByName(activity, "drawable", "aiqu_user_icon"));
        }
        btnAdd = containerView.findViewById(MResource.getIdByName(activity, "id", "trumpet_add"));
        trumpet_finish = containerView.findViewById(MResource.getIdByName(activity, "id", "trumpet_finish"));
        trumpet_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginTrumpetListener.back(containerView);

            }
        });

        // The confirm handler keeps the dialog open and shows a toast when the nickname is empty.
        // Only a non-empty nickname starts addTrumpet and closes the dialog.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialog.with(activity)
                        .setContentView(MResource.getIdByName(activity, "layout", "window_add_trumpet_dialog"))
                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                        .setGravity(Gravity.CENTER)
                        .setOnClickListener(MResource.getIdByName(activity, "id", "tv_cancel"),
                                (dialog, view) -> dialog.cancel())
                        .setOnClickListener(MResource.getIdByName(activity, "id", "tv_confirm"),
                                new CommonDialog.OnClickListener() {
                                    @Override
                                    public void onClick(CommonDialog dialog, View view) {
                                        TextView etNick =
                                                dialog.window.findViewById(MResource.getIdByName(activity, "id", "et_nick"));
                                        Log.i("gmh", "etNick = " + etNick.getText());
                                        if (etNick.getText().length() <= 0) {
                                            Toast.makeText(activity, "昵称不能为空", Toast.LENGTH_SHORT).show();
                                        } else {
                                            addTrumpet(etNick.getText().toString());
                                            dialog.cancel();
                                        }
                                    }
                                });
            }
        });
        lvTrumpet = containerView.findViewById(MResource.getIdByName(activity, "id", "trumpet_listview"));
        adapter = new TrumpetAdapter(activity, mDatas);
        lvTrumpet.setAdapter(adapter);
        // The row position is used directly as an index into mDatas by every method downstream.
        lvTrumpet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                xiaohaoItemClick(position);
            }
        });
        // Shows an information dialog with the cancel button hidden, so confirm is the only way to
        // close it.
        trumpet_introduce = containerView.findViewById(MResource.getIdByName(activity, "id", "trumpet_introduce"));
        trumpet_introduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonDialog.with(activity)
                        .setContentView(MResource.getIdByName(activity, "layout", "window_common_tip"))
                        .setText(MResource.getIdByName(activity, "id", "tv_title"), "小号说明")
                        .setText(MResource.getIdByName(activity, "id", "tv_content"), "每个游戏最多可创建10个小号，不可删除；\n每个小号相互独立，小号出售，小号回收不影响其他小号；\n换区时建议创建新的小号。")
                        .setText(MResource.getIdByName(activity, "id", "tv_confirm"), "好的")
                        .setVisibility(MResource.getIdByName(activity, "id", "tv_cancel"), View.GONE)
                        .setOnClickListener(MResource.getIdByName(activity, "id", "tv_confirm"),
                                new CommonDialog.OnClickListener() {
                                    @Override
                                    public void onClick(CommonDialog dialog, View view) {
                                        dialog.cancel();
                                    }
                                });
            }
        });
    }

    /**
     * The last prompt time is kept as a millisecond string under "login_bind_phone_time"; the
     * default "0" makes the first check always pass. The window is 24*60*60*1000 = 86,400,000 ms.
     * For example, last 1,000,000 and now 86,000,000 differ by 85,000,000, so the prompt is
     * skipped and login goes ahead.
     */
    private void showBindDialog(final int position) {
        String time = SharedPrefs.getValue(activity, "login_bind_phone_time", "0");
        long currentTime = System.currentTimeMillis();
        long lastTime = Long.parseLong(time);
        Log.e("ll", "currentTime = " + currentTime + ": lastTime = " + lastTime);
        if (currentTime - lastTime >= 24 * 60 * 60 * 1000) {
            ViewLoginBindPhone viewLoginBindPhone = ViewLoginBindPhone.getInstance(activity, new ViewLoginBindPhone.LoginBindPhoneListener() {
                @Override
                public void back(View containerView) {
                    // Backing out only removes the binding view; the user stays on the picker
                    // without logging in.
                    rl_container.removeView(containerView);
                }

                @Override
                public void goGame(View containerView) {
                    // Refreshes the header only when binding left a phone number, then goes on
                    // with the row that was tapped.
                    if (!TextUtils.isEmpty(WancmsSDKAppService.userinfo.phone)) {
                        tvUserPhone.setText("手机：" + WancmsSDKAppService.userinfo.phone);
                    }
                    rl_container.removeView(containerView);
                    backToLoginActivity(position);
                }
            });
            rl_container.addView(viewLoginBindPhone.containerView);
        } else {
            backToLoginActivity(position);
        }
    }

    private void showEmailBindDialog(final int position) {
        String loginName = WancmsSDKAppService.userinfo.username;
        String appId = WancmsSDKAppService.appid;
        // Without a login name, app id or token the prompt is not shown and login goes ahead at
        // once. The flag is set first, so the guard in xiaohaoItemClick blocks another tap.
        if (TextUtils.isEmpty(loginName) || TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(WancmsSDKAppService.userinfo.token)) {
            emailLoginCompleted = true;
            backToLoginActivity(position);
            return;
        }
        // The key is built from app id and login name, so reminder state is kept per app and
        // account. Two suffixes are used: "_no_more" holds a boolean and "_shown" holds the last
        // display time as a string.
        String prefsKey = EmailBindingReminder.preferenceKey(appId, loginName);
        long currentTime = System.currentTimeMillis();
        // The decision is left to EmailBindingReminder.shouldShow, which is given the current
        // email, the stored flag, the last display time and now.
        boolean shouldShow = EmailBindingReminder.shouldShow(
                WancmsSDKAppService.userinfo.email,
                SharedPrefs.getValue(activity, prefsKey + "_no_more", false),
                SharedPrefs.getValue(activity, prefsKey + "_shown", "0"),
                currentTime);
        if (!shouldShow) {
            emailLoginCompleted = true;
            backToLoginActivity(position);
            return;
        }
        // Each callback first checks isCurrent, so a callback from a finished, replaced or
        // detached prompt view is ignored and only the first one acts.
        emailBindPrompt = ViewEmailBinding.forLogin(activity, new ViewEmailBinding.PromptListener() {
            private boolean finished;

            @Override
            public void onUpdated(View promptView, String email) {
                if (!isCurrent(promptView)) return;
                WancmsSDKAppService.userinfo.email = email;
                // Saves the new address globally before updating the header, so later screens read
                // the bound email.
                tvUserPhone.setText("邮箱：" + EmailBindingProtocol.maskEmail(email));
                finish(promptView, true);
            }

            @Override
            public void onSkip(View promptView, boolean dontRemindToday) {
                if (!isCurrent(promptView)) return;
                // The "_no_more" flag is only ever set here, never cleared, and shouldShow reads
                // it on the next call.
                if (dontRemindToday) {
                    SharedPrefs.putValue(activity, prefsKey + "_no_more", true);
                }
                finish(promptView, true);
            }

            @Override
            public void onBack(View promptView) {
                if (isCurrent(promptView)) finish(promptView, false);
            }

            // proceed true continues to login and leaves emailLoginCompleted set, which blocks
            // more taps. proceed false (back) clears both guards so another row can start the flow
            // again.
            private void finish(View promptView, boolean proceed) {
                finished = true;
                emailLoginCompleted = proceed;
                emailBindPrompt = null;
                rl_container.removeView(promptView);
                if (proceed) backToLoginActivity(position);
            }

            private boolean isCurrent(View promptView) {
                return !finished && emailBindPrompt == promptView
                        && promptView.getParent() == rl_container;
            }
        }).containerView;
        rl_container.addView(emailBindPrompt);
        // The display time is stored only after the prompt is attached, so the next shouldShow
        // call sees this showing.
        SharedPrefs.putValue(activity, prefsKey + "_shown", String.valueOf(currentTime));
    }

    /**
     * Reads the row again at call time and hands name, login time and sign to the host. A
     * login_time that is not a whole number makes Long.parseLong throw NumberFormatException.
     */
    private void backToLoginActivity(int position) {
        String subUsername = mDatas.get(position).getUsername();
        long logintime = Long.parseLong(mDatas.get(position).getLogin_time());
        String sign = mDatas.get(position).getSign();
        loginTrumpetListener.backToLogin(containerView, subUsername, logintime, sign);
    }

    private void xiaohaoItemClick(int i) {
        // With is_hw, a tap is dropped while a prompt is open or after the email flow has already
        // gone on to login.
        if (WancmsSDKAppService.gameInfo.is_hw && (emailBindPrompt != null || emailLoginCompleted)) {
            return;
        }
        // The saved nickname is what TrumpetAdapter compares against to mark the last-used row.
        SaveUserInfoManager.getInstance(activity).save("last_login_small_account", mDatas.get(i).getNickname());
        // These global fields and isLogin are set before any prompt appears, so they stay set even
        // if a prompt is dismissed with back.
        WancmsSDKAppService.userinfo.subUsername = mDatas.get(i).getUsername();
        WancmsSDKAppService.userinfo.logintime = Long.parseLong(mDatas.get(i).getLogin_time());
        WancmsSDKAppService.userinfo.sign = mDatas.get(i).getSign();
        WancmsSDKAppService.userinfo.uid = mDatas.get(i).getUid();
        Log.i("ll", "uid==" + mDatas.get(i).getUid());
        WancmsSDKAppService.isLogin = true;
        // is_hw games always take the email path, so the phone prompt and the click throttling
        // below are never reached for them.
        if (WancmsSDKAppService.gameInfo.is_hw) {
            showEmailBindDialog(i);
            return;
        }
        // A non-empty "bind_no_tip" value skips the phone-binding prompt entirely.
        if (TextUtils.isEmpty(SaveUserInfoManager.getInstance(activity).get("bind_no_tip"))) {
            if (TextUtils.isEmpty(WancmsSDKAppService.userinfo.phone) && !WancmsSDKAppService.gameInfo.is_hw) {
                showBindDialog(i);
            } else {
                // Rapid repeat taps are dropped here so the host is not asked to log in twice.
                if (AppUtil.isFrequentlyClick()) {
                    return;
                }
                backToLoginActivity(i);
            }
        } else {
            if (AppUtil.isFrequentlyClick()) {
                return;
            }
            backToLoginActivity(i);
        }
    }

    /**
     * Reads the outer mDatas through its own field and holds the activity only weakly.
     */
    class TrumpetAdapter extends BaseAdapter {
        public List<TrumpetResult.DataBean> mdatas;
        private WeakReference<Activity> activityWeakReference;

        public TrumpetAdapter(Activity activity, List<TrumpetResult.DataBean> mdatas) {
            this.mdatas = mdatas;
            this.activityWeakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public int getCount() {
            return mdatas.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            // Inflates a new row only when there is no view to recycle and the activity is still
            // alive; otherwise it reuses the holder stored in the recycled view's tag.
            if (convertView == null && activityWeakReference.get() != null) {
                convertView = LayoutInflater.from(activityWeakReference.get())
                        .inflate(MResource.getIdByName(activityWeakReference.get(), "layout", "ttw_trumpet_list"), null);
                viewHolder = new ViewHolder();
                viewHolder.nickName = convertView.findViewById(MResource.getIdByName(activityWeakReference.get(), "id", "lv_trumpet_username"));
                viewHolder.tv_flag = convertView.findViewById(MResource.getIdByName(activityWeakReference.get(), "id", "tv_flag"));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Rows whose nickname equals the saved last-used nickname get the last-used tag. All
            // other rows have the tag cleared, because recycled views may still carry it.
            if (mdatas.get(position).getNickname().equals(SaveUserInfoManager.getInstance(activityWeakReference.get()).get("last_login_small_account"))) {
                viewHolder.nickName.setText(mdatas.get(position).getNickname());
                viewHolder.tv_flag.setText("[上次使用]");
            } else {
                viewHolder.nickName.setText(mdatas.get(position).getNickname());
                viewHolder.tv_flag.setText("");
            }
            return convertView;
        }

        class ViewHolder {
            TextView nickName;
            TextView tv_flag;
        }
    }

    /**
     * The loading overlay is shown before the task starts and hidden in onPostExecute whatever the
     * result.
     */
    public void addTrumpet(final String nickname) {
        WindowLogin.getInstance(activity).showLoadSelf();
        new AsyncTask<Void, Void, ResultCode>() {

            @Override
            protected ResultCode doInBackground(Void... params) {
                // The request body carries the username, game id, agent id, app id and the new
                // nickname under single-letter keys; put failures are only logged.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("z", WancmsSDKAppService.userinfo.username);
                    obj.put("c", WancmsSDKAppService.gameid);
                    obj.put("e", WancmsSDKAppService.agentid);
                    obj.put("f", WancmsSDKAppService.appid);
                    obj.put("x", nickname);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return GetDataImpl.getInstance(activity).addtrumpet(obj.toString());
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                WindowLogin.getInstance(activity).hideLoadSelf();
                // Code "1" replaces the whole list with the server's returned list. Any other
                // non-null code shows the server message, and a null code shows nothing beyond
                // hiding the loader.
                if (result.datas.getCode() != null)
                    if (result.datas.getCode().equals("1")) {
                        Toast.makeText(activity, "添加成功", Toast.LENGTH_SHORT).show();
                        mDatas.clear();
                        mDatas.addAll(result.mdatas);
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity, result.datas.getMsg(), Toast.LENGTH_SHORT).show();
                    }
            }
        }.execute();
    }

    /**
     * Fills the share URL and QR code image on gameInfo. Both are reset to empty strings when the
     * result is null, getA() is not "1" or getC() is null, so values from an earlier fetch are not
     * kept.
     */
    public void getGroupSetting() {
        new AsyncTask<Void, Void, GroupInfoResult>() {

            @Override
            protected GroupInfoResult doInBackground(Void... params) {
                return GetDataImpl.getInstance(activity).getGroupInfo();
            }

            @Override
            protected void onPostExecute(GroupInfoResult result) {
                if (result != null && result.getA() != null && result.getA().equals("1") && result.getC() != null) {
                    WancmsSDKAppService.gameInfo.shareGameUrl = result.getC().getGameurl();
                    WancmsSDKAppService.gameInfo.shareGameImage = result.getC().getQrcode();
                } else {
                    WancmsSDKAppService.gameInfo.shareGameUrl = "";
                    WancmsSDKAppService.gameInfo.shareGameImage = "";
                }
            }
        }.execute();
    }

    /**
     * Sends the same identifying fields as addTrumpet, without a nickname.
     */
    public void getTrumpet() {
        new AsyncTask<Void, Void, ResultCode>() {

            @Override
            protected ResultCode doInBackground(Void... params) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("z", WancmsSDKAppService.userinfo.username);
                    obj.put("c", WancmsSDKAppService.gameid);
                    obj.put("e", WancmsSDKAppService.agentid);
                    obj.put("f", WancmsSDKAppService.appid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return GetDataImpl.getInstance(activity).gettrumpet(obj.toString());
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                // On code "1" the result is appended to mDatas, not swapped in. Any other code
                // leaves the list unchanged and shows no message.
                if (result.datas.getCode() != null)
                    if (result.datas.getCode().equals("1")) {
                        mDatas.addAll(result.mdatas);
                        adapter.notifyDataSetChanged();
                    }
            }
        }.execute();
    }
}
