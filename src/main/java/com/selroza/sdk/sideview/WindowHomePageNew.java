/*
 * Hosts the side window opened from the floating icon. It is a dialog built from the window_login
 * layout, whose fl_container holds ViewHome's page and any overlays, with ll_load as a loading
 * layer. The static instance is the one open window: getInstance builds and shows it once, and
 * both Recycle and the dismiss listener clear the slot so the next getInstance opens a fresh
 * window. showLoadSelf and hideLoadSelf let callers toggle the loading layer.
 */
package com.selroza.sdk.sideview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selroza.sdk.sideview.newsdk.ViewHome;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.DimensionUtil;
import com.selroza.sdk.util.MResource;

/**
 * 概述：悬浮窗的侧边窗口，装着 ViewHome 的页面和一个加载层。
 */
public class WindowHomePageNew extends Dialog {
    public static WindowHomePageNew instance;
    private FrameLayout fl_container;
    private LinearLayout ll_load;

    private WindowHomePageNew(Context context) {
        super(context, MResource.getIdByName(context, "style", "customDialog"));
        setContentView(MResource.getIdByName(context, "layout", "window_login"));
        fl_container = findViewById(MResource.getIdByName(context, "id", "fl_container"));
        ll_load = findViewById(MResource.getIdByName(context, "id", "ll_load"));
        ImageView iv_circle = findViewById(MResource.getIdByName(context, "id", "iv_circle"));
        // The spinner animation starts at creation, before the loading layer is hidden.
        iv_circle.startAnimation(AppUtil.rotaAnimation());
        hideLoadSelf();
        // addView throws IllegalStateException if the view from ViewHome.getInstance is already
        // attached to another parent.
        fl_container.addView(ViewHome.getInstance(context).containerView);

        // 横屏贴左侧、宽度同登录窗口；竖屏占满
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The landscape width is getHeightWithMin375 plus 52 dp, both in pixels from
            // DimensionUtil.
            lp.width = DimensionUtil.getHeightWithMin375(context) + DimensionUtil.dip2px(context, 52);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // START gravity pins the window to the leading edge, and a dim of 0.3 darkens the game
        // behind it.
        lp.gravity = Gravity.START;
        lp.dimAmount = 0.3f;
        getWindow().setAttributes(lp);
        // A tap outside dismisses the window, and that dismissal goes through the listener below.
        setCanceledOnTouchOutside(true);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The slot is cleared only if it still points here, so a late dismiss of an old
                // window does not wipe a newer one.
                if (instance == WindowHomePageNew.this) {
                    instance = null;
                }
            }
        });
    }

    /**
     * Opens the side window, or returns the one already open.
     */
    public static WindowHomePageNew getInstance(Context context) {
        if (instance == null) {
            instance = new WindowHomePageNew(context);
            // show runs only when the window is newly built. A call while one is open returns it
            // without calling show again.
            instance.show();
        }
        return instance;
    }

    public static void Recycle() {
        if (instance != null) {
            // The slot is cleared before dismiss, so the dismiss listener finds instance already
            // null and leaves it alone.
            WindowHomePageNew window = instance;
            instance = null;
            window.dismiss();
        }
    }

    public void showLoadSelf() {
        ll_load.setVisibility(View.VISIBLE);
    }

    public void hideLoadSelf() {
        ll_load.setVisibility(View.GONE);
    }

    /**
     * Puts a view over the whole window content (used by WindowHomePage.addView).
     */
    void addOverlayView(View view) {
        // Null views and views that already have a parent are skipped, since addView throws for a
        // view with a parent. A view passed twice is added only once.
        if (view != null && view.getParent() == null) {
            fl_container.addView(view);
        }
    }
}
