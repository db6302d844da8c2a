/*
 * Shows a confirmation screen for a consultation's diagnosis advice and submits it. onCreate reads
 * the cached advice text, transfer-hospital flag and voice-note list from SharedPreferences, using
 * keys built from the consultation id. It also fills a ListView of playable voice rows and shows
 * the stored signature image. A completed slide on the commit button leads from onTouchEvent to
 * uploadAdvice, which sends the text, flags, voice files and their durations through
 * CommentUploadTask. Result handlers either finish with a result bundle or forward error codes to
 * messageHandler. Voice playback shares the MediaPlayer, playing flag and playingView between the
 * row click listener, playMusic, stopMusic and stopHandler.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationAttachment;
import com.ralvilin.doctor.ctrl.SlidingButton;
import com.ralvilin.doctor.ctrl.shimmer.ShimmerTextView;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.task.upload.CommentUploadTask;
import com.ralvilin.doctor.utils.Utils2;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosisAdviceConfirmActivity extends BaseActivity {

    /**
     * Both come from the "data" bundle of the launching intent. A type of "words" changes the
     * title and adds "addition"="true" to the upload.
     */
    private String consultationId, type;
    private SharedPreferences preferences;
    /**
     * Read from the "<id>_check" preference; it shows checkLayout and is sent as the
     * "transferHospital" parameter.
     */
    private boolean transferHospital;
    private LinearLayout voicesLayout, checkLayout, slideCommitLayout;
    private ShimmerFrameLayout shimmerContainer;
    private SlidingButton commitButton;
    private TextView adviceText, rewriteText;
    private ImageView signatureView;
    private ListView listView;
    /**
     * Keyed by the attachment's size value, which holds the cached "id". Insertion order is kept,
     * so the file paths and the audioTime list built in uploadAdvice come out in the same order as
     * the cache.
     */
    private Map<Long, ConsultationAttachment> selectedVoices;
    private ContentListAdapter adapter;
    /**
     * Animated icon of the row now playing; its tag holds that row's local path, and "" once it is
     * reset.
     */
    private ImageView playingView;
    private MediaPlayer mediaPlayer;
    /**
     * Set by playMusic and cleared by stopMusic and stopHandler; a row click checks it to decide
     * whether to stop the current playback first.
     */
    private boolean playing = false;
    private static Logger logger = LoggerFactory.getLogger(DiagnosisAdviceConfirmActivity.class);
    private ShimmerTextView shimmerText;

    /**
     * Closes this screen when an "action_refresh_sign" broadcast arrives; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());

            if (intent.getAction().equals("action_refresh_sign")) {
                finish();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.ml_advice_confirm;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Nothing to release here; the receiver and player are released in onDestroy.
     */
    @Override
    protected void releaseResources() {

    }

    /**
     * Returns the title shimmer view looked up in onCreate, so it is null before onCreate has run.
     */
    @Override
    public ShimmerTextView getTitleShimmer() {
        return shimmerText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Per-consultation cache: the advice text is stored under the id itself, the transfer flag
        // under "<id>_check" and a JSON array of voices under "<id>_voices".
        preferences = getSharedPreferences( "user_info", Context.MODE_PRIVATE );

        LinearLayout backView = findViewById(R.id.llBack);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_refresh_sign");
        // Registered before any early exit so that the unconditional unregisterReceiver in
        // onDestroy has a matching registration.
        registerReceiver(refreshReceiver, filter);

        voicesLayout = findViewById(R.id.llVoices);
        checkLayout = findViewById(R.id.llChk);
        signatureView = findViewById(R.id.imgSignature);
        slideCommitLayout = findViewById(R.id.llSlideCommit);
        commitButton = findViewById(R.id.sbtnCommit);
        // Gives the sliding button a reference to this activity; the slide itself is fed to it
        // through onTouchEvent.
        commitButton.setAdviceActivity(this);
        adviceText = findViewById(R.id.txtAdvices);
        rewriteText = findViewById(R.id.txtReWrite);
        rewriteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                logger.debug("Rewrite.");
                // Opens the signature screen so the doctor can sign again.
                startActivity(new Intent(DiagnosisAdviceConfirmActivity.this ,SignatureActivity.class));
            }
        });

        shimmerContainer = findViewById( R.id.shimmer_view_container );
        // Shimmer runs at 0.1 base alpha with a 1200 ms cycle, starting as soon as the screen is
        // built.
        shimmerContainer.setBaseAlpha(0.1f);
        shimmerContainer.setDuration(1200);
        shimmerContainer.startShimmerAnimation();
        shimmerText = findViewById(R.id.shimmer_tv);

        selectedVoices = new LinkedHashMap<>();
        adapter = new ContentListAdapter();

        listView = findViewById(R.id.lstItem);
        listView.setAdapter(adapter);

        // Without the "data" bundle none of the cached content, voices or signature is loaded, and
        // consultationId and type stay null.
        Bundle bundle = getIntent().getBundleExtra("data");
        if(bundle != null) {
            consultationId = bundle.getString("id");
            type = bundle.getString("type");
            if("words".equals(type)) {
                super.setActionBarTitle(getString(R.string.title_append_consultation_advices));
            }
            // Defaults to an empty string when no advice has been cached for this consultation.
            String advices = preferences.getString(consultationId, "");
            adviceText.setText(advices);

            transferHospital = preferences.getBoolean(consultationId + "_check", false);
            if(transferHospital) {
                checkLayout.setVisibility(View.VISIBLE);
            }

            // An empty string means no cached voices, and the parse is skipped.
            String voices = preferences.getString(consultationId + "_voices", "");
            try {

                if(voices.length() > 0) {
                    logger.debug("Cache voices is {}.", voices);
                    JSONArray array = new JSONArray(voices);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.optJSONObject(i);
                        if (json != null) {
                            String localPath = json.optString("localPath");
                            // Entries with a missing or empty path, or whose file no longer
                            // exists, are silently dropped.
                            if (localPath != null && localPath.length() > 0 && Utils2.isFileExists(localPath)) {
                                ConsultationAttachment attachment = new ConsultationAttachment();
                                // The cached "id" is stored through setSize and "time" through
                                // setType; the rest of the class reads them back under those
                                // names.
                                attachment.setSize(json.optLong("id")).setLocalPath(localPath).setType(json.optInt("time"));

                                // The same attachment goes into the upload map and the display
                                // adapter.
                                selectedVoices.put(attachment.getSize(), attachment);
                                adapter.addVoice(attachment);
                            }
                        }
                    }
                    // Refreshed once after the loop instead of after each add.
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {

                // A malformed array is logged; the voices added before the bad entry stay in both
                // the map and the list.
                logger.error("Exception", e);
            }

            // The voice section is shown only when at least one cached file survived the existence
            // check.
            if(selectedVoices.size() == 0) {
                voicesLayout.setVisibility(View.GONE);
            }
            else {
                voicesLayout.setVisibility(View.VISIBLE);
            }

            // The signature bitmap is read from the app's internal file when it exists; otherwise
            // the image view is left as laid out.
            if (Utils2.isInternalFileExists(this, "doctor_name.png")) { // 已存在签名文件
                try {
                    signatureView.setImageBitmap(Utils2.decodeInternalFile(this, "doctor_name.png"));
                } catch (FileNotFoundException e1) {
                    logger.error("FileNotFoundException.", e1);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(refreshReceiver);
        // Also releases the MediaPlayer so playback does not outlive the screen.
        stopMusic();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every touch on the activity goes to the sliding button; the upload starts only on the
        // event for which handleSlide reports a completed slide.
        if(commitButton.handleSlide(event)) { // 滑动完成
            logger.debug( "Slide commit." );
            uploadAdvice(adviceText.getText().toString());
        }

        return super.onTouchEvent( event );
    }

    private void uploadAdvice(String advice) {

        // The advice, signature URL and transfer flag are always sent; "addition" and "audioTime"
        // are added only in some cases.
        Map<String, String> params = new HashMap<>();
        params.put("consultationId", consultationId);
        params.put("advice", advice);
        params.put("sign", Utils2.getSignatureUrl( this ));
        params.put("transferHospital", String.valueOf(transferHospital));

        if("words".equals(type)) { // 文字咨询追问
            params.put("addition", "true");
        }

        // Handlers made with the no-arg constructor bind to the calling thread's looper. This
        // method runs from onTouchEvent, so the task's messages are handled on the UI thread.
        Handler progressHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                if(bundle != null) {
                    logger.debug("开始上传: {}.", bundle.getString("progress"));
                }
            }
        };

        // On success the original "data" bundle is returned with success=true under RESULT_OK, and
        // the screen closes.
        Handler successHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                logger.debug("Upload end.");

                try {
                    Bundle bundle = getIntent().getBundleExtra("data");
                    bundle.putBoolean("success", true);
                    getIntent().putExtra("data", bundle);
                    DiagnosisAdviceConfirmActivity.this.setResult(Activity.RESULT_OK, getIntent());
                    finish();
                } catch (Exception e) {
                    // If the result cannot be built, for example when the intent has no "data"
                    // bundle, only the progress dialog is closed and the screen stays open.
                    logger.error("Exception", e);
                    dismissProgressDialog();
                }
            }
        };

        Handler errorHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                logger.error("Upload error.Status is {}.", msg.what);

                try {
                    // An offline device posts message 1003 to messageHandler before the status
                    // code is examined, so both paths can run for one error.
                    if(!KyUtils.networkStatusOK(DiagnosisAdviceConfirmActivity.this)) {
                        logger.error("Http network error.");
                        messageHandler.sendEmptyMessage(1003);
                    }

                    // Status 4001 closes the screen with success=false, still under RESULT_OK. The
                    // caller must read the "success" flag rather than the result code.
                    if(msg.what == 4001) {

                        logger.debug("Click update application.");
                        Bundle bundle = getIntent().getBundleExtra("data");
                        bundle.putBoolean("success", false);
                        getIntent().putExtra("data", bundle);
                        DiagnosisAdviceConfirmActivity.this.setResult(Activity.RESULT_OK, getIntent());
                        finish();
                    }
                    else if(msg.what != 0) {
                        // Any other non-zero status is passed on to messageHandler unchanged;
                        // status 0 produces no message.
                        messageHandler.sendEmptyMessage(msg.what);
                    }

                } catch (Exception e) {
                    logger.error("Exception", e);
                    dismissProgressDialog();
                }
            }
        };

        // Stays empty when there are no voices, so the task receives an empty path list and no
        // "audioTime" parameter.
        List<String> paths = new ArrayList<>();
        if(selectedVoices.size() > 0) {

            String timeIds = "";
            Iterator<ConsultationAttachment> iterator = selectedVoices.values().iterator();
            while(iterator.hasNext())
            {
                ConsultationAttachment attachment = iterator.next();
                paths.add(attachment.getLocalPath());

                // Durations are joined with a trailing comma that is cut off below. For example,
                // values 3 and 12 give "3,12," and then "3,12". The size check above keeps the cut
                // from running on an empty string.
                timeIds += (attachment.getType() + ",");
            }

            params.put("audioTime", timeIds.substring(0, timeIds.length() - 1));
        }

        // The dialog is shown before execute; the success path closes the screen, and the error
        // paths close the dialog only when an exception is caught.
        showProgressDialog(getString(R.string.load_tips_commit));

        // Progress, success and error results come back through the three handlers built above.
        CommentUploadTask uploadTask = new CommentUploadTask(paths, progressHandler, successHandler, errorHandler, params);
        uploadTask.setUploadUrl("https://api.example/app/consultation/advice");
        uploadTask.execute();
    }

    // 停止所有的动画及音频
    private void stopMusic()
    {
        // Clears the playing flag, restores the static icon, stops and releases the player and
        // drops the reference, so the next play creates a new MediaPlayer.
        logger.debug("Stop music.");
        try {

            playing = false;
            // The icon and player are stopped only while audio is actually playing; a finished or
            // never-started player just gets released below.
            if(mediaPlayer != null && mediaPlayer.isPlaying()) {

                if(playingView != null) {
                    ((AnimationDrawable) playingView.getBackground()).stop();
                    playingView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.anim.voice_round));
                    playingView.setTag("");
                }
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            if(mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    // 播放
    private void playMusic(String path) {

        logger.debug("Play music.Path is {}.", path);
        // A null or empty path does nothing and leaves the playing flag as it was.
        if(path != null && path.length() != 0) {
            playing = true;
            try {

                // Reuses the player while it exists; stopMusic and stopHandler set it to null, so
                // a new one is created after either of them.
                if(mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                // reset returns the player to its idle state so a new data source can be set even
                // if it played before.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                // prepare blocks until the file is loaded, which is why the row click calls this
                // method from a new thread.
                mediaPlayer.prepare();
                mediaPlayer.start();

                // Completion and failure both post to stopHandler, so the icon and player are
                // reset on the thread that created that handler.
                mediaPlayer.setOnCompletionListener (new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        logger.debug("Play completion.");
                        stopHandler.sendEmptyMessage(0);
                    }
                });
            } catch (Exception e) {
                logger.error("Exception", e);
                stopHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Created with the activity on the UI thread, so its work runs there even when a playback
     * thread posts the message.
     */
    private Handler stopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            logger.debug("Handler stop animation.");
            // Restores the static icon and clears the tag so no row matches it as playing.
            if(playingView != null) {
                ((AnimationDrawable) playingView.getBackground()).stop();
                playingView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.anim.voice_round));
                playingView.setTag("");
            }
            try {
                playing = false;
                // Unlike stopMusic, this stops and resets without checking isPlaying, because it
                // runs after completion or a failed start.
                if(mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
                mediaPlayer = null;
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    };

    /**
     * Read-only list of voice rows: each row plays its file when tapped and has a width that grows
     * with its duration.
     */
    private class ContentListAdapter extends BaseAdapter {

        /**
         * Filled only through addVoice during onCreate; the caller must call notifyDataSetChanged
         * afterwards.
         */
        private ArrayList<ConsultationAttachment> voices = new ArrayList<>();
        private LayoutInflater inflater;

        public ContentListAdapter() {
            inflater = getLayoutInflater();
        }

        public void addVoice(ConsultationAttachment attachment) {
            voices.add(attachment);
        }

        @Override
        public int getCount() {
            return voices.size();
        }

        @Override
        public Object getItem(int position) {
            return voices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id because the list never changes after loading.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // Rows are inflated once and then recycled, with their child views cached in a
            // ViewHolder stored as the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ml_consultation_advice_list_item, null);
                holder = new ViewHolder();

                holder.listenLayout = convertView.findViewById(R.id.llListenVoice);
                holder.lengthLayout = convertView.findViewById(R.id.llVoiceLength);
                holder.animView = convertView.findViewById(R.id.imgAnimVoice);
                holder.timeText = convertView.findViewById(R.id.txtTimeLength);
                holder.deleteView = convertView.findViewById(R.id.imgDel);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ConsultationAttachment attachment = voices.get(position);

            // On every bind the shared playing icon is animated again if this row's path equals
            // its tag, and reset to the static icon otherwise.
            if(playingView != null) {
                if(attachment.getLocalPath().equals(playingView.getTag())) {
                    ((AnimationDrawable) playingView.getBackground()).start();
                }
                else {
                    ((AnimationDrawable) playingView.getBackground()).stop();
                    playingView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.anim.voice_round));
                }
            }

            final ViewHolder viewHolder = holder;
            holder.listenLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    logger.debug("Play voice.Path is {}.", attachment.getLocalPath());
                    // Any current playback is stopped first, so only one voice plays at a time.
                    if(playing) { // 正在播放
                        stopMusic();
                    }
                    if(playingView != null) {
                        ((AnimationDrawable) playingView.getBackground()).stop();
                        playingView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.anim.voice_round));
                        playingView.setTag("");
                    }
                    // The tapped row's icon becomes the shared playing view and is tagged with its
                    // path, so later binds and stopHandler can find and reset it.
                    playingView = viewHolder.animView;
                    playingView.setTag(attachment.getLocalPath());
                    ((AnimationDrawable)playingView.getBackground()).start();
                    // Runs on a separate thread because playMusic calls the blocking prepare.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            playMusic(attachment.getLocalPath());
                        }
                    }).start();
                }
            });

            // Shows the value stored by setType followed by two apostrophes.
            holder.timeText.setText(attachment.getType() + "''");
            ViewGroup.LayoutParams layoutParams = holder.lengthLayout.getLayoutParams();
            // Width in dp: 70 for values up to 5, then +10 per unit up to 10, +5 per unit up to 20
            // and +2 per unit beyond. For example, 8 gives 100, 15 gives 145 and 30 gives 190.
            int length = 70;

            int time = attachment.getType();
            if(time > 5 && time <= 10) { // 依次增加10dp
                length += ((time - 5) * 10);
            }
            else if(time > 10 && time <= 20) { // 依次增加5dp
                length += (50 + (time - 10) * 5);
            }
            else if(time > 20) { // 依次增加2dp
                length += (100 + (time - 20) * 2);
            }

            // The dp width is converted to pixels for the current screen density before it is
            // applied.
            layoutParams.width = DensityUtils.dpToPx(DiagnosisAdviceConfirmActivity.this, length);

            holder.lengthLayout.setLayoutParams(layoutParams);
            // The delete icon is always hidden here, so voices cannot be removed on this screen.
            holder.deleteView.setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * Holds a row's child views so a recycled row can be bound without calling findViewById again.
     */
    static class ViewHolder {
        LinearLayout listenLayout, lengthLayout;
        ImageView animView, deleteView;
        TextView timeText;
    }
}
