package com.ralvilin.doctor.activity.video_player.mvp;

/**
 * Holds the player screen while it is attached; the screen asks nothing of it.
 */
public class VideoPlayerPresenterImpl implements VideoPlayerContract.VideoPlayerPresenter {

    private VideoPlayerContract.VideoPlayerView view;

    @Override
    public void attachView(VideoPlayerContract.VideoPlayerView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }
}
