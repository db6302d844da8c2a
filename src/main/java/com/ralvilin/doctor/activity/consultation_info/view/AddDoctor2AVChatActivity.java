/*
 * Lets a doctor pick colleagues to join a video or phone consultation, either when a call starts
 * from the consultation details or when people are added to a call already running. The doctor
 * list comes from intent extras or the local doctor-group cache first and is shown at once. A
 * server fetch then replaces it, reaching the UI through a Handler message. Check events from the
 * adapter keep pickedDoctors in step. The confirm button dials one doctor for the phone type,
 * starts AVChatActivity on first entry, or returns the adapter's new selection as a result.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.consultation_info.adapter.AddDoctor2AVChatAdapter;
import com.ralvilin.doctor.activity.contacts.bean.ContactBeanWrapper;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.utils.JsonBuilder;
import com.ralvilin.doctor.utils.ParamsBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.garlatro.yunxinkit.avchat.AVChatHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 视频或电话中的拉人界面，或者从会诊详情进来的拉人界面
 */
public class AddDoctor2AVChatActivity extends BaseActivity implements PermissionListener {
    private static Logger logger = LoggerFactory.getLogger(AddDoctor2AVChatActivity.class);
    private RecyclerView doctorRecyclerView;
    private AddDoctor2AVChatAdapter doctorAdapter;
    /**
     * Full list shown in the adapter; it starts from the intent or the cache, and the handler
     * replaces it with a new ArrayList copy of each server result.
     */
    private List<DoctorInfoBean> doctors;
    /**
     * Doctors ticked for the call, which may include the current user's own entry; the check
     * listener changes it, and it is given to the adapter as the origin set.
     */
    private List<DoctorInfoBean> pickedDoctors;
    private DoctorInfoBean selectedDoctor;//当前用户对应的医生
    private TextView confirmButton;
    private String consultationId;
    private String callType; // 通话类型，如 phone
    private int pickedCount; // 通话中加人时，已选择的人数
    /**
     * Created with the activity, so loadDoctors can post server results to it under code 9527 and
     * they are applied to the adapter here; messages with other codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 9527) {
                List<DoctorInfoBean> doctors = (List<DoctorInfoBean>) msg.obj;
                // The self-matching step runs only when nothing was shown yet, meaning no intent
                // list and an empty cache; otherwise the existing picked list is kept as it is.
                if (AddDoctor2AVChatActivity.this.doctors.isEmpty()) {
                    AddDoctor2AVChatActivity.this.doctors.addAll(doctors);
                    for (DoctorInfoBean anotherDoctor : AddDoctor2AVChatActivity.this.doctors) {
                        // The current user is matched by id, underscore, hospital id: a userId of
                        // 12_3 matches the doctor with id 12 at hospital 3, and the loop stops at
                        // the first match.
                        if (TextUtils.equals(SessionManager.userId,
                                anotherDoctor.id + "_" + anotherDoctor.hospital.id)) {
                            if (!pickedDoctors.contains(anotherDoctor)) {
                                pickedDoctors.add(anotherDoctor);
                            }
                            selectedDoctor = anotherDoctor;
                            break;
                        }
                    }
                    doctorAdapter.setOriginDoctors(pickedDoctors);
                }
                // The adapter always receives the fetched list, even when the self-matching step
                // was skipped.
                doctorAdapter.setDoctors(doctors);
                AddDoctor2AVChatActivity.this.doctors = new ArrayList<>(doctors);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.layout_add_doctor_to_avchat;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        confirmButton = (TextView) findViewById(R.id.doctor_picker_tv_confirm);
        doctorRecyclerView = (RecyclerView) findViewById(R.id.add_doctor_to_avchat_list);
    }

    private void initData() {
        consultationId = getIntent().getStringExtra("consultationId");
        callType = getIntent().getStringExtra("type");
        // A doctor_list from the caller takes priority; the cache keyed by consultationId is the
        // fallback.
        doctors = (List<DoctorInfoBean>) getIntent().getSerializableExtra("doctor_list");
        if (doctors == null) {
            doctors = SessionManager.getDataManager().getDoctorGroupDao().getDoctors(consultationId);
        }

        pickedDoctors = (List<DoctorInfoBean>) getIntent().getSerializableExtra(
                "picked_doctor_list");
        // A null picked list marks entry from the consultation details; the current user is
        // pre-picked and becomes selectedDoctor.
        if (pickedDoctors == null) {
            logger.debug("从会诊详情进来邀人");
            pickedDoctors = new ArrayList<>();
            for (DoctorInfoBean doctor : doctors) {
                if (TextUtils.equals(SessionManager.userId, doctor.id + "_" + doctor.hospital.id)) {
                    if (!pickedDoctors.contains(doctor)) {
                        pickedDoctors.add(doctor);
                    }
                    selectedDoctor = doctor;
                    break;
                }
            }
        }
        else {
            logger.debug("视频中再邀人");
            pickedCount = pickedDoctors.size();
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        doctorRecyclerView.setLayoutManager(layoutManager);
        doctorAdapter = new AddDoctor2AVChatAdapter(this, doctors, callType, layoutManager);
        doctorAdapter.setOriginDoctors(pickedDoctors);
        doctorRecyclerView.setAdapter(doctorAdapter);

        // The fetch starts only after the adapter is attached, so the handler always has an
        // adapter to update.
        loadDoctors();

        // Only the phone type requests CALL_PHONE; the listener callbacks below only log, and the
        // dial dialog checks the grant again before calling.
        if (TextUtils.equals(callType, "phone")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Dexter.withActivity(getActivity())
                            .withPermission(Manifest.permission.CALL_PHONE)
                            .withListener(AddDoctor2AVChatActivity.this).check();
                }
            }).start();
        }
    }

    private void loadDoctors() {
        // Sends consultationId, and the result is cast to ContactBeanWrapper in onSuccess.
        HttpClient2.request(this, "https://api.consult.example/app/consultation/get-doctors", new ParamsBuilder().put("consultationId",
                consultationId).getParams(), new ResponseCallback(this) {
            @Override
            public void onSuccess(Object result) {
                onDoctorsLoaded((ContactBeanWrapper) result);
            }

            public void onDoctorsLoaded(ContactBeanWrapper wrapper) {
                if (wrapper != null) {
                    // The list is cached before the message is posted, so the next fallback read
                    // in initData sees it. A null wrapper leaves the list and maxAvChatDoctors
                    // unchanged.
                    SessionManager.getDataManager().getDoctorGroupDao().saveDoctors(wrapper.doctors, consultationId);
                    handler.sendMessage(handler.obtainMessage(9527, wrapper.doctors));
                    // Sets the shared cap on video participants from doctorVideoNum.
                    SessionManager.maxAvChatDoctors = wrapper.doctorVideoNum;
                }
            }
        });
    }

    private void initListeners() {
        doctorAdapter.setListener(new AddDoctor2AVChatAdapter.OnItemCheckListener() {
            @Override
            public void onItemChecked(DoctorInfoBean doctor, int position, boolean isChecked) {
                // Checking never adds a duplicate; unchecking removes one entry that is equal to
                // the doctor.
                if (isChecked) {
                    if (!pickedDoctors.contains(doctor)) {
                        pickedDoctors.add(doctor);
                    }
                } else {
                    pickedDoctors.remove(doctor);
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone path dials the single doctor checked in the adapter; pickedDoctors is
                // not used here, and nothing happens when no doctor is checked.
                if (TextUtils.equals(callType, "phone")) {
                    DoctorInfoBean doctor = doctorAdapter.getCheckedDoctor();
                    if (doctor != null) {
                        if (TextUtils.isEmpty(doctor.phone)) {
                            Toast.makeText(getActivity(), "没有发现电话信息", Toast.LENGTH_LONG).show();
                        } else {
                            CallPhoneDialog phoneDialog = new CallPhoneDialog(getActivity(), doctor.phone);
                            phoneDialog.show();
                        }
                    }
                } else {
                    // A video call needs at least two picked doctors; with zero or one picked, the
                    // click is ignored.
                    if (pickedDoctors.isEmpty() || pickedDoctors.size() < 2) {
                        return;
                    }

                    if (!Utils2.isNetworkOk(getActivity())) {
                        Toast.makeText(getActivity(), getString(R.string.tips_network_error),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent;
                        // first_time defaults to true, so callers that leave it out start a new
                        // call.
                        if (getIntent().getBooleanExtra("first_time", true)) {
                            // If AVChatHelper reports control enabled, no call is started and this
                            // screen stays open.
                            if (!AVChatHelper.getInstance().isControlEnabled()) {
                                EventTracker.getInstance().trackEventWithParams(getActivity(),
                                        "通话选择成员-开始", new JsonBuilder().put(
                                                "选择人数", "" + pickedDoctors.size()).getJson());
                                intent = new Intent(getActivity(), AVChatActivity.class);
                                intent.putExtra("doctor_list", (Serializable) doctors);
                                // apply_doctor_id is built from the first entry of doctors, so
                                // this path needs a non-empty list.
                                intent.putExtra("apply_doctor_id", doctors.get(0).id + "_"
                                        + doctors.get(0).hospital.id);
                                intent.putExtra("consultationId", getIntent().getStringExtra("consultationId"));
                                intent.putExtra("doctor_info", selectedDoctor);
                                intent.putExtra("picked_doctor_list", (Serializable) pickedDoctors);
                                startActivity(intent);
                            }
                        } else {//视频中再邀人
                            // This local hides the field: the result is the adapter's selected
                            // doctors, not pickedDoctors.
                            List<DoctorInfoBean> pickedDoctors = doctorAdapter.getSelectedDoctors();

                            intent = new Intent();
                            intent.putExtra("new_pick", (Serializable) pickedDoctors);
                            // The caller gets the new selection under new_pick, and this screen
                            // closes.
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        logger.debug("onPermissionGranted");
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        logger.debug("onPermissionDenied");
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        logger.debug("onPermissionRationaleShouldBeShown");
    }

    /**
     * Holds at most one dialog; dismiss clears it, so the next show builds a fresh dialog.
     */
    private class CallPhoneDialog {
        private Dialog dialog;
        private Context context;
        private String phone;

        CallPhoneDialog(Context context, String phone) {
            this.context = context;
            this.phone = phone;
        }

        public void show() {
            if (dialog == null) {
                dialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle).create();
            }

            // The dialog is shown before its content is set, then the inflated layout is
            // installed; calling show again while it is visible does nothing.
            if (!dialog.isShowing()) {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                View dialogView = View.inflate(context, R.layout.layout_avchat_call_phone_dialog, null);
                TextView phoneTv = (TextView) dialogView.findViewById(R.id.avchat_call_phone_tv_number);
                phoneTv.setText(phone);
                dialogView.findViewById(R.id.avchat_call_phone_tv_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                dialogView.findViewById(R.id.avchat_call_phone_tv_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + phone));
                        // Without the CALL_PHONE grant, the confirm button only closes the dialog
                        // and dials nothing.
                        if (ActivityCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(intent);
                        }
                        dismiss();
                    }
                });
                dialog.setContentView(dialogView);
            }
        }

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }
}
