// Stand-in for GSYVideoPlayer's base player view (com.shuyu.gsyvideoplayer, served by no registry;
// the real one plays through the native IJK engine). No media is decoded: the view keeps the URL,
// the play state and the position (from setSeekOnStart, advancing with the clock while playing),
// reports progress every second while playing, and is the manager's current player while it plays.
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

public abstract class GSYBaseVideoPlayer extends FrameLayout {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    private static final long PROGRESS_INTERVAL_MS = 1000;

    protected String mUrl;
    protected String mTitle;
    protected boolean mCache;
    protected int mCurrentState = CURRENT_STATE_NORMAL;
    protected long mSeekOnStart = -1;
    protected int mDuration;
    private long positionMs;
    private long positionClock;
    private GSYVideoProgressListener progressListener;
    private VideoAllCallBack videoAllCallBack;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                int position = getCurrentPositionWhenPlaying();
                if (progressListener != null) {
                    int progress = mDuration > 0 ? (int) (position * 100L / mDuration) : 0;
                    progressListener.onProgress(progress, progress, position, mDuration);
                }
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public GSYBaseVideoPlayer(Context context) {
        super(context);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets what to play; cacheWithPlay asks for caching while playing. */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        mUrl = url;
        mCache = cacheWithPlay;
        mTitle = title;
        mCurrentState = CURRENT_STATE_NORMAL;
        return true;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    /** Where playback starts, in ms. */
    public void setSeekOnStart(long seekOnStart) {
        mSeekOnStart = seekOnStart;
    }

    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) {
        progressListener = listener;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        videoAllCallBack = callBack;
    }

    /** Starts playing the URL set up (from the seek-on-start position). */
    public void startPlayLogic() {
        if (mUrl == null || mUrl.isEmpty()) {
            mCurrentState = CURRENT_STATE_ERROR;
            if (videoAllCallBack != null) {
                videoAllCallBack.onPlayError(mUrl, mTitle, this);
            }
            return;
        }
        GSYVideoManager.instance().setCurrent(this);
        positionMs = Math.max(0, mSeekOnStart);
        mCurrentState = CURRENT_STATE_PREPAREING;
        onStateChanged();
        if (videoAllCallBack != null) {
            videoAllCallBack.onPrepared(mUrl, mTitle, this);
        }
        play();
    }

    private void play() {
        positionClock = SystemClock.elapsedRealtime();
        mCurrentState = CURRENT_STATE_PLAYING;
        onStateChanged();
        removeCallbacks(progressTick);
        post(progressTick);
    }

    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            positionMs = getCurrentPositionWhenPlaying();
            mCurrentState = CURRENT_STATE_PAUSE;
            removeCallbacks(progressTick);
            onStateChanged();
        }
    }

    public void onVideoResume() {
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            play();
        }
    }

    /** Position in ms: the start position plus the time spent playing. */
    public int getCurrentPositionWhenPlaying() {
        long pos = positionMs;
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            pos += SystemClock.elapsedRealtime() - positionClock;
        }
        if (mDuration > 0 && pos >= mDuration) {
            pos = mDuration;
        }
        return (int) pos;
    }

    /** Stops playing and forgets the position. */
    public void release() {
        removeCallbacks(progressTick);
        mCurrentState = CURRENT_STATE_NORMAL;
        positionMs = 0;
        GSYVideoManager.instance().clearCurrent(this);
        onStateChanged();
    }

    /** For the views that show the state. */
    protected void onStateChanged() {
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(progressTick);
        super.onDetachedFromWindow();
    }
}
