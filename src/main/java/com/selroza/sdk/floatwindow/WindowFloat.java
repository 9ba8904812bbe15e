/*
 * Shows the floating icon by adding an ImageView straight onto the activity's decor view, with no
 * separate system window. Tapping the icon opens the side window or reuses the open one. A single
 * static instance tracks the icon: getInstance creates it once, and removeFloatView detaches the
 * view and clears the slot so the next getInstance builds a new icon.
 */
package com.selroza.sdk.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selroza.sdk.sideview.WindowHomePageNew;
import com.selroza.sdk.util.DimensionUtil;
import com.selroza.sdk.util.MResource;

/**
 * 概述：悬浮图标，加在游戏 Activity 的 decor view 上，点击打开侧边窗口。
 */
public class WindowFloat {
    public static WindowFloat instance;
    private Context mContext;
    private ImageView icon;

    /**
     * The context must be an Activity, because the constructor casts it to reach the window's
     * decor view.
     */
    private WindowFloat(Context context) {
        mContext = context;
        icon = new ImageView(context);
        icon.setImageResource(MResource.getIdByName(context, "drawable", "aiqu_user_icon"));
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowHomePageNew.getInstance(mContext);
            }
        });
        // A square 48 dp icon, pinned to the start edge and centered vertically in the decor view.
        int size = DimensionUtil.dip2px(context, 48);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size,
                Gravity.START | Gravity.CENTER_VERTICAL);
        ((ViewGroup) ((Activity) context).getWindow().getDecorView()).addView(icon, lp);
    }

    /**
     * Creates and shows the icon when there is none; otherwise returns the existing one.
     */
    public static WindowFloat getInstance(Context context) {
        if (instance == null) {
            instance = new WindowFloat(context);
        }
        return instance;
    }

    /**
     * This only hides the view. The instance stays, so getInstance keeps returning this hidden
     * icon rather than making a visible one.
     */
    public void hideFloatView() {
        icon.setVisibility(View.GONE);
    }

    /**
     * Takes the icon off the screen; a later getInstance makes a new one.
     */
    public void removeFloatView() {
        if (icon.getParent() != null) {
            ((ViewGroup) icon.getParent()).removeView(icon);
        }
        // The slot is cleared only if it still points here, so removing an older icon does not
        // drop a newer one.
        if (instance == this) {
            instance = null;
        }
    }
}
