/*
 * Plays one video whose address comes from the launching Intent's "videoUrl" extra, titled with
 * its "name" extra, in a full-screen player with its own back button. BaseActivity.onCreate sets
 * the layout and binds views first. initVideoPlayer then configures the player and starts
 * playback. The pause, resume and destroy callbacks pass the activity lifecycle on to the player
 * and release it.
 */
package com.ralvilin.doctor.activity.video_player;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.base.BaseActivity;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class VideoPlayerActivity extends BaseActivity {
    @BindView(R.id.videoPlayer)
    StandardGSYVideoPlayer videoPlayer;

    OrientationUtils orientationUtils;

    private void initVideoPlayer() {

        // ButterKnife has already bound this field in BaseActivity.onCreate; the lookup uses the
        // same id in the same content view.
        videoPlayer = (StandardGSYVideoPlayer) findViewById(R.id.videoPlayer);

        String URL = getIntent().getStringExtra("videoUrl");

        // A null or empty address returns before any setup, so orientationUtils stays null;
        // onDestroy checks for null before releasing it.
        if (URL == null) return;
        if (URL.equals("")) return;

        videoPlayer.setUp(URL, true, getIntent().getStringExtra("name"));

        //增加封面
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        videoPlayer.setAutoFullWithSize(true);

        videoPlayer.setNeedShowWifiTip(true);

        videoPlayer.setThumbImageView(imageView);

        videoPlayer.getTitleTextView().setVisibility(View.VISIBLE);

        videoPlayer.getBackButton().setVisibility(View.VISIBLE);

        //设置旋转
        orientationUtils = new OrientationUtils(VideoPlayerActivity.this, videoPlayer);
        orientationUtils.resolveByClick();

        //设置全屏
        videoPlayer.startWindowFullscreen(VideoPlayerActivity.this, true, true);

        // The player is already switched to full screen, so its own full-screen toggle is hidden.
        videoPlayer.getFullscreenButton().setVisibility(View.GONE);

        //是否可以滑动调整
        videoPlayer.setIsTouchWiget(true);

        //设置返回按键功能
        videoPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Playback starts only after the title, thumbnail, orientation and full-screen options
        // above are set.
        videoPlayer.startPlayLogic();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_video_player_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVideoPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player pauses and resumes along with the activity, so it does not keep playing while
        // hidden.
        videoPlayer.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.onVideoResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release goes through the shared GSYVideoManager rather than the view, and the
        // orientation listener is dropped after it.
        GSYVideoManager.releaseAllVideos();
        if (orientationUtils != null) orientationUtils.releaseListener();
    }
}
