// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (com.shuyu.gsyvideoplayer, served by no
// registry): the base stand-in player with its standard controls built in code: thumbnail cover,
// top bar (back button, title), a centre start/pause button and a bottom bar (fullscreen button).
// Nothing is decoded (see GSYBaseVideoPlayer).
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

/**
 * Builds the standard controls in code over the base player and handles full screen by resizing
 * this same view: startWindowFullscreen saves its width, height, the window's full-screen bit and
 * whether it hid the action bar, and the next call restores them. onStateChanged swaps the
 * play/pause icon and shows the cover in the normal and preparing states, and while paused only
 * when showPauseCover is on.
 */
public class StandardGSYVideoPlayer extends GSYBaseVideoPlayer {

    private FrameLayout thumbContainer;
    private ImageView backButton;
    private TextView titleTextView;
    private ImageView startButton;
    private ImageView fullscreenButton;
    private boolean autoFullWithSize;
    private boolean needShowWifiTip;
    private boolean showPauseCover;
    private boolean touchWidget = true;
    private boolean ifCurrentIsFullscreen;
    private int normalWidth;
    private int normalHeight;
    private boolean hidActionBar;
    private int normalFullscreenFlag;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(0xFF000000);
        thumbContainer = new FrameLayout(context);
        addView(thumbContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new ImageView(context);
        backButton.setImageResource(android.R.drawable.ic_menu_revert);
        top.addView(backButton);
        titleTextView = new TextView(context);
        titleTextView.setTextColor(0xFFFFFFFF);
        top.addView(titleTextView);
        addView(top, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));

        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentState == CURRENT_STATE_PLAYING) {
                    onVideoPause();
                } else if (mCurrentState == CURRENT_STATE_PAUSE) {
                    onVideoResume();
                } else {
                    startPlayLogic();
                }
            }
        });
        addView(startButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        fullscreenButton = new ImageView(context);
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        addView(fullscreenButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    @Override
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        boolean ok = super.setUp(url, cacheWithPlay, title);
        titleTextView.setText(title);
        return ok;
    }

    @Override
    protected void onStateChanged() {
        if (startButton == null) {
            return;
        }
        startButton.setImageResource(mCurrentState == CURRENT_STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        boolean cover = mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_PREPAREING
                || (mCurrentState == CURRENT_STATE_PAUSE && showPauseCover);
        thumbContainer.setVisibility(cover ? VISIBLE : INVISIBLE);
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    /** The cover shown before playing (and while paused when showPauseCover is on). */
    public void setThumbImageView(View view) {
        thumbContainer.removeAllViews();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        thumbContainer.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setShowPauseCover(boolean show) {
        showPauseCover = show;
        onStateChanged();
    }

    /** Full screen follows the video's shape (portrait videos stay portrait). */
    public void setAutoFullWithSize(boolean auto) {
        // This flag, like needShowWifiTip and touchWidget, is only stored in this stub and nothing
        // reads it, whereas the library acts on these when entering full screen, before playing
        // and on touch.
        autoFullWithSize = auto;
    }

    public boolean isAutoFullWithSize() {
        return autoFullWithSize;
    }

    /** Whether to warn before playing on a mobile network. */
    public void setNeedShowWifiTip(boolean need) {
        needShowWifiTip = need;
    }

    public boolean isNeedShowWifiTip() {
        return needShowWifiTip;
    }

    /** Whether the brightness/volume/seek touch gestures are on. */
    public void setIsTouchWiget(boolean on) {
        touchWidget = on;
    }

    public boolean getIsTouchWiget() {
        return touchWidget;
    }

    public boolean isIfCurrentIsFullscreen() {
        return ifCurrentIsFullscreen;
    }

    /**
     * Shows the player over the whole window, hiding the action bar and the status bar when asked;
     * returns the full-screen player (this view). The library's full-screen player leaves full screen
     * from its own button; here that button is this player's, so a player already in full screen
     * goes back (in the place it never left): its size, the action bar and the window's full-screen flag
     * as they were.
     */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        Activity activity = activityOf(context);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (ifCurrentIsFullscreen) {
            if (activity != null) {
                if (hidActionBar && activity instanceof AppCompatActivity) {
                    ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
                    if (bar != null) {
                        bar.show();
                    }
                }
                activity.getWindow().setFlags(normalFullscreenFlag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if (lp != null) {
                lp.width = normalWidth;
                lp.height = normalHeight;
                setLayoutParams(lp);
            }
            ifCurrentIsFullscreen = false;
            return this;
        }
        hidActionBar = false;
        if (activity != null) {
            // Only the FLAG_FULLSCREEN bit is kept, so the restoring setFlags with that mask puts
            // back exactly the earlier state: 0 clears the flag, and the flag's own value keeps it
            // set.
            normalFullscreenFlag = activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (actionBar && activity instanceof AppCompatActivity) {
                ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
                if (bar != null && bar.isShowing()) {
                    bar.hide();
                    hidActionBar = true;
                }
            }
            if (statusBar) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        if (lp != null) {
            normalWidth = lp.width;
            normalHeight = lp.height;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(lp);
        }
        ifCurrentIsFullscreen = true;
        return this;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
