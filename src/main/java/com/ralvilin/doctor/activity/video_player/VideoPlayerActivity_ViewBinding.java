package com.ralvilin.doctor.activity.video_player;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * Binds VideoPlayerActivity's player view.
 * Every lookup is required: a missing id or a wrong widget type throws while the activity starts.
 * The quoted field names only appear in that exception message.
 */
public class VideoPlayerActivity_ViewBinding implements Unbinder {
    private VideoPlayerActivity target;

    public VideoPlayerActivity_ViewBinding(VideoPlayerActivity target, View source) {
        this.target = target;

        target.videoPlayer = Utils.findRequiredViewAsType(source, R.id.videoPlayer, "field 'videoPlayer'", StandardGSYVideoPlayer.class);
    }

    @Override
    public void unbind() {
        VideoPlayerActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.videoPlayer = null;
    }
}
