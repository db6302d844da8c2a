/*
 * Renders a doctor's profile page and handles its actions: requesting a consultation, calling the
 * doctor, and opening the introduction, the videos and the two-way consultation list. In the usual
 * path, initData reads the ids from the launching intent and draws any row already stored in the
 * doctor DAO. fetchDoctorInfo then requests the profile on a worker thread, and parseDoctor copies
 * the JSON into contactDoctor, stores it and posts to resultHandler, which calls refreshView on
 * the main thread. contactDoctor is the state that refreshView and the click handlers share, and
 * the "data_1" intent bundle built from it is what the consultation button forwards. When the
 * intent carries a DoctorInfoBean under "just_show_info", showDoctorInfo fills the page from it
 * without any request and offers an add-friend or accept button; accepting posts to the server
 * through agreeAddFriend.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer.util.Util;
import com.google.gson.reflect.TypeToken;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepTwoActivity;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.contacts.bean.DoctorDetailBuilder;
import com.ralvilin.doctor.activity.contacts.dialog.CallDoctorPhoneDialogActivity;
import com.ralvilin.doctor.activity.video_player.SwitchScreenPlayerActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.TextLinearLayout;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.PermissionHelper;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.TimeFormatter;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.utils.json.BaseJsonBean;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoctorPageActivity extends BaseActivity implements View.OnClickListener {

    private static Logger LOG = LoggerFactory.getLogger(DoctorPageActivity.class);

    /**
     * Doctor avatar.
     */
    private CircleImageView doctorAvatar;

    /**
     * Doctor name.
     */
    private TextView nameText;

    /**
     * Doctor title.
     */
    private TextView titleText;

    /**
     * Doctor hospital and department.
     */
    private TextView hospitalText;

    /**
     * Call doctor phone.
     */
    private LinearLayout callPhoneLayout;

    /**
     * Doctor phone.
     */
    private TextView phoneText;

    /**
     * Call doctor.
     */
    private LinearLayout callLayout;

    /**
     * Doctor 1:1 consultation number.
     */
    private TextView consultationNumberText;

    /**
     * Doctor diseases layout.
     */
    private LinearLayout diseaseLayout;

    /**
     * Disease tags.
     */
    private TextLinearLayout diseaseTagLayout;

    /**
     * No disease.
     */
    private TextView diseaseEmptyText;

    /**
     * Doctor information layout.
     */
    private LinearLayout infoLayout;

    /**
     * Information text.
     */
    private TextView infoText;

    /**
     * More icon flag.
     */
    private ImageView moreInfoIcon;

    /**
     * Video layout.
     */
    private LinearLayout videosLayout;

    /**
     * Title text.
     */
    private TextView videoTitleText;

    /**
     * Show video icon more video.
     */
    private ImageView videosMoreImage;

    /**
     * Show more videos.
     */
    private TextView moreVideosText;

    /**
     * Video layout.
     */
    private RelativeLayout videoLayout;

    /**
     * No video layout.
     */
    private RelativeLayout noVideoLayout;

    /**
     * Video cover image.
     */
    private ImageView videoCoverImage;

    /**
     * Video name text.
     */
    private TextView videoNameText;

    /**
     * Video numbers text.
     */
    private TextView videoNumbersText;

    /**
     * Video time text.
     */
    private TextView videoTimeText;

    /**
     * request.
     */
    private boolean requestSent = false;

    /**
     * Video load error retry count.
     */
    private int retryCount = 0;

    /**
     * Doctor's head information.
     */
    private DoctorDetailBuilder contactDoctor;

    /**
     * Doctor id.
     */
    private String doctorId;

    /**
     * Hospital id.
     */
    private String hospitalId;

    /**
     * Add or accept btn.
     */
    private Button addOrAcceptButton;

    /**
     * Apply button.
     */
    private Button applyButton;

    /**
     * 2Way consultation text.
     */
    private TextView twoWayConsultationText;

    /**
     * Can finish
     */
    private boolean justFinish;

    /**
     * Hide request consultation.
     */
    private boolean hideRequest;

    /**
     * Save id.
     */
    private String saveId;

    // Retries loading the video cover after a load error.
    private Handler videoLoadHandler = new Handler() {

        // Runs on the main thread, because the handler is created together with the activity. Each
        // message carries a cover url under "url" and triggers one more load attempt through
        // loadVideoCover.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Retries stop once retryCount reaches SessionManager.maxCacheSize. The counter is
            // only ever incremented, so the bound covers every failed cover load during the page's
            // life, not each url. With a bound of 3, for example, the fourth failure is logged and
            // not retried.
            if (retryCount < SessionManager.maxCacheSize) {
                retryCount++;
                Bundle bundle = msg.getData();
                String url = bundle.getString("url");
                loadVideoCover(url);
            }
        }
    };

    /**
     * Loads an image url into the given view through Glide with full disk caching. It is used for
     * the doctor avatar on both the server path and the passed-bean path.
     */
    private void loadIcon(final ImageView view, final String iconUrl) {

        LOG.debug("Load icon url is {}.", iconUrl);

        try {
            // A null or empty url skips Glide and shows the default head drawable instead.
            if (iconUrl != null && iconUrl.length() != 0) {

                Glide.with(DoctorPageActivity.this)
                        .load(iconUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            // Both callbacks only log and return false, so Glide still updates the
                            // target view itself on success and on error.
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String s, Target<GlideDrawable> target, boolean b1, boolean b2) {
                                LOG.debug("Glide load success.");
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                                LOG.error("Glide load error.", e);
                                return false;
                            }
                        }).into(view);
            } else {
                view.setImageResource(R.drawable.head);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the disease tag row from the "diseases" array, where the "name" of each object
     * becomes one tag. An empty array hides the row and shows the empty text instead.
     */
    private void addDiseaseTags(JSONArray jsonArray) throws JSONException {
        LOG.debug("Add disease tags.");

        if (jsonArray.length() == 0) {
            diseaseTagLayout.setVisibility(View.GONE);
            diseaseEmptyText.setVisibility(View.VISIBLE);
        } else {
            diseaseTagLayout.setVisibility(View.VISIBLE);
            diseaseEmptyText.setVisibility(View.GONE);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Old tags are cleared first because refreshView can run twice per page, once from the
            // stored row and once after the fetch. Without this step, every tag would appear
            // twice.
            diseaseTagLayout.removeAllViews();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String tag = jsonObject.optString("name");
                // Elements without a name give an empty optString and are skipped. An array made
                // only of such elements therefore leaves the row visible but empty.
                if (tag.length() != 0) {
                    // Names longer than 15 characters are cut to their first 15 plus "...". For
                    // example, a 20-character name shows as 18 characters.
                    if (tag.length() > 15) {
                        tag = tag.substring(0, 15) + "...";
                    }
                    TextView diseaseText = new TextView(diseaseTagLayout.getContext());
                    diseaseText.setLayoutParams(textParams);
                    diseaseText.setTextSize(16);
                    diseaseText.setTextColor(0xFF63A7F9);
                    diseaseText.setMaxLines(15);
                    diseaseText.setGravity(Gravity.CENTER_VERTICAL);
                    diseaseText.setText(tag);
                    diseaseText.setPadding(Utils2.dpToPx(this, 5), 0, Utils2.dpToPx(this, 5), 0);
                    diseaseText.setBackgroundResource(R.drawable.white_border_63a7f9_shape);
                    diseaseTagLayout.addView(diseaseText);
                }
            }

            // When the tags span more than one line, the disease section title gets 10dp left and
            // 6dp top padding and a fill-parent height.
            if (diseaseTagLayout.getLineCount() > 1) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
                findViewById(R.id.txtTitleDisease).setPadding(Utils2.dpToPx(this, 10), Utils2.dpToPx(this, 6), 0, 0);
                findViewById(R.id.txtTitleDisease).setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Shows the introduction row only for non-empty text and makes the row open the full
     * introduction through onClick. Empty or null text hides the row.
     */
    private void showInfo(final String info) {
        LOG.debug("operation information.");

        if (info != null && info.length() > 0) {
            infoText.setText(info);
            moreInfoIcon.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            infoLayout.setOnClickListener(this);
        } else {
            infoLayout.setVisibility(View.GONE);
        }

        // The line count is only known after layout, so it is checked in a global layout callback.
        // When the text has more than one line, the introduction title gets the same padding and
        // full-height layout as the disease title. The callback is added even when the row is
        // hidden.
        infoText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the check runs once per
                // showInfo call. removeOnGlobalLayoutListener needs API 16, which is why the
                // method targets JELLY_BEAN.
                infoText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (infoText.getLineCount() > 1) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
                    findViewById(R.id.txtTitleInfo).setPadding(Utils2.dpToPx(DoctorPageActivity.this, 10), Utils2.dpToPx(DoctorPageActivity.this, 6), 0, 0);
                    findViewById(R.id.txtTitleInfo).setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Loads the first video's cover into videoCoverImage. A failed load is retried through
     * videoLoadHandler rather than inside this method.
     */
    private void loadVideoCover(final String url) {
        LOG.debug("Load video url is {}.", url);

        try {
            Glide.with(this).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String s, Target<GlideDrawable> target, boolean b1, boolean b2) {
                    LOG.debug("Glide load success.");
                    return false;
                }

                @Override
                public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                    // The failed url travels in a Bundle under "url" so the handler can reload the
                    // same cover. The message is sent without delay, so each retry starts as soon
                    // as Glide reports the failure.
                    LOG.error("Glide load error.", e);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    Message message = new Message();
                    message.setData(bundle);
                    videoLoadHandler.sendMessage(message);
                    return false;
                }
            }).into(videoCoverImage);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("Exception", e);
        }
    }

    /**
     * videoCount is the doctor's total video count; jsonArray holds the videos sent with the profile.
     * Only the first video is shown.
     */
    private void showVideos(int videoCount, JSONArray jsonArray) throws JSONException {
        // Sets the section title, chooses one of three layouts from the counts, then fills the
        // video card from element 0.
        LOG.debug("Operation videos.");

        // The total is shown in brackets only when it is positive; for example, a count of 5
        // appends " (5)".
        if (videoCount > 0) {
            videoTitleText.setText(getString(R.string.txt_ta_videos) + " (" + videoCount + ")");
        } else {
            videoTitleText.setText(getString(R.string.txt_ta_videos));
        }
        if (jsonArray != null) {
            // There are three cases. More videos exist than were sent and at least one was sent
            // (for example, count 5 with one sent): the card and the "more" link are shown and the
            // section opens the full list. None were sent: the no-video layout is shown and the
            // method returns. Any other case, such as count 1 with one sent: the card is shown
            // without the link.
            if (videoCount > jsonArray.length() && jsonArray.length() != 0) {
                videosLayout.setOnClickListener(this);
                videoLayout.setVisibility(View.VISIBLE);
                noVideoLayout.setVisibility(View.GONE);
                moreVideosText.setVisibility(View.VISIBLE);
                videosMoreImage.setVisibility(View.VISIBLE);
            } else {
                if (jsonArray.length() == 0) {
                    moreVideosText.setVisibility(View.GONE);
                    videosMoreImage.setVisibility(View.GONE);
                    videoLayout.setVisibility(View.GONE);
                    noVideoLayout.setVisibility(View.VISIBLE);
                    return;
                } else {
                    videoLayout.setVisibility(View.VISIBLE);
                    noVideoLayout.setVisibility(View.GONE);
                    moreVideosText.setVisibility(View.GONE);
                    videosMoreImage.setVisibility(View.GONE);
                }
            }

            // Only element 0 is read; any further elements are not shown.
            JSONObject jsonObject = jsonArray.getJSONObject(0);

            if (jsonObject != null) {

                final JSONObject finalJsonObject = jsonObject;
                final JSONObject doctor = jsonObject.optJSONObject("doctor");
                final JSONObject hospital = doctor.optJSONObject("hospital");
                videoNameText.setText(jsonObject.optString("name"));
                videoNumbersText.setText(Utils2.formatWanCount(jsonObject.optInt("readCount")) + "");
                String realTime = Utils2.formatDate(jsonObject.optLong("createTime"));
                // Everything up to and including the first '-' is dropped, so "a-b-c" shows as
                // "b-c". When there is no '-', indexOf returns -1 and the whole string is kept.
                videoTimeText.setText(realTime.substring(realTime.indexOf("-") + 1) + "");
                loadVideoCover(jsonObject.optString("iconurl"));
                // The player receives the resource url as its data Uri. It also gets the video's
                // id, name, time and read count, plus a "doctorId_hospitalId" key built from the
                // nested doctor and hospital objects.
                videoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LOG.debug("Video url is {}.", finalJsonObject.optString("rsurl"));
                        Intent intent = new Intent(DoctorPageActivity.this, SwitchScreenPlayerActivity.class);
                        intent.setData(Uri.parse(finalJsonObject.optString("rsurl")))
                                .putExtra("content_id", "cbchen")
                                .putExtra("content_type", Util.TYPE_OTHER)
                                .putExtra("provider", "cbchen")
                                .putExtra("id", finalJsonObject.optString("id"))
                                .putExtra("name", finalJsonObject.optString("name"))
                                .putExtra("doctor_info", doctor.optString("name") + "  " + doctor.optString("title"))
                                .putExtra("time", finalJsonObject.optLong("createTime"))
                                .putExtra("number", finalJsonObject.optInt("readCount"))
                                .putExtra("doctorAndHospitalId", doctor.optString("id") + "_" + hospital.optString("id"));
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Called on fetchDoctorInfo's worker thread with the "doctorInfo" object. It fills
     * contactDoctor, stores it, then hands all view work to resultHandler, because views must not
     * be touched from a worker thread.
     */
    private void parseDoctor(final JSONObject dataObject) throws JSONException {
        LOG.debug("Parse doctor.");
        if (dataObject == null) {
            LOG.debug("doctor object is null.");
            return;
        }

        // A fresh builder replaces any cached one. Missing keys get the org.json defaults: "" for
        // strings, 0 for numbers and false for booleans.
        contactDoctor = new DoctorDetailBuilder();
        JSONObject jsonObject = dataObject.optJSONObject("hospital");

        contactDoctor.setId(dataObject.optString("id"))
                .setName(dataObject.optString("name"))
                .setAvatar(dataObject.optString("iconurl"))
                .setTitle(dataObject.optString("title"))
                .setInfo(dataObject.optString("info"))
                .setPhone(dataObject.optString("phone"))
                .setJoinConsultation(dataObject.optInt("joinConsultation"))
                .setVideoCount(dataObject.optInt("videoCount"))
                .setTwoWayConsultationCount(dataObject.optInt("twoWayConsultationCount"))
                .setConsultationStatus(dataObject.optString("doctorConsultationStatus"))
                .setStopStartTime(dataObject.optLong("stopStartTime"))
                .setStopEndTime(dataObject.optLong("stopEndTime"))
                .setFriend(dataObject.optBoolean("isFriend"))
                .setExpert(dataObject.optBoolean("isExpert"));

        // The hospital id and name stay unset when there is no "hospital" object.
        if (jsonObject != null) {
            contactDoctor.setHospitalId(jsonObject.optString("id"))
                    .setHospitalName(jsonObject.optString("name"));
        }

        //科室
        JSONArray deptsJSonArray = dataObject.optJSONArray("depts");
        // The depts, diseases and videos arrays are kept as JSON text, and refreshView and
        // buildContactBundle parse that text again. When a key is absent, that field keeps
        // whatever value the builder holds.
        if (deptsJSonArray != null) {
            contactDoctor.setDepts(deptsJSonArray.toString());
        }

        //患者类型
        JSONArray diseasesJSonArray = dataObject.optJSONArray("diseases");
        if (diseasesJSonArray != null) {
            contactDoctor.setDiseases(diseasesJSonArray.toString());
        }

        //视频
        JSONArray videosJSonArray = dataObject.optJSONArray("videos");
        if (videosJSonArray != null) {
            contactDoctor.setVideos(videosJSonArray.toString());
        }

        // The bundle is built only once per intent, from the first successful parse, and the
        // consultation button forwards it later.
        if (getIntent().getBundleExtra("data_1") == null) {
            getIntent().putExtra("data_1", buildContactBundle(this.contactDoctor));
        }

        // Stores the doctor keyed by id: the row is updated when any row with this id exists and
        // inserted otherwise. initData can then draw the page from this row on the next visit.
        int count = SessionManager.getDataManager().getDoctorDao().findByDoctorId(contactDoctor.getId()).size();
        if (count > 0) {
            SessionManager.getDataManager().getDoctorDao().update(contactDoctor);
        } else {
            SessionManager.getDataManager().getDoctorDao().insert(contactDoctor);
        }
        // Message 0 tells resultHandler to refresh the views on the main thread.
        resultHandler.sendEmptyMessage(0);
    }

    /**
     * Main-thread handler for results from worker threads. It receives 0 after parseDoctor, 9527
     * after a successful agree call, and any other code after a failed agree call, with the server
     * message in obj.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The user's own page is recognised by matching SessionManager.userId to id + "_" +
            // hospitalId; for example, doctor "12" at hospital "3" gives "12_3". Only other
            // doctors who are experts or friends get the consultation button wired.
            if (msg.what == 0) {
                // 非自己就关注申请
                if (!TextUtils.equals(SessionManager.userId, contactDoctor.getId() + "_" + contactDoctor.getHospitalId())) {
                    if (contactDoctor.isExpert() || contactDoctor.isFriend()) {
                        // With hideRequest set, the button is made INVISIBLE, which keeps its
                        // space in the layout, rather than GONE.
                        applyButton.setVisibility(hideRequest ? Button.INVISIBLE : Button.VISIBLE);
                        applyButton.setOnClickListener(DoctorPageActivity.this);
                    }
                }
                refreshView();
            } else if (msg.what == 9527) {
                // Success path of agreeAddFriend: closes the progress dialog, confirms with a
                // toast and closes the page.
                dismissProgressDialog();
                Toast.makeText(DoctorPageActivity.this, getString(R.string.tips_check_success), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Failure path: the dialog is closed, and a toast appears only when obj holds a
                // String message.
                dismissProgressDialog();
                if (msg.obj instanceof String) {
                    Toast.makeText(DoctorPageActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Fills every section from contactDoctor. Any exception aborts the remaining sections and is
     * only logged. For example, a diseases value that is not JSON array text leaves the
     * introduction and videos unrefreshed.
     */
    private void refreshView() {
        // contactDoctor must already be set before this runs, either by initData from the stored
        // row or by parseDoctor from the server.
        try {

            nameText.setText(contactDoctor.getName());
            //title
            if (TextUtils.isEmpty(contactDoctor.getTitle().trim())) {
                // A title that is blank after trimming hides the title view.
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setText(contactDoctor.getTitle());
            }

            /**
             * Doctor hospital and department.
             */
            String department = "";
            // Department names are joined with '、' and the trailing separator is removed, so
            // [{"name":"A"},{"name":"B"}] gives "A、B". Elements that are not objects are skipped.
            // Invalid JSON only prints a stack trace and leaves the department text empty.
            if (contactDoctor.getDepts().length() > 0) {
                try {
                    JSONArray deptsJSonArray = new JSONArray(contactDoctor.getDepts());
                    if (deptsJSonArray.length() > 0) {
                        for (int j = 0; j < deptsJSonArray.length(); j++) {
                            JSONObject jsonObject = deptsJSonArray.optJSONObject(j);
                            if (jsonObject != null) {
                                department += jsonObject.optString("name") + "、";
                            }
                        }
                    }
                    if (department.length() > 0) {
                        department = department.substring(0, department.length() - 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Shows the hospital name, two spaces, then the departments.
            hospitalText.setText(contactDoctor.getHospitalName() + "  " + department);

            // The call row needs a non-empty phone number and is hidden on the user's own page.
            if(contactDoctor.getPhone() != null && contactDoctor.getPhone().length() > 0 && !TextUtils.equals(SessionManager.userId, (contactDoctor.getId() + "_" + contactDoctor.getHospitalId()))){
                callPhoneLayout.setVisibility(View.VISIBLE);
                phoneText.setText(contactDoctor.getPhone());
            }else{
                callPhoneLayout.setVisibility(View.GONE);
            }

            /**
             * Doctor icon.
             */
            doctorAvatar.setCustomName(contactDoctor.getName(), contactDoctor.getAvatar());
            // setCustomName receives the name and avatar url before Glide loads the avatar into
            // the same view.
            loadIcon(doctorAvatar, contactDoctor.getAvatar());

            consultationNumberText.setText("" + contactDoctor.getJoinConsultation());//1on1
            // Each of the four known status strings sets the button's colour, text and
            // clickability, and only "NORMAL" leaves the button clickable. Any other status leaves
            // the button as the layout or an earlier refresh set it.
            if ("NORMAL".equals(contactDoctor.getConsultationStatus())) {
                applyButton.setBackgroundColor(Color.parseColor("#53affe"));
                applyButton.setText(R.string.btn_request_consultation);
                applyButton.setClickable(true);
            } else if ("HAVE_FULL".equals(contactDoctor.getConsultationStatus())) {
                applyButton.setBackgroundColor(Color.parseColor("#dedede"));
                applyButton.setText(R.string.txt_doctor_consultation_status_no_order);
                applyButton.setClickable(false);
            } else if ("NEVER_ACCEPTS".equals(contactDoctor.getConsultationStatus())) {
                applyButton.setBackgroundColor(Color.parseColor("#dedede"));
                applyButton.setText(R.string.txt_never_accepts);
                applyButton.setClickable(false);
            } else if ("SUSPEND_ACCEPTS".equals(contactDoctor.getConsultationStatus())) {
                applyButton.setBackgroundColor(Color.parseColor("#dedede"));
                StringBuilder sb = new StringBuilder(getString(R.string.txt_doctor_consultation_status_pause));
                // For a suspension with a positive end time, the text becomes the pause label,
                // then ": ", then the end date in month-day form with the localised month and day
                // words, then the renew label. A zero end time or an empty formatted result leaves
                // only the pause label.
                if (contactDoctor.getStopEndTime() > 0) {
                    String endTime = TimeFormatter.formatTimestamp(
                            contactDoctor.getStopEndTime(),
                            "MM" + getString(R.string.month) + "dd" + getString(R.string.day));
                    if (!TextUtils.isEmpty(endTime)) {
                        sb.append(": ").append(endTime).append(getResources().getString(R.string.renew));
                    }
                }
                applyButton.setText(sb.toString());
                applyButton.setClickable(false);
            }

            // The two-way consultation row is shown and made clickable only when the count is
            // positive.
            if (contactDoctor.getTwoWayConsultationCount() > 0) {
                findViewById(R.id.ml_contact_doctor_page_ll_two_way_consultation).setVisibility(View.VISIBLE);
                findViewById(R.id.ml_contact_doctor_page_ll_two_way_consultation).setOnClickListener(this);
                twoWayConsultationText.setText("" + contactDoctor.getTwoWayConsultationCount());
            }

            //患者类型
            JSONArray diseasesJSonArray = new JSONArray(contactDoctor.getDiseases());
            // The sections above are already drawn when this parse runs, so they keep their new
            // content if it fails.
            addDiseaseTags(diseasesJSonArray);

            //医生简介
            showInfo(contactDoctor.getInfo());

            //视频
            JSONArray videosJSonArray = new JSONArray(contactDoctor.getVideos());
            showVideos(contactDoctor.getVideoCount(), videosJSonArray);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

    }

    /**
     * Reads the launch extras, then takes one of two paths. It either renders a passed bean and
     * stops, or draws the stored doctor row if one exists and then refreshes it from the server.
     */
    private void initData() {
        Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            doctorId = bundle.getString("id");
            hospitalId = bundle.getString("hospitalId");
            // IS_JUST_FINISH and IS_HIDE_REQUEST default to false. They decide whether the
            // consultation button is shown and how it leaves this page.
            justFinish = bundle.getBoolean("IS_JUST_FINISH", false);
            hideRequest = bundle.getBoolean("IS_HIDE_REQUEST", false);
            saveId = bundle.getString("SAVE_ID");

            LOG.debug("Doctor id is {} and hospital id is {}.", doctorId, hospitalId);
        }

        /**
         * 查看信息源中的医生
         */
        if (getIntent().getBooleanExtra("just_show_info", false)) {
            // This path reads no stored row and sends no request. Without a bean under
            // "just_show_ENTITY", execution falls through to the normal path.
            DoctorInfoBean info = (DoctorInfoBean) getIntent().getSerializableExtra("just_show_ENTITY");
            if (info != null) {
                showDoctorInfo(info, getIntent().getBooleanExtra("show_accept_btn", false), getIntent().getBooleanExtra("show_add_friend_btn", false));
                return;
            }
        }

        // The stored row is looked up by doctorId alone. The first match is drawn at once, so the
        // page is filled before the request returns.
        List<DoctorDetailBuilder> lists = SessionManager.getDataManager().getDoctorDao().findByDoctorId(doctorId);
        if (lists.size() > 0) {
            contactDoctor = lists.get(0);
            refreshView();
        }

        // The fetch runs even after a cached draw, and its result redraws the page through
        // parseDoctor and resultHandler.
        fetchDoctorInfo();
    }

    /**
     * Looks up each view once. onCreate calls this before initData because the data path writes to
     * these fields.
     */
    private void bindViews() {
        doctorAvatar = (CircleImageView) findViewById(R.id.doctor);
        nameText = (TextView) findViewById(R.id.txtName);
        titleText = (TextView) findViewById(R.id.txtDoctorTitle);
        hospitalText = (TextView) findViewById(R.id.txtHospital);
        callPhoneLayout = (LinearLayout) findViewById(R.id.llCallPhone);
        phoneText = (TextView) findViewById(R.id.txtPhone);
        callLayout = (LinearLayout) findViewById(R.id.llCall);
        // Only the call row is wired here; the other clickable rows get their listeners when the
        // data makes them visible.
        callLayout.setOnClickListener(this);
        consultationNumberText = (TextView) findViewById(R.id.txtConsultationNumber);
        diseaseTagLayout = (TextLinearLayout) findViewById(R.id.txtLLDisease);
        diseaseEmptyText = (TextView) findViewById(R.id.txtDisease);
        diseaseLayout = (LinearLayout) findViewById(R.id.llDisease);
        infoLayout = (LinearLayout) findViewById(R.id.llInfo);
        infoText = (TextView) findViewById(R.id.txtInfo);
        moreInfoIcon = (ImageView) findViewById(R.id.imgMore);
        videosLayout = (LinearLayout) findViewById(R.id.llVideos);
        videoTitleText = (TextView) findViewById(R.id.txtVideoTitle);
        moreVideosText = (TextView) findViewById(R.id.txtMoreVideos);
        videosMoreImage = (ImageView) findViewById(R.id.imgVideosMore);
        videoLayout = (RelativeLayout) findViewById(R.id.rlVideo);
        noVideoLayout = (RelativeLayout) findViewById(R.id.rlNotVideo);
        videoCoverImage = (ImageView) findViewById(R.id.imgVideos);
        videoNameText = (TextView) findViewById(R.id.txtVideoName);
        videoNumbersText = (TextView) findViewById(R.id.txtVideoNumbers);
        videoTimeText = (TextView) findViewById(R.id.txtVideoTime);

        addOrAcceptButton = (Button) findViewById(R.id.ml_contact_doctor_page_add_or_accept_contact);
        applyButton = (Button) findViewById(R.id.ml_contact_doctor_page_btn_apply);
        twoWayConsultationText = (TextView) findViewById(R.id.ml_contact_doctor_page_tv_two_way_consultation);
    }

    /**
     * Fetches the profile on a new thread. A null response ends the work with nothing further.
     * Code 0 passes data.doctorInfo to parseDoctor, and any other code sends 2007 to
     * messageHandler. A JSON error, whether from a missing "code" or from inside parseDoctor,
     * sends 1002.
     */
    private void fetchDoctorInfo() {
        LOG.debug("Get doctor information.");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("hid", hospitalId);
                params.put("doctorId", doctorId);
                params.put("hasTwoWayConsultation", "true");

                // This is a blocking request, which is why the method runs off the main thread;
                // messageHandler is passed along to HttpRequester.
                JSONObject jsonObject = HttpRequester.requestJson(DoctorPageActivity.this,
                        "get",
                        "https://api.doctorapp.example/app/contacts/doctor-info",
                        params,
                        messageHandler);

                if (jsonObject != null) {
                    try {
                        int code = jsonObject.getInt("code");
                        LOG.debug("Get doctor result code is {}.", code);
                        if (code == 0) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            if (dataObject != null) {
                                // A missing "data" or "doctorInfo" object ends the work silently,
                                // because parseDoctor returns on null.
                                parseDoctor(dataObject.optJSONObject("doctorInfo"));
                            }
                        } else {
                            //no data.
                            messageHandler.sendEmptyMessage(2007);
                        }
                    } catch (JSONException e) {
                        LOG.error("Get doctor JSON error.", e);
                        messageHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };

        new Thread(runnable).start();
    }


    /**
     * Dispatches clicks by view id. Several rows are wired only after data is shown, so by the
     * time their cases run, contactDoctor is already set.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCheckDoctor:
                LOG.debug("Check this doctor.");
                // Returns the launching intent, with its extras unchanged, as an OK result, then
                // closes the page.
                setResult(RESULT_OK, getIntent());
                finish();
                break;
            case R.id.ml_contact_doctor_page_btn_apply: {
                // Needs the "data_1" bundle that parseDoctor stores on the intent. If no fetch has
                // been parsed yet, the button shows an error toast and closes the page instead.
                Bundle bundle = getIntent().getBundleExtra("data_1");
                if (bundle != null) {
                    // Unless IS_JUST_FINISH was set, this calls
                    // ActivityManager.finishAllActivities instead of finishing only this page.
                    if (!justFinish) {
                        ActivityManager.getInstance().finishAllActivities();
                    } else {
                        finish();
                    }
                    // The next screen is started from the application context, which Android
                    // allows only with FLAG_ACTIVITY_NEW_TASK.
                    Intent intent = new Intent(App.getInstance().getApplicationContext(), AddConsultationStepTwoActivity.class);
                    intent.putExtra("data", bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getInstance().getApplicationContext().startActivity(intent);
                } else {
                    Toast.makeText(this, getString(R.string.error_unKnow), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case R.id.ml_contact_doctor_page_ll_two_way_consultation:
                if (contactDoctor != null) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("id", contactDoctor.getId());
                    bundle1.putString("hospitalId", contactDoctor.getHospitalId());
                    bundle1.putString("name", contactDoctor.getName());
                    Intent intent = new Intent(this, TwoWayConsultationActivity.class);
                    intent.putExtra("data", bundle1);
                    startActivity(intent);
                }
                break;
            // Opens the full introduction with its text and the doctor's name. On the bean path,
            // showDoctorInfo replaces this listener with its own.
            case R.id.llInfo: {
                LOG.debug("Go to doctor information.");
                Bundle bundle = new Bundle();
                bundle.putString("doctor_info", contactDoctor.getInfo());
                bundle.putString("name", contactDoctor.getName());
                Intent intent = new Intent(this, DoctorPageInfoActivity.class);
                intent.putExtra("data", bundle);
                startActivity(intent);
                break;
            }
            // Opens the call dialog with request code 80; onActivityResult dials when the dialog
            // returns type 1.
            case R.id.llCall:
                Intent intent1 = new Intent(this, CallDoctorPhoneDialogActivity.class);
                startActivityForResult(intent1,80);
                break;
            // This case is reached only when showVideos wired the section, which happens only when
            // more videos exist than were sent.
            case R.id.llVideos:
                LOG.debug("Go to doctor videos list");
                Bundle videoBundle = new Bundle();
                videoBundle.putString("id", contactDoctor.getId());
                videoBundle.putString("name", contactDoctor.getName());
                videoBundle.putString("hospitalId", contactDoctor.getHospitalId());
                Intent videoIntent = new Intent(this, DoctorVideosActivity.class);
                videoIntent.putExtra("data", videoBundle);
                startActivity(videoIntent);
                break;
            default:
                break;
        }
    }


    /**
     * The order matters: base setup comes first, then the title and back button, then bindViews
     * before initData, because initData writes to the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setActionBarTitle(getString(R.string.title_doctors_office));
        super.initBackButton();

        // The phone-state permission is requested at startup. A denial reported under request code
        // 1 closes the page in onRequestPermissionsResult.
        PermissionHelper.requestPhoneStatePermission(this);

        bindViews();
        initData();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as from a cancelled request, counts as a denial, the same
                // as an explicit refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, getString(R.string.permission_phone_state), Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * 加入条件
     */
    public Bundle buildContactBundle(DoctorDetailBuilder bundle1) {
        // Builds the consultation bundle from a doctor record. It holds is_new, the invite
        // hospital, department and doctor ids, a saveId that joins them, and a serializable
        // DoctorInfoBean under "contact".
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_new", true);
        // Any exception is only logged. The bundle is returned with whatever keys were set before
        // the exception, and is_new is always among them.
        try {
            String doctorId = bundle1.getId();
            String doctorName = bundle1.getName();
            String doctorIcon = bundle1.getAvatar();
            String hospitalId = bundle1.getHospitalId();
            String hospitalName = bundle1.getHospitalName();
            String department = bundle1.getDepts();
            // saveId is assembled as the hospital id, "_", the department id or a placeholder,
            // "_", then the doctor id.
            StrBuilder builder = new StrBuilder();
            builder.append(hospitalId);
            builder.append("_");

            bundle.putString("inviteHospitalId", hospitalId);

            Type typeDeptList = new TypeToken<List<DoctorInfoBean.BaseInfo>>() {
            }.getType();
            // The stored depts text is parsed into BaseInfo objects, and only the first
            // department's id is used.
            List<DoctorInfoBean.BaseInfo> deptList = (List<DoctorInfoBean.BaseInfo>) JsonUtils2.parseJson(department, typeDeptList);
            if (department != null && deptList != null && !deptList.isEmpty() && deptList.get(0) != null) {
                builder.append(deptList.get(0).id);

                bundle.putString("inviteDeptId", deptList.get(0).id);
            } else {
                // Without a usable first department, the placeholder "_ALL_DEPT" follows the
                // separator. For hospital "3" and doctor "12" this gives the saveId
                // "3__ALL_DEPT_12"; with department "7" it gives "3_7_12".
                builder.append("_ALL_DEPT");

                bundle.putString("inviteDeptId", "_ALL_DEPT");
            }
            builder.append("_");
            builder.append(doctorId);
            bundle.putString("inviteDoctorId", doctorId);

            bundle.putString("saveId", builder.toString());

            DoctorInfoBean contact = new DoctorInfoBean();
            contact.id = doctorId;
            contact.name = doctorName;
            contact.iconurl = doctorIcon;
            contact.depts = deptList;
            // BaseInfo is an inner class, so it has to be created through the contact instance.
            contact.hospital = contact.new BaseInfo();
            contact.hospital.id = hospitalId;
            contact.hospital.name = hospitalName;
            bundle.putSerializable("contact", contact);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }
        return bundle;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_contact_doctor_page;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    /**
     * Drops the view references and clears the child views of the layouts. Any field set to null
     * here must not be used afterwards.
     */
    @Override
    protected void releaseResources() {
        doctorAvatar = null;
        nameText = null;
        titleText = null;
        hospitalText = null;
        consultationNumberText = null;

        if (diseaseTagLayout != null) {
            diseaseTagLayout.removeAllViews();
            diseaseTagLayout = null;
        }
        if (diseaseLayout != null) {
            diseaseLayout.removeAllViews();
            diseaseLayout = null;
        }
        diseaseEmptyText = null;

        if (infoLayout != null) {
            infoLayout.removeAllViews();
            infoLayout = null;
        }
        infoText = null;
        moreInfoIcon = null;

        if (videosLayout != null) {
            videosLayout.removeAllViews();
            videosLayout = null;
        }
        videoTitleText = null;
        videosMoreImage = null;
        moreVideosText = null;

        if (videoLayout != null) {
            videoLayout.removeAllViews();
            videoLayout = null;
        }
        if (noVideoLayout != null) {
            noVideoLayout.removeAllViews();
            noVideoLayout = null;
        }
        videoCoverImage = null;
        videoNameText = null;
        videoNumbersText = null;
        videoTimeText = null;
    }
    

    /**
     * Fills the page from a DoctorInfoBean instead of server JSON. Only the first department is
     * shown, the introduction row is always shown, the video area and divider are hidden, and the
     * add-or-accept button appears.
     */
    private void showDoctorInfo(final DoctorInfoBean info, boolean showAcceptBtn, boolean showAddFriendBtn) {
        doctorAvatar.setCustomName(info.name, info.iconurl);
        loadIcon(doctorAvatar, info.iconurl);
        nameText.setText(info.name);
        titleText.setText(TextUtils.isEmpty(info.title) ? "" : info.title);
        String dept = "";
        if (info.depts != null && info.depts.size() > 0) {
            dept = info.depts.get(0).name;
        }
        // info.hospital is read without a null check, so the bean must carry a hospital.
        hospitalText.setText(info.hospital.name + "  " + dept);

        consultationNumberText.setText("" + info.joinConsultation);

        // Tags are added without clearing first, since this method runs once per page. They use
        // the same look and 15-character cut as addDiseaseTags, but names are not checked for
        // emptiness and the title is not repadded.
        diseaseTagLayout.setVisibility(View.GONE);
        diseaseEmptyText.setVisibility(View.VISIBLE);
        if (info.diseases != null && info.diseases.size() > 0) {
            diseaseTagLayout.setVisibility(View.VISIBLE);
            diseaseEmptyText.setVisibility(View.GONE);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            for (DoctorInfoBean.BaseInfo base : info.diseases) {
                TextView diseaseText = new TextView(diseaseTagLayout.getContext());
                diseaseText.setLayoutParams(textParams);
                diseaseText.setTextSize(16);
                diseaseText.setTextColor(0xFF63A7F9);
                diseaseText.setMaxLines(15);
                diseaseText.setGravity(Gravity.CENTER_VERTICAL);
                if (base.name.length() > 15) {
                    diseaseText.setText(base.name.substring(0, 15) + "...");
                } else {
                    diseaseText.setText(base.name);
                }
                diseaseText.setPadding(Utils2.dpToPx(this, 5), 0, Utils2.dpToPx(this, 5), 0);
                diseaseText.setBackgroundResource(R.drawable.white_border_63a7f9_shape);
                diseaseTagLayout.addView(diseaseText);
            }
        }

        // Empty introduction text is replaced by the "not have" string, both on the page and in
        // the detail screen the row opens.
        final boolean hasNoInfo = TextUtils.isEmpty(info.info);
        infoText.setText(hasNoInfo ? getString(R.string.txt_not_have) : info.info);

        moreInfoIcon.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LOG.debug("Go to doctor information.");
                Bundle bundle = new Bundle();
                bundle.putString("doctor_info", hasNoInfo ? getString(R.string.txt_not_have) : info.info);
                bundle.putString("name", info.name);
                Intent intent = new Intent(DoctorPageActivity.this, DoctorPageInfoActivity.class);
                intent.putExtra("data", bundle);
                startActivity(intent);
            }
        });

        // The video title, the "more" link and icon, the video card's parent, the video section,
        // the no-video layout and the divider line are all hidden.
        videoTitleText.setVisibility(View.GONE);
        moreVideosText.setVisibility(View.GONE);
        videosMoreImage.setVisibility(View.GONE);
        ((RelativeLayout) videoLayout.getParent()).setVisibility(View.GONE);
        videosLayout.setVisibility(View.GONE);
        noVideoLayout.setVisibility(View.GONE);
        findViewById(R.id.ml_contact_doctor_page_view_line).setVisibility(View.GONE);

        // The button is always shown. When both flags are true, the add-friend text wins because
        // it is set last, and the click follows the same priority.
        addOrAcceptButton.setVisibility(View.VISIBLE);
        if (showAcceptBtn) {
            addOrAcceptButton.setText(getString(R.string.txt_accept_request));
        }
        if (showAddFriendBtn) {
            addOrAcceptButton.setText(getString(R.string.txt_add_friend));
        }

        addOrAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Add friend opens the verify-message screen with request code 10086, and accept
                // calls agreeAddFriend. With neither flag set, a click does nothing.
                if (showAddFriendBtn) {
                    Intent intent = new Intent(DoctorPageActivity.this, EditVerifyMsgActivity.class);
                    intent.putExtra("hospitalId", info.hospital.id);
                    intent.putExtra("doctorId", info.id);
                    startActivityForResult(intent, 10086);
                } else if (showAcceptBtn) {
                    agreeAddFriend(info);
                }
            }
        });
    }

    /**
     * Handles two results: a 10087 reply to request 10086 closes this page, and an OK reply to
     * request 80 may place a call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This check does not return, so the RESULT_OK switch below still runs for the same
        // result.
        if (requestCode == 10086 && resultCode == 10087) {
            finish();
        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                //拨打电话
                case 80:
                    // The dialog's choice arrives as "type" in the "data" bundle, and only type 1
                    // places a call.
                    Bundle callBundle = data.getBundleExtra("data");
                    if (callBundle != null) {
                        int type = callBundle.getInt("type");
                        switch (type) {
                            case 1:
                                // ACTION_CALL dials at once rather than opening the dialer, using
                                // the phone number from contactDoctor.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactDoctor.getPhone()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                break;
                        }
                    }
                    break;
            }
        }

    }

    //同意关注申请
    private void agreeAddFriend(final DoctorInfoBean info) {
        // The progress dialog is shown on the main thread before the worker starts. Both the 9527
        // message and the failure messages sent to resultHandler close it.
        showProgressDialog(getString(R.string.load_tips_handler));

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("hospitalId", info.hospital.id);
                params.put("doctorId", info.id);

                // Posts hospitalId and doctorId and reads the raw response text, which JsonUtils2
                // then maps to a BaseJsonBean.
                String res = HttpRequester.requestString(DoctorPageActivity.this, "post", "https://api.doctorapp.example/app/user/agree-add-friend", params, messageHandler);

                LOG.debug("同意添加好友 --> " + res);

                try {
                    BaseJsonBean jsonBean = JsonUtils2.fromJson(res, BaseJsonBean.class);
                    if (jsonBean != null) {
                        // On code 0, the bean is marked "AGREED", resultHandler receives 9527, and
                        // ACTION_AGREE_ADD_FRIEND is broadcast.
                        if (jsonBean.code == 0) {
                            info.relativeStatus = "AGREED";
                            resultHandler.sendEmptyMessage(9527);

                            sendBroadcast(new Intent(BroadcastActions.ACTION_AGREE_ADD_FRIEND));
                        } else {
                            // Any other code becomes the message's what, with the server msg as
                            // obj, and resultHandler's fallback branch shows it as a toast. A null
                            // bean sends no message.
                            resultHandler.sendMessage(resultHandler.obtainMessage(jsonBean.code, jsonBean.msg));
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is logged and 1002 goes to messageHandler, the same as in
                    // fetchDoctorInfo.
                    LOG.error(e.toString());
                    messageHandler.sendEmptyMessage(1002);
                }
            }
        };

        new Thread(runnable).start();
    }
}
