/*
 * Connects a RecordButton to the recording dialog views. Its anonymous AudioRecorder turns
 * recorder callbacks into text, visibility changes and EventBus Volume events for the VolumeView,
 * and keeps the finished file path and length. After a successful take, clicks on play, stop, send
 * and close go through onClick to the caller's RecordButtonAction. The AudioService listener
 * methods play and stop, together with playTimer, keep the play/stop icons and time display in
 * step with playback.
 */
package net.bratetra.heart_disease.widget;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.model.Volume;
import net.bratetra.heart_disease.service.AudioService;
import net.bratetra.heart_disease.view.VolumeView;

import org.greenrobot.eventbus.EventBus;

public class RecordButtonWrapper implements View.OnClickListener, AudioService.AudioListener {
  private final static String TAG = "RecordButtonWrapper";
  private View mView;
  private TextView txtVoiceTip;
  private TextView txtTip;
  private RecordButton mRecordButton;
  private RecordButtonAction mAction;
  private ImageView imgClose;
  private VolumeView imgVolume;
  private ImageView imgPlay;
  private ImageView imgStop;
  private TextView txtSend;
  private TextView txtTime;
  private LinearLayout layoutRecordDialog;
  private Activity mActivity;
  private String mFileName;
  private long mLength;
  private CountDownTimer playTimer;
  /**
   * Volume(-1) is the VolumeView reset event, posted on start, stop and too-short takes to clear
   * the old bars.
   */
  private RecordButton.AudioRecorder mAudioRecorder = new RecordButton.AudioRecorder() {
    @Override
    public void cancel() {
      hideView();
    }

    @Override
    public void hideView() {
      txtVoiceTip.setText("按住说话");
      layoutRecordDialog.setVisibility(View.GONE);
    }

    @Override
    public void leftTime(int timeLeft) {
      // timeLeft counts remaining seconds, so this shows the elapsed time: timeLeft 5 gives 175,
      // shown as "2:55". Below 10 seconds the tip switches to a countdown.
      txtTime.setText(getTimeString(RecordButton.RECORD_TIME_IN_SECOND - timeLeft));
      if (timeLeft < 10) {
        txtTip.setText("还可以录制" + timeLeft + "秒");
      }
    }

    @Override
    public void loading(int volume) {
      EventBus.getDefault().post(new Volume(volume));
    }

    @Override
    public void start() {
      layoutRecordDialog.setVisibility(View.VISIBLE);
      imgVolume.setVisibility(View.VISIBLE);
      txtTip.setText("向上滑动取消录音");
      txtVoiceTip.setText("按住说话");

      EventBus.getDefault().post(new Volume(-1));

      imgPlay.setVisibility(View.GONE);
      imgStop.setVisibility(View.GONE);
      txtSend.setVisibility(View.GONE);
    }

    @Override
    public void stop() {
      txtTip.setText("录音已完成");
      EventBus.getDefault().post(new Volume(-1));
    }

    @Override
    public void success(Long time, String fileName) {
      txtVoiceTip.setText("取消重录");
      imgVolume.setVisibility(View.INVISIBLE);

      imgPlay.setVisibility(View.VISIBLE);
      txtSend.setVisibility(View.VISIBLE);

      // Play and send read these two fields later; time is in whole seconds.
      mFileName = fileName;
      mLength = time;
    }

    @Override
    public void toShort() {
      txtTip.setText("录音时间太短");
      EventBus.getDefault().post(new Volume(-1));
      // The one-second delay keeps the too-short tip visible before the dialog is hidden.
      new Handler() {
        @Override
        public void handleMessage(Message msg) {
          hideView();
        }
      }.sendEmptyMessageDelayed(1, 1000);
    }
  };


  public RecordButtonWrapper(View view, TextView txtVoiceTip, RecordButton mRecordButton,
                             RecordButtonAction mAction, Activity mActivity) {
    // mAction is required because the play, stop and send clicks are forwarded to it.
    if (mAction == null) {
      throw new NullPointerException("action is must not null");
    }
    this.mView = view;
    this.txtVoiceTip = txtVoiceTip;
    this.mRecordButton = mRecordButton;
    this.mAction = mAction;
    this.mActivity = mActivity;
    initView();
  }

  /**
   * Formats seconds as m:ss, so 7 gives "0:07", 45 gives "0:45" and 125 gives "2:05".
   */
  private String getTimeString(int second) {
    if (second < 10) {
      return "0:0" + second;
    } else if (second < 60) {
      return "0:" + second;
    } else {
      return (second / 60) + ":" + (second % 60 < 10 ? "0" : "") + (second % 60);
    }
  }

  private void initView() {
    layoutRecordDialog = (LinearLayout) mView.findViewById(R.id.layoutRecordDialog);
    imgClose = (ImageView) mView.findViewById(R.id.imgClose);
    imgVolume = (VolumeView) mView.findViewById(R.id.imgVolume);
    imgPlay = (ImageView) mView.findViewById(R.id.imgPlay);
    imgStop = (ImageView) mView.findViewById(R.id.imgStop);
    txtSend = (TextView) mView.findViewById(R.id.txtSend);
    txtTip = (TextView) mView.findViewById(R.id.txtTip);
    txtTime = (TextView) mView.findViewById(R.id.txtTime);
    // This lookup replaces the txtVoiceTip passed to the constructor with the one found inside
    // mView.
    txtVoiceTip = (TextView) mView.findViewById(R.id.txtVoiceTip);
    mRecordButton.setAudioRecorder(mAudioRecorder);

    imgPlay.setOnClickListener(this);
    imgStop.setOnClickListener(this);
    txtSend.setOnClickListener(this);
    imgClose.setOnClickListener(this);
  }

  public LinearLayout getRecordDialog() {
    return layoutRecordDialog;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.imgPlay) {
      // The display timer starts before playback is requested. It is cancelled through the
      // listener's stop().
      setTimer();
      imgPlay.setVisibility(View.GONE);
      imgStop.setVisibility(View.VISIBLE);
      mAction.play(mFileName, this);
    } else if (v.getId() == R.id.imgStop) {
      imgPlay.setVisibility(View.VISIBLE);
      imgStop.setVisibility(View.GONE);
      mAction.stop();
    } else if (v.getId() == R.id.txtSend) {
      // The length is narrowed to int seconds for the action.
      mAction.send(mFileName, (int)mLength);
      txtVoiceTip.setText("按住说话");
    } else if (v.getId() == R.id.imgClose) {
      txtVoiceTip.setText("按住说话");
      layoutRecordDialog.setVisibility(View.GONE);
    }
  }


  @Override
  public void play() {
    imgPlay.setVisibility(View.GONE);
    imgStop.setVisibility(View.VISIBLE);
  }

  public interface RecordButtonAction {
    // play
    void play(String filePath, AudioService.AudioListener listener);

    // upload
    void send(String filePath, int length);

    void stop();
  }

  public void setTimer() {
    // Counts down mLength seconds in 200 ms ticks and shows whole remaining seconds, so 4300 ms
    // left shows "0:04". When it finishes it restores the full length and the play icon.
    playTimer = new CountDownTimer(mLength * 1000, 200) {
      @Override
      public void onFinish() {
        txtTime.setText(getTimeString((int)mLength));
        imgPlay.setVisibility(View.VISIBLE);
        imgStop.setVisibility(View.GONE);
      }

      @Override
      public void onTick(long millisUntilFinished) {
        txtTime.setText(getTimeString((int) millisUntilFinished / 1000));
      }
    }.start();
  }

  @Override
  public void stop() {
    // playTimer is set only by setTimer, so this needs playback to have been started from onClick
    // first.
    playTimer.cancel();
    imgPlay.setVisibility(View.VISIBLE);
    imgStop.setVisibility(View.GONE);
  }
}
