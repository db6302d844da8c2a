/*
 * Shows the signed-in doctor's profile page (name, phone, departments with hospital, and avatar),
 * read from the cached profile in SessionManager. onCreate draws the cached copy and then asks
 * DoctorInfo.refresh for a new one, which reports back through profileHandler. A failed avatar
 * load posts to refreshHandler, which redraws again up to SessionManager.maxCacheSize times. The
 * settings row opens SettingActivity and the info row opens the doctor's own page.
 */
package com.ralvilin.doctor.activity.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.activity.me.setting.SettingActivity;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ToastUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 个人中心
 */

public class MeActivity extends BaseActivity implements View.OnClickListener {
    private static Logger logger = LoggerFactory.getLogger(MeActivity.class);

    private RelativeLayout settingLayout;
    private ImageView avatar;
    private TextView nameText;
    private TextView hospitalText;
    private TextView phoneText;
    private RelativeLayout infoLayout;

    /**
     * Number of redraws retried after avatar load failures. It starts at 0 and only grows.
     */
    private int refreshCount = 0;
    /**
     * Each message is dispatched normally first and then triggers one more refreshInfo while the
     * count is under the cap. A cap of 3, for example, allows at most three retries in the life of
     * this activity.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (refreshCount < SessionManager.maxCacheSize) {
                ++refreshCount;
                refreshInfo();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.ml_me;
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
     * Drops the view references and empties the settings row.
     */
    @Override
    public void releaseResources() {
        logger.debug("Clear UI.");

        if (settingLayout != null) {
            settingLayout.removeAllViews();
            settingLayout = null;
        }

        avatar = null;
        nameText = null;
        hospitalText = null;
        phoneText = null;
    }

    /**
     * A missing cached profile leaves the page as it is.
     */
    private void refreshInfo() {
        DoctorInfo doctorInfo = SessionManager.getUserProfile(this);

        if (doctorInfo == null) {
            return;
        }

        try {
            String departmentName = "";
            // Department names are joined with commas and the trailing comma is cut. For example,
            // {"A","B"} becomes "A,B", followed by two spaces and the hospital name. The order is
            // whatever the map's values() returns.
            for (String item : doctorInfo.getDepartments().values()) {
                departmentName += item + ",";
            }
            if (departmentName.length() > 0) {
                departmentName = departmentName.substring(0, departmentName.length() - 1);
                hospitalText.setText(departmentName + "  " + doctorInfo.getHospitalName());
            } else {
                hospitalText.setText(doctorInfo.getHospitalName());
            }

            nameText.setText(doctorInfo.getDoctorName());
            phoneText.setText(doctorInfo.getPhone());

            // A null or empty URL shows the bundled head drawable instead of calling Glide.
            if (doctorInfo.getAvatarUrl() != null && doctorInfo.getAvatarUrl().length() > 0) {
                Glide.with(this)
                        .load(doctorInfo.getAvatarUrl())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                logger.error("Glide load error.", e);
                                // A failed load asks for another full redraw through
                                // refreshHandler, limited by refreshCount.
                                refreshHandler.sendEmptyMessage(0);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                logger.debug("Glide load success.");


                                return false;
                            }
                        }).into(avatar);
            } else {
                avatar.setImageResource(R.drawable.head);
            }
        } catch (Exception e) {
            logger.error("Refresh doctor info error.", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.initBackButton();
        super.setActionBarTitle(getString(R.string.title_me));

        settingLayout = (RelativeLayout) findViewById(R.id.rlSetting);
        settingLayout.setOnClickListener(this);

        avatar = (ImageView) findViewById(R.id.doctor);
        nameText = (TextView) findViewById(R.id.txtName);
        hospitalText = (TextView) findViewById(R.id.txtHospital);
        phoneText = (TextView) findViewById(R.id.txtPhone);

        infoLayout = (RelativeLayout) findViewById(R.id.rlInfo);
        infoLayout.setOnClickListener(this);

        // Shows the cached profile at once, then asks for a fresh copy; profileHandler redraws
        // when it arrives.
        refreshInfo();

        DoctorInfo.refresh(this, profileHandler);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlSetting: {
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.rlInfo: {
                // Uses the cached profile, and with none cached the tap does nothing.
                DoctorInfo doctorInfo = SessionManager.getUserProfile(this);
                if (doctorInfo != null) {
                    Bundle bundle = new Bundle();

                    // The page id is the doctorId part before the first "_", so "123_45" gives
                    // "123". A doctorId with no "_" is used whole.
                    bundle.putString("id", doctorInfo.getDoctorId().split("_")[0]);
                    bundle.putString("hospitalId", doctorInfo.getHospitalId());

                    Intent intent = new Intent(this, SelfDoctorPageActivity.class);
                    intent.putExtra("data", bundle);
                    startActivity(intent);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A positive code shows an error toast via ToastUtils and dismisses the dialog. 0 means the
     * profile was refreshed, so the page is redrawn from the cache. A negative code shows a
     * generic refresh-failed toast.
     */
    public Handler profileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what > 0) {
                ToastUtils.showErrorCode(getActivity(), msg.what);
                dismissProgressDialog();
            } else if (msg.what == 0) {
                refreshInfo();
            } else {
                Toast.makeText(MeActivity.this, getString(R.string.tips_refresh_doctor_info_error), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
