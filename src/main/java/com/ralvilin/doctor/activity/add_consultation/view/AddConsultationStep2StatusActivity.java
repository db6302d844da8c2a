/*
 * Shows the saved state of one local consultation: its upload status and progress, the invited
 * doctor, the patient details and the attachment files still on disk, and lets the user delete or
 * resend it. onCreate reads the record, its attachments and the matching draft (for the doctor)
 * from the DAOs, fills the views, and then registers statusReceiver. Upload broadcasts make the
 * receiver re-read the record and redraw the status row. The resend link writes a new status to
 * the record and broadcasts the next upload step, which triggers that same redraw.
 * releaseResources and onDestroy undo what onCreate set up.
 */
package com.ralvilin.doctor.activity.add_consultation.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.add_consultation.adapter.StatusPictureAdapter;
import com.ralvilin.doctor.activity.add_consultation.bean.CaseAttachment;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationDraft;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.add_consultation.view.dialog.DelConsultationDialogActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.ExtendGridView;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ToastUtils;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddConsultationStep2StatusActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener {
    private ImageButton backButton, deleteButton;
    private TextView statusText, progressText, reuploadText;
    private CircleImageView doctorAvatar;
    private TextView doctorName, doctorTitle, doctorInfo;
    private TextView patientName, patientAge, patientPhone,purposeText,patientSex;
    private LinearLayout emrLayout,reportLayout,videoLayout,phoneLayout;
    private ExtendGridView emrGrid,reportGrid, videoGrid;
    private StatusPictureAdapter emrAdapter,reportAdapter, videoAdapter;
    /**
     * The record loaded in onCreate, with its attachment list filled in separately; it stays null
     * when no record matches the id, and the screen then finishes.
     */
    private ConsultationRecord consultation;
    /**
     * Draft found by saveId; it supplies the doctor name, title, departments, hospital and icon
     * for the header.
     */
    private ConsultationDraft doctor;
    /**
     * consultationId comes from the launching intent and can be replaced by an update-id
     * broadcast; the invite ids are only copied from the record in onCreate.
     */
    private String consultationId, saveId,inviteDoctorId, inviteHospitalId, inviteDeptId;
    /**
     * Redraws the status row for upload broadcasts about this consultation, and follows id changes
     * so that later broadcasts, delete and resend use the new id. Any exception, for example a
     * missing bundle on an id update, is logged and dropped.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("On receive.Action is {}.", intent.getAction());
            String action = intent.getAction();
            try {
                if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOADING)) {
                    Bundle bundle = intent.getBundleExtra("data");
                    if (bundle != null) {
                        String id = bundle.getString("consultationId");
                        // Broadcasts about other consultations are ignored.
                        if (AddConsultationStep2StatusActivity.this.consultationId.equals(id)) {
                            // The broadcast carries only the id; status and progress are always
                            // re-read from the stored record.
                            List<ConsultationRecord> records = SessionManager.getDataManager().getConsultationRecordDao().queryById(
                                    AddConsultationStep2StatusActivity.this.consultationId);
                            if (records.size() > 0) {
                                ConsultationRecord record = records.get(0);
                                log.debug("Consultation status is {}.", record.getStatus());
                                // Status strings are first mapped to codes: prepare 0, finished 1,
                                // uploading 2, server success 3, and anything else, such as the
                                // error statuses, -1.
                                int status = 0;
                                switch (record.getStatus()) {
                                    case "status_prepare":
                                        status = 0;
                                        break;
                                    case "status_uploading":
                                        status = 2;
                                        break;
                                    case "status_finished":
                                        status = 1;
                                        break;
                                    case "status_finished_server_success":
                                        status = 3;
                                        break;
                                    default:
                                        status = -1;
                                }
                                // Codes 0, 1 and 2 all show the uploading state, 3 shows success,
                                // and -1 shows failure with the resend link. Example:
                                // "status_finished" maps to 1, so the text still reads as
                                // uploading with a percentage until
                                // "status_finished_server_success" arrives.
                                switch (status) {
                                    case 0:
                                    case 2:
                                    case 1:
                                        statusText.setText(getString(R.string.status_options_uploading));
                                        progressText.setVisibility(View.VISIBLE);
                                        // Progress is capped at 99% while in progress, so a progress
                                        // of 100 shows "99%" and 57 shows "57%". Only the server
                                        // success status removes the progress text.
                                        if (record.getUploadProgress() < 100) {
                                            progressText.setText(record.getUploadProgress() + "%");
                                        } else
                                            progressText.setText("99%");
                                        reuploadText.setVisibility(View.GONE);
                                        deleteButton.setVisibility(View.GONE);
                                        break;
                                    case 3:
                                        statusText.setText(getString(R.string.status_options_succeed));
                                        progressText.setVisibility(View.GONE);
                                        reuploadText.setVisibility(View.GONE);
                                        deleteButton.setVisibility(View.GONE);
                                        break;
                                    // The failure branch does not touch the delete button, so it
                                    // keeps whatever visibility it already had.
                                    default:
                                        statusText.setText(getString(R.string.status_options_failed));
                                        progressText.setVisibility(View.GONE);
                                        reuploadText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } else if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_UPDATE_ID)) {
                    Bundle bundle = intent.getBundleExtra("data");
                    // Later UPLOADING broadcasts are matched against this new id, and delete and
                    // resend act on it too.
                    consultationId = bundle.getString("consultationId");
                }
            } catch (Exception e) {
                log.error("Exception", e);
            }
        }
    };

    /**
     * Returned by getLogger as well, so this activity and its base class log to the same logger.
     */
    private static Logger log = LoggerFactory.getLogger(AddConsultationStep2StatusActivity.class);

    @Override
    protected int getLayoutId() {
        return R.layout.ml_add_consultation_step2_status;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    /**
     * Drops the view references and empties the adapters and section layouts; the avatar bitmap is
     * cleared before its reference is dropped.
     */
    @Override
    protected void releaseResources() {

        backButton = null;
        deleteButton = null;

        statusText = null;
        progressText = null;
        reuploadText = null;

        if (doctorAvatar != null) {
            doctorAvatar.setImageBitmap(null);
            doctorAvatar = null;
        }
        doctorName = null;
        doctorTitle = null;
        doctorInfo = null;
        patientName = null;
        patientAge = null;
        patientPhone = null;
        purposeText = null;
        patientSex = null;

        emrGrid = null;
        if (emrAdapter != null) {
            emrAdapter.clear();
            emrAdapter = null;
        }

        reportGrid = null;
        if (reportAdapter != null) {
            reportAdapter.clear();
            reportAdapter = null;
        }

        videoGrid = null;
        if (videoAdapter != null) {
            videoAdapter.clear();
            videoAdapter = null;
        }

        if(emrLayout!=null) {
            emrLayout.removeAllViews();
            emrLayout = null;
        }

        if(reportLayout!=null) {
            reportLayout.removeAllViews();
            reportLayout = null;
        }

        if(videoLayout!=null){
            videoLayout.removeAllViews();
            videoLayout = null;

        }

        if(phoneLayout!=null){
            phoneLayout.removeAllViews();
            phoneLayout = null;
        }

    }

    /**
     * These getters return null once releaseResources has run.
     */
    public StatusPictureAdapter getEmrAdapter() {
        return emrAdapter;
    }

    public StatusPictureAdapter getReportAdapter() {
        return reportAdapter;
    }

    public StatusPictureAdapter getVideoAdapter() {
        return videoAdapter;
    }

    /**
     * Only OK results are handled. Code 87 is the confirmation started from the delete button: it
     * removes the record under the current id, asks the main list to refresh and closes this
     * screen. Code 86 only logs. The superclass is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                switch (requestCode) {
                    case 86:
                        log.debug("Send consultation.");
                        break;
                    case 87:
                        SessionManager.getDataManager().getConsultationRecordDao().deleteById(consultationId);
                        this.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_LOCAL_MAIN_DATA));
                        finish();
                        break;
                }
            } catch (Exception e) {
                log.error("", e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The delete tap only opens a confirmation dialog; the record itself is removed in
        // onActivityResult.
        switch (v.getId()) {
            case R.id.imgBtnBack:
                log.debug("Click cancel.");
                finish();
                break;
            case R.id.imgBtnDel:
                log.debug("Click delete.");
                startActivityForResult(new Intent(this, DelConsultationDialogActivity.class), 87);
                break;
            case R.id.txtReUpload:
                log.debug("ReSend consultation.");
                // Without a network connection the resend only shows a toast and changes nothing.
                if (!KyUtils.networkStatusOK(this)) {
                    log.error("Http network error.");
                    ToastUtils.showToast(this,getString(R.string.tips_network_error),Toast.LENGTH_SHORT).show();
                } else {
                    // The branch below uses the status just re-read from the DAO, and the write
                    // goes to that same record.
                    log.debug("Consultation status is {}.", consultation.getStatus());
                    Bundle bundle = new Bundle();
                    bundle.putString("consultationId", consultationId);
                    List<ConsultationRecord> records = SessionManager.getDataManager().getConsultationRecordDao().queryById(consultationId);
                    ConsultationRecord record = null;
                    if (records.size() > 0) {
                        record = records.get(0);
                        consultation.setStatus(record.getStatus());
                    }
                    // Each group writes one status to the record and then broadcasts its next
                    // step, with the consultation id in the bundle. Statuses not listed, such as
                    // "status_uploading", write nothing and send no step, but the two broadcasts
                    // after the switch still go out.
                    switch (consultation.getStatus()) {
                        case "status_prepare":
                            //fall through
                        case "status_prepare_error":
                            // A prepare failure is reset to prepare and preparation starts again,
                            // with IS_SHOW false in the bundle.
                            record.setStatus("status_prepare");
                            SessionManager.getDataManager().getConsultationRecordDao().update(record);
                            bundle.putBoolean("IS_SHOW", false);
                            Intent intent = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_PREPARE_UPLOAD);
                            intent.putExtra("data", bundle);
                            this.sendBroadcast(intent);
                            break;
                        case "status_finished_server_error":
                            //fall through
                        case "status_finished":
                            // A finished record whose server send failed goes back to finished and
                            // is sent again. Example: "status_finished_server_error" writes
                            // "status_finished" and sends result true, while plain
                            // "status_finished" sends result false.
                            record.setStatus("status_finished");
                            SessionManager.getDataManager().getConsultationRecordDao().update(record);
                            bundle.putBoolean("result", "status_finished_server_error".equals(consultation.getStatus()));
                            Intent intent2 = new Intent(BroadcastActions.ACTION_SEND_CONSULTATION_STATUS);
                            intent2.putExtra("data", bundle);
                            this.sendBroadcast(intent2);
                            break;
                        case "status_error_server_error":
                            //fall through
                        case "status_error":
                            //fall through
                        case "status_error_server_success":
                            // Only "status_error_server_success" adds STATUS REUPLOAD; all three
                            // error statuses are set to uploading and the picture upload starts
                            // again.
                            if ("status_error_server_success".equals(consultation.getStatus()))
                                bundle.putString("STATUS", "REUPLOAD");
                            record.setStatus("status_uploading");
                            SessionManager.getDataManager().getConsultationRecordDao().update(record);
                            Intent intent3 = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOAD_PICTURE);
                            intent3.putExtra("data", bundle);
                            this.sendBroadcast(intent3);
                            break;
                    }
                    // Sent in every case. This activity's own receiver gets it and redraws from
                    // the record just written; for example, a record now at "status_uploading"
                    // shows as uploading with its progress. The next broadcast asks the main list
                    // to refresh.
                    Intent intent4 = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOADING);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("consultationId", consultationId);
                    intent4.putExtra("data", bundle2);
                    this.sendBroadcast(intent4);
                    this.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_LOCAL_MAIN_DATA));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id comes under the "id" key of the "data" bundle; without that bundle nothing is
        // loaded and the screen finishes below.
        Bundle bundle = this.getIntent().getBundleExtra("data");
        if(bundle!=null) {
            consultationId = bundle.getString("id");
            // Only the first record with this id is used, and its attachments come from a separate
            // DAO query.
            List<ConsultationRecord> records =  SessionManager.getDataManager().getConsultationRecordDao().queryById(consultationId);
            if (records.size() > 0) {
                consultation = records.get(0);
                consultation.setItems(SessionManager.getDataManager().getAttachmentDao().queryByConsultationId(consultationId));
                // saveId must be set here before loadDoctor queries by it.
                inviteHospitalId = consultation.getInviteHospitalId();
                inviteDeptId = consultation.getInviteDeptId();
                inviteDoctorId = consultation.getInviteDoctorId();
                saveId = consultation.getSaveId();
            }
            // loadDoctor may call finish(); onCreate still runs to its end, and fillDoctorInfo
            // catches and logs any error from a missing doctor.
            loadDoctor();
        }
        // finish() does not return from onCreate, so the views below are still bound and the
        // receiver is still registered, which keeps the unregister in onDestroy matched.
        if(consultation==null){
            Toast.makeText(this,"数据更新，请重新查看",Toast.LENGTH_SHORT).show();
            finish();
        }

        backButton = (ImageButton) findViewById(R.id.imgBtnBack);
        backButton.setOnClickListener(this);
        deleteButton = (ImageButton) findViewById(R.id.imgBtnDel);
        deleteButton.setOnClickListener(this);

        statusText = (TextView) findViewById(R.id.txtStatus);
        progressText = (TextView) findViewById(R.id.txtProcess);
        reuploadText = (TextView) findViewById(R.id.txtReUpload);
        reuploadText.setOnClickListener(this);
        // Uses the same grouping as the receiver: prepare, finished and uploading show as
        // uploading, server success as succeeded, and every other status as failed with the resend
        // link visible.
        if (consultation != null) {
            switch (consultation.getStatus()){
                case "status_prepare":
                case "status_finished":
                case "status_uploading":
                    statusText.setText(getString(R.string.status_options_uploading));
                    progressText.setVisibility(View.VISIBLE);
                    if (consultation.getUploadProgress() < 100) {
                        progressText.setText(consultation.getUploadProgress() + "%");
                    } else
                        progressText.setText("99%");
                    reuploadText.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    break;
                case "status_finished_server_success":
                    statusText.setText(getString(R.string.status_options_succeed));
                    progressText.setVisibility(View.GONE);
                    reuploadText.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    break;
                default:
                    statusText.setText(getString(R.string.status_options_failed));
                    progressText.setVisibility(View.GONE);
                    reuploadText.setVisibility(View.VISIBLE);
            }
        }

        doctorAvatar = (CircleImageView) findViewById(R.id.doctor);
        doctorName = (TextView) findViewById(R.id.txtName);
        doctorTitle = (TextView) findViewById(R.id.txtDoctorTitle);
        doctorInfo = (TextView) findViewById(R.id.txtInfo);
        fillDoctorInfo();

        patientName = (TextView) findViewById(R.id.txtPatientName);
        patientName.requestFocus();
        patientAge = (TextView) findViewById(R.id.txtPatientAge);
        phoneLayout = (LinearLayout) findViewById(R.id.llPatientPhone);
        patientPhone = (TextView) findViewById(R.id.txtPatientPhone);
        purposeText = (TextView) findViewById(R.id.txtPurpose);
        patientSex = (TextView) findViewById(R.id.txtPatientSex);
        emrLayout = (LinearLayout) findViewById(R.id.llEMRPics);
        reportLayout = (LinearLayout) findViewById(R.id.llReportPics);
        videoLayout = (LinearLayout) findViewById(R.id.llVideoPics);
        emrGrid = (ExtendGridView) findViewById(R.id.gdEMRPics);
        emrAdapter = new StatusPictureAdapter(this);
        emrGrid.setAdapter(emrAdapter);
        reportGrid = (ExtendGridView) findViewById(R.id.gdReportPics);
        reportAdapter = new StatusPictureAdapter(this);
        reportGrid.setAdapter(reportAdapter);
        videoGrid = (ExtendGridView) findViewById(R.id.gdVideoPics);
        videoAdapter = new StatusPictureAdapter(this);
        videoGrid.setAdapter(videoAdapter);
        if(consultation!=null) {
            patientName.setText(consultation.getPatientName());
            patientAge.setText(consultation.getPatientAge());
            // The phone row is hidden when the phone is null or only whitespace.
            if (consultation.getPatientPhone() == null || consultation.getPatientPhone().trim().length() == 0) {
                phoneLayout.setVisibility(View.GONE);
            } else
                patientPhone.setText(consultation.getPatientPhone());
            purposeText.setText(consultation.getPurpose());
            patientSex.setText(consultation.getPatientSex());
            // Attachments are sorted by type into the three grids: 1 goes to EMR, 2 to report and
            // 3 to video. Any other type, and any file no longer on disk, is skipped.
            for (CaseAttachment attachment : consultation.getItems()) {
                if (new File(attachment.getUrl()).exists()) {
                    switch (attachment.getType()) {
                        case 1:
                            emrAdapter.addItem(attachment);
                            break;
                        case 2:
                            reportAdapter.addItem(attachment);
                            break;
                        case 3:
                            videoAdapter.addItem(attachment);
                            break;
                    }
                }
            }
            emrAdapter.notifyDataSetChanged();
            reportAdapter.notifyDataSetChanged();
            videoAdapter.notifyDataSetChanged();
            // A section with no usable files is hidden. Example: two EMR images on disk and one
            // report whose file was deleted leave the EMR grid with two items and hide the report
            // section.
            if (emrAdapter.getCount() == 0) {
                emrLayout.setVisibility(View.GONE);
            }
            if (reportAdapter.getCount() == 0) {
                reportLayout.setVisibility(View.GONE);
            }
            if (videoAdapter.getCount() == 0) {
                videoLayout.setVisibility(View.GONE);
            }
        }


        // Registered last, after every view that the receiver writes to is bound.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_UPLOADING);
        filter.addAction(BroadcastActions.ACTION_ADD_CONSULTATION_UPDATE_ID);
        registerReceiver(statusReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call at the end of onCreate.
        unregisterReceiver(statusReceiver);
    }

    /**
     * A null or empty address shows the default head image; otherwise Glide loads it with full
     * disk caching. Both listener callbacks only log and return false, so Glide still sets the
     * image or runs its own error handling. Any exception is swallowed.
     */
    private void loadIcon(ImageView imageView, String address) {
        log.debug("Load icon url is {}.", address);
        try {
            if (address == null || address.length() == 0) {
                imageView.setImageResource(R.drawable.head);
            } else {
                Glide.with(this).load(address).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                log.debug("Glide load success.");
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                log.error("Glide load error.",e);
                                return false;
                            }
                        })
                        .into(imageView);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills the doctor header from the draft. A failure is logged, and the fields set after that
     * point keep their previous values.
     */
    private void fillDoctorInfo(){
        try {
            doctorName.setText(doctor.getDoctorName());
            doctorTitle.setText(doctor.getDoctorTitle());
            String department = "";
            // getDepts holds a JSON array of objects whose "name" fields are joined with "、".
            // Example: [{"name":"A"},{"name":"B"}] gives "A、B", and the info line reads "A、B", two
            // spaces, then the hospital name. Entries that are not objects are skipped, and
            // malformed JSON leaves the department empty.
            if (doctor.getDepts().length()>0) {
                try {
                    JSONArray array = new JSONArray(doctor.getDepts());
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject dept = array.optJSONObject(i);
                            if (dept != null) {
                                department += dept.optString("name") + "、";
                            }
                        }
                    }
                    if (department.length() > 0) {
                        // Removes the separator added after the last name.
                        department = department.substring(0, department.length() - 1);
                    }
                } catch (JSONException e) {
                }
            }
            doctorInfo.setText(department + "  " + doctor.getHospitalName());
            doctorAvatar.setCustomName(doctor.getDoctorName(), doctor.getDoctorIcon());
            loadIcon(doctorAvatar, doctor.getDoctorIcon());
        } catch (Exception e) {
            log.error("Exception", e);
        }
    }

    // Whether the text is taller than the visible area, so the view itself can scroll.
    private boolean canScroll(TextView textView) {
        int scrollY = textView.getScrollY();
        Layout layout = textView.getLayout();
        // The range is the text layout height minus the inner height between the compound
        // paddings. Example: a layout of 300, a view of 200 and paddings of 10 and 10 give 300 -
        // 180 = 120, so at scrollY 0 the result is true because 0 < 119. Text shorter than the box
        // gives a negative range; then 0 is neither above 0 nor below it, so the result is false.
        int scrollRange = layout.getHeight() - (textView.getHeight() - textView.getCompoundPaddingTop() - textView.getCompoundPaddingBottom());
        if (scrollRange == 0) {
            return false;
        }
        return scrollY > 0 || scrollY < scrollRange - 1;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.txtPurpose) {
            if (canScroll(purposeText)) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        return false;
    }

    /**
     * Keeps an already loaded doctor. If none is found for saveId, a toast is shown and the
     * screen finishes.
     */
    private void loadDoctor(){
        try {
            if (doctor == null) {
                // Only the first draft with this saveId is used; saveId is still null if onCreate
                // found no record.
                List<ConsultationDraft> list = SessionManager.getDataManager().getConsultationDraftDao().findBySaveId(saveId);
                if (list.size() > 0) {
                    doctor = list.get(0);
                }
            }
            if (doctor == null) {
                log.debug("Check doctor entity is null.");
                Toast.makeText(this, getString(R.string.tips_doctor_data_error), Toast.LENGTH_SHORT).show();
                finish();
            }
        }catch(Exception e) {
            log.error("Exception", e);
        }
    }

}
