/*
 * Plays back a recorded audio file inside a confirmation dialog, where the user either sends it
 * with OK or discards it with cancel. The path and length arrive in the "data" bundle. Tapping
 * play starts the MediaPlayer on a worker thread, while a Timer posts the remaining seconds once a
 * second to timerHandler, which updates the label on the main thread. Message code 99 means stop:
 * it releases the player and restores the button and the full duration. Unless OK was pressed,
 * onDestroy deletes the audio file, so only a confirmed recording survives the dialog.
 */
package com.ralvilin.doctor.activity.discovery.view;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.utils.Utils2;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send confirm dailog.
 *
 */
public class SendConfirmDialogActivity extends BaseActivity {
    private static Logger logger =
        LoggerFactory.getLogger(SendConfirmDialogActivity.class);

    /**
     *  Audio file path.
     */
    private String audioPath;

    /**
     * Countdown time for play duration.
     */
    private Timer countdownTimer;

    /**
     * Media audio player.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Show counting time.
     */
    private TextView timeText;

    /**
     * Audio play button.
     */
    private ImageView playButton;

    /**
     * Audio original duration.
     */
    private int durationSeconds;

    /**
     * Is confirmed.
     */
    private boolean confirmed = false;

    /**
     * Reports every touch event that reaches the activity as handled.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {

        return true;
    }

    /**
     * Set on the main thread by OnPlay and cleared by timerHandler's stop message; it decides
     * whether a tap starts or stops playback.
     */
    private boolean playing = false;

    /**
     * Wall-clock millis at the moment play was tapped; the countdown is measured from here, not
     * from when the player actually starts.
     */
    private long startTime;

    private long currentTime;

    /**
     * Play an audio.
     *
     * @param path File path.
     */
    private synchronized void playAudio(String path) {

        try {
            // This method and stopAudio both synchronize on the activity, so a stop from the main
            // thread can't release the player while this worker thread is preparing it. The player
            // is created lazily because stopAudio sets it to null.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            // reset returns a reused player to the idle state, which setDataSource requires.
            mediaPlayer.reset();

            // Set data source path.
            mediaPlayer.setDataSource(path);

            // prepare blocks until the file is ready, which is why OnPlay calls this method off
            // the main thread.
            mediaPlayer.prepare();

            mediaPlayer.start();

            // Play finished listener.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });

        } catch (Exception e) {
            // A bad path or unreadable file ends here; the countdown still runs and stops on its
            // own schedule.
            logger.error("Exception", e);
        }
    }

    /**
     * Stop current audio.
     */
    private synchronized void stopAudio() {
        try {

            // The player is released and its reference dropped, whether playing or finished. If
            // no player was ever created, the exception is caught and logged.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // Destroy.
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * When the button was clicked.
     *
     * @param view Clicked view.
     */
    public void OnBtnCancel(View view) {

        logger.debug("Click button to cancel.");
        // Leaves confirmed false, so onDestroy deletes the recording.
        finish();
    }

    /**
     * Confirm and send.
     *
     * @param view Clicked view.
     */
    public void OnBtnOk(View view) {

        logger.debug("Click button to ok.");

        // Must be set before finish so that onDestroy keeps the file; the caller gets its own
        // starting intent back with RESULT_OK.
        confirmed = true;
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Play audio again.
     *
     * @param view Clicked view.
     */
    public void OnPlay(View view) {

        logger.debug("Play status is {}.", playing);

        // A second tap does not pause. It sends the stop message, which releases the player, so
        // the next tap replays from the start.
        if (!playing) {

            startTime = System.currentTimeMillis();

            playing = true;

            //Play in new thread.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    playAudio(audioPath);
                }
            }).start();

            playButton.setImageResource(R.drawable.btn_pause);

            // Refresh time UI.
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {

                    currentTime = System.currentTimeMillis();

                    // Whole seconds elapsed, truncated. With durationSeconds 5, after 2.4 s this
                    // is 2 and the label shows 3''; the stop message goes out only once 6 s have
                    // passed and timeSecond exceeds 5.
                    int timeSecond = (int) ((currentTime - startTime) / 1000);

                    if (timeSecond > durationSeconds) {

                        if (countdownTimer != null) {
                            // The timer is cancelled from inside its own task so that no further
                            // ticks are posted after the stop message.
                            countdownTimer.cancel();
                            countdownTimer = null;
                        }

                        timerHandler.sendEmptyMessage(99);

                    } else {

                        timerHandler.sendEmptyMessage(durationSeconds - timeSecond);
                    }
                }
            };

            countdownTimer = new Timer();
            // The first tick runs immediately and then every 1000 ms on the Timer's own thread, so
            // all UI work has to pass through the handler.
            countdownTimer.schedule(timerTask, 0, 1000);

        } else {

            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }

            // Routes the stop through the handler so that playing, the player and the views are
            // all reset in one place on the main thread.
            timerHandler.sendEmptyMessage(99);
        }
    }

    /**
     * Refresh count down time.
     */
    private Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // Any other what value is taken as the number of seconds remaining.
            if (msg.what == 99) {

                playing = false;

                stopAudio();

                playButton.setImageResource(R.drawable.btn_play);

                timeText.setText(durationSeconds + "''");

            } else {
                timeText.setText(msg.what + "''");
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_send_confirm;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    public void finish() {
        super.finish();

        // Applied after super.finish so the exit uses the same animation pair as the entrance in
        // onCreate.
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is swallowed, so the dialog can only be left through the cancel or OK button.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void releaseResources() {

    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(com.ralvilin.doctor.R.anim.menu_in, com.ralvilin.doctor.R.anim.menu_out);

        playButton = (ImageView) findViewById(R.id.imgPlay);
        timeText = (TextView) findViewById(R.id.txtTime);

        Intent intent = getIntent();

        // Without the bundle, audioPath stays null and durationSeconds stays 0.
        Bundle data = intent.getBundleExtra("data");
        if (data != null) {
            audioPath = data.getString("path");
            durationSeconds = data.getInt("time");

            timeText.setText(durationSeconds + "''");
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // Drops queued countdown messages so the handler can't touch the views or the player after
        // destruction.
        timerHandler.removeCallbacksAndMessages(null);

        // Stop audio play.
        stopAudio();

        // A cancelled dialog, or one closed any other way, discards the recording.
        if (!confirmed) {
            Utils2.deleteFile(audioPath);
        }
    }
}
