// Stand-in for GSYVideoPlayer's shared manager (com.shuyu.gsyvideoplayer, served by no registry):
// keeps the player options and the one player currently playing.
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import java.util.ArrayList;
import java.util.List;

public class GSYVideoManager {

    private static final GSYVideoManager INSTANCE = new GSYVideoManager();

    private final List<VideoOptionModel> optionModelList = new ArrayList<>();
    private GSYBaseVideoPlayer current;

    private GSYVideoManager() {
    }

    public static GSYVideoManager instance() {
        return INSTANCE;
    }

    public synchronized void setOptionModelList(List<VideoOptionModel> list) {
        optionModelList.clear();
        if (list != null) {
            optionModelList.addAll(list);
        }
    }

    public synchronized List<VideoOptionModel> getOptionModelList() {
        return new ArrayList<>(optionModelList);
    }

    /** Position in ms of the player now playing, 0 when none. */
    public synchronized long getCurrentPosition() {
        return current == null ? 0 : current.getCurrentPositionWhenPlaying();
    }

    synchronized GSYBaseVideoPlayer current() {
        return current;
    }

    /** Makes player the one playing; the previous one is released. */
    public void setCurrent(GSYBaseVideoPlayer player) {
        GSYBaseVideoPlayer previous;
        synchronized (this) {
            previous = current;
            current = player;
        }
        if (previous != null && previous != player) {
            previous.release();
        }
    }

    public synchronized void clearCurrent(GSYBaseVideoPlayer player) {
        if (current == player) {
            current = null;
        }
    }

    /** Stops and releases the player now playing. */
    public static void releaseAllVideos() {
        GSYBaseVideoPlayer player;
        synchronized (INSTANCE) {
            player = INSTANCE.current;
            INSTANCE.current = null;
        }
        if (player != null) {
            player.release();
        }
    }
}
