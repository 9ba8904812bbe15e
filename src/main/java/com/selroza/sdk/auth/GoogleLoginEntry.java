/*
 * Adds a Google sign-in entry to a login view and keeps it in step with the game settings. bind
 * reuses a button found by resource id or inflates one beside the quick-register view, routes its
 * clicks to WindowLogin.startGoogleLogin, then calls refresh. refresh can also run alone: it shows
 * or hides the button from WancmsSDKAppService.gameInfo.is_hw and resizes the enclosing row.
 */
package com.selroza.sdk.auth;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.DimensionUtil;
import com.selroza.sdk.util.MResource;

/* Binds the login-page Google entry to the existing login flow. */
public final class GoogleLoginEntry {

    private GoogleLoginEntry() {
    }

    public static void bind(final Activity activity, View rootView) {
        View button = rootView.findViewById(MResource.getIdByName(activity, "id", "aiqu_google_entry"));
        // Inflates the entry only when the layout lacks one, and only if the quick-register view
        // has a ViewGroup parent.
        if (button == null) {
            View quick = rootView.findViewById(MResource.getIdByName(activity, "id", "tv_login_quick_register"));
            if (quick != null && quick.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) quick.getParent();
                LayoutInflater inflater = activity.getLayoutInflater();
                int layout = MResource.getIdByName(activity, "layout", "view_login_google_entry");
                // Inflated with attachToRoot false so that addView can place it at the index right
                // after the quick-register view.
                button = inflater.inflate(layout, parent, false);
                parent.addView(button, parent.indexOfChild(quick) + 1);
            }
        }
        // If neither the lookup nor the inflation produced a button, nothing is bound or
        // refreshed.
        if (button == null) {
            return;
        }
        button.setOnClickListener(v -> WindowLogin.getInstance(activity).startGoogleLogin());
        refresh(activity, rootView);
    }

    public static void refresh(Activity activity, View rootView) {
        View button = rootView.findViewById(MResource.getIdByName(activity, "id", "aiqu_google_entry"));
        if (button == null) {
            return;
        }
        boolean visible = WancmsSDKAppService.gameInfo.is_hw;
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The button's parent is treated as the row and must already have layout params; for
        // example, a visible button gives a 44dp row and a hidden one gives 30dp, converted
        // through dip2px.
        View row = (View) button.getParent();
        ViewGroup.LayoutParams params = row.getLayoutParams();
        params.height = DimensionUtil.dip2px(activity, visible ? 44.0F : 30.0F);
        row.setLayoutParams(params);
    }
}
