package net.bratetra.heart_disease.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Paints a colour behind a translucent status bar (and navigation bar): a view of the bar's height
 * is laid over the top (and bottom) edge of the window's decor view. A bar that the window has not
 * made translucent is left alone.
 */
public class SystemBarTintManager {
    private final View mStatusBarTintView;
    private final View mNavBarTintView;
    private final boolean mStatusBarAvailable;
    private final boolean mNavBarAvailable;

    public SystemBarTintManager(Activity activity) {
        Window window = activity.getWindow();
        int flags = window.getAttributes().flags;
        mStatusBarAvailable = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        mNavBarAvailable = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
        ViewGroup decorView = (ViewGroup) window.getDecorView();

        mStatusBarTintView = new View(activity);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, getSystemDimension(activity.getResources(), "status_bar_height"));
        statusParams.gravity = Gravity.TOP;
        mStatusBarTintView.setLayoutParams(statusParams);
        mStatusBarTintView.setVisibility(View.GONE);
        decorView.addView(mStatusBarTintView);

        mNavBarTintView = new View(activity);
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, getSystemDimension(activity.getResources(), "navigation_bar_height"));
        navParams.gravity = Gravity.BOTTOM;
        mNavBarTintView.setLayoutParams(navParams);
        mNavBarTintView.setVisibility(View.GONE);
        decorView.addView(mNavBarTintView);
    }

    private static int getSystemDimension(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintView.setVisibility(enabled && mStatusBarAvailable ? View.VISIBLE : View.GONE);
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        mNavBarTintView.setVisibility(enabled && mNavBarAvailable ? View.VISIBLE : View.GONE);
    }

    /**
     * Colours both bars.
     */
    public void setTintColor(int color) {
        mStatusBarTintView.setBackgroundColor(color);
        mNavBarTintView.setBackgroundColor(color);
    }
}
