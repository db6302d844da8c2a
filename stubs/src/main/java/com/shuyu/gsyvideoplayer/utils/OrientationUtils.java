// Stand-in for GSYVideoPlayer's OrientationUtils (com.shuyu.gsyvideoplayer, served by no registry):
// turns the activity between portrait and landscape on a click, and, while enabled, follows the
// device's rotation.
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

/**
 * Keeps a landscape flag and requests the matching activity orientation, toggled by resolveByClick
 * or driven by an OrientationEventListener enabled at construction; rotations between the bands
 * 60–120/240–300 and up to 30/from 330 change nothing.
 */
public class OrientationUtils {

    private final Activity activity;
    private final GSYBaseVideoPlayer videoPlayer;
    private final OrientationEventListener orientationListener;
    private boolean landscape;

    public OrientationUtils(Activity activity, GSYBaseVideoPlayer player) {
        this.activity = activity;
        this.videoPlayer = player;
        this.orientationListener = new OrientationEventListener(activity.getApplicationContext()) {
            @Override
            public void onOrientationChanged(int rotation) {
                if (rotation == ORIENTATION_UNKNOWN) {
                    return;
                }
                boolean nowLandscape = (rotation >= 60 && rotation <= 120) || (rotation >= 240 && rotation <= 300);
                boolean nowPortrait = rotation <= 30 || rotation >= 330;
                if (nowLandscape && !landscape) {
                    setLandscape(true);
                } else if (nowPortrait && landscape) {
                    setLandscape(false);
                }
            }
        };
        orientationListener.enable();
    }

    private void setLandscape(boolean on) {
        landscape = on;
        activity.setRequestedOrientation(on ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Switches between landscape and portrait. */
    public void resolveByClick() {
        setLandscape(!landscape);
    }

    /** Whether the screen follows the device's rotation. */
    public void setEnable(boolean enable) {
        if (enable) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
    }

    public void releaseListener() {
        orientationListener.disable();
    }

    public boolean isLandscape() {
        return landscape;
    }

    public GSYBaseVideoPlayer getVideoPlayer() {
        return videoPlayer;
    }
}
