package net.bratetra.heart_disease.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import net.bratetra.heart_disease.app.App;

/**
 * Plays voice messages (a URL or a local file path) one at a time for the screens bound to it.
 * The listener of the message being played hears play() when playback starts and stop() when it
 * ends, fails or is stopped.
 */
public class AudioService extends Service {
    private static final String TAG = "AudioService";

    private final AudioBinder mBinder = new AudioBinder();
    private MediaPlayer mPlayer;
    private AudioMessage mCurrent;

    @Override
    public void onCreate() {
        super.onCreate();
        App.init(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopPlay(true);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        stopPlay(true);
        super.onDestroy();
    }

    /**
     * Playing the message that is playing now stops it instead. Any other message stops the
     * current one (its listener hears stop) and starts from the beginning.
     */
    private void play(final AudioMessage message) {
        if (mCurrent != null && mCurrent.hashId == message.hashId) {
            stopPlay(true);
            return;
        }
        stopPlay(true);
        mCurrent = message;
        final MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(message.url);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mPlayer != player) {
                        return;
                    }
                    mp.start();
                    if (message.mListener != null) {
                        message.mListener.play();
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mPlayer == player) {
                        stopPlay(true);
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "play error " + what + "," + extra + ": " + message.url);
                    if (mPlayer == player) {
                        stopPlay(true);
                    }
                    return true;
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "play", e);
            stopPlay(true);
        }
    }

    /**
     * Releases the player. With notify the listener of the message that was playing hears stop().
     */
    private void stopPlay(boolean notify) {
        MediaPlayer player = mPlayer;
        AudioMessage current = mCurrent;
        mPlayer = null;
        mCurrent = null;
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop", e);
            }
            player.release();
        }
        if (notify && current != null && current.mListener != null) {
            current.mListener.stop();
        }
    }

    public class AudioBinder extends Binder {
        public void play(AudioMessage message) {
            AudioService.this.play(message);
        }

        public void stop(boolean notify) {
            stopPlay(notify);
        }
    }

    /**
     * Told when its message starts and stops playing.
     */
    public interface AudioListener {
        void play();

        void stop();
    }

    /**
     * One message to play: url is a URL or a local path, hashId tells messages apart.
     */
    public static class AudioMessage {
        public String url;
        public AudioListener mListener;
        public long hashId;
    }
}
