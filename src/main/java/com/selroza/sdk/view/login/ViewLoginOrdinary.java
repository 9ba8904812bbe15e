/*
 * Builds the account-and-password login panel: it inflates a layout, finds its child views through
 * MResource.getIdByName, and attaches their listeners. The constructor fills in the most recent
 * saved login. It records the username field's original key listener and input type so that
 * refreshRegion can switch between account/email mode and phone mode and back. The saved-account
 * dropdown (userselect with PwAdapter) and its delete buttons share the userLoginInfos list and
 * keep it in step with UserLoginInfoDao. On submit, checkLogin gates the input and passes the
 * username and password to the LoginLinener.
 */
package com.selroza.sdk.view.login;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.auth.EmailAuthProtocol;
import com.selroza.sdk.db.UserLoginInfoDao;
import com.selroza.sdk.domain.WancmsUserInfo;
import com.selroza.sdk.domain.WancmsUserItem;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.DialogUtil;
import com.selroza.sdk.util.DimensionUtil;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.SharedPrefs;

import java.util.List;

public class ViewLoginOrdinary {

    /**
     * Root of the inflated layout; each child view below is looked up inside it, and it is public
     * so callers can place this panel.
     */
    public View containerView;
    private Activity activity;
    private RelativeLayout rl_username;
    private EditText et_username;
    private EditText et_password;
    private TextView iv_pwdishow;
    private ImageView iv_userselect;
    private ImageView iv_clear;
    private ImageView iv_eyes;
    private TextView sumbit;
    private PwAdapter pw_adapter;
    private PopupWindow pw_select_user;
    /**
     * One list is shared by the popup's click handler and PwAdapter. userselect reloads it from
     * the DAO each time the dropdown opens, and the delete buttons remove entries from it. The
     * adapter reads this field directly, so it must be non-null whenever the list is drawn.
     */
    private List<WancmsUserItem> userLoginInfos;
    private WancmsUserItem userinfo_select;
    private boolean is_pwdshow = false;
    /**
     * True while the password shows as plain text; it starts false, matching the masked field.
     */
    private boolean isShowEyes = false;

    private boolean isPortrait;

    private WindowLogin.LoginLinener loginLinener;
    private TextView tv_login_quick_register;
    private TextView tv_login_phone;
    /**
     * Region mode last applied by refreshRegion. It starts false, so when is_hw is false the first
     * call only sets the hint and leaves the layout's own input settings in place.
     */
    private boolean emailInputEnabled;
    /**
     * Captured before any region switch so that phone mode can restore exactly what the layout
     * declared.
     */
    private KeyListener originalAccountKeyListener;
    private int originalAccountInputType;
    /**
     * Overwritten by every getInstance call; it holds only the most recently built panel.
     */
    private static ViewLoginOrdinary instance;

    public ViewLoginOrdinary(final Activity activity, WindowLogin.LoginLinener loginLinener) {

        this.activity = activity;
        this.loginLinener = loginLinener;
        containerView = activity.getLayoutInflater().inflate(MResource.getIdByName(activity, "layout", "view_login_ordinary"), null);
        rl_username = containerView.findViewById(MResource.getIdByName(activity, "id", "rl_username"));
        iv_pwdishow = containerView.findViewById(MResource.getIdByName(activity, "id", "iv_pwdishow"));
        iv_pwdishow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowLogin.getInstance(activity).setSecondNavigation(WindowLogin.SecondType.VIEW_LOGIN_FORGET_PASSWORD);
            }
        });

        et_password = containerView.findViewById(MResource.getIdByName(activity, "id", "et_password"));
        et_username = containerView.findViewById(MResource.getIdByName(activity, "id", "et_username"));
        // These must be read before refreshRegion runs; otherwise, after email mode had been
        // applied, the "original" values would be the email ones and could never be restored.
        originalAccountKeyListener = et_username.getKeyListener();
        originalAccountInputType = et_username.getInputType();
        refreshRegion();
        int orientation = activity.getResources().getConfiguration().orientation;
        isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        iv_userselect = containerView.findViewById(MResource.getIdByName(activity, "id", "iv_userselect"));
        iv_userselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userselect(view);
            }
        });
        iv_clear = containerView.findViewById(MResource.getIdByName(activity, "id", "iv_clear"));
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_username.setText("");
                iv_clear.setVisibility(View.GONE);
            }
        });

        sumbit = containerView.findViewById(MResource.getIdByName(activity, "id", "sumbit"));
        sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Privacy consent is stored in SharedPrefs. Until it is true, submitting opens the
                // agreement dialog. Accepting stores the flag and then logs in; cancelling only
                // shows a toast, and no login happens.
                boolean isAgreePrivacy = SharedPrefs.getValue(activity, "isAgreePrivacy", false);
                if (isAgreePrivacy) {
                    checkLogin();
                } else {
                    DialogUtil.popLoginAgreementView(activity, new DialogUtil.ICallBack() {
                        @Override
                        public void onCancel() {
                            Toast.makeText(activity, "请同意隐私政策后再进行登录", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onOkClick() {
                            SharedPrefs.putValue(activity, "isAgreePrivacy", true);
                            checkLogin();
                        }
                    });
                }
            }
        });

        // Prefills the last saved login. The text watcher is attached further down, so this
        // setText does not change iv_clear's visibility.
        WancmsUserInfo userInfoLast = UserLoginInfoDao.getInstance(activity).getUserInfoLast();
        if (userInfoLast != null) {
            setUsername(userInfoLast.username, userInfoLast.password);
        }
        et_username.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Next action moves focus to the password field and consumes the
                // event; other actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    et_password.requestFocus();
                    return true;
                }
                return false;
            }
        });
        et_username.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {//相等标示文本框被清空
                    iv_clear.setVisibility(View.GONE);
                } else {
                    iv_clear.setVisibility(View.VISIBLE);
                }
            }
        });
        et_password.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(et_password);
                    return true;
                }
                return false;
            }
        });

        tv_login_phone = containerView.findViewById(MResource.getIdByName(activity, "id", "tv_login_phone"));
        // The same is_hw flag that switches refreshRegion also decides whether this link is
        // labelled as email login or phone login.
        tv_login_phone.setText(WancmsSDKAppService.gameInfo.is_hw ? "邮箱登录" : "手机号登录");
        tv_login_quick_register = containerView.findViewById(MResource.getIdByName(activity, "id", "tv_login_quick_register"));
        tv_login_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowLogin.getInstance(activity).setNavigation(WindowLogin.Type.VIEW_LOGIN_PHONE);
            }
        });
        tv_login_quick_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowLogin.getInstance(activity).setNavigation(WindowLogin.Type.VIEW_LOGIN_QUICK_REGISTER);
            }
        });
        iv_eyes = containerView.findViewById(MResource.getIdByName(activity, "id", "iv_eyes"));
        iv_eyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips between masked and visible input and swaps the eye icon to match.
                if (isShowEyes) {
                    isShowEyes = false;
                    //密码不可见
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    iv_eyes.setImageResource(MResource.getIdByName(activity, "drawable", "wancms_login_eyes_close"));
                } else {
                    isShowEyes = true;
                    //密码可见
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    iv_eyes.setImageResource(MResource.getIdByName(activity, "drawable", "wancms_login_eyes_open"));
                }
                // After the input type changes, the caret is placed at the end of the password.
                Editable etable = et_password.getText();
                Selection.setSelection(etable, etable.length());
            }
        });
        setFocus();
    }

    private void checkLogin() {
        String pwd = et_password.getText().toString();
        if (pwd.equals("")) {
            Toast.makeText(activity, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        String username = et_username.getText().toString();
        boolean isHwMode = WancmsSDKAppService.gameInfo.is_hw;
        if (isHwMode) {
            username = username.trim();
        }
        if (username.equals("")) {
            Toast.makeText(activity, isHwMode ? "请输入账号或邮箱" : "请输入用户名", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isHwMode && username.contains("@") && !EmailAuthProtocol.validEmail(username)) {
            Toast.makeText(activity, "请输入正确的电子邮箱", Toast.LENGTH_SHORT).show();
            return;
        }
        loginLinener.SumbitLogin(username, et_password.getText().toString());

    }

    /**
     * Builds a fresh panel with new views on every call and does not reuse an earlier one.
     */
    public static ViewLoginOrdinary getInstance(Activity activity, WindowLogin.LoginLinener loginLinener) {
        instance = new ViewLoginOrdinary(activity, loginLinener);
        return instance;
    }

    /**
     * Tapping the arrow while the popup is showing just closes it. Otherwise the list is reloaded
     * from the DAO; a null or empty result shows nothing. The popup is created once, with the
     * width of rl_username at the first open, and is reused afterwards.
     */
    private void userselect(View v) {
        if (pw_select_user != null && pw_select_user.isShowing()) {
            pw_select_user.dismiss();
            return;
        }
        if (userLoginInfos != null) {
            userLoginInfos.clear();
        }
        userLoginInfos = UserLoginInfoDao.getInstance(activity).getUserLoginInfos();
        if (userLoginInfos == null) {
            return;
        }
        if (userLoginInfos.size() == 0) {
            return;
        }
        if (pw_adapter == null) {
            pw_adapter = new PwAdapter();
        }
        int window_w = rl_username.getWidth();
        if (pw_select_user == null) {
            View popupView = activity.getLayoutInflater().inflate(MResource.getIdByName(activity, "layout", "wancms_pw_list"), null);
            ListView lv_pw = popupView.findViewById(MResource.getIdByName(activity, "id", "lv_pw"));
            lv_pw.setAdapter(pw_adapter);
            lv_pw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    pw_select_user.dismiss();
                    // A chosen entry fills the username field from its phone value and also fills
                    // in its stored password.
                    userinfo_select = userLoginInfos.get(position);
                    setUsername(userinfo_select.phone, userinfo_select.password);
                    et_username.setEnabled(true);
                }
            });
            pw_select_user = new PopupWindow(popupView, window_w, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pw_select_user.setContentView(popupView);
        }
        pw_adapter.notifyDataSetChanged();
        // The x offset moves the popup left from the anchor icon by the row width minus 38 dp. For
        // example, with a 600 px row and 38 dp = 114 px at density 3, the offset is -486 px, and
        // the popup drops 8 px below the icon.
        pw_select_user.showAsDropDown(v, -window_w + DimensionUtil.dip2px(activity, 38), 8);
    }

    /**
     * Reads the outer userLoginInfos live, so notifyDataSetChanged reflects whatever userselect or
     * a delete left in it; item ids are simply positions.
     */
    private class PwAdapter extends BaseAdapter {

        private ImageView iv_delete;

        @Override
        public int getCount() {
            return userLoginInfos.size();
        }

        @Override
        public Object getItem(int i) {
            return userLoginInfos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                // A recycled row is reused as is; only a missing one is inflated.
                view = ViewGroup.inflate(activity, MResource.getIdByName(activity, "layout", "wancms_pw_list_item"), null);
            }
            TextView tv_username = view.findViewById(MResource.getIdByName(activity, "id", "tv_username"));
            // The field is overwritten on every getView call. Each listener instead uses the
            // position captured for its own row.
            iv_delete = view.findViewById(MResource.getIdByName(activity, "id", "ib_delete"));
            iv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the account being deleted is the one in the username field (compared
                    // after trimming), both fields are cleared. The entry is then deleted from the
                    // DAO by phone, removed from the shared list, and the popup closes once the
                    // list is empty.
                    String s = et_username.getText().toString().trim();
                    if (s.equals(userLoginInfos.get(position).phone)) {
                        setUsername("", "");
                    }
                    UserLoginInfoDao.getInstance(activity).deleteUserLoginByName(userLoginInfos.get(position).phone);
                    userLoginInfos.remove(position);
                    if (userLoginInfos.size() == 0) {
                        pw_select_user.dismiss();
                    }
                    if (pw_adapter != null) {
                        pw_adapter.notifyDataSetChanged();
                    }
                }
            });
            tv_username.setText(userLoginInfos.get(position).phone);
            return view;
        }
    }


    /**
     * Asks the input method service to hide the keyboard for the window this field belongs to; if
     * the service is unavailable, it does nothing.
     */
    public void hideKeyboard(final EditText myEditText) {
        InputMethodManager imm = (InputMethodManager) myEditText
                .getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
        }
    }

    /**
     * The hint is updated on every call. The key listener and input type change only when is_hw
     * differs from the mode applied last time, so repeated calls in the same mode do nothing more.
     * Email mode uses TextKeyListener with an email-address input type; phone mode restores the
     * saved originals. setRawInputType changes the keyboard type without replacing the key
     * listener set just before it.
     */
    public void refreshRegion() {
        boolean is_hw = WancmsSDKAppService.gameInfo.is_hw;
        et_username.setHint(is_hw ? "请输入账号/邮箱" : "请输入账号/手机号");
        if (emailInputEnabled == is_hw) {
            return;
        }
        emailInputEnabled = is_hw;
        et_username.setKeyListener(is_hw ? TextKeyListener.getInstance() : originalAccountKeyListener);
        et_username.setRawInputType(is_hw ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) : originalAccountInputType);
    }

    /**
     * Focuses the username field with the caret after its last character.
     */
    public void setFocus() {
        et_username.requestFocus();
        et_username.setSelection(et_username.getText().length());
    }

    /**
     * Switches the region mode first, so the field already accepts email input when the normalized
     * address is filled in. It clears the password and moves focus there for the user to type it.
     */
    public void setRecoveredEmail(String email) {
        refreshRegion();
        setUsername(EmailAuthProtocol.normalize(email), "");
        et_password.requestFocus();
    }

    /**
     * Once the constructor has finished, this also triggers the username watcher, which shows or
     * hides iv_clear; an empty username hides it.
     */
    public void setUsername(String username, String password) {
        et_username.setText(username);
        et_password.setText(password);
    }
}
