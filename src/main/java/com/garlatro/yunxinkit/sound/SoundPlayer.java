/*
 * Plays call sounds on the voice-call stream: the ring loops until stopped and the hangup tone
 * plays once. play records the event and the loop flag. loadSound then calls prepare, which stops
 * any earlier sound, builds the SoundPool and speaker routing on first use and registers
 * AudioRouteReceiver. The load finishes asynchronously, and loadListener starts playback. Nothing
 * loads unless the ringer is in normal mode, and while registered the receiver reroutes audio on
 * headset changes and replays the current event when the ringer mode changes.
 */
package com.garlatro.yunxinkit.sound;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.garlatro.yunxinkit.R;
import com.garlatro.yunxinkit.avchat.YunXinManager;

public class SoundPlayer {

    private static SoundPlayer instance = null;
    private SoundEvent soundEvent;
    private SoundPool soundPool;
    private AudioManager audioManager;
    /**
     * Zero means no stream is playing; stop resets it.
     */
    private int playStreamId;
    /**
     * Zero means no sample is loaded, which also makes loadListener skip playback.
     */
    private int loadedSoundId;
    private boolean looping;
    private AudioRouteReceiver audioReceiver;
    private boolean receiverRegistered = false;
    /**
     * Stays -1 until the first prepare creates the pool; the receiver ignores ringer changes while
     * it is -1.
     */
    private int lastRingerMode = -1;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            synchronized (SoundPlayer.class) {
                if (instance == null) {
                    instance = new SoundPlayer();
                }
            }
        }
        return instance;
    }

    private SoundPlayer() {
        audioManager = (AudioManager) YunXinManager.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 加载声音到SoundPool
     */
    private void loadSound(int rawResId) {
        prepare();
        // In silent or vibrate mode nothing loads, loadedSoundId stays 0 from stop, and no sound
        // plays.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            loadedSoundId = soundPool.load(YunXinManager.getContext(), rawResId, 1);
        }
    }

    /**
     * 注册或注销声音状态变化的广播
     */
    private void setReceiverEnabled(boolean enabled) {
        if (audioReceiver == null) {
            audioReceiver = new AudioRouteReceiver();
        }
        if (enabled) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            YunXinManager.getContext().registerReceiver(audioReceiver, filter);
        } else {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // printed and the flag is still cleared.
            try {
                YunXinManager.getContext().unregisterReceiver(audioReceiver);
            } catch (Exception x) {
                x.printStackTrace();
            }
            receiverRegistered = false;
        }
    }

    /**
     * 播放状态复位
     */
    private void prepare() {
        stop();
        // The pool is never released, so routing and lastRingerMode are set only on the first
        // prepare; later changes arrive through the receiver.
        if (soundPool == null) {
            audioManager = (AudioManager) YunXinManager.getContext().getSystemService(Context.AUDIO_SERVICE);
            lastRingerMode = audioManager.getRingerMode();
            if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn()) {
                audioManager.setSpeakerphoneOn(false);
            } else {
                audioManager.setSpeakerphoneOn(true);
            }
            soundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
            soundPool.setOnLoadCompleteListener(loadListener);
        }
        setReceiverEnabled(true);
    }

    SoundPool.OnLoadCompleteListener loadListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool pool, int sampleId, int status) {
            // Status 0 means the load succeeded; a completion that arrives after stop has reset
            // loadedSoundId to 0 is ignored.
            if (loadedSoundId != 0 && status == 0) {
                int ringerMode = audioManager.getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    // A loop value of -1 repeats until stop, and 0 plays once.
                    playStreamId = soundPool.play(loadedSoundId, volume, volume, 1, looping ? -1 : 0, 1.0f);
                }
            }
        }
    };


    /**
     * 广播接收者
     */
    private class AudioRouteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {
                // For example, switching from normal to silent replays the event: its prepare
                // stops the sound and its load is skipped. Switching back to normal loads the
                // sound and plays it again.
                if (lastRingerMode != -1 && lastRingerMode != audioManager.getRingerMode()) {
                    lastRingerMode = audioManager.getRingerMode();
                    play(soundEvent);
                }
            }
            //有线耳机插拔的广播
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // State 0 turns the speaker on and state 1 turns it off; a missing extra or any
                // other value leaves routing alone.
                if (intent.hasExtra("state")) {
                    if (intent.getIntExtra("state", 0) == 0) {
                        //有线耳机没有插入
                        Log.d("SoundPlayer", "有线耳机拔出");
                        audioManager.setSpeakerphoneOn(true);
                    } else if (intent.getIntExtra("state", 0) == 1) {
                        //有线耳机已接入
                        Log.d("SoundPlayer", "有线耳机插插插入");
                        audioManager.setSpeakerphoneOn(false);
                    }
                }
            }
            //蓝牙耳机连接状态改变的广播
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Reads the adapter's headset profile state rather than the intent's extras:
                // connected turns the speaker off, and anything else turns it on.
                if (BluetoothProfile.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)) {
                    Log.d("SoundPlayer", "蓝牙耳机拔出");
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    Log.d("SoundPlayer", "蓝牙耳机插插插入");
                    audioManager.setSpeakerphoneOn(true);
                }
            }
        }
    }


    /**
     * 播放声音
     *
     * @param se       声音类型
     */
    public synchronized void play(SoundEvent se) {
        int resId = 0;
        soundEvent = se;
        switch (se) {
            case RING:
                resId = R.raw.avchat_ringing;
                looping = true;
                break;
            case HANGUP:
                resId = R.raw.avchat_hangup;
                looping = false;
                break;
        }

        if (resId != 0) {
            loadSound(resId);
        }
        // The hangup tone still loads and plays, but with the receiver gone, later headset or
        // ringer changes no longer reroute or replay it.
        if (se == SoundEvent.HANGUP && receiverRegistered) {
            setReceiverEnabled(false);
        }

    }

    /**
     * 停止播放
     */
    public void stop() {
        if (soundPool != null) {
            if (playStreamId != 0) {
                soundPool.stop(playStreamId);
                playStreamId = 0;
            }

            // Unloading drops the sample, so the next play reloads its resource; the pool itself
            // is kept.
            if (loadedSoundId != 0) {
                soundPool.unload(loadedSoundId);
                loadedSoundId = 0;
            }
        }
        if (receiverRegistered) {
            setReceiverEnabled(false);
        }
    }

    /**
     * 增大通话音量
     */
    public void increaseVolume() {
        // For example, index 5 is set to 6, and FLAG_SHOW_UI shows the system volume panel. Uses
        // the AudioManager from the constructor, so it works before any play.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume + 1, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * 减小通话音量
     */
    public void decreaseVolume() {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume - 1, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * 事件类型
     */
    public enum SoundEvent {
        RING,   //响铃
        HANGUP,  //挂断
    }

}
