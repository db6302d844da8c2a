/*
 * Records microphone audio as AMR-NB into a file under cacheDir, named by the caller. start makes
 * the directory, tears down any recorder still held, then builds and starts a new one; stop ends
 * it; getVolume polls the live recorder. All three share the recorder field, and start and stop
 * share the recording flag, which stop clears only after a delay.
 */
package com.ralvilin.doctor.task.audio;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records AMR voice clips into the external cache directory.
 */
public class VoiceRecorder {

    private static Logger logger = LoggerFactory.getLogger(VoiceRecorder.class);

    public final String cacheDir = Environment.getExternalStorageDirectory() + "/ml_home/armCache/";

    private MediaRecorder recorder = null;

    private double amplitude = 0.0D;

    /**
     * Set to true only after a recorder has started; stop acts only while it is true.
     */
    private boolean recording = false;

    public synchronized void stop() {
        logger.debug("Stop play.");
        try {
            if (recorder != null && recording) {
                recorder.stop();
                recorder.release();
                recorder = null;

                // new Handler() binds to the calling thread's Looper, so stop must run on a thread
                // that has one. The flag is cleared 500 ms later only if no new recorder exists by
                // then, so a start within that window keeps it true.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recorder == null) {
                            recording = false;
                        }
                    }
                }, 500);
            }
        } catch (Exception e) {
            if (recorder != null) {
                recorder.release();
                recorder = null;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recorder == null) {
                            recording = false;
                        }
                    }
                }, 500);
            }
        }
    }

    public void start(String name) {
        logger.debug("Start play.Name is {}.", name);
        String status = Environment.getExternalStorageState();
        // If storage is not mounted, the call returns without recording and without any signal to
        // the caller.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(cacheDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            try {
                // A recorder still open is stopped first; if stopping throws, it is released and
                // the reference is dropped so a new one can be made.
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                }
            } catch (Exception e) {
                logger.error("Exception", e);
                if (recorder != null) {
                    recorder.release();
                }
                recorder = null;
            }

            try {
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(cacheDir + name);
                recorder.prepare();
                recorder.start();
                amplitude = 0.0D;

                recording = true;
            } catch (Exception e) {
                logger.error("Exception", e);
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            }
        }
    }


    public double getVolume() {
        // getMaxAmplitude gives the peak since its previous call, so each poll covers the time
        // since the last one; a peak of 5400 yields 2.0.
        return recorder != null ? (double) recorder.getMaxAmplitude() / 2700D : 0.0D;
    }


}
