/*
 * A change-password page that is its own click listener for back, the forgot-password link and
 * submit, telling them apart by view id. Submit checks the three fields locally, disables the
 * button and sends the username with the old, new and repeated new password in a background task.
 * The reply re-enables the button and, on success, closes the page. The forgot-password link
 * stacks a ViewForget page on ViewHome, and that page's callback removes it again.
 */
package com.selroza.sdk.sideview.newsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 概述：修改密码页（原密码、新密码、确认新密码），"忘记密码"打开 ViewForget。
 */
public class ViewPssword implements View.OnClickListener {
    private Context mContext;
    public LinearLayout containerView;
    private EditText old_password, new_password, new_password2;
    private TextView sumbit, tv_forget;

    ViewPssword(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = (LinearLayout) inflater.inflate(MResource.getIdByName(mContext, "layout",
                "view_pssword"), null);
        AppUtil.initTitleDark(mContext, containerView, "修改密码", this);
        old_password = (EditText) containerView.findViewById(MResource.getIdByName(mContext, "id", "old_password"));
        new_password = (EditText) containerView.findViewById(MResource.getIdByName(mContext, "id", "new_password"));
        new_password2 = (EditText) containerView.findViewById(MResource.getIdByName(mContext, "id", "new_password2"));
        sumbit = (TextView) containerView.findViewById(MResource.getIdByName(mContext, "id", "sumbit"));
        tv_forget = (TextView) containerView.findViewById(MResource.getIdByName(mContext, "id", "tv_forget"));
        sumbit.setOnClickListener(this);
        tv_forget.setOnClickListener(this);
    }

    public static ViewPssword getInstance(Context context) {
        return new ViewPssword(context);
    }

    @Override
    public void onClick(View v) {
        // The back view is not kept in a field, so its id is looked up by resource name on each
        // click.
        if (v.getId() == MResource.getIdByName(mContext, "id", "back")) {
            ViewHome.instance.removeView(containerView);
        } else if (v.getId() == tv_forget.getId()) {
            // ViewForget is added on top of this page, and its callback removes only the view it
            // hands back, which leaves this page in place underneath.
            ViewHome.instance.addView(ViewForget.getInstance(mContext).setCallBack(view ->
                    ViewHome.instance.removeView(view)).containerView);
        } else if (v.getId() == sumbit.getId()) {
            final String oldPwd = old_password.getText().toString();
            final String newPwd = new_password.getText().toString();
            final String newPwd2 = new_password2.getText().toString();
            // The checks run in this order and stop at the first failure, so only one toast shows:
            // empty old, empty new, empty repeat, then mismatch. The fields are not trimmed, so a
            // password made only of spaces passes.
            if (oldPwd.equals("")) {
                Toast.makeText(mContext, "请输入原密码", Toast.LENGTH_SHORT).show();
                return;
            }
            if (newPwd.equals("")) {
                Toast.makeText(mContext, "请输入新密码", Toast.LENGTH_SHORT).show();
                return;
            }
            if (newPwd2.equals("")) {
                Toast.makeText(mContext, "请再次输入新密码", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!newPwd.equals(newPwd2)) {
                Toast.makeText(mContext, "两次新密码输入不一致", Toast.LENGTH_SHORT).show();
                return;
            }
            // The button stays disabled until onPostExecute, so repeated taps cannot send a second
            // request while one is pending.
            sumbit.setClickable(false);
            changePassword(oldPwd, newPwd, newPwd2);
        }
    }

    private void changePassword(final String oldPwd, final String newPwd, final String newPwd2) {
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                JSONObject data = new JSONObject();
                try {
                    data.put("z", WancmsSDKAppService.userinfo.username);
                    data.put("b", oldPwd);
                    data.put("c", newPwd);
                    // Both new-password values go to the server, even though they were checked
                    // equal before the task started.
                    data.put("d", newPwd2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return GetDataImpl.getInstance(mContext).changePassword(data.toString());
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                sumbit.setClickable(true);
                // On success the page closes itself. On failure it stays with the fields as typed
                // so the user can retry. In both cases a non-empty server msg replaces the default
                // toast text.
                if (result.code == 1) {
                    Toast.makeText(mContext, TextUtils.isEmpty(result.msg) ? "修改成功" : result.msg,
                            Toast.LENGTH_SHORT).show();
                    ViewHome.instance.removeView(containerView);
                } else {
                    Toast.makeText(mContext, TextUtils.isEmpty(result.msg) ? "修改失败" : result.msg,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
