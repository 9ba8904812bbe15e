/*
 * Builds a one-off Android dialog through chained calls. with() captures a Context, and
 * setContentView() inflates the layout, wraps it in a Dialog with the customDialog style and shows
 * it at once. Every later call edits that already-shown dialog or its inflated view.
 * setContentView must therefore come first in each chain, because the other methods dereference
 * dialog and window, which stay null until it runs. Click handlers receive the CommonDialog, so
 * they can call cancel() on it.
 */
package com.selroza.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * 通用对话框：setContentView 后立即显示，其余设置可链式调用
 */
public class CommonDialog {
    private final Context context;
    private Dialog dialog;
    /**
     * Root of the inflated layout, not an Android Window; every id lookup in the setters searches
     * this view.
     */
    public View window;

    private CommonDialog(Context context) {
        this.context = context;
    }

    public static CommonDialog with(Context context) {
        return new CommonDialog(context);
    }

    public CommonDialog setContentView(int layoutId) {
        dialog = new Dialog(context, MResource.getIdByName(context, "style", "customDialog"));
        window = View.inflate(context, layoutId, null);
        dialog.setContentView(window);
        // With cancel disabled, the back key does not close the dialog; cancel() is the way to
        // close it from this class.
        dialog.setCancelable(false);
        dialog.show();
        return this;
    }

    /**
     * The view with this id must be a TextView, or the cast throws ClassCastException.
     */
    public CommonDialog setText(int viewId, String text) {
        ((TextView) window.findViewById(viewId)).setText(text);
        return this;
    }

    public CommonDialog setVisibility(int viewId, int visibility) {
        window.findViewById(viewId).setVisibility(visibility);
        return this;
    }

    /**
     * Wraps the listener so the handler also gets this CommonDialog, which lets it close the
     * dialog itself.
     */
    public CommonDialog setOnClickListener(int viewId, final OnClickListener listener) {
        window.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(CommonDialog.this, v);
            }
        });
        return this;
    }

    public CommonDialog setGravity(int gravity) {
        dialog.getWindow().setGravity(gravity);
        return this;
    }

    public CommonDialog setSoftInputMode(int mode) {
        dialog.getWindow().setSoftInputMode(mode);
        return this;
    }

    public CommonDialog setBackgroundDimAmount(float amount) {
        dialog.getWindow().setDimAmount(amount);
        return this;
    }

    public void cancel() {
        dialog.cancel();
    }

    public interface OnClickListener {
        void onClick(CommonDialog dialog, View v);
    }
}
