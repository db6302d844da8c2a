package com.ralvilin.doctor.activity.video_player.mvp;

import com.ralvilin.doctor.base.MvpBase;

/**
 * The video player screen and its presenter. The screen does its own loading, so neither side
 * declares anything beyond the MVP base.
 */
public interface VideoPlayerContract {

    interface VideoPlayerView extends MvpBase.BaseView {
    }

    interface VideoPlayerPresenter extends MvpBase.BasePresenter<VideoPlayerView> {
    }
}
