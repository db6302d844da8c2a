/*
 * Implements press-and-hold audio recording. A press starts a MediaRecorder through the nested
 * AudioRecorder, and a CountDownTimer ticks every 200 ms to report volume and remaining time.
 * Sliding up more than 50dp marks the take as canceled, and release then cancels it, rejects one
 * under a second, or reports success. recordState goes OFF to ON on press and back to OFF on
 * release or timeout, passing through SAVING for 500 ms before success, so presses during ON or
 * SAVING start nothing. AudioRecorder owns the recorder and file and forwards each outcome to
 * abstract UI callbacks that a subclass supplies through setAudioRecorder.
 */
package net.bratetra.heart_disease.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.File;

import net.bratetra.heart_disease.utils.Dir;
import net.bratetra.heart_disease.utils.Utils;

/**
 * 按住录音的按钮，录音流程的各个状态通过AudioRecorder回调
 */
public class RecordButton extends Button {
    /**
     * Three minutes; both the button's timer and MediaRecorder.setMaxDuration use this limit.
     */
    public final static int RECORD_TIME_IN_SECOND = 3 * 60;
    /**
     * In seconds, and compared against recordTime on release.
     */
    private static final long MIN_RECORD_TIME = 1;
    private static final int RECORD_OFF = 0; // 不在录音
    private static final int RECORD_ON = 1; // 正在录音
    private static final int RECORD_SAVING = 2; // 等待保存录音
    private CountDownTimer mCountDownTimer;
    private AudioRecorder mAudioRecorder;
    private boolean isCanceled = false;
    private float downY;
    private float cancelDistance;
    private int recordState = RECORD_OFF;
    /**
     * Elapsed seconds, counted as 0.2 per timer tick rather than read from a clock.
     */
    private double recordTime = 0;

    public RecordButton(Context context) {
        super(context);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // 50dp
        cancelDistance = Utils.dip2px(context, 50);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The result of super is ignored and true is always returned, so this view receives the
        // whole gesture. Without a recorder, only the Button's default handling runs.
        super.onTouchEvent(event);
        if (mAudioRecorder != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    downY = event.getRawY();
                    if (recordState == RECORD_OFF) {
                        // 按下后，按钮状态变化为RECORD_ON;
                        recordState = RECORD_ON;
                        mAudioRecorder._start();
                        // _start clears isRecording when preparing or starting the recorder
                        // throws. The press then falls back to RECORD_OFF and no timer is created.
                        if (!mAudioRecorder.isRecording) {
                            recordState = RECORD_OFF;
                            break;
                        }

                        // 重置标记
                        isCanceled = false;
                        recordTime = 0;
                        // 180000 ms in 200 ms ticks. Each tick adds 0.2 to recordTime, so after 5
                        // ticks leftTime receives 180 - 1 = 179.
                        mCountDownTimer = new CountDownTimer(RECORD_TIME_IN_SECOND * 1000, 200) {
                            @Override
                            public void onFinish() {
                                try {
                                    mAudioRecorder.leftTime(0);
                                    recordTime = RECORD_TIME_IN_SECOND;
                                    recordState = RECORD_OFF;
                                    mAudioRecorder._success((long) Double.valueOf(recordTime).doubleValue());
                                } catch (Exception e) {
                                    Log.e("RecordButton", "onTick() returned: ",e);
                                }
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                try {
                                    recordTime = recordTime + 0.2;
                                    // 设置音量波动
                                    mAudioRecorder.loading(mAudioRecorder._getVolume());
                                    mAudioRecorder.leftTime(RECORD_TIME_IN_SECOND - (int) recordTime);
                                } catch (Exception e) {
                                    Log.e("RecordButton", "onTick() returned: ",e);
                                }
                            }
                        };
                        mCountDownTimer.start();
                    }

                    break;

                }
                case MotionEvent.ACTION_CANCEL: {
                    if (recordState == RECORD_ON) {
                        recordState = RECORD_OFF;
                        // Once recordTime has reached the limit the timer has already run out, so
                        // cancel is skipped.
                        if (recordTime < RECORD_TIME_IN_SECOND) {
                            mCountDownTimer.cancel();
                        }
                        // Passing false makes _stop release the recorder without calling
                        // MediaRecorder.stop; the file is then deleted.
                        mAudioRecorder._cancel(false);
                    }
                    setPressed(false);
                    break;

                }
                case MotionEvent.ACTION_UP: {
                    if (recordState == RECORD_ON) {
                        recordState = RECORD_OFF;
                        if (recordTime < RECORD_TIME_IN_SECOND) {
                            mCountDownTimer.cancel();
                        }
                        // isCanceled holds the result of the last ACTION_MOVE, so an up-slide that
                        // comes back within 50dp before release still saves.
                        if (isCanceled) {
                            mAudioRecorder._cancel(true);
                        } else if (recordTime < MIN_RECORD_TIME) {
                            mAudioRecorder._toShort();
                        } else {
                            // 保存录音
                            recordState = RECORD_SAVING;
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    recordState = RECORD_OFF;
                                    mAudioRecorder._success((long) Double.valueOf(recordTime).doubleValue());
                                }
                            }.sendEmptyMessageDelayed(1, 500);
                        }
                    }
                    setPressed(false);
                    break;

                }
                case MotionEvent.ACTION_MOVE: {
                    float nowY = event.getRawY();
                    // 上滑，取消录音
                    isCanceled = downY - nowY > cancelDistance;
                    setPressed(true);
                    break;

                }
            }
        }
        return true;
    }

    public void setAudioRecorder(AudioRecorder audioRecorder) {
        this.mAudioRecorder = audioRecorder;
    }

    public static abstract class AudioRecorder {
        /**
         * Recordings go under the cache directory from Dir, one file per take, named by the start
         * time in milliseconds.
         */
        private final String ARM_PATH = Dir.getCache().getAbsolutePath();
        private MediaRecorder recorder;
        private boolean isRecording = false;
        private String fileName;

        /**
         * isDelete is passed to _stop as its isCorrect flag. The file is deleted either way, and
         * cancel() notifies the UI last.
         */
        private void _cancel(boolean isDelete) {
            _stop(isDelete);
            // 取消录音后，删除生成的录音文件
            _deleteOldFile();
            cancel();
        }

        // 删除上一个录音文件
        private void _deleteOldFile() {
            new File(fileName).delete();
        }

        /**
         * MediaRecorder.getMaxAmplitude reports the peak since its previous call, so each timer
         * tick reads the peak of roughly the last 200 ms.
         */
        private double _getAmplitude() {
            if (!isRecording) {
                return 0;
            }
            return recorder.getMaxAmplitude();
        }

        /**
         * Converts peak amplitude to half a decibel figure relative to 600. Amplitude 6000 gives
         * ratio 10 and 20 dB, so 10 is returned; amplitudes up to 600 give 0.
         */
        private int _getVolume() {
            double ratio = _getAmplitude() / 600;
            int db = 0;// 分贝
            if (ratio > 1) {
                db = (int) (20 * Math.log10(ratio));
            }
            return db / 2;
        }

        private synchronized void _start() {
            // Nothing happens unless external storage is mounted; otherwise the call returns
            // without touching isRecording or fileName.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                isRecording = true;
                fileName = System.currentTimeMillis() + ".aac";
                fileName = new File(ARM_PATH, fileName).getAbsolutePath();
                try {
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setOutputFile(fileName);
                    recorder.setMaxDuration(RECORD_TIME_IN_SECOND * 1000);
                    recorder.prepare();
                    recorder.start();
                    // start() runs only after the recorder has started, so the UI is never shown a
                    // take that failed to open.
                    start();
                } catch (Exception ignore) {
                    Log.e("AudioRecorder", "_start", ignore);
                    isRecording = false;
                    if (recorder != null) {
                        recorder.release();
                    }
                }
            }
        }

        /**
         * isCorrect false skips MediaRecorder.stop and leaves only release. The stop() callback
         * runs only when nothing in the try block throws.
         */
        private synchronized void _stop(boolean isCorrect) {
            if (isRecording) {
                try {
                    if (isCorrect) {
                        recorder.stop();
                    }
                    recorder.release();
                    stop();
                } catch (Exception ignore) {
                    Log.e("AudioRecorder", "_stop", ignore);
                    recorder.release();
                }
            }
        }

        /**
         * Stopping with MediaRecorder.stop finishes the file before success receives its path.
         */
        private void _success(Long time) {
            _stop(true);
            success(time, fileName);
        }

        /**
         * The recorder is stopped before the file is deleted, and only then is the UI told.
         */
        private void _toShort() {
            _stop(true);
            _deleteOldFile();
            toShort();
        }

        public abstract void cancel();

        public abstract void hideView();

        public abstract void leftTime(int timeLeft);

        public abstract void loading(int volume);

        public abstract void start();

        public abstract void stop();

        public abstract void success(Long time, String fileName);

        public abstract void toShort();
    }
}
