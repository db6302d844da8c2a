/*
 * Plays one video with ExoPlayer on a screen that switches between a portrait layout, with a
 * question-and-answer list under the video, and a landscape full-screen layout. onCreate wires the
 * views, reads the video details from the intent and starts background requests. onResume takes
 * the video URI from the intent, or fetches it in loadVideoInfo, and then posts playHandler, which
 * starts the player once Wi-Fi or the user's confirmation allows it. Questions are fetched on
 * worker threads, saved to the local database by questionsHandler and shown by
 * refreshQuestionList, which reads only the database. The worker threads hand their results to the
 * main thread through Handlers.
 */
package com.ralvilin.doctor.activity.video_player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.metadata.id3.GeobFrame;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.PrivFrame;
import com.google.android.exoplayer.metadata.id3.TxxxFrame;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.cache.CacheDataSource;
import com.google.android.exoplayer.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer.upstream.cache.SimpleCache;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.Util;
import com.google.android.exoplayer.util.VerboseLogUtil;
import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.contacts.bean.ContactRecord;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.discovery.model.Answer2;
import com.ralvilin.doctor.activity.discovery.model.Question2;
import com.ralvilin.doctor.activity.discovery.view.QuestionListActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.activity.video_player.dialog.WifiDialogActivity;
import com.ralvilin.doctor.activity.video_player.player.DashDrmCallback;
import com.ralvilin.doctor.activity.video_player.player.DashRendererBuilder;
import com.ralvilin.doctor.activity.video_player.player.EventLogger;
import com.ralvilin.doctor.activity.video_player.player.ExtractorRendererBuilder;
import com.ralvilin.doctor.activity.video_player.player.HlsRendererBuilder;
import com.ralvilin.doctor.activity.video_player.player.SmoothStreamingDrmCallback;
import com.ralvilin.doctor.activity.video_player.player.SmoothStreamingRendererBuilder;
import com.ralvilin.doctor.activity.video_player.player.VideoPlayer;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.KeyboardListenRelativeLayout;
import com.ralvilin.doctor.ctrl.LoadingDialog;
import com.ralvilin.doctor.ctrl.MyMediaController;
import com.ralvilin.doctor.ctrl.recyclerview.FastScrollLinearLayoutManager;
import com.ralvilin.doctor.ctrl.recyclerview.HeaderFooterAdapter;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.upload.CommentUploadTask;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.TimeFormatter;
import com.ralvilin.doctor.utils.ToastUtils;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity itself is the click, surface, audio-capability, caption, ID3 metadata and
 * player-state listener, so the player and the surface report straight into the methods below.
 * Player state lives in player, playerPosition and needsPlayerRebuild, and initPlayer and
 * releasePlayer are the only methods that create or drop the player.
 */
@SuppressWarnings("rawtypes")
public class SwitchScreenPlayerActivity extends Activity
        implements
        View.OnClickListener,
        SurfaceHolder.Callback,
        AudioCapabilitiesReceiver.Listener,
        VideoPlayer.CaptionListener,
        VideoPlayer.Id3MetadataListener,
        VideoPlayer.Listener {
    private static Logger logger = LoggerFactory.getLogger(SwitchScreenPlayerActivity.class);
    /**
     * One cookie store, created in the static block and shared by every instance; onCreate
     * installs it as the process-wide CookieHandler so HTTP stacks that consult the default
     * handler keep the cookies between requests.
     */
    private static final CookieManager cookieManager;

    private View rootView;
    private RelativeLayout backLayout;
    /**
     * The video name, resource id, doctor text, creation time and play count first come from the
     * launching intent in onCreate; loadVideoInfo overwrites them from the server reply, and
     * videoInfoHandler renders whatever they hold when it runs.
     */
    private String videoName;
    private String resourceId;
    private String doctorInfo;
    /**
     * Compared with the signed-in user's doctor id to decide whether the viewer owns the video,
     * which hides the ask button and shows the reply label. loadVideoInfo rebuilds it as the
     * doctor id and hospital id joined by an underscore, for example "12_7".
     */
    private String doctorAndHospitalId = "";
    private long refreshTime;
    private int playCount;
    private TextView infoView;
    private TextView timeView;
    private TextView playCountView;
    private TextView videoNameView;
    private TextView authorNameView;
    private TextView tipsView;
    private RecyclerView recyclerView;
    private HeaderFooterAdapter headerAdapter;
    private ContentListAdapter contentAdapter;
    /**
     * Stays null until the first reply is parsed; parseQuestions fills it on a worker thread and
     * questionsHandler walks it on the main thread. The empty checks on it decide whether the
     * no-questions tip shows, so a list that has not loaded yet never shows the tip from those
     * paths.
     */
    private List<Question2> questions;
    private TextView questionsTitleView;
    private InputMethodManager inputMethodManager;
    private LinearLayout sendLayout;
    private Button commitQuestionButton;
    private EditText contentEdit;
    private Button sendButton;

    private LoadingDialog progressDialog;
    private DoctorInfo currentUser;
    private KeyboardListenRelativeLayout keyboardLayout;

    /**
     * A non-empty extension wins over the URI: "mpd" becomes ".mpd" and is classed as DASH even
     * when the path ends otherwise; with no extension the last path segment, for example
     * "clip.m3u8", is classed instead, so HLS.
     */
    private static int inferContentType(Uri uri, String fileExtension) {
        String lastPathSegment = !TextUtils.isEmpty(fileExtension) ? "." + fileExtension : uri.getLastPathSegment();
        return Util.inferContentType(lastPathSegment);
    }

    /**
     * Builds a single-choice menu for one track type. Item ids are the track index plus ID_OFFSET,
     * and the "off" entry takes the id one below. Nothing is added when there is no player or the
     * type has no tracks, so the popup then shows only whatever the caller put in it.
     */
    private void setupTrackMenu(PopupMenu popup, PopupMenu.OnMenuItemClickListener childClickListener,
                                final int trackType) {
        if (player == null) {
            return;
        }
        int trackCount = player.getTrackCount(trackType);
        if (trackCount == 0) {
            return;
        }
        // The caller's listener gets the first look at each click, and only items it does not
        // handle fall through to track selection; showAudioPopup relies on this for its
        // background-audio item.
        final PopupMenu.OnMenuItemClickListener listener = childClickListener;
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return (listener != null && listener.onMenuItemClick(item))
                        || SwitchScreenPlayerActivity.this.onTrackMenuItemSelected(item, trackType);
            }
        });
        Menu menu = popup.getMenu();
        // The "off" entry sits one below the first track id.
        menu.add(MENU_GROUP_TRACKS, ID_OFFSET - 1, Menu.NONE, R.string.off);
        for (int i = 0; i < trackCount; i++) {
            menu.add(MENU_GROUP_TRACKS, ID_OFFSET + i, Menu.NONE,
                    this.formatLabel(player.getTrackFormat(trackType, i)));
        }
        // Makes the track group exclusive, so checking one entry unchecks the rest.
        menu.setGroupCheckable(MENU_GROUP_TRACKS, true, true);
        // A selected index of -1 maps to ID_OFFSET - 1, the "off" entry; index 0 maps to id 2.
        menu.findItem(ID_OFFSET + player.getSelectedTrack(trackType)).setChecked(true);
    }

    private static final int MENU_GROUP_TRACKS = 1;
    /**
     * With an offset of 2 the "off" entry gets id 1 and track 0 gets id 2, which keeps every track
     * id clear of id 0, the background-audio and normal-logging items in other popups.
     */
    private static final int ID_OFFSET = 2;

    /**
     * Turns a clicked id back into a track index by subtracting the offset: id 4 selects track 2
     * and the "off" id 1 selects -1. Items from other groups are refused so the caller's own items
     * are never read as tracks.
     */
    private boolean onTrackMenuItemSelected(MenuItem item, int trackType) {
        if (player == null) {
            return false;
        }
        if (item.getGroupId() != MENU_GROUP_TRACKS) {
            return false;
        }
        player.setSelectedTrack(trackType, item.getItemId() - ID_OFFSET);
        return true;
    }

    /**
     * Builds a label from the parts that are present, joined with ", ". A video track of 1280x720
     * at 2500000 bit/s with track id "1" gives "1280x720, 2.50Mbit,  (1)". Audio adds the language
     * and the channel details; other types get language and bitrate. Adaptive formats are shown as
     * "auto", and a format with no known parts becomes "unknown".
     */
    private String formatLabel(MediaFormat format) {
        if (format.adaptive) {
            return "auto";
        }

        String trackName;
        if (MimeTypes.isVideo(format.mimeType)) {
            trackName = formatLabel(formatLabel(this.formatResolution(format), this.formatBitrate(format)),
                    this.formatTrackId(format));
        } else if (MimeTypes.isAudio(format.mimeType)) {
            trackName = formatLabel(
                    formatLabel(formatLabel(this.formatLanguage(format), this.formatChannelCount(format)),
                            this.formatBitrate(format)),
                    this.formatTrackId(format));
        } else {
            trackName = formatLabel(formatLabel(this.formatLanguage(format), formatBitrate(format)),
                    this.formatTrackId(format));
        }
        if (trackName.length() == 0) {
            trackName = "unknown";
        }
        return trackName;
    }

    /**
     * Joins two parts with ", ", skipping the separator when either is empty: ("", "b") gives "b"
     * and ("a", "") gives "a".
     */
    private String formatLabel(String first, String second) {
        String label;
        if (first.length() == 0) {
            label = second;
        } else {
            label = second.length() == 0 ? first : first + ", " + second;
        }
        return label;
    }

    /**
     * Bits per second scaled to megabits with two decimals in the US locale, so the decimal point
     * is always a dot: 128000 gives "0.13Mbit".
     */
    private String formatBitrate(MediaFormat format) {
        return format.bitrate == MediaFormat.NO_VALUE ? ""
                : String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
    }

    /**
     * "und" is the ISO 639 code for an undetermined language, so it is dropped like an empty
     * value.
     */
    private String formatLanguage(MediaFormat format) {
        return !TextUtils.isEmpty(format.language) && !"und".equals(format.language) ? format.language : "";
    }

    /**
     * The leading space is part of the returned text, so after formatLabel joins it the label
     * carries ",  (" with two spaces.
     */
    private String formatTrackId(MediaFormat format) {
        return format.trackId == null ? "" : " (" + format.trackId + ")";
    }

    private String formatResolution(MediaFormat format) {
        return format.width == MediaFormat.NO_VALUE || format.height == MediaFormat.NO_VALUE ? ""
                : format.width + "x" + format.height;
    }

    /**
     * Both values must be known or nothing shows; 2 channels at 44100 give "2ch, 44100Hz".
     */
    private String formatChannelCount(MediaFormat format) {
        return format.channelCount == MediaFormat.NO_VALUE || format.sampleRate == MediaFormat.NO_VALUE ? ""
                : format.channelCount + "ch, " + format.sampleRate + "Hz";
    }

    static {
        // Only cookies whose domain matches the server that set them are accepted.
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Backs the question list. It sits inside HeaderFooterAdapter, so its item positions are one
     * lower than the positions the RecyclerView reports, because position 0 there is the header.
     * Items are filled only by refreshQuestionList.
     */
    private class ContentListAdapter extends RecyclerView.Adapter {
        private ArrayList<Question2> items;
        private LayoutInflater inflater;
        private OnItemClickListener itemClickListener;

        public ContentListAdapter() {
            this.items = new ArrayList<>();
            inflater = getLayoutInflater();
        }

        public void clearItems() {
            items.clear();
        }

        public void addItem(Question2 question) {
            items.add(question);
        }

        class QuestionViewHolder extends RecyclerView.ViewHolder {
            CircleImageView avatarView;
            TextView doctorNameView;
            TextView doctorTitleView;
            TextView questionView;
            TextView questionTimeView;
            TextView replyView;
            LinearLayout subQuestionsLayout;

            public QuestionViewHolder(View itemView) {
                super(itemView);
                avatarView = (CircleImageView) itemView.findViewById(R.id.doctor);
                doctorNameView = (TextView) itemView.findViewById(R.id.txtName);
                doctorTitleView = (TextView) itemView.findViewById(R.id.txtTitle);
                questionView = (TextView) itemView.findViewById(R.id.txtQuestion);
                questionTimeView = (TextView) itemView.findViewById(R.id.txtTime);
                replyView = (TextView) itemView.findViewById(R.id.txtReply);
                subQuestionsLayout = (LinearLayout) itemView.findViewById(R.id.llSubQuestions);
            }
        }

        /**
         * Every row uses the same question layout whatever type is asked for.
         */
        public QuestionViewHolder createQuestionViewHolder(ViewGroup parent, int type) {
            QuestionViewHolder holder = new QuestionViewHolder(LayoutInflater.from(SwitchScreenPlayerActivity.this)
                    .inflate(R.layout.ml_discovery_video_question_item, parent, false));
            return holder;
        }

        /**
         * Falls back to the default head drawable for a null or empty URL. Otherwise Glide loads
         * and disk-caches the image, and its listener only logs; returning false from both
         * callbacks leaves Glide to set the image or the error state as usual.
         */
        private void loadIcon(ImageView imageView, String iconUrl) {
            logger.debug("Load icon url is {}.", iconUrl);
            try {
                if (iconUrl == null || iconUrl.length() == 0) {
                    imageView.setImageResource(R.drawable.head);
                } else {
                    Glide.with(SwitchScreenPlayerActivity.this)
                            .load(iconUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                                           boolean isFirstResource) {
                                    logger.error("Glide load error.", e);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model,
                                                               Target<GlideDrawable> target,
                                                               boolean isFromMemoryCache, boolean isFirstResource) {
                                    logger.debug("Glide load success.");
                                    return false;
                                }
                            }).into(imageView);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Exception", e);
            }
        }

        /**
         * Fills a row from the question and then builds one sub-row per answer. The reply label
         * shows only for the video's owner, and the click listener is attached only when one was
         * set before binding.
         */
        public void bindQuestion(final QuestionViewHolder holder, final int position) {
            Question2 question = items.get(position);
            holder.avatarView.setCustomName(question.getDoctorName(), question.getIconUrl());
            loadIcon(holder.avatarView, question.getIconUrl());
            holder.doctorNameView.setText(question.getDoctorName());
            holder.doctorTitleView.setText(question.getTitle());
            holder.questionView.setText(question.getContent());
            String timeStr = TimeFormatter.formatRelativeDate(SwitchScreenPlayerActivity.this,
                    String.valueOf(question.getCreationTime()));
            holder.questionTimeView.setText(timeStr);
            // The owner test is the same one videoInfoHandler uses to hide the ask button, so
            // owners see reply labels and non-owners see the ask button.
            if (currentUser != null && TextUtils.equals(doctorAndHospitalId, currentUser.getDoctorId())) {
                holder.replyView.setVisibility(View.VISIBLE);
            } else {
                holder.replyView.setVisibility(View.GONE);
            }
            // Holders are recycled, so the sub-rows left from an earlier question are removed
            // before new ones are inflated.
            holder.subQuestionsLayout.removeAllViews();
            List<Answer2> subAnswers = question.getAnswers();
            if (subAnswers != null && subAnswers.size() > 0) {
                int i = 0;
                LayoutInflater inflater = getLayoutInflater();
                for (Answer2 subAnswer : subAnswers) {
                    View subView = inflater.inflate(R.layout.ml_discovery_video_question_sub_item, null);
                    holder.subQuestionsLayout.addView(subView);
                    CircleImageView subAvatarView = (CircleImageView) subView.findViewById(R.id.subDoctor);
                    TextView subNameView = (TextView) subView.findViewById(R.id.txtSubName);
                    TextView subTitleView = (TextView) subView.findViewById(R.id.txtSubTitle);
                    TextView subQuestionView = (TextView) subView.findViewById(R.id.txtSubQuestion);
                    TextView subTimeView = (TextView) subView.findViewById(R.id.txtSubTime);
                    TextView moreView = (TextView) subView.findViewById(R.id.txtMore);
                    LinearLayout listenVoiceLayout = (LinearLayout) subView.findViewById(R.id.llListenVoice);
                    LinearLayout voiceLengthLayout = (LinearLayout) subView.findViewById(R.id.llVoiceLength);
                    TextView timeLengthView = (TextView) subView.findViewById(R.id.txtTimeLength);
                    subAvatarView.setCustomName(subAnswer.getDoctorName(), subAnswer.getIconUrl());
                    loadIcon(subAvatarView, subAnswer.getIconUrl());
                    subNameView.setText(subAnswer.getDoctorName());
                    subTitleView.setText(subAnswer.getTitle());
                    // TEXT answers show their text and AUDIO answers show a voice bar; any other
                    // media type leaves the inflated defaults untouched.
                    if ("TEXT".equals(subAnswer.getMediaType())) {
                        subQuestionView.setText(subAnswer.getContent());
                        subQuestionView.setVisibility(View.VISIBLE);
                        listenVoiceLayout.setVisibility(View.GONE);
                    } else if ("AUDIO".equals(subAnswer.getMediaType())) {
                        subQuestionView.setVisibility(View.GONE);
                        listenVoiceLayout.setVisibility(View.VISIBLE);
                        // For audio the content field holds the clip length in seconds, shown with
                        // a double-prime mark, for example "8''"; parseInt below throws if it is
                        // not a whole number.
                        timeLengthView.setText(subAnswer.getContent() + "''");
                        ViewGroup.LayoutParams params = voiceLengthLayout.getLayoutParams();
                        // Voice bar width grows with the clip length in seconds.
                        int seconds = Integer.parseInt(subAnswer.getContent());
                        // The width rises by 10 dp per second from 5 to 10 s, 5 dp per second up
                        // to 20 s and 2 dp per second beyond, with no jumps at the joins: 3 s
                        // gives 70, 8 s gives 100, 15 s gives 145 and 30 s gives 190 dp.
                        int length = 70;
                        if (seconds > 5 && seconds <= 10) {
                            length = length + (seconds-5) * 10;
                        } else if (seconds > 10 && seconds <= 20) {
                            length = 120 + (seconds-10) * 5;
                        } else if (seconds > 20) {
                            length = 170 + (seconds-20) * 2;
                        }
                        params.width = DensityUtils.dpToPx(SwitchScreenPlayerActivity.this, length);
                        voiceLengthLayout.setLayoutParams(params);
                    }
                    String subTime = TimeFormatter.formatRelativeDate(SwitchScreenPlayerActivity.this,
                            String.valueOf(subAnswer.getCreationTime()));
                    subTimeView.setText(subTime);
                    // The "more" marker can show only on the last sub-row, and only when the
                    // server counts more answers than were sent: a subCount of 5 with 3 answers
                    // shows it.
                    if (i == subAnswers.size() - 1) {
                        if (question.getSubCount() > subAnswers.size()) {
                            moreView.setVisibility(View.VISIBLE);
                        } else {
                            moreView.setVisibility(View.GONE);
                        }
                    } else {
                        moreView.setVisibility(View.GONE);
                    }
                    i++;
                }
            }
            if (itemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The layout position counts the header row, so the activity's listener
                        // subtracts one before looking up the question.
                        int position = holder.getLayoutPosition();
                        itemClickListener.onItemClick(holder.itemView, position);
                    }
                });
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return createQuestionViewHolder(parent, position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder u, int position) {
            bindQuestion((QuestionViewHolder) u, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public Question2 getItem(int position) {
            return items.get(position);
        }

        public void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }
    }

    /**
     * Click callback for a question row; the position is the RecyclerView position, header
     * included.
     */
    interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private ProgressBar progressBar;
    private ImageButton pauseButton;
    private ImageView fullScreenButton;
    public RelativeLayout getBackLayout() {
        return backLayout;
    }

    /**
     * The message is set only when the dialog is created. A dialog that is still open keeps its
     * first message, but dismissProgressDialog drops it, so the next call builds a fresh dialog
     * with the new text.
     */
    public void showProgressDialog(String error) {
        logger.debug("Start progress dialog.");
        try {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(SwitchScreenPlayerActivity.this);
                progressDialog.setMessage(error);
            }
            progressDialog.show();
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Skipped once the activity is destroyed so a late error or success message does not dismiss a
     * dialog whose window is gone.
     */
    public void dismissProgressDialog() {
        logger.debug("Stop progress dialog.");
        try {
            if (progressDialog != null && !isDestroyed()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    private static final String TAG = "SwitchScreenPlayer";

    /**
     * Seeks five seconds back and keeps the controller up for controllerTimeout. When less than
     * five seconds have played, the target is the difference of two position reads, which is zero
     * if the position has not moved between them.
     */
    private final View.OnClickListener rewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("On click rew.");
            long pos = player.getCurrentPosition();
            long currentPos = pos - 5000;
            if (pos - 5000 < 0) {
                currentPos = pos - player.getCurrentPosition();
            }
            player.seekTo(currentPos);
            mediaController.show(controllerTimeout);
        }
    };
    /**
     * Seeks five seconds forward from the current position and keeps the controller visible.
     */
    private final View.OnClickListener fastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("On click ffwd.");
            long pos = player.getCurrentPosition() + 5000;
            player.seekTo(pos);
            mediaController.show(controllerTimeout);
        }
    };

    /**
     * Toggles between pause and play on the player's control and restarts the controller's hide
     * timer.
     */
    private final View.OnClickListener pauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("On click pause.");
            if (player.getPlayerControl().isPlaying()) {
                player.getPlayerControl().pause();
            } else {
                player.getPlayerControl().start();
            }
            mediaController.show(controllerTimeout);
        }
    };

    private View shutterView;
    private AspectRatioFrameLayout videoFrame;
    private SurfaceView surfaceView;
    private SubtitleLayout subtitleLayout;

    private MyMediaController mediaController;

    private VideoPlayer player;
    private EventLogger playerEventListener;

    /**
     * Set when a player is created or fails, and cleared by initPlayer right after prepare, so a
     * failed player is prepared again on the next initPlayer call instead of being rebuilt.
     */
    private boolean needsPlayerRebuild;
    /**
     * Saved by releasePlayer and fed to seekTo in initPlayer, so a rebuilt player resumes where
     * the old one stopped; onNewIntent resets it to zero.
     */
    private long playerPosition;

    /**
     * Toggled from the audio popup and read in onPause: when set, the player is kept and
     * backgrounded instead of released.
     */
    private boolean audioInBackground;
    /**
     * Set after a question is sent so that the next questionsHandler run scrolls the list to the
     * top once, then clears it.
     */
    private boolean scrollToTopPending = false;
    /**
     * Set only by onActivityResult after the mobile-data dialog returns OK; once set, playHandler
     * no longer asks again during this activity's life.
     */
    private boolean wifiConfirmed = false;

    /**
     * videoUri and contentType choose the renderer builder in createPlayerSource; onResume fills
     * them from the intent, or loadVideoInfo fills them from the server.
     */
    protected Uri videoUri;
    protected int contentType;
    /**
     * Both come from intent extras in onResume and reach only the DASH DRM callback.
     */
    private String contentId;
    private String provider;

    /**
     * Five seconds, in milliseconds, for how long the controller stays up after a tap or a button.
     */
    private int controllerTimeout = 1000 * 5;
    /**
     * Stamped in onCreate and used by onDestroy to report how long the screen was open.
     */
    private long enterTime = 0;

    /**
     * Drops every view, adapter and player reference after onDestroy has released the player. The
     * containers are emptied first so their children no longer hold the views, and the question
     * list is cleared as well as dropped.
     */
    private void releaseViews() {
        playerEventListener = null;
        mediaController = null;
        shutterView = null;
        videoFrame = null;
        surfaceView = null;
        subtitleLayout = null;
        player = null;
        videoUri = null;
        currentUser = null;
        if (keyboardLayout != null) {
            keyboardLayout.removeAllViews();
            keyboardLayout = null;
        }
        audioReceiver = null;
        progressBar = null;
        pauseButton = null;
        rootView = null;
        fullScreenButton = null;
        videoNameView = null;
        authorNameView = null;
        infoView = null;
        timeView = null;
        playCountView = null;
        if (backLayout != null) {
            backLayout.removeAllViews();
            backLayout = null;
        }
        tipsView = null;
        recyclerView = null;
        headerAdapter = null;
        contentAdapter = null;
        if (questions != null) {
            questions.clear();
            questions = null;
        }
        questionsTitleView = null;
        inputMethodManager = null;
        if (sendLayout != null) {
            sendLayout.removeAllViews();
            sendLayout = null;
        }
        commitQuestionButton = null;
        contentEdit = null;
        sendButton = null;
    }

    private AudioCapabilitiesReceiver audioReceiver;

    /**
     * Builds the whole screen and starts the background work. The order matters for the handlers
     * it posts: the views and the intent fields must be set before notifyVideoPlay,
     * loadQuestionList and videoInfoHandler read them. Playback itself does not start here but in
     * onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ml_videos_play);
        ActivityManager.getInstance().addActivity(this);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

        logger.debug("On create.");
        enterTime = System.currentTimeMillis();

        final SwitchScreenPlayerActivity me = this;
        rootView = findViewById(R.id.root);
        // Consumes every touch on the root: a press toggles the controller and a lift is turned
        // into a click, so taps do not reach views underneath.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    me.toggleControls();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        // Back, Escape and Menu are left to the activity so onKeyDown can leave landscape or
        // finish; other keys drive the controller.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
                        || keyCode == KeyEvent.KEYCODE_MENU) {
                    return false;
                }
                return mediaController.dispatchKeyEvent(event);
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.pbLoad);

        shutterView = findViewById(R.id.shutter);

        videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        // Lets surfaceCreated and surfaceDestroyed attach and detach the player's output as the
        // surface comes and goes.
        surfaceView.getHolder().addCallback(this);
        subtitleLayout = (SubtitleLayout) findViewById(R.id.subtitles);

        // The controller is positioned against the root view; its ff, rew, pause and full-screen
        // buttons are looked up from it further down.
        mediaController = new MyMediaController(this);
        mediaController.setAnchorView(rootView);

        keyboardLayout = (KeyboardListenRelativeLayout) findViewById(R.id.rlPlayer);
        // Only the hide event is acted on: the send bar is closed, the ask button returns and, if
        // the loaded list is empty, the no-questions tip comes back.
        keyboardLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.OnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                switch (state) {
                    // Keyboard hidden
                    case KeyboardListenRelativeLayout.KEYBOARD_STATE_HIDE:
                        sendLayout.setVisibility(View.GONE);
                        commitQuestionButton.setVisibility(View.VISIBLE);
                        if (questions != null && questions.size() == 0) {
                            tipsView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // The header with the video details is added through HeaderFooterAdapter, so it scrolls
        // with the questions and takes position 0.
        contentAdapter = new ContentListAdapter();
        View header = getLayoutInflater().inflate(R.layout.ml_videos_title, null);
        tipsView = (TextView) findViewById(R.id.txtTips);
        recyclerView = (RecyclerView) findViewById(R.id.lstItem);
        headerAdapter = new HeaderFooterAdapter(contentAdapter);
        headerAdapter.addHeaderView(header);
        FastScrollLinearLayoutManager lm = new FastScrollLinearLayoutManager(SwitchScreenPlayerActivity.this);
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(headerAdapter);
        questionsTitleView = (TextView) header.findViewById(R.id.txtQuestions);
        // Position 0 is the header and is ignored; other rows map to position - 1 in
        // contentAdapter. The question, its asker and the video owner ids are passed on so the
        // detail screen can show the full thread.
        contentAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                logger.debug("On click position is {}.", position);
                Utils2.hideKeyboard(SwitchScreenPlayerActivity.this);
                if (position != 0) {
                    Question2 question = contentAdapter.getItem(position - 1);
                    if (question != null) {
                        logger.debug("Question id is {}.", question.getId());
                        Bundle bundle = new Bundle();
                        bundle.putString("rsid", resourceId);
                        bundle.putString("questionId", question.getId());
                        bundle.putString("questionPersonId", question.getDoctorAndHospitalId());
                        bundle.putString("doctorAndHospitalId", doctorAndHospitalId);
                        bundle.putBoolean("isJumpVideo", false);
                        Intent intent = new Intent(
                                SwitchScreenPlayerActivity.this,
                                QuestionListActivity.class);
                        intent.putExtra("data", bundle);
                        startActivity(intent);
                    }
                }
            }
        });
        videoNameView = (TextView) findViewById(R.id.txtVideoName);
        authorNameView = (TextView) header.findViewById(R.id.txtName);
        infoView = (TextView) header.findViewById(R.id.txtInfo);
        timeView = (TextView) header.findViewById(R.id.txtTime);
        playCountView = (TextView) header.findViewById(R.id.txtCount);

        // These extras seed the header; when the intent lacks them they stay null or zero until
        // loadVideoInfo fills them.
        Intent intent = getIntent();
        videoName = intent.getStringExtra("name");
        resourceId = intent.getStringExtra("id");
        doctorInfo = intent.getStringExtra("doctor_info");
        refreshTime = intent.getLongExtra("time", 0);
        playCount = intent.getIntExtra("number", 0);
        doctorAndHospitalId = intent.getStringExtra("doctorAndHospitalId");
        // Every stored new-arrival notification for this video is set to state 1 and saved, one
        // update per record.
        for (PushNotify notify : SessionManager.getDataManager().getPushNotifyDao().query(resourceId, "MEDIAS_NEW_ARRIVAL")) {
            notify.state = 1;
            SessionManager.getDataManager().getPushNotifyDao().update(notify);
        }

        // Both requests read resourceId, so they rely on it being read from the intent just above;
        // they run on their own threads and return later.
        notifyVideoPlay();
        loadQuestionList();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        sendLayout = (LinearLayout) findViewById(R.id.llSend);
        commitQuestionButton = (Button) findViewById(R.id.btnCommitQuestion);
        currentUser = SessionManager.getUserProfile(this);
        // Renders the header from the intent values now; loadVideoInfo posts the handler again
        // once server values arrive.
        videoInfoHandler.sendEmptyMessage(0);

        contentEdit = (EditText) findViewById(R.id.edtContent);
        // Send is enabled only when the text has something other than whitespace, so an empty or
        // blank question cannot be sent; clearing the field after a send disables it again.
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = contentEdit.getText().toString();
                if (content != null && content.trim().length() != 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sendButton = (Button) findViewById(R.id.btnSend);
        // The text goes to sendComment as typed, untrimmed.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("Send content.");
                String content = contentEdit.getText().toString();
                sendComment(content);
            }
        });

        int fastForwardId = getResources().getIdentifier("ffwd", "id", "android");
        ImageButton fastForwardButton = (ImageButton) mediaController.findViewById(R.id.ffwd);
        // Fast-forward and rewind are wired but hidden, so only pause and full-screen show on the
        // controller.
        fastForwardButton.setOnClickListener(fastForwardListener);
        fastForwardButton.setVisibility(View.INVISIBLE);

        int rewindId = getResources().getIdentifier("rew", "id", "android");
        ImageButton rewindButton = (ImageButton) mediaController.findViewById(R.id.rew);
        rewindButton.setOnClickListener(rewindListener);
        rewindButton.setVisibility(View.INVISIBLE);

        int pauseId = getResources().getIdentifier("pause", "id", "android");
        pauseButton = (ImageButton) mediaController.findViewById(R.id.pause);
        pauseButton.setOnClickListener(pauseListener);
        // Installed only when another handler is the default, so repeated creations do not replace
        // it.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
        // Light grey behind the portrait layout; landscape switches this to black.
        keyboardLayout.setBackgroundColor(0xffeeeeee);
        backLayout = (RelativeLayout) findViewById(R.id.llBack);
        fullScreenButton = (ImageView) mediaController.findViewById(R.id.btnFull);
        ImageView backButton = (ImageView) findViewById(R.id.btnBack);
        // In landscape the back button returns to portrait; in portrait it closes the screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed = true;
                if (isLandscape) {
                    setPortraitLayout();
                } else {
                    finish();
                }
            }
        });
        // Goes to landscape with a black background, translucent back bar, visible title,
        // full-screen window flags and a surface that fills the width; in landscape it calls
        // setPortraitLayout instead. The controller is shown first so it stays up through the
        // switch.
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed = true;
                mediaController.show(controllerTimeout);
                logger.debug("On click button full.Is land: {}.", isLandscape);
                if (!isLandscape) {
                    fullScreenButton.setImageResource(R.drawable.part_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    keyboardLayout.setBackgroundColor(0xff000000);
                    backLayout.setBackgroundColor(0xCC000000);
                    videoNameView.setVisibility(View.VISIBLE);
                    isLandscape = true;
                    fullScreenHidden = false;
                    setFullScreen(true);
                    FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    surfaceView.setLayoutParams(para);
                } else {
                    setPortraitLayout();
                }
            }
        });
        // Registers for audio output changes; onAudioCapabilitiesChanged rebuilds the player when
        // they change, and onDestroy unregisters.
        audioReceiver = new AudioCapabilitiesReceiver(this, this);
        audioReceiver.register();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The old video's player is released and its position forgotten so the next video starts
        // from zero.
        releasePlayer();
        playerPosition = 0;
        // The new intent's video replaces the old one when onResume runs.
        videoUri = null;
        setIntent(intent);
    }

    @Override
    public void onDestroy() {
        logger.debug("On destroy.");
        // Reports entry time, exit time and time spent as one analytics event; a JSON failure just
        // skips the event.
        long exitTime = System.currentTimeMillis();
        JSONObject event = new JSONObject();
        try {
            event.put("进入时间", Utils2.formatDateTime(enterTime));
            event.put("返回时间", Utils2.formatDateTime(exitTime));
            event.put("停留时间", Utils2.formatDuration(exitTime - enterTime));
            EventTracker.getInstance().trackEventWithParams(App.getInstance(), "视频播放页-返回", event);
        } catch (JSONException e) {
        }
        super.onDestroy();
        // Teardown order: leave the activity registry, stop audio callbacks, release the player,
        // then drop the views, so no callback sees null views while the player still runs.
        ActivityManager.getInstance().removeActivity(this);
        audioReceiver.unregister();
        releasePlayer();
        releaseViews();
    }

    @Override
    public void onPause() {
        logger.debug("On pause.");
        // The player is freed unless background audio is on, in which case it keeps playing
        // backgrounded. The shutter and spinner are shown so the last frame is covered until video
        // returns.
        super.onPause();
        if (!audioInBackground) {
            releasePlayer();
        } else {
            player.setBackgrounded(true);
        }
        shutterView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        logger.debug("On resume.");
        // Runs on every return to the screen, including back from the question detail and the
        // mobile-data dialog. The list is reloaded from the database, and the video is started
        // again when its URI is known or fetched when it is not.
        super.onResume();
        refreshQuestionList();
        Intent intent = getIntent();
        // A URI already set by loadVideoInfo is kept; only when it is null is the intent's data
        // used.
        if (videoUri == null) videoUri = intent.getData();
        resourceId = intent.getStringExtra("id");
        contentId = intent.getStringExtra("content_id");
        provider = intent.getStringExtra("provider");
        updateCaptionStyle();
        if (videoUri != null) {
            // An explicit content_type extra wins; otherwise the type is inferred from the "type"
            // extension or the URI's last segment.
            contentType = intent.getIntExtra("content_type",
                    inferContentType(videoUri, intent.getStringExtra("type")));
            playHandler.sendEmptyMessage(0);
        } else {
            loadVideoInfo(resourceId);
        }
    }

    /**
     * Set when the full-screen button turns the screen to landscape and cleared by
     * setPortraitLayout; back handling and the buttons branch on it.
     */
    private boolean isLandscape = false;
    private boolean backPressed = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backPressed = true;
            logger.debug("On key down back.Is land: {}.", isLandscape);
            if (isLandscape) {
                setPortraitLayout();
            } else {
                finish();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Creates the player when none exists, wires listeners before the first prepare and seeks to
     * the saved position. A player flagged for rebuild, whether new or failed, is prepared here.
     * The surface and play flag are set on every call, so resuming an existing player just
     * reattaches output.
     */
    private void initPlayer(boolean playWhenReady) {
        if (player == null) {
            player = new VideoPlayer(createPlayerSource());
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            player.seekTo(playerPosition);
            needsPlayerRebuild = true;
            // The controller drives the player through its PlayerControl, so this must be reset
            // whenever a new player is built.
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
            playerEventListener = new EventLogger();
            playerEventListener.startSession();
            player.addListener(playerEventListener);
            player.setInfoListener(playerEventListener);
            player.setInternalErrorListener(playerEventListener);
            SimpleCache videoCache = new SimpleCache(new File(Environment.getExternalStorageDirectory() + "/ml_home"),
                    new LeastRecentlyUsedCacheEvictor(1024L * 1024 * 1024));
            DefaultUriDataSource upstreamSource = new DefaultUriDataSource(this, "My Player");
            new CacheDataSource(videoCache, upstreamSource, false, false);
        }
        if (needsPlayerRebuild) {
            player.prepare();
            needsPlayerRebuild = false;
            updatePlayerState();
        }
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Picks the renderer builder from contentType: DASH gets a DRM callback built from the
     * contentId and provider extras, SmoothStreaming its own DRM callback, HLS and other types
     * none. Any other type throws, and initPlayer lets it propagate to its caller.
     */
    private VideoPlayer.RendererBuilder createPlayerSource() {

        String userAgent = Util.getUserAgent(this, "ExoPlayerDemo");
        VideoPlayer.RendererBuilder rendererBuilder;
        // Any other content type throws, and that exception surfaces from initPlayer.
        switch (contentType) {
            case Util.TYPE_DASH:
                rendererBuilder = new DashRendererBuilder(this, userAgent, videoUri.toString(),
                        new DashDrmCallback(contentId, provider));
                break;
            case Util.TYPE_SS:
                rendererBuilder = new SmoothStreamingRendererBuilder(this, userAgent, videoUri.toString(),
                        new SmoothStreamingDrmCallback());
                break;
            case Util.TYPE_HLS:
                rendererBuilder = new HlsRendererBuilder(this, userAgent,
                        videoUri.toString());
                break;
            case Util.TYPE_OTHER:
                rendererBuilder = new ExtractorRendererBuilder(this, userAgent,
                        videoUri);
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
        return rendererBuilder;
    }

    /**
     * Saves the position before release so initPlayer can seek back to it, then ends the logger
     * session. With no player it does nothing, so calling it twice is harmless.
     */
    private void releasePlayer() {
        if (player != null) {
            playerPosition = player.getCurrentPosition();
            player.release();
            player = null;
            playerEventListener.endSession();
            playerEventListener = null;
        }
    }

    private void updatePlayerState() {
    }

    @Override
    public void onClick(View view) {
    }

    private void showControls() {
        // Passes a timeout of zero rather than controllerTimeout; it is used when playback ends.
        mediaController.show(0);
    }

    /**
     * Undoes every landscape change: icon, orientation, grey background, clear back bar, hidden
     * title, window flags, and a fixed surface height of 230 dp converted to pixels.
     */
    private void setPortraitLayout() {
        logger.debug("Screen portrait.");
        fullScreenButton.setImageResource(R.drawable.full_screen);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        keyboardLayout.setBackgroundColor(0xffeeeeee);
        backLayout.setBackgroundColor(0);
        videoNameView.setVisibility(View.GONE);
        isLandscape = false;
        portraitLayout = false;
        setFullScreen(false);
        FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                Utils2.dpToPx(this, 230));
        surfaceView.setLayoutParams(para);
    }

    private boolean fullScreenHidden = true;

    /**
     * Full screen sets FLAG_FULLSCREEN in the window attributes and adds FLAG_LAYOUT_NO_LIMITS so
     * content can draw under system bars; leaving full screen removes both.
     */
    private void setFullScreen(boolean isFullScreen) {
        logger.debug("Full screen status is {}.", isFullScreen);
        if (isFullScreen) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(params);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Hiding the controller also hides the back bar; only the hide branch changes the back bar
     * here.
     */
    private void toggleControls() {
        if (mediaController.isShowing()) {
            mediaController.hide();
            backLayout.setVisibility(View.INVISIBLE);
        } else {
            mediaController.show(controllerTimeout);
        }
    }

    // VideoPlayer.Listener

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
        // The first size report means video is rendering, so the shutter and spinner are removed;
        // the size values are not used.
        shutterView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // At the end of playback the controller is shown so the user can replay or seek.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            showControls();
        }
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            // Buffering shows the spinner and ready hides it and makes the root visible again
            // after an error hid it; the other states change no view.
            case ExoPlayer.STATE_BUFFERING:
                text += "buffering";
                progressBar.setVisibility(View.VISIBLE);
                break;
            case ExoPlayer.STATE_ENDED:
                text += "ended";
                break;
            case ExoPlayer.STATE_IDLE:
                text += "idle";
                break;
            case ExoPlayer.STATE_PREPARING:
                text += "preparing";
                break;
            case ExoPlayer.STATE_READY:
                text += "ready";
                progressBar.setVisibility(View.GONE);
                rootView.setVisibility(View.VISIBLE);
                break;
            default:
                text += "unknown";
                break;
        }
        updatePlayerState();
    }

    @Override
    public void onPlayerError(Exception e) {
        // Picks a specific message for DRM and decoder failures: DRM messages depend on API level
        // and the failure reason, and decoder messages on whether a decoder was named, its lookup
        // failed or a secure one was required. Any other error gets a network or general message
        // and leaves the video area blank.
        String errorString = null;
        if (e instanceof UnsupportedDrmException) {
            UnsupportedDrmException drmError = (UnsupportedDrmException) e;
            errorString = getString(Util.SDK_INT < 18 ? R.string.error_drm_not_supported
                    : drmError.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                    ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown);
        } else if (e instanceof ExoPlaybackException
                && e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
            MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
                    (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
            if (decoderInitializationException.decoderName == null) {
                if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                    errorString = getString(R.string.error_querying_decoders);
                } else if (decoderInitializationException.secureDecoderRequired) {
                    errorString = getString(R.string.error_no_secure_decoder,
                            decoderInitializationException.mimeType);
                } else {
                    errorString = getString(R.string.error_no_decoder,
                            decoderInitializationException.mimeType);
                }
            } else {
                errorString = getString(R.string.error_instantiating_decoder,
                        decoderInitializationException.decoderName);
            }
        }
        if (errorString != null) {
            Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG).show();
        } else {
            if (!KyUtils.networkStatusOK(this)) {
                Toast.makeText(SwitchScreenPlayerActivity.this, getString(R.string.tips_network_error), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.tips_video_play_error), Toast.LENGTH_SHORT).show();
            }
            shutterView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            rootView.setVisibility(View.INVISIBLE);
        }
        // Flags the player for a fresh prepare, which happens on the next initPlayer call.
        needsPlayerRebuild = true;
        updatePlayerState();
    }

    @Override
    public void onCues(List<Cue> cues) {
        // Subtitle cues are passed straight through to the overlay.
        subtitleLayout.setCues(cues);
    }

    @Override
    public void onMetadata(List<Id3Frame> id3Frames) {
        // Only logs each ID3 frame, with the fields its frame type carries.
        for (Id3Frame id3Frame : id3Frames) {
            if (id3Frame instanceof TxxxFrame) {
                TxxxFrame txxxFrame = (TxxxFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: description=%s, value=%s", txxxFrame.id,
                        txxxFrame.description, txxxFrame.value));
            } else if (id3Frame instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: owner=%s", privFrame.id, privFrame.owner));
            } else if (id3Frame instanceof GeobFrame) {
                GeobFrame geobFrame = (GeobFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
                        geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description));
            } else {
                Log.i(TAG, String.format("ID3 TimedMetadata %s", id3Frame.id));
            }
        }
    }

    // SurfaceHolder.Callback

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can appear after initPlayer ran, so an existing player is pointed at it
        // here.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Output is detached before the surface goes, so the player never draws into a dead
        // surface.
        if (player != null) {
            player.clearSurface();
        }
    }

    // AudioCapabilitiesReceiver.Listener

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // Rebuilds the player so the new audio output is used, keeping its play flag and
        // backgrounded state; releasePlayer saves the position and initPlayer seeks back, so
        // playback continues at the same point.
        if (player != null) {
            boolean backgrounded = player.getBackgrounded();
            boolean playWhenReady = player.getPlayWhenReady();
            releasePlayer();
            initPlayer(playWhenReady);
            player.setBackgrounded(backgrounded);
        }
    }

    // Internal methods

    @TargetApi(19)
    private float getCaptionFontScale() {
        // Needs API 19; updateCaptionStyle calls it only there.
        CaptioningManager captioningManager =
                (CaptioningManager) getSystemService(CAPTIONING_SERVICE);
        return captioningManager.getFontScale();
    }

    /**
     * Converts the user's system caption style to the library's form; API 19 and up only.
     */
    @TargetApi(19)
    private CaptionStyleCompat getCaptionStyle() {
        CaptioningManager captioningManager =
                (CaptioningManager) getSystemService(CAPTIONING_SERVICE);
        return CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
    }

    /**
     * Uses the system caption settings from API 19 on, and default style at scale 1.0 below that.
     * The text size is a fraction of the view: scale 1.0 gives 0.0533 and scale 1.5 about 0.08.
     */
    private void updateCaptionStyle() {
        CaptionStyleCompat captionStyle;
        float captionFontScale;
        if (Util.SDK_INT >= 19) {
            captionStyle = getCaptionStyle();
            captionFontScale = getCaptionFontScale();
        } else {
            captionStyle = CaptionStyleCompat.DEFAULT;
            captionFontScale = 1.0f;
        }
        subtitleLayout.setStyle(captionStyle);
        subtitleLayout.setFractionalTextSize(captionFontScale * 0.0533f);
    }

    @Override
    public void finish() {
        logger.debug("On finish.");
        // The transition is set after super.finish so the exit uses the same animations as the
        // entry in onCreate.
        super.finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    /**
     * Shows only the text tracks, if any.
     */
    public void showTextPopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        setupTrackMenu(popup, null, TYPE_TEXT);
        popup.show();
    }

    /**
     * Adds a background-audio check item that is tried before the audio tracks. It uses group 0
     * and id 0, which no track item uses.
     */
    public void showAudioPopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        Menu menu = popup.getMenu();
        menu.add(0, 0, Menu.NONE, R.string.enable_background_audio);
        final MenuItem backgroundAudioItem = menu.findItem(0);
        backgroundAudioItem.setCheckable(true);
        backgroundAudioItem.setChecked(audioInBackground);
        PopupMenu.OnMenuItemClickListener clickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item == backgroundAudioItem) {
                    // The item's checked state has not yet flipped when the click arrives, so the
                    // new value is its opposite; the next popup reads it back to set the check
                    // mark.
                    audioInBackground = !item.isChecked();
                    return true;
                }
                return false;
            }
        };
        setupTrackMenu(popup, clickListener, TYPE_AUDIO);
        popup.show();
    }

    public void showVideoPopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        setupTrackMenu(popup, null, TYPE_VIDEO);
        popup.show();
    }

    /**
     * Item 0 is normal logging and item 1 verbose; the current setting picks the checked item.
     */
    public void showVerboseLogPopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        Menu menu = popup.getMenu();
        menu.add(0, 0, Menu.NONE, R.string.logging_normal);
        menu.add(0, 1, Menu.NONE, R.string.logging_verbose);
        menu.setGroupCheckable(0, true, true);
        menu.findItem(VerboseLogUtil.areAllTagsEnabled() ? 1 : 0).setChecked(true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    VerboseLogUtil.setEnableAllTags(false);
                } else {
                    VerboseLogUtil.setEnableAllTags(true);
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Track type indices passed to the player's track methods by the popups.
     */
    private static final int TYPE_AUDIO = 1;
    private static final int TYPE_TEXT = 2;
    private static final int TYPE_VIDEO = 0;
    /**
     * Written by setPortraitLayout and never read in the code shown.
     */
    private boolean portraitLayout = true;
    // Set when the ask-now click is posted, so a later videoInfoHandler run posts it no more.
    private boolean questionClickPosted = false;

    /**
     * Renders the header and the ask controls from the current fields; it runs from onCreate and
     * again after loadVideoInfo, so each run overwrites the last. Header text is updated only when
     * a name is present. Errors are logged, so a bad field leaves the rest of the header as it
     * was.
     */
    @SuppressLint("HandlerLeak")
    private Handler videoInfoHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                if (videoName != null && videoName.length() > 0) {
                    videoNameView.setText(videoName);
                    authorNameView.setText(videoName);
                    infoView.setText(getString(R.string.txt_author) + ": " + doctorInfo);
                    String dateStr = Utils2.formatDate(refreshTime);
                    // Everything up to and including the first hyphen of the formatted date is
                    // dropped, so a year-month-day date shows as month-day.
                    timeView.setText(getString(R.string.txt_refresh_time) + ": " + dateStr.substring(dateStr.indexOf("-") + 1));
                    playCountView.setText(getString(R.string.txt_play_count) + ": " + Utils2.formatWanCount(playCount));
                }
                // The owner of the video cannot ask questions on it, so both the ask button and
                // the send bar are hidden.
                if (currentUser != null && TextUtils.equals(doctorAndHospitalId, currentUser.getDoctorId())) {
                    commitQuestionButton.setVisibility(View.GONE);
                    sendLayout.setVisibility(View.GONE);
                } else {
                    commitQuestionButton.setVisibility(View.VISIBLE);
                    // Opens the keyboard and swaps the ask button for the send bar; the
                    // no-questions tip is hidden while typing and comes back when the keyboard
                    // closes.
                    commitQuestionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logger.debug("Commit questions.");
                            EventTracker.getInstance().trackEvent(SwitchScreenPlayerActivity.this, "视频播放页-向专家提问");
                            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                            sendLayout.requestFocus();
                            sendLayout.setVisibility(View.VISIBLE);
                            commitQuestionButton.setVisibility(View.GONE);
                            if (questions != null && questions.size() == 0) {
                                tipsView.setVisibility(View.GONE);
                            }
                        }
                    });

                    if (!questionClickPosted && getIntent().getBooleanExtra("question", false)) {
                        questionClickPosted = true;
                        // The half-second delay leaves time for the layout before the simulated
                        // tap opens the keyboard when the intent asked for the question box.
                        commitQuestionButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                commitQuestionButton.performClick();
                            }
                        }, 500);
                    }
                }
            } catch (Exception e) {
                logger.error("e", e);
            }
        }
    };

    /**
     * This runs on a new thread. Field values are set from the reply, and then videoInfoHandler
     * and playHandler are posted so views and the player are touched only on the main thread. A
     * reply that is missing, has a non-zero code or lacks the video, its doctor or hospital leaves
     * the screen without a video.
     */
    private void loadVideoInfo(final String id) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("rsid", id);
                JSONObject result = HttpRequester.requestJson(SwitchScreenPlayerActivity.this,
                        "get", "https://api.example/app/resource/video-info", params, errorHandler);
                if (result != null) {
                    try {
                        int code = result.getInt("code");
                        logger.debug("Get video data code is {}.", code);
                        if (code == 0) {
                            // A missing data, video, doctor or hospital object makes a later call
                            // throw a NullPointerException, which the catch below logs, so no
                            // field is changed past that point.
                            JSONObject data = result.optJSONObject("data");
                            ContactRecord record = new ContactRecord();
                            JSONObject obj = data.optJSONObject("video");
                            JSONObject doctorObject = obj.optJSONObject("doctor");
                            JSONObject hospitalObj = doctorObject.optJSONObject("hospital");
                            record.setVideoId(obj.optString("id"))
                                    .setName(obj.optString("name"))
                                    .setVideoUrl(obj.optString("rsurl"))
                                    .setCreateTime(obj.optLong("createTime"))
                                    .setIconUrl(obj.optString("iconurl"))
                                    .setReadCount(obj.optInt("readCount"))
                                    .setDoctorId(doctorObject.optString("id"))
                                    .setDoctorName(doctorObject.optString("name"))
                                    .setDoctorIcon(doctorObject.optString("iconurl"))
                                    .setDoctorTitle(doctorObject.optString("title"))
                                    .setHospitalId(hospitalObj.optString("id"))
                                    .setHospitalName(hospitalObj.optString("name"))
                                    .setDepts(doctorObject.optString("depts"))
                                    .setDoctorPhone(doctorObject.optString("phone"));
                            videoName = record.getName();
                            resourceId = record.getVideoId();
                            // The doctor's name and hospital name are joined with two spaces for
                            // the header line.
                            doctorInfo = record.getDoctorName() + "  " + record.getHospitalName();
                            refreshTime = record.getCreateTime();
                            playCount = record.getReadCount();
                            // Joins the doctor id and hospital id with an underscore, for example
                            // "12_7".
                            doctorAndHospitalId = record.getDoctorId() + "_" + record.getHospitalId();
                            videoUri = Uri.parse(record.getVideoUrl());
                            // The type is inferred from the URL alone, since there is no extension
                            // hint here.
                            contentType = inferContentType(videoUri, null);
                            // The header is refreshed before playback starts; both run on the main
                            // thread.
                            videoInfoHandler.sendEmptyMessage(0);
                            playHandler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        logger.error("Exception", e);
                    }
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Tells the server the video was opened and, when the reply code is 0, adds one to the locally
     * stored read count. Nothing changes when there is no reply, a non-zero code or no local
     * record.
     */
    private void notifyVideoPlay() {
        logger.debug("Notify video play.");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("rsid", resourceId);
                JSONObject result = HttpRequester.requestJson(SwitchScreenPlayerActivity.this,
                        "post", "https://api.example/app/video/open-notice", params, errorHandler);
                if (result != null) {
                    try {
                        int code = result.getInt("code");
                        logger.debug("Notify result code is {}.", code);
                        if (code == 0) {
                            List<ContactRecord> records = SessionManager.getDataManager().getVideoDao()
                                    .queryById(resourceId);
                            if (records.size() > 0) {
                                ContactRecord record = records.get(0);
                                record.setReadCount(record.getReadCount() + 1);
                                SessionManager.getDataManager().getVideoDao().update(record);
                            }
                        }
                    } catch (JSONException e) {
                        logger.error("Notify JSON error.", e);
                    }
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Fetches the questions for resourceId on a new thread and passes the data object to
     * parseQuestions on that same thread; a missing reply or non-zero code does nothing.
     */
    private void loadQuestionList() {
        logger.debug("Get question list.");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("rsid", resourceId);
                JSONObject result = HttpRequester.requestJson(SwitchScreenPlayerActivity.this,
                        "get", "https://api.example/app/resource/qanda/list", params, errorHandler);
                if (result != null) {
                    try {
                        int code = result.getInt("code");
                        logger.debug("Get list result code is {}.", code);
                        if (code == 0) {
                            JSONObject data = result.optJSONObject("data");
                            parseQuestions(data);
                        }
                    } catch (Exception e) {
                        logger.error("Get list JSON error.", e);
                    }
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Rebuilds questions from the reply, reusing the list if it exists. A question without a
     * "question" object stays blank apart from its answers. A question or answer lacking a doctor
     * or hospital throws out of the method, leaving the list partly filled and the handler not
     * posted.
     */
    private void parseQuestions(JSONObject data) {
        logger.debug("Parse questions.");
        if (data == null) {
            return;
        }
        if (questions != null) {
            questions.clear();
        } else {
            questions = new ArrayList<Question2>();
        }
        JSONArray lst = data.optJSONArray("questions");
        if (lst != null) {
            for (int i = 0; i < lst.length(); i++) {
                JSONObject obj = lst.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                JSONObject questionObj = obj.optJSONObject("question");
                JSONArray answerArr = obj.optJSONArray("answers");
                Question2 question = new Question2();
                if (questionObj != null) {
                    JSONObject doctorObj = questionObj.optJSONObject("doctor");
                    JSONObject hostipalObj = doctorObj.optJSONObject("hospital");
                    question.setId(questionObj.optString("id"))
                            .setRsId(resourceId)
                            .setContent(questionObj.optString("content"))
                            .setDoctorId(doctorObj.optString("id"))
                            .setDoctorName(doctorObj.optString("name"))
                            .setIconUrl(doctorObj.optString("iconurl"))
                            .setInfo(doctorObj.optString("info"))
                            .setTitle(doctorObj.optString("title"))
                            .setHospitalId(hostipalObj.optString("id"))
                            .setHospitalName(hostipalObj.optString("name"))
                            .setDoctorAndHospitalId(doctorObj.optString("doctorAndHospitalId"))
                            .setCreationTime(questionObj.optLong("creationTime"))
                            .setMediaType(questionObj.optString("mediaType"))
                            .setSubCount(questionObj.optInt("subCount"));
                }
                if (answerArr != null) {
                    List<Answer2> answers = new ArrayList<Answer2>();
                    for (int j = 0; j < answerArr.length(); j++) {
                        JSONObject alinnerObj = answerArr.optJSONObject(j);
                        if (alinnerObj == null) {
                            continue;
                        }
                        JSONObject ainnerDoctorObj = alinnerObj.optJSONObject("doctor");
                        JSONObject ainnerHostipalObj = ainnerDoctorObj.optJSONObject("hospital");
                        Answer2 answer = new Answer2();
                        answer.setId(alinnerObj.optString("id"))
                                .setQuestionId(question.getId())
                                .setContent(alinnerObj.optString("content"))
                                .setDoctorId(ainnerDoctorObj.optString("id"))
                                .setDoctorName(ainnerDoctorObj.optString("name"))
                                .setIconUrl(ainnerDoctorObj.optString("iconurl"))
                                .setInfo(ainnerDoctorObj.optString("info"))
                                .setTitle(ainnerDoctorObj.optString("title"))
                                .setHospitalId(ainnerHostipalObj.optString("id"))
                                .setHospitalName(ainnerHostipalObj.optString("name"))
                                .setDoctorAndHospitalId(ainnerDoctorObj.optString("doctorAndHospitalId"))
                                .setCreationTime(alinnerObj.optLong("creationTime"))
                                .setMediaType(alinnerObj.optString("mediaType"))
                                .setMediaUrl(alinnerObj.optString("mediaUrl"))
                                .setSubCount(alinnerObj.optInt("subCount"));
                        answers.add(answer);
                    }
                    question.setAnswers(answers);
                }
                questions.add(question);
            }
            // Posted only when the reply has a questions array, so a reply without one leaves the
            // database and screen as they were.
            questionsHandler.sendEmptyMessage(0);
        }

    }

    /**
     * Saves each question and its answers to the database, inserting new ids and updating known
     * ones, then redraws from the database. Running on the main thread keeps the saves in step
     * with refreshQuestionList.
     */
    @SuppressLint("HandlerLeak")
    private Handler questionsHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            for (Question2 question : questions) {
                List<Answer2> subAnswers = question.getAnswers();
                String subAnswerIds = "";
                if (subAnswers != null) {
                    for (Answer2 answer : subAnswers) {
                        // Collects the answer ids in order so the question can find its answers
                        // again in refreshQuestionList.
                        subAnswerIds += answer.getId() + ",";
                        List<Answer2> oldRecords = SessionManager.getDataManager().getAnswerDao()
                                .queryById(answer.getId());
                        if (oldRecords.size() == 0) {
                            SessionManager.getDataManager().getAnswerDao().insert(answer);
                        } else {
                            Answer2 oldAnswer = oldRecords.get(0);
                            // A stored answer's local path (its downloaded voice file) is copied
                            // onto the fresh server copy, so the update does not overwrite it.
                            answer.setLocalPath(oldAnswer.getLocalPath());
                            SessionManager.getDataManager().getAnswerDao().update(answer);
                        }
                    }
                }
                // The trailing comma is cut: answers a1 and a2 give "a1,a2," and then "a1,a2".
                if (subAnswerIds.length() > 0) {
                    question.setFirstAnswers(subAnswerIds.substring(0, subAnswerIds.lastIndexOf(",")));
                }

                // Insert or update by question id, so fetching the same question twice keeps one
                // record.
                List<Question2> oldRecords = SessionManager.getDataManager().getQuestionDao().queryById(question.getId());
                if (oldRecords.size() == 0) {
                    SessionManager.getDataManager().getQuestionDao().insert(question);
                } else {
                    SessionManager.getDataManager().getQuestionDao().update(question);
                }
            }
            refreshQuestionList();
            // The scroll to the top happens only on the run that follows a send.
            if (scrollToTopPending) {
                scrollToTopPending = false;
                recyclerView.smoothScrollToPosition(0);
            }
        }
    };

    /**
     * The list is rebuilt only from the local database for the current resource id. Each
     * question's answers are looked up by its comma-separated answer ids (none for a question
     * without answers). Any failure is logged, and the list is left as far as it got.
     */
    private void refreshQuestionList() {
        try {
            // The adapter is cleared only after the query succeeds, so a failing query leaves the
            // old rows in place.
            List<Question2> oldRecords = SessionManager.getDataManager().getQuestionDao().queryByResourceId(resourceId);
            contentAdapter.clearItems();
            for (Question2 question : oldRecords) {
                List<Answer2> subAnswers = SessionManager.getDataManager().getAnswerDao()
                        .queryByIds(question.getFirstAnswers().split(","));
                question.setAnswers(subAnswers);
                contentAdapter.addItem(question);
            }
            // The wrapping adapter is notified so the header and rows stay aligned.
            headerAdapter.notifyDataSetChanged();
            if (oldRecords.size() > 0) {
                // The count goes inside full-width parentheses, for example 3 questions gives the
                // area title followed by "（3）".
                questionsTitleView.setText(getString(R.string.txt_question_area) + "（"
                        + oldRecords.size() + "）");
                tipsView.setVisibility(View.GONE);
            } else {
                questionsTitleView.setText(getString(R.string.txt_question_area));
                tipsView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * HttpRequester and the upload error path send error codes here; the code in msg.what becomes
     * a toast, and any progress dialog is closed.
     */
    @SuppressLint("HandlerLeak")
    public Handler errorHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            ToastUtils.showErrorCode(SwitchScreenPlayerActivity.this, msg.what);
            dismissProgressDialog();
        }
    };

    /**
     * Sends a TEXT question for this video and shows a dialog until it finishes. Success goes
     * through commitHandler, which reloads the list; a non-zero error status goes through
     * errorHandler, which closes the dialog.
     */
    private void sendComment(String text) {
        logger.debug("Comment.");
        showProgressDialog(getString(R.string.load_tips_commit));
        Map<String, String> params = new HashMap<String, String>();
        params.put("rsid", resourceId);
        params.put("content", text);
        params.put("type", "TEXT");
        Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                if (data != null) {
                    // The progress value from the upload task is only logged.
                    logger.debug("开始上传: {}.", data.getString("progress"));
                }
            }
        };
        Handler doneHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                logger.debug("Upload end.");
                commitHandler.sendEmptyMessage(0);
            }
        };
        Handler sessionErrorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                logger.error("Upload error.Status is {}.", msg.what);
                // Status 4001 and every other non-zero status are both forwarded as the error
                // code; status 0 is ignored.
                if (msg.what == 4001) {
                    logger.debug("Click update application.");
                    errorHandler.sendEmptyMessage(4001);
                } else if (msg.what != 0) {
                    errorHandler.sendEmptyMessage(msg.what);
                }
            }
        };
        // Text questions carry no files, so the list of file paths is empty.
        ArrayList<String> filePaths = new ArrayList<String>();
        new CommentUploadTask(filePaths, progressHandler, doneHandler,
                sessionErrorHandler, params).execute();
    }

    /**
     * Runs after a question has been sent: shows the success toast, closes the dialog, logs the
     * event, hides the keyboard, clears the field and reloads the list. The scroll flag is set
     * before the reload so the reloaded list scrolls to the top.
     */
    @SuppressLint("HandlerLeak")
    private Handler commitHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                Toast.makeText(SwitchScreenPlayerActivity.this,
                        getString(R.string.tips_question_commit_success), Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                EventTracker.getInstance().trackEvent(SwitchScreenPlayerActivity.this, "提问输入框-发送");
                scrollToTopPending = true;
                Utils2.hideKeyboard(SwitchScreenPlayerActivity.this);
                // Clearing the field runs the text watcher, which disables the send button until
                // new text is typed.
                contentEdit.setText("");
                loadQuestionList();
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    };

    /**
     * Starts or resumes playback from the main thread. On a connection other than Wi-Fi, until the
     * user has confirmed once, it opens the confirmation screen instead. An existing player is
     * only taken out of the background, since initPlayer already set it up.
     */
    @SuppressLint("HandlerLeak")
    private Handler playHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                if (!Utils2.isWifiConnected(SwitchScreenPlayerActivity.this)
                        && wifiConfirmed == false) {
                    logger.debug("Check play video in 3g or 4g.");
                    Intent intent = new Intent(SwitchScreenPlayerActivity.this,
                            WifiDialogActivity.class);
                    // Request code 80 is matched in onActivityResult; playback starts on the
                    // onResume that follows the dialog closing, which posts this handler again.
                    startActivityForResult(intent, 80);
                } else {
                    if (player == null) {
                        initPlayer(true);
                    } else {
                        player.setBackgrounded(false);
                    }
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only an OK result for request 80 counts as consent to play over mobile data; any other
        // result leaves the flag off, so the dialog shows again on the next resume.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 80:
                    logger.debug("Know.");
                    wifiConfirmed = true;
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
