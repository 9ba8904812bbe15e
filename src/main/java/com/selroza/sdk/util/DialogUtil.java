/*
 * Shows two kinds of modal dialog. One is a privacy-agreement prompt built on CommonDialog that
 * reports the player's choice through ICallBack. The other is a single shared loading spinner kept
 * in a static field.
 */
package com.selroza.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class DialogUtil {
    /**
     * Holds at most one loading dialog; it is null when none is showing.
     */
    private static Dialog loading;

    /**
     * 隐私政策弹窗：同意 → onOkClick，拒绝 → onCancel
     */
    public static void popLoginAgreementView(Context context, final ICallBack callBack) {
        CommonDialog.with(context)
                .setContentView(MResource.getIdByName(context, "layout", "window_common_tip"))
                .setText(MResource.getIdByName(context, "id", "tv_title"), "用户协议与隐私政策")
                .setText(MResource.getIdByName(context, "id", "tv_content"),
                        "请您阅读并同意《用户协议》和《隐私政策》后再登录。我们会按隐私政策收集和使用设备信息，用于账号安全与登录服务。")
                .setText(MResource.getIdByName(context, "id", "tv_confirm"), "同意")
                .setText(MResource.getIdByName(context, "id", "tv_cancel"), "不同意")
                .setOnClickListener(MResource.getIdByName(context, "id", "tv_confirm"), (dialog, v) -> {
                    // Closes the prompt before reporting the choice; the refuse button follows the
                    // same order.
                    dialog.cancel();
                    callBack.onOkClick();
                })
                .setOnClickListener(MResource.getIdByName(context, "id", "tv_cancel"), (dialog, v) -> {
                    dialog.cancel();
                    callBack.onCancel();
                });
    }

    public static void showLoading(Context context) {
        // Dismisses any earlier spinner first, so repeated calls leave only the newest one showing
        // and referenced.
        hideLoading();
        loading = new Dialog(context, MResource.getIdByName(context, "style", "customDialog"));
        loading.setContentView(new ProgressBar(context));
        // Not cancelable by the back key; it stays up until hideLoading() runs.
        loading.setCancelable(false);
        loading.show();
    }

    public static void hideLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    public interface ICallBack {
        void onOkClick();

        void onCancel();
    }
}
