// Stand-in for ExoPlayer r1's AudioCapabilitiesReceiver (com.google.android.exoplayer): listens for
// HDMI audio plug broadcasts and reports changed audio capabilities.
package com.google.android.exoplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context context;
    private final Listener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (!isInitialStickyBroadcast()) {
                AudioCapabilities newCaps = AudioCapabilities.getCapabilities(intent);
                if (!newCaps.equals(audioCapabilities)) {
                    audioCapabilities = newCaps;
                    listener.onAudioCapabilitiesChanged(newCaps);
                }
            }
        }
    };
    private AudioCapabilities audioCapabilities;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Starts listening; returns the capabilities now. */
    public AudioCapabilities register() {
        // This registers on every API level. The library registers only from Android 5.0 (API 21)
        // and returns the default capabilities below it.
        Intent sticky = context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        audioCapabilities = AudioCapabilities.getCapabilities(sticky);
        return audioCapabilities;
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }
}
