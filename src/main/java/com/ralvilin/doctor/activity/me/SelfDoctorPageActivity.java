/*
 * Shows the signed-in doctor's own profile page: name, title, hospital and departments,
 * consultation count, disease tags, introduction and the first video. onCreate reads the ids from
 * the "data" bundle, draws any cached record from the doctor DAO at once, then fetchDoctorInfo
 * asks the server on a background thread. parseDoctor writes the result to the DAO and posts to
 * refreshHandler, so the doctor field and the views change only on the main thread, where
 * refreshView redraws everything. needRefresh and profileEdited carry edits made in
 * EditInfoActivity: onResume lays the saved user profile over the shown record, and any later
 * server result gets the same overlay. Failed video cover loads are reloaded through
 * urlRetryHandler up to a shared cap.
 */
package com.ralvilin.doctor.activity.me;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer.util.Util;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.contacts.bean.DoctorDetailBuilder;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageInfoActivity;
import com.ralvilin.doctor.activity.contacts.view.DoctorVideosActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.activity.video_player.SwitchScreenPlayerActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.TextLinearLayout;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements OnClickListener for the introduction and videos rows; showInfo and showVideos
 * register it only when those rows have content, so a click always finds doctor already set.
 */
public class SelfDoctorPageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned once in the static block and handed to the base class through getLogger.
     */
    private static Logger LOG;

    private CircleImageView avatarView;
    private TextView nameView;
    private TextView titleView;

    private TextView hospitalView;
    private TextView consultationNumberView;
    private TextLinearLayout diseaseTagsLayout;
    private LinearLayout diseaseLayout;
    private TextView diseaseEmptyView;
    private LinearLayout infoLayout;
    private TextView infoView;
    private ImageView infoMoreIcon;

    private LinearLayout videosLayout;
    private TextView videoTitleView;
    private TextView moreVideosView;
    private ImageView videosMoreIcon;
    private RelativeLayout videoLayout;
    private RelativeLayout noVideoLayout;
    private ImageView videoImageView;
    private TextView videoNameView;
    private TextView videoNumbersView;
    private TextView videoTimeView;
    private TextView editButton;

    /**
     * Record currently on screen; null until the cache or the server supplies one. It is replaced
     * as a whole by the runnable that parseDoctor posts, never edited field by field from the
     * fetch thread.
     */
    private DoctorDetailBuilder doctor;
    /**
     * Both ids come from the launching intent and stay null when it carries no "data" bundle; they
     * are sent as "doctorId" and "hid".
     */
    private String doctorId;
    private String hospitalId;
    /**
     * Counts cover reloads for the whole life of the activity and is never reset, so the cap
     * covers all failures together, not each URL.
     */
    private int retryCount = 0;
    /**
     * Set when the edit screen is opened; onResume reads it and then clears it.
     */
    private boolean needRefresh = false;
    /**
     * Gates the edit button: it becomes true only after a cached or fetched record has been drawn.
     */
    private boolean doctorLoaded = false;
    /**
     * Once true it stays true, so every later server result is overlaid with the locally saved
     * profile.
     */
    private boolean profileEdited = false;

    static {
        LOG = LoggerFactory.getLogger(SelfDoctorPageActivity.class);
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
     * Drops the view references and empties the container layouts so the views they hold can be
     * freed.
     */
    @Override
    protected void releaseResources() {
        this.avatarView = null;
        this.nameView = null;
        this.titleView = null;
        this.hospitalView = null;
        this.consultationNumberView = null;

        if (this.diseaseTagsLayout != null) {
            this.diseaseTagsLayout.removeAllViews();
            this.diseaseTagsLayout = null;
        }

        if (this.diseaseLayout != null) {
            this.diseaseLayout.removeAllViews();
            this.diseaseLayout = null;
        }

        this.diseaseEmptyView = null;

        if (this.infoLayout != null) {
            this.infoLayout.removeAllViews();
            this.infoLayout = null;
        }

        this.infoView = null;
        this.infoMoreIcon = null;

        if (this.videosLayout != null) {
            this.videosLayout.removeAllViews();
            this.videosLayout = null;
        }

        this.videoTitleView = null;
        this.videosMoreIcon = null;
        this.moreVideosView = null;

        if (this.videoLayout != null) {
            this.videoLayout.removeAllViews();
            this.videoLayout = null;
        }

        if (this.noVideoLayout != null) {
            this.noVideoLayout.removeAllViews();
            this.noVideoLayout = null;
        }

        this.videoImageView = null;
        this.videoNameView = null;
        this.videoNumbersView = null;
        this.videoTimeView = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setActionBarTitle(this.getString(R.string.title_doctors_office));
        super.initBackButton();

        // Without a "data" bundle both ids stay null, and the cache lookup and the request below
        // go ahead with null values.
        Bundle bundle = this.getIntent().getBundleExtra("data");
        if (bundle != null) {
            this.doctorId = bundle.getString("id");
            this.hospitalId = bundle.getString("hospitalId");
            LOG.debug("Doctor id is {} and hospital id is {}.", this.doctorId, this.hospitalId);
        }

        this.avatarView = (CircleImageView) this.findViewById(R.id.doctor);
        this.nameView = (TextView) this.findViewById(R.id.txtName);
        this.titleView = (TextView) this.findViewById(R.id.txtDoctorTitle);
        this.hospitalView = (TextView) this.findViewById(R.id.txtHospital);
        this.consultationNumberView = (TextView) this.findViewById(R.id.txtConsultationNumber);
        this.diseaseTagsLayout = (TextLinearLayout) this.findViewById(R.id.txtLLDisease);
        this.diseaseEmptyView = (TextView) this.findViewById(R.id.txtDisease);
        this.diseaseLayout = (LinearLayout) this.findViewById(R.id.llDisease);
        this.infoLayout = (LinearLayout) this.findViewById(R.id.llInfo);
        this.infoView = (TextView) this.findViewById(R.id.txtInfo);
        this.infoMoreIcon = (ImageView) this.findViewById(R.id.imgMore);
        this.videosLayout = (LinearLayout) this.findViewById(R.id.llVideos);
        this.videoTitleView = (TextView) this.findViewById(R.id.txtVideoTitle);
        this.moreVideosView = (TextView) this.findViewById(R.id.txtMoreVideos);
        this.videosMoreIcon = (ImageView) this.findViewById(R.id.imgVideosMore);
        this.videoLayout = (RelativeLayout) this.findViewById(R.id.rlVideo);
        this.noVideoLayout = (RelativeLayout) this.findViewById(R.id.rlNotVideo);
        this.videoImageView = (ImageView) this.findViewById(R.id.imgVideos);
        this.videoNameView = (TextView) this.findViewById(R.id.txtVideoName);
        this.videoNumbersView = (TextView) this.findViewById(R.id.txtVideoNumbers);
        this.videoTimeView = (TextView) this.findViewById(R.id.txtVideoTime);
        this.editButton = (TextView) this.findViewById(R.id.txtEdit);
        // Shown by default; the review block below hides it again.
        this.editButton.setVisibility(View.VISIBLE);
        this.editButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                LOG.debug("Into edit information.");
                // Taps are ignored until a record is on screen. needRefresh is set before the edit
                // screen starts so that onResume, on return, applies the edited profile.
                if (doctorLoaded){
                    needRefresh = true;
                    startActivity(new Intent(SelfDoctorPageActivity.this, EditInfoActivity.class));
                }
            }
        });

        // While the session's check status is "CHECKING", the four notice views are shown and the
        // consultation count, disease tags, doctor info block and edit button are hidden.
        if(TextUtils.equals(SessionManager.checkStatus, "CHECKING")) {
            findViewById(R.id.doctor_pager_tv_checking_1).setVisibility(View.VISIBLE);
            findViewById(R.id.doctor_pager_tv_checking_2).setVisibility(View.VISIBLE);
            findViewById(R.id.doctor_pager_tv_checking_3).setVisibility(View.VISIBLE);
            findViewById(R.id.doctor_pager_tv_checking_4).setVisibility(View.VISIBLE);
            findViewById(R.id.txtConsultationNumber).setVisibility(View.GONE);
            findViewById(R.id.txtConsultationNumberTail).setVisibility(View.GONE);
            findViewById(R.id.txtConsultationNumberTail).setVisibility(View.GONE);
            findViewById(R.id.txtLLDiseaseContainer).setVisibility(View.GONE);
            findViewById(R.id.llDoctorInfo).setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        }

        // The DAO returns a list and only its first entry is used; drawing it now means the page
        // is not empty while the request runs.
        List<DoctorDetailBuilder> doctorList = SessionManager.getDataManager().getDoctorDao().findByDoctorId(doctorId);

        if (doctorList.size() > 0) {
            this.doctor = doctorList.get(0);
            this.refreshView();
            this.doctorLoaded = true;
        }

        // The request starts even after a cache hit, and its result replaces the cached one on
        // screen.
        this.fetchDoctorInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only true after a return from the edit screen, because the edit click sets it just
        // before starting that screen.
        if (this.needRefresh){
            this.profileEdited = true;
            DoctorInfo profile = SessionManager.getUserProfile(this);
            if (this.doctor != null){
                // Name, avatar and introduction are taken from the saved profile. The row is
                // updated only if it already exists, so this path never inserts.
                this.doctor.setName(profile.getDoctorName()).setAvatar(profile.getAvatarUrl()).setInfo(profile.getInfo());
                if (SessionManager.getDataManager().getDoctorDao().findByDoctorId(this.doctor.getId()).size() > 0){
                    SessionManager.getDataManager().getDoctorDao().update(this.doctor);
                }
            }
            // The redraw goes through the main-thread handler as a message, so it runs after
            // onResume has returned.
            this.refreshHandler.sendEmptyMessage(0);
        }
        // Cleared on every resume, so a later resume without a new edit click does nothing.
        this.needRefresh = false;
    }

    @Override
    public void onClick(View v) {
        // The introduction row passes the current introduction text; the videos row passes the
        // doctor id and hospital id from the shown record, both under the "data" key the target
        // screens read.
        switch (v.getId()) {
            case R.id.llInfo:
                LOG.debug("Go to doctor information.");

                Bundle bundle = new Bundle();
                bundle.putString("doctor_info", this.doctor.getInfo());
                bundle.putString("name", "MEC_SELF");

                Intent intent = new Intent(this, DoctorPageInfoActivity.class);
                intent.putExtra("data", bundle);
                this.startActivity(intent);
                break;

            case R.id.llVideos:
                LOG.debug("Go to doctor videos list");
                bundle = new Bundle();
                bundle.putString("id", this.doctor.getId());
                bundle.putString("name", "MEC_SELF");
                bundle.putString("hospitalId", this.doctor.getHospitalId());

                intent = new Intent(this, DoctorVideosActivity.class);
                intent.putExtra("data", bundle);
                this.startActivity(intent);
                break;
        }
    }

    /**
     * Created during construction on the main thread, so its messages and posted runnables run
     * there; parseDoctor uses it to leave the fetch thread.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            refreshView();
        }
    };

    // Retries loading the video cover a limited number of times after a load failure
    private Handler urlRetryHandler = new Handler() {
        // Overrides dispatchMessage, so the retry runs after normal dispatch. With a cap of 3, for
        // example, the first three failures each trigger one more load of the URL carried in the
        // message and the fourth is dropped.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (retryCount < SessionManager.maxCacheSize) {
                retryCount += 1;
                Bundle res = msg.getData();
                loadVideoCover(res.getString("url"));
            }
        }
    };

    /**
     * One catch covers the whole redraw: any exception, such as a stored field that is not valid
     * JSON array text, is logged and every step after it is skipped for this pass.
     */
    private void refreshView() {
        try {
            this.nameView.setText(this.doctor.getName());
            // A title that trims to empty hides the title view.
            if (TextUtils.isEmpty(this.doctor.getTitle().trim())) {
                this.titleView.setVisibility(View.GONE);
            } else {
                this.titleView.setText(this.doctor.getTitle());
            }

            // Department names are joined with "、" and the trailing separator is cut off:
            // [{"name":"A"},{"name":"B"}] becomes "A、B、" and then "A、B". A parse failure is
            // swallowed and leaves the string empty.
            String departments = "";
            if (this.doctor.getDepts().length() > 0) {
                try {
                    JSONArray jsonArray = new JSONArray(this.doctor.getDepts());

                    if (jsonArray.length() > 0) {
                        JSONObject department;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            department = jsonArray.optJSONObject(i);
                            if (department != null) {
                                departments = departments + department.optString("name") + "、";
                            }
                        }
                    }
                    if (departments.length() > 0) {
                        departments = departments.substring(0, departments.length() - 1);
                    }
                } catch (JSONException ignored) {
                }
            }
            // The hospital name and department list are separated by two spaces; with no
            // departments the line is the name plus two spaces.
            this.hospitalView.setText(this.doctor.getHospitalName() + "  " + departments);
            this.avatarView.setCustomName(this.doctor.getName(), this.doctor.getAvatar());
            loadIcon(this.avatarView, this.doctor.getAvatar());
            this.consultationNumberView.setText("" + this.doctor.getJoinConsultation());

            // The disease and video fields are stored as JSON array text by parseDoctor and parsed
            // again here on every redraw.
            JSONArray jsonArray = new JSONArray(this.doctor.getDiseases());
            addDiseaseTags(jsonArray);

            this.showInfo(this.doctor.getInfo());

            jsonArray = new JSONArray(this.doctor.getVideos());
            this.showVideos(this.doctor.getVideoCount(), jsonArray);
        } catch (Exception ex) {
            LOG.error("Exception", ex);
        }
    }

    /**
     * An empty or null introduction hides the whole row; otherwise the text, the more icon and the
     * click listener are set.
     */
    private void showInfo(String info) {
        LOG.debug("operation information.");
        if (info == null || info.length() <= 0) {
            this.infoLayout.setVisibility(View.GONE);
        } else {
            this.infoView.setText(info);
            this.infoMoreIcon.setVisibility(View.VISIBLE);
            this.infoLayout.setVisibility(View.VISIBLE);
            this.infoLayout.setOnClickListener(this);
        }

        // check if the TextView has more than one line, add top padding to the title if it is more than one line
        final ViewTreeObserver observer = this.infoView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(16)
            @Override
            public void onGlobalLayout() {

                // The listener removes itself on its first callback, so each showInfo call
                // measures just once; the line count is only known after layout, which is why the
                // check waits for it. The annotation covers the removal method, which needs API
                // 16.
                infoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (infoView.getLineCount() > 1) {
                    // For a text of two or more lines, the title gets 10dp left and 6dp top
                    // padding and fills the row's height, so it lines up with the first line.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    findViewById(R.id.txtTitleInfo).setPadding(Utils2.dpToPx(SelfDoctorPageActivity.this, 10), Utils2.dpToPx(SelfDoctorPageActivity.this, 6), 0, 0);
                    findViewById(R.id.txtTitleInfo).setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Picks one of three states. With videoCount 5 and one video returned, the first video shows
     * with the "more" link and the row opens the full list. With no videos returned, the
     * placeholder shows. With videoCount 1 and one video, the video shows without the link. The
     * count is added to the title only when it is positive, for example "(5)".
     */
    private void showVideos(int videosCount, JSONArray videos) throws JSONException {
        LOG.debug("Operation videos.");

        if (videosCount > 0) {
            this.videoTitleView.setText(this.getString(R.string.txt_wo_videos) + " (" + videosCount + ")");
        } else {
            this.videoTitleView.setText(this.getString(R.string.txt_wo_videos));
        }

        if (videos != null) {
            if (videosCount > videos.length() && videos.length() != 0) {
                this.videosLayout.setOnClickListener(this);
                this.videoLayout.setVisibility(View.VISIBLE);
                this.noVideoLayout.setVisibility(View.GONE);
                this.moreVideosView.setVisibility(View.VISIBLE);
                this.videosMoreIcon.setVisibility(View.VISIBLE);
            } else if (videos.length() == 0) {
                this.moreVideosView.setVisibility(View.GONE);
                this.videosMoreIcon.setVisibility(View.GONE);
                this.videoLayout.setVisibility(View.GONE);
                this.noVideoLayout.setVisibility(View.VISIBLE);
            } else {
                this.videoLayout.setVisibility(View.VISIBLE);
                this.noVideoLayout.setVisibility(View.GONE);
                this.moreVideosView.setVisibility(View.GONE);
                this.videosMoreIcon.setVisibility(View.GONE);
            }

            if (videos.length() > 0) {
                // Only the first video in the array is shown.
                final JSONObject video = videos.getJSONObject(0);

                if (video != null) {
                    // hospital may be null; the click handler allows for that when it builds the
                    // combined id.
                    final JSONObject doctor2 = video.optJSONObject("doctor");
                    final JSONObject hospital = doctor2.optJSONObject("hospital");
                    this.videoNameView.setText(video.optString("name"));
                    this.videoNumbersView.setText("" + Utils2.formatWanCount(video.optInt("readCount")));
                    String time = Utils2.formatDate(video.optLong("createTime"));
                    // Keeps the text after the first '-', so "a-b-c" shows as "b-c"; with no '-'
                    // indexOf gives -1 and the whole string is kept.
                    this.videoTimeView.setText("" + time.substring(time.indexOf("-") + 1));
                    loadVideoCover(video.optString("iconurl"));
                    this.videoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LOG.debug("Video url is {}.", video.optString("rsurl"));
                            // The player gets the stream URL as the intent data plus the video id,
                            // name, create time and read count, a "name  title" line for the
                            // doctor, and "doctorAndHospitalId" as doctorId_hospitalId, with an
                            // empty hospital part when the video has no hospital.
                            Intent intent = new Intent(SelfDoctorPageActivity.this, SwitchScreenPlayerActivity.class).setData(Uri.parse(video.optString("rsurl"))).putExtra("content_id", "sampleuser").putExtra("content_type", Util.TYPE_OTHER).putExtra("provider", "sampleuser").putExtra("id", video.optString("id")).putExtra("name", video.optString("name")).putExtra("doctor_info", doctor2.optString("name") + "  " + doctor2.optString("title")).putExtra("time", video.optLong("createTime")).putExtra("number", video.optInt("readCount")).putExtra("doctorAndHospitalId", doctor2.optString("id") + "_" + (hospital != null ? hospital.optString("id") : ""));
                            startActivity(intent);
                        }
                    });
                }
            }
        }
    }

    /**
     * Loads into videoImageView with full disk caching. Both callbacks return false, so Glide
     * still handles the target as usual; a failure also sends the URL to urlRetryHandler, which
     * calls this method again until retryCount reaches the cap.
     */
    private void loadVideoCover(final String url) {
        LOG.debug("Load video url is {}.", url);
        try {
            Glide.with(this).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    LOG.debug("Glide load success.");
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    LOG.error("Glide load error.", e);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    Message msg = new Message();
                    msg.setData(bundle);

                    urlRetryHandler.sendMessage(msg);
                    return false;
                }
            }).into(this.videoImageView);
        } catch (Exception ex) {
            ex.printStackTrace();
            LOG.error("Exception", ex);
        }
    }

    /**
     * An empty array shows the empty-text view. Otherwise old tags are removed, so a redraw does
     * not duplicate them, and one bordered TextView is added per disease with a non-empty name.
     */
    private void addDiseaseTags(JSONArray diseases) throws JSONException {
        LOG.debug("Add disease tags.");

        if (diseases.length() == 0) {
            this.diseaseTagsLayout.setVisibility(View.GONE);
            this.diseaseEmptyView.setVisibility(View.VISIBLE);
        } else {
            this.diseaseTagsLayout.setVisibility(View.VISIBLE);
            this.diseaseEmptyView.setVisibility(View.GONE);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.diseaseTagsLayout.removeAllViews();

            for (int i = 0; i < diseases.length(); i++) {
                JSONObject disease = diseases.getJSONObject(i);
                String diseaseName = disease.optString("name");

                if (diseaseName.length() != 0) {
                    // Names longer than 15 characters are cut to 15 and "..." is added: a
                    // 20-character name becomes its first 15 characters followed by "...".
                    if (diseaseName.length() > 15) {
                        diseaseName = diseaseName.substring(0, 15) + "...";
                    }

                    TextView textView = new TextView(this.diseaseTagsLayout.getContext());
                    textView.setLayoutParams(layoutParams);
                    textView.setTextSize(14F);
                    textView.setTextColor(0xff63a7f9);
                    textView.setMaxLines(15);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setText(diseaseName);
                    textView.setPadding(Utils2.dpToPx(this, 5), 0, Utils2.dpToPx(this, 5), 0);

                    textView.setBackgroundResource(R.drawable.white_border_63a7f9_shape);
                    this.diseaseTagsLayout.addView(textView);
                }
            }

            // check if the TextLinearLayout has more than one line, add top padding to the title if it is more than one line
            if (this.diseaseTagsLayout.getLineCount() > 1) {
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                findViewById(R.id.txtTitleDisease).setPadding(Utils2.dpToPx(this, 10), Utils2.dpToPx(this, 6), 0, 0);
                findViewById(R.id.txtTitleDisease).setLayoutParams(layoutParams2);
            }
        }
    }

    /**
     * Runs the request on a new plain thread. Code 0 with a "data" object goes to parseDoctor; any
     * other code sends 2007, and a JSON error sends 1002, to the inherited messageHandler. A null
     * response is dropped without a message.
     */
    private void fetchDoctorInfo() {
        LOG.debug("Get doctor information.");
        Runnable fetchRunnable = new Runnable() {
            @Override
            public void run() {
                int response_code;
                Map<String, String> params = new HashMap<>();
                params.put("hid", hospitalId);
                params.put("doctorId", doctorId);

                // The handler is passed to HttpRequester along with the "hid" and "doctorId" query
                // parameters.
                JSONObject res = HttpRequester.requestJson(SelfDoctorPageActivity.this, "get", "https://api.medapp.example/app/contacts/doctor-info", params, SelfDoctorPageActivity.this.messageHandler);
                if (res != null) {

                    try {
                        response_code = res.getInt("code");
                        LOG.debug("Get doctor result code is {}.", response_code);
                        switch (response_code) {
                            case 0:
                                JSONObject data = res.optJSONObject("data");
                                if (data != null) {
                                    // parseDoctor, including its DAO writes, runs on this
                                    // background thread; only its final step moves to the main
                                    // thread.
                                    parseDoctor(data.optJSONObject("doctorInfo"));
                                }
                                break;
                            default:
                                messageHandler.sendEmptyMessage(2007);
                        }
                    } catch (JSONException ex) {
                        LOG.error("Get doctor JSON error.", ex);
                        messageHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };
        new Thread(fetchRunnable).start();
    }

    /**
     * A null object is only logged. Otherwise a new record is built from the JSON; without a
     * "hospital" object the hospital id and name are left unset, and each array is stored as its
     * JSON text so refreshView can parse it again.
     */
    private void parseDoctor(JSONObject doctor2) throws JSONException {
        LOG.debug("Parse doctor.");
        if (doctor2 == null) {
            LOG.debug("doctor object is null.");
        } else {
            final DoctorDetailBuilder parsed = new DoctorDetailBuilder();
            JSONObject hospital = doctor2.optJSONObject("hospital");

            parsed.setId(doctor2.optString("id")).setName(doctor2.optString("name")).setAvatar(doctor2.optString("iconurl")).setTitle(doctor2.optString("title")).setInfo(doctor2.optString("info")).setJoinConsultation(doctor2.optInt("joinConsultation")).setVideoCount(doctor2.optInt("videoCount"));

            if (hospital != null) {
                parsed.setHospitalId(hospital.optString("id")).setHospitalName(hospital.optString("name"));
            }

            JSONArray depts = doctor2.optJSONArray("depts");

            if (depts != null) {
                parsed.setDepts(depts.toString());
            }

            JSONArray dieases = doctor2.optJSONArray("diseases");
            if (dieases != null) {
                parsed.setDiseases(dieases.toString());
            }

            JSONArray videos = doctor2.optJSONArray("videos");
            if (videos != null) {
                parsed.setVideos(videos.toString());
            }

            // Upsert by id: insert when no row matches, update otherwise.
            List<DoctorDetailBuilder> doctorList = SessionManager.getDataManager().getDoctorDao().findByDoctorId(parsed.getId());
            if (doctorList.size() == 0) {
                SessionManager.getDataManager().getDoctorDao().insert(parsed);
            } else {
                SessionManager.getDataManager().getDoctorDao().update(parsed);
            }

            // The UI and the doctor field are changed inside this posted runnable so that all view
            // work stays on the main thread.
            this.refreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    // After an edit on this screen, the saved profile's name, avatar and
                    // introduction replace the server values and the row is written again, so the
                    // local edit is not overwritten on screen.
                    if (profileEdited) {
                        DoctorInfo profile = SessionManager.getUserProfile(SelfDoctorPageActivity.this);
                        parsed.setName(profile.getDoctorName()).setAvatar(profile.getAvatarUrl()).setInfo(profile.getInfo());
                        SessionManager.getDataManager().getDoctorDao().update(parsed);
                    }
                    doctor = parsed;
                    doctorLoaded = true;
                    refreshView();
                }
            });
        }
    }

    /**
     * A null or empty URL shows the default head drawable. Otherwise Glide loads with full disk
     * caching and only logs the outcome; unlike the video cover there is no retry, and any
     * exception is swallowed.
     */
    private void loadIcon(ImageView avatarView, String icon) {
        LOG.debug("Load icon url is {}.", icon);
        try {
            if (icon == null || icon.length() == 0) {
                avatarView.setImageResource(R.drawable.head);
            } else {
                Glide.with(this).load(icon).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        LOG.debug("Glide load success.");
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        LOG.error("Glide load error.", e);
                        return false;
                    }
                }).into(avatarView);

            }
        } catch (Exception ignored) {
        }
    }
}
