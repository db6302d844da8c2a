/*
 * Plays one video and lists the questions and answers posted on it, taking the video details from
 * Intent extras or, when the extras hold no URL, from a server request. onCreate runs a fixed
 * sequence: it reads the extras, sets up the player, label chips and list header, fills the
 * header, shows the questions cached in the local DAOs, requests fresh questions, and reports a
 * play. Fetched questions and answers are written to the DAOs and the list is redrawn from there.
 * A comment box is hidden when doctorAndHospitalKey equals SessionManager.userId. On back, the
 * video object, carrying its last play position, goes back as the Activity result.
 */
package com.ralvilin.doctor.activity.video_player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.bean.VideoEntity;
import com.ralvilin.doctor.activity.discovery.bean.Video;
import com.ralvilin.doctor.activity.discovery.model.Answer2;
import com.ralvilin.doctor.activity.discovery.model.Question2;
import com.ralvilin.doctor.activity.video_player.adapter.QuestionAdapter;
import com.ralvilin.doctor.activity.video_player.mvp.VideoPlayerContract;
import com.ralvilin.doctor.activity.video_player.mvp.VideoPlayerPresenterImpl;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.base.MvpBase;
import com.ralvilin.doctor.ctrl.FlowLayout;
import com.ralvilin.doctor.ctrl.recyclerview.FastScrollLinearLayoutManager;
import com.ralvilin.doctor.ctrl.recyclerview.HeaderFooterAdapter;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.net.VideoStatsCallback;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.ralvilin.doctor.utils.glide.ImageLoader;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 视频播放界面
 */
public class GSYVideoPlayerActivity extends BaseActivity
    implements VideoPlayerContract.VideoPlayerView
{
    private static Logger logger = LoggerFactory.getLogger(GSYVideoPlayerActivity.class);

    @BindView(R.id.btnSend)
    Button btnSend;

    @BindView(R.id.llSend)
    LinearLayout _llSend;

    @BindView(R.id.edtContent)
    EditText _edtContent;

    @BindView(R.id.video_player)
    StandardGSYVideoPlayer videoPlayer;
    /**
     * Stays null unless setupVideoPlayer reaches a non-empty URL, which is why onDestroy checks it
     * before releasing.
     */
    OrientationUtils orientationUtils;

    /**
     * Taken from the "video" extra. The progress listener updates its playTime, setupVideoPlayer
     * seeks to it, and onBackPressed returns it.
     */
    private Video video;

    /**
     * Taken from the "videoEntity" extra and handled like video. loadVideoInfo builds its own
     * local VideoEntity and does not replace this field.
     */
    private VideoEntity videoEntity;

    /** 发布问题 */
    @BindView(R.id.btnCommitQuestion)
    Button btnCommitQuestion;

    // 视频信息相关
    private String authorName;
    /**
     * Key for every server call here, and the rsId under which questions are stored and read back
     * from the question DAO.
     */
    private String videoId;
    private String videoTitleInfo;
    /**
     * A null or empty value makes setupVideoPlayer fetch the video details instead of playing.
     */
    private String videoUrl;
    private long createTime;
    private int playCount;

    // 专家对应医院的标识,用于判断是不是自己的视频
    private String doctorAndHospitalKey = "";

    // VIDEO INFO
    TextView nameView;
    /**
     * These header views are assigned only in initHeaderAndAdapter, so initPresenter must not run
     * before it.
     */
    TextView infoView;
    private TextView timeView;
    private TextView countView;

    /** 问题列表 RecyclerView */
    @BindView(R.id.lstItem)
    RecyclerView lstItem;

    // 带头部的 adapter
    private HeaderFooterAdapter headerAdapter;

    // 作为RecyclerAdapter的adapter
    private QuestionAdapter questionAdapter;

    /** Label 专家标签 */
    @BindView(R.id.video_play_label_container)
    FlowLayout mLabelContainer;

    @BindView(R.id.layoutVideoContent)
    LinearLayout layoutVideoContent;

    @BindView(R.id.txtTips)
    TextView txtTips;
    /**
     * Header line showing the question count; refreshQuestionList sets it.
     */
    private TextView questionsCountView;

    /**
     * Null until the first parseQuestions call, which then reuses and clears the same list. The
     * question button checks it for null before treating it as empty.
     */
    private List<Question2> questions;

    /**
     * Posts the text as a question of type "TEXT" on the current videoId. On success it sets
     * commentPosted, hides the keyboard, clears the input and refetches the list, so the new
     * question appears and parseQuestions scrolls to the top.
     */
    private void postComment(String content)
    {
        logger.debug("Comment.");

        showLoading(getString(R.string.load_tips_commit));

        ApiClient.create(BindApiService.class)
            .commitQuestion(videoId, content, "TEXT")
            .compose(RxSchedulers.<BaseResponse<Object>>ioMain())
            .compose(bindToLifecycle())
            .subscribe(new ResponseCallback()
            {
                // The callback hands over an untyped model; it is cast and passed to onSuccess,
                // which does the work.
                @Override
                protected void onResult(Object model)
                {
                    onSuccess((BaseResponse)model);
                }

                protected void onSuccess(BaseResponse<Object> model)
                {
                    // 提交问题成功
                    Toast.makeText(GSYVideoPlayerActivity.this,
                        getString(R.string.tips_question_commit_success),
                        Toast.LENGTH_SHORT).show();

                    // Read and reset by parseQuestions once the refetched list is drawn.
                    commentPosted = true;

                    DensityUtils.hideKeyboard(GSYVideoPlayerActivity.this);
                    _edtContent.setText("");

                    fetchQuestionList();
                }
            });
    }

    /**
     * Turns the server's "questions" array into Question2 objects with their Answer2 lists,
     * upserts them into the question and answer DAOs, and redraws the list from the DAOs rather
     * than from this parsed list. A null object returns at once, leaving the list untouched.
     */
    private void parseQuestions(JSONObject jsonObject)
    {
        logger.debug("Parse questions.");

        if (jsonObject == null)
        {
            return;
        }

        // The same list object is kept, so earlier references to it see the new contents.
        if (questions != null)
        {
            questions.clear();
        }
        else
        {
            questions = new ArrayList<Question2>();
        }

        // When this array is missing, the list stays cleared, and neither the DAO writes nor the
        // redraw below run.
        JSONArray question = jsonObject.optJSONArray("questions");

        if (question != null)
        {
            for (int i = 0; i < question.length(); i++)
            {
                JSONObject object = question.optJSONObject(i);

                if (object != null)
                {
                    JSONObject questionObj = object.optJSONObject("question");
                    JSONArray answerList = object.optJSONArray("answers");

                    // An entry is added for each non-null element, even when its "question" object
                    // is absent; its fields then stay at whatever Question2 starts with.
                    Question2 questionsEntity = new Question2();

                    if (questionObj != null)
                    {
                        JSONObject questionDoctorObj = questionObj.optJSONObject("doctor");
                        JSONObject questionHospitalObj = questionDoctorObj.optJSONObject("hospital");

                        // rsId is set to this screen's videoId so that refreshQuestionList's
                        // queryByRsId finds the row again.
                        questionsEntity.setQuestionId(questionObj.optString("id"))
                            .setRsId(videoId)
                            .setContent(questionObj.optString("content"))
                            .setDoctorId(questionDoctorObj.optString("id"))
                            .setDoctorName(questionDoctorObj.optString("name"))
                            .setIconUrl(questionDoctorObj.optString("iconurl"))
                            .setInfo(questionDoctorObj.optString("info"))
                            .setTitle(questionDoctorObj.optString("title"))
                            .setHospitalId(questionHospitalObj.optString("id"))
                            .setHospitalName(questionHospitalObj.optString("name"))
                            .setDoctorAndHospitalId(questionDoctorObj.optString(
                                "doctorAndHospitalId"))
                            .setCreationTime(questionObj.optLong("creationTime"))
                            .setMediaType(questionObj.optString("mediaType"))
                            .setSubCount(questionObj.optInt("subCount"));
                    }

                    if (answerList != null)
                    {
                        List<Answer2> lstAnswers = new ArrayList<>();

                        for (int j = 0; j < answerList.length(); j++)
                        {
                            JSONObject answerObj = answerList.optJSONObject(j);
                            if (answerObj != null)
                            {
                                JSONObject answerDoctorObj = answerObj.optJSONObject("doctor");
                                JSONObject answerHospitalObj =
                                    answerDoctorObj.optJSONObject("hospital");

                                Answer2 answersEntity = new Answer2();

                                // Each answer takes its questionId from the parent entity set just
                                // above, linking the stored rows.
                                answersEntity.setAnswerId(answerObj.optString("id"))
                                    .setQuestionId(questionsEntity.getQuestionId())
                                    .setContent(answerObj.optString("content"))
                                    .setDoctorId(answerDoctorObj.optString("id"))
                                    .setDoctorName(answerDoctorObj.optString("name"))
                                    .setIconUrl(answerDoctorObj.optString("iconurl"))
                                    .setInfo(answerDoctorObj.optString("info"))
                                    .setTitle(answerDoctorObj.optString("title"))
                                    .setHospitalId(answerHospitalObj.optString("id"))
                                    .setHospitalName(answerHospitalObj.optString("name"))
                                    .setDoctorAndHospitalId(answerDoctorObj.optString(
                                        "doctorAndHospitalId"))
                                    .setCreationTime(answerObj.optLong("creationTime"))
                                    .setMediaType(answerObj.optString("mediaType"))
                                    .setMediaUrl(answerObj.optString("mediaUrl"))
                                    .setSubCount(answerObj.optInt("subCount"));

                                lstAnswers.add(answersEntity);
                            }
                        }

                        questionsEntity.setAnswers(lstAnswers);
                    }

                    questions.add(questionsEntity);
                }
            }

            // Second pass: for each question, collect its answer IDs into a comma-joined string
            // and store every answer and the question itself.
            for (Question2 entity : questions)
            {
                String firstAnswers = "";

                List<Answer2> answers = entity.getAnswers();

                if (answers != null)
                {
                    for (Answer2 answer : answers)
                    {
                        // For example, answers "a1" and "a2" build "a1,a2,", and the trailing
                        // comma is cut below to give "a1,a2".
                        firstAnswers += answer.getAnswerId() + ",";

                        // Upsert by answer ID. When a row exists, its localPath is copied onto the
                        // new object before the update, so refreshed data keeps the stored path.
                        List<Answer2> savedAnswers =
                            AppComponent.getInstance().getAnswerDao()
                                .queryByAnswerId(answer.getAnswerId());

                        if (savedAnswers.size() == 0)
                        {
                            AppComponent.getInstance().getAnswerDao().insert(answer);
                        }
                        else
                        {
                            answer.setLocalPath(savedAnswers.get(0).getLocalPath());
                            AppComponent.getInstance().getAnswerDao().update(answer);
                        }
                    }
                }

                // Questions without answers get no firstAnswers value here.
                if (firstAnswers.length() > 0)
                {
                    firstAnswers =
                        firstAnswers.substring(0, firstAnswers.lastIndexOf(","));
                    entity.setFirstAnswers(firstAnswers);
                }

                // Insert when no stored row has this question ID; otherwise update it with the
                // fresh content.
                if (AppComponent.getInstance().getQuestionDao().queryByQuestionId(
                    entity.getQuestionId()).size() == 0)
                {
                    AppComponent.getInstance().getQuestionDao().insert(entity);
                }
                else
                {
                    AppComponent.getInstance().getQuestionDao().update(entity);
                }
            }

            // The adapter is filled from the DAOs, so cached questions for this video that are
            // absent from this response still appear.
            refreshQuestionList();

            // The scroll to the top happens only after the user's own post, and the flag is
            // cleared so a later plain refetch does not scroll.
            if (commentPosted)
            {
                commentPosted = false;

                if (lstItem != null)
                {
                    lstItem.smoothScrollToPosition(0);
                }
            }
        }
    }

    /**
     * Fetches the video details for an ID and, on success, overwrites the screen fields, refills
     * the header and starts playback. A null or empty ID does nothing.
     */
    private void loadVideoInfo(String videoId)
    {
        if (videoId == null || videoId.equals(""))
        {
            return;
        }

        ApiClient.create(BindApiService.class)
            .getVideoInfo(videoId)
            .compose(RxSchedulers.<BaseResponse<Object>>ioMain())
            .compose(bindToLifecycle())
            .subscribe(new ResponseCallback()
            {
                @Override
                protected void onResult(Object model)
                {
                    onSuccess((BaseResponse)model);
                }

                protected void onSuccess(BaseResponse<Object> model)
                {
                    try
                    {
                        // The response data is serialized back to JSON text so that it can be read
                        // with org.json like the question list.
                        JSONObject jsonObject = new JSONObject(JsonUtils2.toJson(model.data));

                        VideoEntity videoEntity = new VideoEntity();

                        JSONObject videoObj = jsonObject.optJSONObject("video");

                        JSONObject doctorObj = videoObj.optJSONObject("doctor");

                        JSONObject hospitalObj = doctorObj.optJSONObject("hospital");

                        // Builds a VideoEntity from "video", its "doctor" and that doctor's
                        // "hospital"; the local variable shadows the field of the same name.
                        videoEntity.setId(videoObj.optString("id"))
                            .setName(videoObj.optString("name"))
                            .setRsurl(videoObj.optString("rsurl"))
                            .setCreateTime(videoObj.optLong("createTime"))
                            .setIconurl(videoObj.optString("iconurl"))
                            .setReadCount(videoObj.optInt("readCount"))
                            .setDoctorId(doctorObj.optString("id"))
                            .setDoctorName(doctorObj.optString("name"))
                            .setDoctorIcon(doctorObj.optString("iconurl"))
                            .setDoctorTitle(doctorObj.optString("title"))
                            .setDoctorHospitalId(hospitalObj.optString("id"))
                            .setDoctorHospitalName(hospitalObj.optString("name"))
                            .setDoctorDepts(doctorObj.optString("depts"))
                            .setDoctorPhone(doctorObj.optString("phone"));

                        // 初始数据
                        authorName = videoEntity.getDoctorName();
                        // Replaces the screen's videoId with the ID the server returns, which
                        // later calls use.
                        GSYVideoPlayerActivity.this.videoId = videoEntity.getId();
                        videoTitleInfo = videoEntity.getName() + "  " + videoEntity.getDoctorTitle();
                        createTime = videoEntity.getCreateTime();
                        playCount = videoEntity.getReadCount();
                        // The key has the form doctorId + "_" + hospitalId. initPresenter compares
                        // it with SessionManager.userId.
                        doctorAndHospitalKey =
                            videoEntity.getDoctorId() + "_" + videoEntity.getDoctorHospitalId();
                        videoUrl = videoEntity.getRsurl();

                        // Both calls run after the fields above are set. The header then shows the
                        // fetched details, and the player gets the fetched URL when there is one.
                        initPresenter();

                        // Only a non-empty URL goes to setupVideoPlayer. With an empty one,
                        // setupVideoPlayer would call loadVideoInfo again, so this check stops a
                        // request loop.
                        if (videoUrl != null && !videoUrl.equals(""))
                        {
                            setupVideoPlayer();
                        }
                    }
                    catch (JSONException e)
                    {
                        // A parse failure is only printed. The header and player then keep the
                        // values set earlier.
                        e.printStackTrace();
                    }
                }
            });

    }

    /**
     * Reports a play of the current videoId; the response goes to VideoStatsCallback, and the
     * request is bound to the Activity lifecycle.
     */
    private void loadVideoStats()
    {
        ApiClient.create(BindApiService.class)
            .reportVideoPlay(videoId)
            .compose(RxSchedulers.<BaseResponse<Object>>ioMain())
            .compose(this.<BaseResponse<Object>>bindToLifecycle())
            .subscribe(new VideoStatsCallback());
    }

    /**
     * Copies the launch extras into fields. Missing strings become null, while time and number
     * default to 0. A missing "doctorAndHospitalId" replaces the initial "" with null, which
     * initPresenter checks for.
     */
    private void readIntentExtras()
    {
        Intent intent = getIntent();

        authorName = intent.getStringExtra("name");
        videoId = intent.getStringExtra("id");
        videoTitleInfo = intent.getStringExtra("doctor_info");
        createTime = intent.getLongExtra("time", 0L);
        playCount = intent.getIntExtra("number", 0);
        doctorAndHospitalKey = intent.getStringExtra("doctorAndHospitalId");
        videoUrl = getIntent().getStringExtra("videoUrl");
        video = (Video)getIntent().getSerializableExtra("video");
        videoEntity = (VideoEntity)getIntent().getSerializableExtra("videoEntity");
    }

    /**
     * Plays videoUrl, or fetches the details when there is none. The view is looked up again here
     * and is the same one the binding gives.
     */
    private void setupVideoPlayer()
    {
        videoPlayer = (StandardGSYVideoPlayer)findViewById(R.id.video_player);

        // Without a URL, playback waits for loadVideoInfo, whose success calls this method again
        // with the fetched URL.
        if (videoUrl == null || videoUrl.equals(""))
        {
            loadVideoInfo(videoId);
            return;
        }
        else
        {
            logger.debug("\u64ad\u653e\u5730\u5740\uff1a" + videoUrl);

            // The title comes from the "name" extra even on the fetched path, where that extra may
            // be null.
            videoPlayer.setUp(videoUrl, true, getIntent().getStringExtra("name"));

            // 增加封面
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // 封面图
            String iconUrl = getIntent().getStringExtra("iconurl");
            // The cover image is loaded only from a non-empty "iconurl" extra; otherwise the empty
            // ImageView is still set as the thumbnail.
            if (iconUrl != null && !iconUrl.equals(""))
            {
                ImageLoader.load(this, getIntent().getStringExtra("iconurl"), imageView);
            }

            // 播放器选项: 4 为 player 类, 1 为 format 类
            List<VideoOptionModel> options = new ArrayList<>();
            options.add(new VideoOptionModel(4,
                "enable-accurate-seek", 1));

            options.add(new VideoOptionModel(1,
                "buffer_size", 1316));
            options.add(new VideoOptionModel(1,
                "analyzemaxduration", 100));
            options.add(new VideoOptionModel(1,
                "probesize", 10240));
            options.add(new VideoOptionModel(1,
                "dns_cache_clear", 1));

            options.add(new VideoOptionModel(4,
                "framedrop", 30));

            GSYVideoManager.instance().setOptionModelList(options);

            // Keeps the current position on video and videoEntity so that onBackPressed can return
            // it and a later launch can resume there.
            videoPlayer.setGSYVideoProgressListener(
                new GSYVideoProgressListener()
                {
                    @Override
                    public void onProgress(int progress, int secProgress, int currentPosition, int duration)
                    {
                        logger.debug(progress + " " + secProgress + " " + currentPosition + " " +
                            duration + " " + GSYVideoManager.instance().getCurrentPosition() + " " +
                                videoPlayer.getCurrentPositionWhenPlaying());

                        if (video != null)
                        {
                            video.playTime = currentPosition;

                            // Near the end the position is reset to 0 so the next launch starts
                            // over. With duration 60000 and position 59850, 60050 > 60000 gives 0;
                            // at 59700, 59900 does not, and 59700 is kept.
                            if (currentPosition + 200 > duration)
                            {
                                video.playTime = 0;
                            }
                        }

                        if (videoEntity != null)
                        {
                            videoEntity.setPlayTime(currentPosition);

                            if (currentPosition + 200 > duration)
                            {
                                videoEntity.setPlayTime(0);
                            }
                        }
                    }
                }
            );

            videoPlayer.setShowPauseCover(true);
            videoPlayer.setAutoFullWithSize(true);
            videoPlayer.setNeedShowWifiTip(true);
            videoPlayer.setThumbImageView(imageView);

            videoPlayer.getTitleTextView().setVisibility(View.VISIBLE);

            videoPlayer.getBackButton().setVisibility(View.VISIBLE);

            //设置旋转
            orientationUtils = new OrientationUtils(this, videoPlayer);
            //设置是否开启旋转
            orientationUtils.setEnable(false);
            //设置全屏按键功能
            videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    orientationUtils.resolveByClick();
                    videoPlayer
                        .startWindowFullscreen(GSYVideoPlayerActivity.this,
                            true, true);
                }
            });
            //是否可以滑动调整
            videoPlayer.setIsTouchWiget(true);
            //设置返回按键功能
            videoPlayer.getBackButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });
            //设置开始的播放
            if (video != null)
            {
                videoPlayer.setSeekOnStart(video.playTime);
            }

            if (videoEntity != null)
            {
                videoPlayer.setSeekOnStart(videoEntity.getPlayTime());
            }

            // Starts playback with the options and seek position above.
            videoPlayer.startPlayLogic();
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.ml_activity_gsy_video;
    }

    /**
     * Returns the presenter built by detachPresenter.
     */
    @Override
    protected MvpBase.BasePresenter createPresenter()
    {
        return detachPresenter();
    }

    /**
     * Fills the header from the current fields and decides whether the user may ask questions.
     * onCreate calls it, and a successful loadVideoInfo calls it again; presenterReady keeps the
     * one-time steps to the first call.
     */
    public void initPresenter()
    {
        nameView.setText(authorName);
        infoView.setText(
            getString(R.string.txt_author) + ": " + videoTitleInfo);

        // Drops everything up to the first "-" of the formatted time: "A-B-C" shows as "B-C". With
        // no "-", indexOf gives -1 and the whole string shows.
        String timeStr = DensityUtils.formatTime(createTime);
        timeView.setText(getString(R.string.txt_refresh_time) + ": " +
                timeStr.substring(timeStr.indexOf("-") + 1));

        countView.setText(getString(R.string.txt_play_count) + ": " +
                DensityUtils.formatCount(playCount));

        // 自己的视频不能提问
        if (doctorAndHospitalKey != null
            && doctorAndHospitalKey.equals(SessionManager.userId))
        {
            btnCommitQuestion.setVisibility(View.GONE);
            _llSend.setVisibility(View.GONE);
        }
        else
        {
            btnCommitQuestion.setVisibility(View.VISIBLE);
            btnCommitQuestion.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    logger.debug("Commit questions.");

                    // Toggles the soft keyboard and swaps the question button for the send row.
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                    _llSend.requestFocus();
                    _llSend.setVisibility(View.VISIBLE);

                    btnCommitQuestion.setVisibility(View.GONE);

                    // The empty-list tip is hidden only when the list has loaded and is empty, so
                    // it does not overlap the send row.
                    if (questions != null && questions.size() == 0)
                    {
                        txtTips.setVisibility(View.GONE);
                    }
                }
            });

            // 立即提问
            if (!presenterReady && getIntent().getBooleanExtra("question", false))
            {
                btnCommitQuestion.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        btnCommitQuestion.performClick();
                    }
                }, 500L);
            }
        }

        // The listener is set on each call, so the latest one replaces the earlier one.
        btnSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                logger.debug("Send content.");

                String comment = _edtContent.getText().toString();

                postComment(comment);
            }
        });

        _edtContent = (EditText)findViewById(R.id.edtContent);
        // Steps below run only on the first call, so the text watcher is never added twice.
        if (presenterReady)
        {
            return;
        }
        presenterReady = true;
        _edtContent.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Send is enabled only when the text has a non-blank character: "  " disables it
                // and " a" enables it.
                String str = _edtContent.getText().toString();
                if (str == null || str.trim().length() == 0)
                {
                    btnSend.setEnabled(false);
                }
                else
                {
                    btnSend.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    /**
     * Builds the VideoPlayerPresenterImpl that createPresenter returns.
     */
    protected VideoPlayerContract.VideoPlayerPresenter detachPresenter()
    {
        return new VideoPlayerPresenterImpl();
    }

    // 评论后定位在questionList top
    private boolean commentPosted = false;

    // Set after the first initPresenter call, so the watcher and the auto-click are added once.
    private boolean presenterReady = false;

    /**
     * Returns video and videoEntity, with their updated play positions, as the result. When both
     * are present, the second setResult replaces the first, so only videoEntity arrives. The
     * player's callbacks are cleared before the Activity finishes.
     */
    @Override
    public void onBackPressed()
    {
        if (video != null)
        {
            Intent data = new Intent();
            data.putExtra("video", video);
            setResult(RESULT_OK, data);
        }

        if (videoEntity != null)
        {
            Intent data = new Intent();
            data.putExtra("videoEntity", videoEntity);
            setResult(RESULT_OK, data);
        }

        videoPlayer.setVideoAllCallBack(null);
        super.onBackPressed();
    }

    /**
     * Order matters: the extras are read before anything uses them. The header and adapter are
     * built before initPresenter fills the header views and before refreshQuestionList fills the
     * adapter. The cached list is shown before the network fetch replaces it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        readIntentExtras();

        setupVideoPlayer();
        setupLabels();
        initHeaderAndAdapter();

        initPresenter();

        refreshQuestionList();
        fetchQuestionList();

        loadVideoStats();
    }

    /**
     * Inflates the list header, keeps its text views for initPresenter and refreshQuestionList,
     * and wraps an empty QuestionAdapter, built from the key and videoId current at this point, in
     * a header adapter set on the RecyclerView.
     */
    private void initHeaderAndAdapter()
    {
        View header = LayoutInflater.from(this).inflate(R.layout.ml_videos_title, null);
        nameView = header.findViewById(R.id.txtName);
        infoView = header.findViewById(R.id.txtInfo);
        timeView = header.findViewById(R.id.txtTime);
        countView = header.findViewById(R.id.txtCount);
        questionsCountView = header.findViewById(R.id.txtQuestions);

        ArrayList<Question2> lstQuestion = new ArrayList<>();
        questionAdapter = new QuestionAdapter(this, lstQuestion,
                doctorAndHospitalKey, videoId);

        headerAdapter = new HeaderFooterAdapter<>(questionAdapter);
        headerAdapter.addHeaderView(header);

        FastScrollLinearLayoutManager linearLayoutManager =
                new FastScrollLinearLayoutManager(this);

        lstItem.setLayoutManager(linearLayoutManager);
        lstItem.setAdapter(headerAdapter);
    }

    /**
     * Shows the "video_label" extra as clickable chips, or hides the container when the list is
     * absent or empty.
     */
    private void setupLabels()
    {
        List<DoctorInfoBean.BaseInfo> labels =
            (List<DoctorInfoBean.BaseInfo>) getIntent().getSerializableExtra("video_label");

        if (labels == null || labels.isEmpty())
        {
            mLabelContainer.setVisibility(View.GONE);
        }
        else
        {
            mLabelContainer.setVisibility(View.VISIBLE);

            // Chip padding is 10dp across and 5dp up and down, converted to pixels for the current
            // density.
            int labelHPadding = DensityUtils.dp2px(App.getContext(), 10);
            int labelVPadding = DensityUtils.dp2px(App.getContext(), 5);

            LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Every margin uses the 5dp value, and all chips share one LayoutParams object.
            layoutParams.leftMargin = labelVPadding;
            layoutParams.rightMargin = labelVPadding;
            layoutParams.topMargin = labelVPadding;
            layoutParams.bottomMargin = labelVPadding;

            // Existing chips are removed first, so a repeat call does not duplicate them.
            mLabelContainer.removeAllViews();
            for (DoctorInfoBean.BaseInfo label : labels)
            {
                TextView labelView = new TextView(this);
                labelView.setText(label.name);
                labelView.setPadding(labelHPadding, labelVPadding, labelHPadding,
                        labelVPadding);
                labelView.setMaxEms(10);
                labelView.setMaxLines(1);
                labelView.setTextColor(getResources().getColor(
                        R.color.tag_color));
                labelView.setEllipsize(TextUtils.TruncateAt.END);
                labelView.setBackgroundResource(
                        R.drawable.bg_expert_video_label_normal);

                labelView.setLayoutParams(layoutParams);
                mLabelContainer.addView(labelView);
                labelView.setTag(label.name);

                labelView.setTag(label.name);
                // Clicking a chip returns its label name as "video_label" with RESULT_OK and
                // closes the screen.
                labelView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (v.getTag() != null && v.getTag() instanceof String)
                        {
                            Intent data = new Intent();
                            data.putExtra("video_label", (String) v.getTag());
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the adapter from the question DAO rows for videoId, attaching each question's
     * answers by splitting its firstAnswers IDs on commas. Any exception is logged, leaving the
     * adapter with the items added so far.
     */
    private void refreshQuestionList()
    {
        try
        {
            List<Question2> questionList = AppComponent.getInstance().getQuestionDao().queryByRsId(videoId);

            questionAdapter.clearItems();

            for (Question2 entity : questionList)
            {
                List<Answer2> answersQuery =
                        AppComponent.getInstance().getAnswerDao().queryByAnswerIds(entity.getFirstAnswers().split(","));

                entity.setAnswers(answersQuery);
                questionAdapter.addItem(entity);
            }

            headerAdapter.notifyDataSetChanged();

            // A non-empty list shows its count after the area title and hides the tip; an empty
            // one shows only the title and the tip.
            if (questionList.size() > 0)
            {
                questionsCountView.setText(getString(R.string.txt_question_area) +
                        "\uff08" + questionList.size() + "\uff09");

                txtTips.setVisibility(View.GONE);
            }
            else
            {
                questionsCountView.setText(getString(R.string.txt_question_area));

                txtTips.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            logger.error("Exception", e);
        }
    }

    /**
     * Requests the questions for videoId; the response is turned back into JSON and passed to
     * parseQuestions, which stores and redraws them. A JSON error is only printed.
     */
    private void fetchQuestionList()
    {
        logger.debug("Get question list.");

        ApiClient.create(BindApiService.class)
                .getQuestions(videoId)
                .compose(RxSchedulers.<BaseResponse<Object>>ioMain())
                .compose(this.<BaseResponse<Object>>bindToLifecycle())
                .subscribe(new ResponseCallback()
                {
                    @Override
                    protected void onResult(Object model)
                    {
                        onSuccess((BaseResponse)model);
                    }

                    protected void onSuccess(BaseResponse<Object> model)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(JsonUtils2.toJson(model.data));
                            parseQuestions(jsonObject);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Releases all GSY players. orientationUtils is null when no URL was ever played, hence the
     * check.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        GSYVideoManager.releaseAllVideos();
        if (orientationUtils != null)
        {
            orientationUtils.releaseListener();
        }
    }

    /**
     * Pauses the player with the Activity; onResume resumes it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        videoPlayer.onVideoPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        videoPlayer.onVideoResume();
    }
}
