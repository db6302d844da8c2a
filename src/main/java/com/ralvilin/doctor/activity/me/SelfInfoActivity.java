/*
 * Shows the signed-in doctor's profile on one screen. onCreate binds the views, then populateViews
 * reads the cached profile through SessionManager. If no profile is cached, it shows a progress
 * dialog and asks DoctorInfo.refresh to fetch one, with reloadHandler repopulating the screen once
 * the cache is filled. If a profile is cached, it fills the text fields and loads the avatar with
 * Glide, and each avatar load failure makes retryHandler run populateViews again, up to a bounded
 * number of times.
 */
package com.ralvilin.doctor.activity.me;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.SessionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfInfoActivity extends BaseActivity {

    /**
     * Static, so every instance of this screen shares one logger, and getLogger hands it to
     * BaseActivity.
     */
    private static Logger logger = LoggerFactory.getLogger(SelfInfoActivity.class);

    private CircleImageView avatarView;
    private TextView nameView;
    private TextView phoneView;
    private TextView genderView;
    private TextView hospitalView;
    private TextView deptsView;
    private TextView titleView;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_me_information;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void releaseResources() {
        // Drops the references to the views that onCreate looked up.
        avatarView = null;
        nameView = null;
        phoneView = null;
        genderView = null;
        hospitalView = null;
        deptsView = null;
        titleView = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setActionBarTitle("个人信息");
        super.initBackButton();

        // The views must be bound before populateViews runs, because it writes into every one of
        // them.
        avatarView = (CircleImageView) findViewById(R.id.imgIcon);
        nameView = (TextView) findViewById(R.id.txtName);
        phoneView = (TextView) findViewById(R.id.txtPhone);
        genderView = (TextView) findViewById(R.id.txtGender);
        hospitalView = (TextView) findViewById(R.id.txtHospital);
        deptsView = (TextView) findViewById(R.id.txtDepts);
        titleView = (TextView) findViewById(R.id.txtDoctorTitle);

        populateViews();
    }

    private void populateViews() {
        // 设置个人信息
        DoctorInfo info = SessionManager.getUserProfile(SelfInfoActivity.this);
        // With nothing cached, no view is written now; reloadHandler calls this method again once
        // the fetched profile is in the cache.
        if (info == null) {
            showProgressDialog("正在加载数据...");
            DoctorInfo.refresh(SelfInfoActivity.this, reloadHandler);
        } else {
            try {
                avatarView.setCustomName(info.getDoctorName(), info.getAvatarUrl());
                // A null or empty URL skips Glide and shows the bundled head drawable instead.
                if (info.getAvatarUrl() != null && info.getAvatarUrl().length() > 0) {
                    Glide.with(this)
                            .load(info.getAvatarUrl())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Glide load success.");
                                    }
                                    // Returning false leaves Glide to put the drawable into
                                    // avatarView as usual; the listener only logs.
                                    return false;
                                }

                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    logger.error("Glide load error.", e);

                                    // Each failure reruns populateViews through retryHandler,
                                    // which reloads the whole screen and tries the avatar again.
                                    retryHandler.sendEmptyMessage(0);
                                    return false;
                                }
                            })
                            .into(avatarView);
                } else {
                    avatarView.setImageResource(R.drawable.head);
                }
            } catch (Exception ignored) {
            }

            // Builds "name," for each department, and the trailing comma is cut below; e.g. values
            // Surgery and ENT give "Surgery,ENT," and then "Surgery,ENT", in HashMap iteration
            // order.
            StringBuilder departments = new StringBuilder();
            for (String dept : info.getDepartments().values()) {
                departments.append(dept).append(",");
            }

            nameView.setText(info.getDoctorName());
            phoneView.setText(info.getPhone());
            // The gender comes from optString in fromJson, so it is "" rather than null when the
            // server omits it, and "" falls back to the placeholder.
            if (info.getGender().length() > 0) {
                genderView.setText(info.getGender());
            } else {
                genderView.setText("未知");
            }

            // getHospitalName turns a null name into "", so this never receives null.
            hospitalView.setText(info.getHospitalName());
            if (departments.length() > 0) {
                deptsView.setText(departments.substring(0, departments.length() - 1));
            } else {
                deptsView.setText("未知");
            }
            if (info.getTitle() != null && info.getTitle().length() > 0) {
                titleView.setText(info.getTitle());
            } else {
                titleView.setText("未知");
            }
        }
    }

    /**
     * Counts avatar retries over the whole life of this screen and is never reset, so the limit is
     * a total, not a per-load count.
     */
    private int retryCount = 0;

    private Handler retryHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // A failure that arrives once the count has reached SessionManager.maxCacheSize is
            // ignored, so the avatar stays as it is.
            if (retryCount < SessionManager.maxCacheSize) {
                retryCount++;
                populateViews();
            }
        }
    };

    /**
     * Every message code is handled alike. Success (0), server error (-1) and parse error (1002)
     * all close the dialog; the views are filled only if the cache now holds a profile.
     */
    private Handler reloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissProgressDialog();
            // The cache is read again instead of trusting the message code, because calling
            // populateViews while no profile is cached would start another refresh and keep the
            // dialog cycling.
            if (SessionManager.getUserProfile(SelfInfoActivity.this) != null) {
                populateViews();
            }
        }
    };
}
