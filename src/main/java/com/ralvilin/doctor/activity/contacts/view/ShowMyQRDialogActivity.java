/*
 * Shows the current doctor's card (name, title, departments with hospital, avatar) and a QR code
 * that encodes the doctor's short URL. onCreate binds the views and asks DoctorInfo.refresh to
 * report through handler; a zero message reads the profile from SessionManager and passes it to
 * showDoctorInfo. The QR code carries the loaded avatar as its logo once Glide delivers it, or the
 * launcher icon for the current app tag when there is no avatar URL or the load fails.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.consultation_info.helper.BitmapUtils;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ToastUtils;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.qr_code_scanner.QrCodeEncoder;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the current doctor's profile card with a QR code.
 */

public class ShowMyQRDialogActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(ShowMyQRDialogActivity.class);

    private CircleImageView avatarView;
    private TextView nameView;
    private TextView titleView;
    private TextView deptHospitalView;
    private ImageView qrImageView;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_show_my_qr_code_dialog;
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

    }

    /**
     * The exit uses the same animation pair that onCreate applies on entry.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        initViews();
        // initViews must run before this call, because the handler's success path writes into
        // those views.
        DoctorInfo.refresh(this, handler);
    }

    private void initViews() {
        avatarView = (CircleImageView) findViewById(R.id.show_my_qr_code_dialog_civ_avatar);
        nameView = (TextView) findViewById(R.id.show_my_qr_code_dialog_tv_name);
        titleView = (TextView) findViewById(R.id.show_my_qr_code_dialog_tv_title);
        deptHospitalView = (TextView) findViewById(R.id.show_my_qr_code_dialog_tv_dept_hospital);
        qrImageView = (ImageView) findViewById(R.id.show_my_qr_code_dialog_iv_qr);
    }

    /**
     * what > 0 is shown as a server error code, 0 means the profile refresh succeeded and fills
     * the card, and any negative value shows a generic load-error toast.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what > 0) {
                ToastUtils.showErrorCode(ShowMyQRDialogActivity.this, msg.what);
            } else {
                if (msg.what == 0) {
                    DoctorInfo doctorInfo = SessionManager.getUserProfile(ShowMyQRDialogActivity.this);
                    showDoctorInfo(doctorInfo);
                } else {
                    Toast.makeText(ShowMyQRDialogActivity.this, ShowMyQRDialogActivity.this.getString(R.string.tips_get_doctor_data_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Chooses the launcher icon that matches SessionManager.getAppTag, with the default icon for
     * any other tag, and encodes the short URL into a 190dp square QR code with that icon as its
     * logo.
     */
    private void showQrCodeWithLauncherIcon(DoctorInfo doctorInfo) {
        int resId;
        switch (SessionManager.getAppTag()) {
            case "xxy":
                resId = R.drawable.ic_launcher_xxy;
                break;
            case "ucom":
                resId = R.drawable.ic_launcher_ucom;
                break;
            default:
                resId = R.drawable.ic_launcher;
        }

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
        Bitmap qrCode = QrCodeEncoder.createQrCode(doctorInfo.getShortUrl(), Utils2.dpToPx(this, 190), Utils2.dpToPx(this, 190), bmp);
        qrImageView.setImageBitmap(qrCode);
    }

    private void showDoctorInfo(DoctorInfo doctorInfo) {
        if (doctorInfo != null) {
            try {
                nameView.setText(doctorInfo.getDoctorName());

                titleView.setText(doctorInfo.getTitle());
                Map<String, String> depts = doctorInfo.getDepartments();
                // Departments are joined with commas and the trailing comma is cut before the
                // hospital name is appended: values "A" and "B" with hospital "H" give "A,B H".
                // With no departments only the hospital name is shown.
                StringBuilder sb = new StringBuilder("");
                for (String deptName : depts.values()) {
                    sb.append(deptName).append(",");
                }
                if (sb.length() > 0) {
                    deptHospitalView.setText(sb.substring(0, sb.length() - 1) + " " + doctorInfo.getHospitalName());
                } else {
                    deptHospitalView.setText(doctorInfo.getHospitalName());
                }
                // The drawing cache is enabled here so that the Glide callback can read the
                // rendered avatar through getDrawingCache.
                avatarView.setDrawingCacheEnabled(true);
                avatarView.setCustomName(doctorInfo.getDoctorName(), doctorInfo.getAvatarUrl());

                // The QR code is built only after the avatar load ends, with the avatar or the
                // launcher icon as its image. With no avatar URL it is built at once with the
                // launcher icon.
                if (doctorInfo.getAvatarUrl() != null && doctorInfo.getAvatarUrl().length() > 0) {

                    Glide
                            .with(this)
                            .load(doctorInfo.getAvatarUrl())
                            .asBitmap()
                            .dontAnimate()

                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                                    Bitmap bm = null;
                                    avatarView.setImageBitmap(bitmap);
                                    // The crop side is the shorter edge of the downloaded bitmap,
                                    // so 400x300 gives 300; that square is cut from the avatar
                                    // view's drawing cache and its corners rounded by 5dp before
                                    // it becomes the QR logo.
                                    int size = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();
                                    Bitmap crop = BitmapUtils.centerCrop(avatarView.getDrawingCache(), size);
                                    bm = BitmapUtils.roundCorners(crop, Utils2.dpToPx(ShowMyQRDialogActivity.this, 5));
                                    Bitmap qrCode = QrCodeEncoder.createQrCode(doctorInfo.getShortUrl(), Utils2.dpToPx(ShowMyQRDialogActivity.this, 190), Utils2.dpToPx(ShowMyQRDialogActivity.this, 190), bm);
                                    qrImageView.setImageBitmap(qrCode);

                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                    // Fall back to the app's launcher icon as the QR code logo.
                                    showQrCodeWithLauncherIcon(doctorInfo);
                                }
                            });
                } else {
                    showQrCodeWithLauncherIcon(doctorInfo);
                }


            } catch (Exception e) {
                // A failure while filling the card is printed, and views not yet set keep their
                // previous content.
                e.printStackTrace();
            }
        }
    }
}
