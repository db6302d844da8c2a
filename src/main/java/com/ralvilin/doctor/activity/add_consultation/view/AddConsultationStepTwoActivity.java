/*
 * Runs the second step of creating a consultation request. It shows the chosen doctor and collects
 * patient details, a purpose of at least 10 characters and attachments in three grids. The input
 * is then either saved as a draft or queued for upload. onCreate reads its state from the saved
 * bundle or the intent, rebuilds the doctor through loadDoctor and, for an existing consultation,
 * reloads its record and attachments from the data manager. Child dialog activities return their
 * choices through onActivityResult by request code, while broadcasts about the picture grids open
 * a delete dialog and apply the deletion it confirms. Every call to finish runs the draft check,
 * so paths that discard input or have already written it clear shouldSaveDraft first.
 */
package com.ralvilin.doctor.activity.add_consultation.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.ralvilin.doctor.activity.add_consultation.adapter.PictureAdapter;
import com.ralvilin.doctor.activity.add_consultation.bean.CaseAttachment;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationDraft;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.add_consultation.view.dialog.CheckSexDialogActivity;
import com.ralvilin.doctor.activity.add_consultation.view.dialog.DeletePictureDialogActivity;
import com.ralvilin.doctor.activity.add_consultation.view.dialog.SaveConsultationDialogActivity;
import com.ralvilin.doctor.activity.add_consultation.view.dialog.SendConsultationDialogActivity;
import com.ralvilin.doctor.activity.check_picture.imageloader.ImageAdapter2;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.ExtendGridView;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.JsonBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ToastUtils;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles its own clicks and the touch events of the purpose box. Each grid adapter holds a
 * selected placeholder item added first, and the input check, the saves and the deletions all step
 * around it.
 */
public class AddConsultationStepTwoActivity extends BaseActivity implements
        View.OnClickListener, View.OnTouchListener {
    private static Logger logger = LoggerFactory
            .getLogger(AddConsultationStepTwoActivity.class);

    private TextView cancelButton;
    private TextView sendButton;

    private CircleImageView doctorAvatar;
    private TextView doctorName;
    private TextView doctorTitle;
    private TextView doctorInfoText;

    private TextView checkDoctorButton;

    private EditText patientNameInput;
    private EditText patientAgeInput;
    private EditText patientPhoneInput;
    private TextView purposeTipsView;
    private TextView purposeCountTips;
    private EditText purposeInput;
    private TextView patientSexView;

    private ExtendGridView emrGrid;
    private PictureAdapter emrAdapter;
    private ExtendGridView reportGrid;
    private PictureAdapter reportAdapter;
    private ExtendGridView videoGrid;
    private PictureAdapter videoAdapter;

    /**
     * Identifiers of the invited hospital, department and doctor. They are copied into every saved
     * or sent record and replaced when a doctor is chosen again.
     */
    private String inviteHospitalId;
    private String inviteDeptId;
    private String inviteDoctorId;

    /**
     * Key that links a record to its ConsultationDraft doctor row; loadDoctor and both save paths
     * look that row up by this value.
     */
    private String saveId;
    /**
     * Id of the record being edited. For a new consultation it is the creation time in
     * milliseconds. Sending stores the data under a fresh id and deletes the record under this
     * one.
     */
    private String consultationId;
    /**
     * Read by finish. Paths that discard the input or have already written it set this to false,
     * so finish does not write a draft afterwards.
     */
    private boolean shouldSaveDraft = true;

    /**
     * Read from the bundle. When true, state is built from the passed ids and contact; when false,
     * the stored record named by the id key is loaded.
     */
    private boolean isNewConsultation;
    /**
     * When true, choosing the doctor again closes this screen instead of opening step one, and
     * cancel skips the save prompt.
     */
    private boolean isJustFinish = false;

    /**
     * Doctor picked in step one or on a recheck. While set, loadDoctor builds doctorBean from it
     * rather than reading the database.
     */
    private DoctorInfoBean contactDoctor;
    /**
     * Stored record with its attachments. It is set only when an existing consultation is opened
     * and found, and onCreate copies it into the inputs.
     */
    private ConsultationRecord savedConsultation;
    /**
     * Doctor details shown in the header. They are written with every draft or send, keyed by
     * saveId.
     */
    private ConsultationDraft doctorBean;
    /**
     * Moment onCreate completed, used to report the entry time and the stay duration when sending.
     */
    private long enterTime;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_add_consultation_step_two;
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
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs for every touch event on the screen before normal dispatch, not only for taps
        // outside the inputs.
        Utils2.hideKeyboard(this);
        return super.dispatchTouchEvent(event);
    }

    /**
     * The draft check runs after super.finish(), and the fields are still set at that point. Paths
     * that must not save clear shouldSaveDraft before calling this.
     */
    @Override
    public void finish() {
        super.finish();
        if (hasUserInput() && shouldSaveDraft) {
            saveDraft();
        }
    }

    /**
     * Exposes the grid adapters. Each list starts with the placeholder item that onCreate adds.
     */
    public PictureAdapter getEmrAdapter() {
        return emrAdapter;
    }

    public PictureAdapter getReportAdapter() {
        return reportAdapter;
    }

    public PictureAdapter getVideoAdapter() {
        return videoAdapter;
    }

    /**
     * scrollRange is the text layout height minus the inner height between the compound paddings.
     * With range 100 and scrollY 0, the test 0 < 99 makes the result true, so scrollable text
     * reports true even at its top. Text shorter than the box gives a negative range: with range
     * -20 and scrollY 0 both tests fail and the result is false.
     */
    private boolean canScrollText(EditText editText) {
        int scrollY = editText.getScrollY();
        int scrollRange = editText.getLayout().getHeight()
                - (editText.getHeight() - editText.getCompoundPaddingTop() - editText
                .getCompoundPaddingBottom());
        if (scrollRange == 0)
            return false;
        return scrollY > 0 || scrollY < scrollRange - 1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.edtPurpose:
                if (canScrollText((EditText) v)) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            logger.debug("Get bundle from intent.");
            bundle = getIntent().getBundleExtra("data");
        } else {
            logger.debug("Get bundle from savedInstanceState.");
        }
        if (bundle != null) {
            isJustFinish = bundle.getBoolean("IS_JUST_FINISH", false);
            isNewConsultation = bundle.getBoolean("is_new");
            if (isNewConsultation) {
                // A new consultation's id is the current time in milliseconds. This also runs
                // after a restore, so the id saved under the id key is not used for new
                // consultations.
                consultationId = String.valueOf(System.currentTimeMillis());
                inviteHospitalId = bundle.getString("inviteHospitalId");
                inviteDeptId = bundle.getString("inviteDeptId");
                inviteDoctorId = bundle.getString("inviteDoctorId");
                saveId = bundle.getString("saveId");
                contactDoctor = (DoctorInfoBean) bundle.getSerializable("contact");
            } else {
                // For an existing consultation, the first stored record with this id supplies the
                // invite ids and saveId. If none is found, these stay null and savedConsultation
                // stays unset.
                consultationId = bundle.getString("id");
                List<ConsultationRecord> lstData = SessionManager
                        .getDataManager().getConsultationRecordDao().queryConsultations(consultationId);
                if (lstData.size() > 0) {
                    savedConsultation = lstData.get(0);
                    List<CaseAttachment> lstPics = SessionManager
                            .getDataManager().getAttachmentDao().queryAttachments(consultationId);
                    savedConsultation.setItems(lstPics);

                    inviteHospitalId = savedConsultation.getInviteHospitalId();
                    inviteDeptId = savedConsultation.getInviteDeptId();
                    inviteDoctorId = savedConsultation.getInviteDoctorId();
                    saveId = savedConsultation.getSaveId();
                }
            }
            // Must run before showDoctor below, which reads doctorBean. loadDoctor finishes the
            // activity if no doctor can be found.
            loadDoctor();
        }

        cancelButton = (TextView) findViewById(R.id.txtCancel);
        cancelButton.setOnClickListener(this);
        sendButton = (TextView) findViewById(R.id.txtSend);
        sendButton.setOnClickListener(this);

        doctorAvatar = (CircleImageView) findViewById(R.id.doctor);
        doctorName = (TextView) findViewById(R.id.txtName);
        doctorTitle = (TextView) findViewById(R.id.txtDoctorTitle);
        doctorInfoText = (TextView) findViewById(R.id.txtInfo);

        checkDoctorButton = (TextView) findViewById(R.id.txtCheckDoctor);
        checkDoctorButton.setOnClickListener(this);

        showDoctor();

        patientNameInput = (EditText) findViewById(R.id.edtPatientName);
        patientNameInput.requestFocus();
        patientAgeInput = (EditText) findViewById(R.id.edtPatientAge);
        patientPhoneInput = (EditText) findViewById(R.id.edtPatientPhone);
        purposeTipsView = (TextView) findViewById(R.id.txtPurposeTips);
        purposeCountTips = (TextView) findViewById(R.id.txtInputPurPostTips);
        purposeInput = (EditText) findViewById(R.id.edtPurpose);
        purposeInput.setOnTouchListener(this);
        // On focus, the tips label slides from near the left edge (fromX is 10 minus its own x)
        // and from one height below into its place over 500 ms, replacing the hint. The
        // remaining-count label appears only while fewer than 10 characters are typed. Losing
        // focus hides both labels and restores the hint.
        purposeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    float fromX = -purposeTipsView.getX() + 10.0F;
                    TranslateAnimation anim = new TranslateAnimation(fromX, 0, purposeTipsView.getHeight(), 0);
                    anim.setDuration(500);
                    purposeTipsView.clearAnimation();
                    purposeTipsView.setVisibility(View.VISIBLE);
                    purposeInput.setHint("");
                    purposeTipsView.startAnimation(anim);
                    if (purposeInput.getText().length() < 10) {
                        purposeCountTips.setVisibility(View.VISIBLE);
                    }
                } else {
                    purposeTipsView.clearAnimation();
                    purposeTipsView.setVisibility(View.INVISIBLE);
                    purposeCountTips.setVisibility(View.INVISIBLE);
                    purposeInput.setHint(R.string.hint_input_question);
                }
            }
        });
        purposeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts untrimmed characters, while validateInput trims. With 7 characters the
                // label asks for 3 more; at 10 or more it is hidden.
                if (s.length() >= 10) {
                    purposeCountTips.setVisibility(View.INVISIBLE);
                } else {
                    purposeCountTips.setText("还差" + (10 - s.length()) + "个字");
                    purposeCountTips.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        patientSexView = (TextView) findViewById(R.id.txtPatientSex);
        patientSexView.setOnClickListener(this);

        // Each grid begins with a selected placeholder carrying its type: 1 for EMR, 2 for report,
        // 3 for video. Selected items are never saved or sent, and a count above 1 means real
        // attachments exist.
        emrGrid = (ExtendGridView) findViewById(R.id.gdEMRPics);
        emrAdapter = new PictureAdapter(this);
        emrGrid.setAdapter(emrAdapter);
        CaseAttachment attachment = new CaseAttachment();
        attachment.setSelected(true).setType(1);
        emrAdapter.addItem(attachment);

        reportGrid = (ExtendGridView) findViewById(R.id.gdReportPics);
        reportAdapter = new PictureAdapter(this);
        reportGrid.setAdapter(reportAdapter);
        attachment = new CaseAttachment();
        attachment.setSelected(true).setType(2);
        reportAdapter.addItem(attachment);

        videoGrid = (ExtendGridView) findViewById(R.id.gdVideoPics);
        videoAdapter = new PictureAdapter(this);
        videoGrid.setAdapter(videoAdapter);
        attachment = new CaseAttachment();
        attachment.setSelected(true).setType(3);
        videoAdapter.addItem(attachment);

        // Registered here and unregistered in onDestroy. It handles delete requests from the grids
        // and the deletion the dialog confirms.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction(BroadcastActions.ACTION_ADD_CONSULTATION_DEL_CHECK_IMAGE);
        intentFilter
                .addAction(BroadcastActions.ACTION_ADD_CONSULTATION_DEL_CHECK_IMAGE_SUCCESS);
        registerReceiver(refreshReceiver, intentFilter);

        // Only for a stored record. Attachments whose file no longer exists are dropped, and each
        // remaining one goes to the grid matching its type after the placeholder. Type values
        // other than 1 to 3 are ignored.
        if (savedConsultation != null) {
            patientNameInput.setText(savedConsultation.getPatientName());
            patientAgeInput.setText(savedConsultation.getPatientAge());
            patientPhoneInput.setText(savedConsultation.getPatientPhone());
            purposeInput.setText(savedConsultation.getPurpose());
            patientSexView.setText(savedConsultation.getPatientSex());
            List<CaseAttachment> lstData = savedConsultation.getItems();
            for (CaseAttachment item : lstData) {
                if (new File(item.getUrl()).exists()) {
                    switch (item.getType()) {
                        case 1: {
                            emrAdapter.addItem(item);
                            break;
                        }
                        case 2: {
                            reportAdapter.addItem(item);
                            break;
                        }
                        case 3: {
                            videoAdapter.addItem(item);
                            break;
                        }
                    }
                }
            }
            emrAdapter.notifyDataSetChanged();
            reportAdapter.notifyDataSetChanged();
            videoAdapter.notifyDataSetChanged();

        }
        enterTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logger.debug("On save instanceState.");
        outState.putBoolean("is_new", isNewConsultation);
        outState.putString("id", consultationId);
        outState.putString("inviteHospitalId", inviteHospitalId);
        outState.putString("inviteDeptId", inviteDeptId);
        outState.putString("inviteDoctorId", inviteDoctorId);
        outState.putString("saveId", saveId);
        outState.putSerializable("contact", contactDoctor);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void releaseResources() {
        cancelButton = null;
        sendButton = null;
        if (doctorAvatar != null) {
            doctorAvatar.setImageBitmap(null);
            doctorAvatar = null;
        }
        doctorName = null;
        doctorTitle = null;
        doctorInfoText = null;

        checkDoctorButton = null;

        patientNameInput = null;
        patientAgeInput = null;
        patientPhoneInput = null;
        purposeInput = null;
        patientSexView = null;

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
    }

    /**
     * Handles two actions. The check-image action carries a position counted over the real items
     * of all three grids together; it is mapped to one grid and opened in the delete dialog. The
     * success action carries a grid type and a position, and removes that item.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());

            String action = intent.getAction();
            if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_DEL_CHECK_IMAGE)) {
                Bundle bundle = intent.getBundleExtra("data");
                if (bundle != null) {
                    int position = bundle.getInt("position");
                    logger.debug("Receiver position is {}.", position);
                    // Map the position across all three grids to the grid type and its local position
                    int type = 1;
                    // Each grid contributes count - 1 real items. Example: EMR count 3 (two items)
                    // and report count 2 (one item). Position 2 becomes 0 in type 2. Position 3
                    // becomes 1 in type 2, then 0 in type 3.
                    if (position >= (emrAdapter.getCount() - 1)) {
                        position -= emrAdapter.getCount() - 1;
                        type = 2;
                        if (position >= (reportAdapter.getCount() - 1)) {
                            position -= reportAdapter.getCount() - 1;
                            type = 3;
                        }
                    }
                    logger.debug("Computer result position and type is {} and {}.",
                            position, type);
                    bundle = new Bundle();
                    // Adds 1 to step over the placeholder that onCreate adds first to each
                    // adapter, giving the dialog an adapter index.
                    bundle.putInt("position", position + 1);
                    bundle.putInt("type", type);
                    Intent newIntent = new Intent(
                            AddConsultationStepTwoActivity.this,
                            DeletePictureDialogActivity.class);
                    newIntent.putExtra("data", bundle);
                    startActivity(newIntent);
                }
            } else if (action.equals(BroadcastActions.ACTION_ADD_CONSULTATION_DEL_CHECK_IMAGE_SUCCESS)) {
                Bundle bundle = intent.getBundleExtra("data");
                if (bundle != null) {
                    int position = bundle.getInt("position");
                    int type = bundle.getInt("type");
                    logger.debug("Delete position and type is {} and {}.",
                            position, type);
                    // The position is used as-is as the adapter index. Types other than 1 to 3
                    // remove nothing.
                    switch (type) {
                        case 1: {
                            emrAdapter.removeItem(position);
                            emrAdapter.notifyDataSetChanged();
                            break;
                        }
                        case 2: {
                            reportAdapter.removeItem(position);
                            reportAdapter.notifyDataSetChanged();
                            break;
                        }
                        case 3: {
                            videoAdapter.removeItem(position);
                            videoAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The tracking aspect is invoked in the finally block, so it runs even when a handler
        // throws. Any Throwable is then rethrown unchecked.
        try {
            // Join point handed to the click tracking aspect
            JoinPoint joinPoint = Factory.makeJP(onClickSignature, this, this, v);
            try {
                switch (v.getId()) {
                    case R.id.txtCancel: {
                        logger.debug("Click cancel.");
                        // Without input, or when isJustFinish is set, cancel leaves at once and
                        // records the cancel as not saved. shouldSaveDraft is cleared so that
                        // finish does not write a draft. The back key differs: it prompts whenever
                        // there is input.
                        if (hasUserInput() && !isJustFinish) {
                            Intent intent = new Intent(this,
                                    SaveConsultationDialogActivity.class);
                            startActivityForResult(intent, 85);
                        } else {

                            EventTracker.getInstance().trackEventWithParams(this, "协诊申请-取消",
                                    new JsonBuilder().put("是否成功保存", "no").getJson());

                            shouldSaveDraft = false;
                            finish();
                        }
                        break;
                    }
                    case R.id.txtCheckDoctor: {
                        logger.debug("Recheck doctor.");

                        EventTracker.getInstance().trackEvent(this, "协诊申请-重新选择");

                        // With isJustFinish the screen simply closes, and finish may still save a
                        // draft because shouldSaveDraft is untouched. Otherwise step one reopens
                        // in recheck mode and returns its result under code 10088.
                        if (isJustFinish) {
                            finish();
                        } else {
                            Intent intent = new Intent(this,
                                    AddConsultationStepOneActivity.class);
                            intent.putExtra("recheck", true);
                            startActivityForResult(intent, 10088);
                        }
                        break;
                    }
                    case R.id.txtPatientSex: {
                        logger.debug("Click patient sex.");
                        Bundle bundle = new Bundle();
                        // Passes 1 when the label shows the man string, and 0 otherwise, including
                        // when no sex has been picked yet.
                        bundle.putInt("SEX", patientSexView.getText().toString()
                                .equals(getString(R.string.man)) ? 1 : 0);
                        Intent intent = new Intent(this, CheckSexDialogActivity.class);
                        intent.putExtra("data", bundle);
                        startActivityForResult(intent, 87);
                        break;
                    }
                    case R.id.txtSend: {
                        logger.debug("Send consultation.");
                        // Order of steps: validate, record the send event with entry time, send
                        // time and stay duration, check the network, then ask for confirmation.
                        // The event is recorded even when the network check then fails. The actual
                        // send runs in onActivityResult under code 86.
                        if (validateInput()) {
                            long currenTime = System.currentTimeMillis();
                            EventTracker.getInstance().trackEventWithParams(this, "协诊申请-发送",
                                    new JsonBuilder().put("进入时间", Utils2.formatDateTime(enterTime))
                                            .put("发送时间", Utils2.formatDateTime(currenTime))
                                            .put("停留时间", Utils2.formatDuration(currenTime - enterTime))
                                            .getJson());

                            if (!KyUtils.networkStatusOK(this)) {
                                logger.error("Http network error.");
                                ToastUtils.showToast(this, getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent(this,
                                        SendConsultationDialogActivity.class);
                                startActivityForResult(intent, 86);
                            }
                        }
                        break;
                    }
                }
            } finally {
                ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(joinPoint);
            }
        } catch (Throwable th) {
            rethrowUnchecked(th);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, so a cancelled dialog changes nothing. Exceptions in
        // any branch, such as a null data intent, are logged and dropped before super is called.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    case 85: {
                        logger.debug("Is save consultation?");
                        Bundle bundle = data.getBundleExtra("data");
                        if (bundle != null) {
                            boolean isSave = bundle.getBoolean("IS_SAVE");
                            logger.debug("Status is {}.", isSave);
                            // Cleared before the explicit save and finish. Without this, finish
                            // would save a second time, or save even though the user declined.
                            shouldSaveDraft = false;
                            if (isSave) {
                                saveDraft();
                                Intent intent = new Intent(BroadcastActions.ACTION_ADD_CONSULTATION_SAVE_DRAFT_TIPS);
                                sendBroadcast(intent);
                            }

                            EventTracker.getInstance().trackEventWithParams(this, "协诊申请-取消",
                                    new JsonBuilder().put("是否成功保存", isSave ? "yes" : "no").getJson());

                            finish();
                        }
                        break;
                    }
                    case 86: {
                        logger.debug("Send consultation.");
                        // Confirmed send: submitInput gathers the fields and calls
                        // sendConsultation.
                        submitInput();
                        break;
                    }
                    case 10088: {
                        logger.debug("Recheck doctor success.");
                        Bundle bundle = data.getBundleExtra("data");
                        if (bundle != null) {
                            // Replaces the invite ids and saveId with the new choice.
                            // contactDoctor changes only when a contact is returned. Without one,
                            // loadDoctor rebuilds from the old contact if there is one, and
                            // otherwise keeps the previous doctorBean.
                            inviteHospitalId = bundle.getString("inviteHospitalId");
                            inviteDeptId = bundle.getString("inviteDeptId");
                            inviteDoctorId = bundle.getString("inviteDoctorId");
                            saveId = bundle.getString("saveId");
                            Serializable sa = bundle.getSerializable("contact");
                            if (sa != null) {
                                contactDoctor = (DoctorInfoBean) sa;
                            }
                            loadDoctor();
                            showDoctor();
                        }
                        break;
                    }
                    case 87: {
                        logger.debug("Check sex success.");
                        Bundle bundle = data.getBundleExtra("data");
                        if (bundle != null) {
                            // A value of 1 shows the man string; any other value shows the woman
                            // string.
                            patientSexView
                                    .setText(bundle.getInt("SEX") == 1 ? getString(R.string.man)
                                            : getString(R.string.woman));
                        }
                        break;
                    }
                    case 89: {
                        logger.debug("Check picture success.");
                        Bundle bundle = data.getBundleExtra("data");
                        if (bundle != null) {
                            // The shared ImageAdapter2.selectedPaths collection is emptied for the
                            // next pick. Paths whose file is missing are skipped. Each new
                            // attachment takes its type from PictureAdapter.selectedType and
                            // starts unselected with draft status, so saves and sends include it.
                            ArrayList<String> lstPaths = bundle
                                    .getStringArrayList("lstPaths");
                            ImageAdapter2.selectedPaths.clear();
                            for (String fileName : lstPaths) {
                                File file = new File(fileName);
                                if (file.exists()) {
                                    CaseAttachment attachment = new CaseAttachment();
                                    attachment.setCaseId(
                                            String.valueOf(System.currentTimeMillis()))
                                            .setConsultationId(consultationId)
                                            .setSelected(false).setUrl(fileName)
                                            .setType(PictureAdapter.selectedType)
                                            .setStatus("status_draft")
                                            .setFileSize(Utils2.getFileSize(file));
                                    switch (attachment.getType()) {
                                        case 1: {
                                            emrAdapter.addItem(attachment);
                                            break;
                                        }
                                        case 2: {
                                            reportAdapter.addItem(attachment);
                                            break;
                                        }
                                        case 3: {
                                            videoAdapter.addItem(attachment);
                                            break;
                                        }
                                    }
                                }
                            }
                            // Only the adapter for the current selectedType is refreshed, which
                            // matches the type given to every attachment above.
                            switch (PictureAdapter.selectedType) {
                                case 1: {
                                    emrAdapter.notifyDataSetChanged();
                                    break;
                                }
                                case 2: {
                                    reportAdapter.notifyDataSetChanged();
                                    break;
                                }
                                case 3: {
                                    videoAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("", e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Always consumes the back key. With input it opens the save dialog under code 85, even
        // when isJustFinish is set. Otherwise it finishes, and the draft check there finds no
        // input.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            logger.debug("On click keycode back.");
            if (hasUserInput()) {
                Intent intent = new Intent(this,
                        SaveConsultationDialogActivity.class);
                startActivityForResult(intent, 85);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A null or empty URL shows the default head image; otherwise Glide loads the URL with full
     * disk caching. Both listener methods return false, so Glide keeps its default handling and
     * only logging is added. Exceptions from the call are swallowed.
     */
    private void loadIcon(ImageView imageView, String strIconUrl) {
        logger.debug("Load icon url is {}.", strIconUrl);
        try {
            if (strIconUrl == null || strIconUrl.length() == 0) {
                imageView.setImageResource(R.drawable.head);
            } else {
                Glide.with(this)
                        .load(strIconUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource,
                                                           String model,
                                                           Target<GlideDrawable> target,
                                                           boolean isFromMemoryCache,
                                                           boolean isFirstResource) {
                                logger.debug("Glide load success.");
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e,
                                                       String model,
                                                       Target<GlideDrawable> target,
                                                       boolean isFirstResource) {
                                logger.error("Glide load error.", e);
                                return false;
                            }
                        }).into(imageView);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Chooses the doctor in this order: a fresh draft built from contactDoctor, then the
     * doctorBean already held, then a stored draft found by saveId. If none exists, it shows a
     * toast and finishes. Exceptions, such as a contact without a hospital, are logged.
     */
    private void loadDoctor() {
        try {
            if (contactDoctor != null) {
                doctorBean = new ConsultationDraft();
                doctorBean.setDoctorId(contactDoctor.id)
                        .setSaveId(saveId)
                        .setDoctorName(contactDoctor.name)
                        .setDoctorIcon(contactDoctor.iconurl)
                        .setDoctorTitle(contactDoctor.title)
                        .setDepts(JsonUtils2.toJson(contactDoctor.depts))
                        .setHospitalId(contactDoctor.hospital.id)
                        .setHospitalName(contactDoctor.hospital.name);
            }
            if (doctorBean == null) {
                List<ConsultationDraft> list = SessionManager.getDataManager().getConsultationDraftDao().findBySaveId(saveId);
                if (list.size() > 0) {
                    doctorBean = list.get(0);
                }
            }
            if (doctorBean == null) {
                logger.debug("Check doctor entity is null.");
                Toast.makeText(this, getString(R.string.tips_doctor_data_error),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * Fills the header from doctorBean. Depts is a JSON array whose objects' name fields are
     * joined with 、, for example [{"name":"A"},{"name":"B"}] gives A、B, followed by two spaces and
     * the hospital name. Malformed JSON leaves the department text empty. A null doctorBean is
     * caught and logged.
     */
    private void showDoctor() {
        try {
            doctorName.setText(doctorBean.getDoctorName());
            doctorTitle.setText(doctorBean.getDoctorTitle());
            String textDepts = "";
            if (doctorBean.getDepts().length() > 0) {
                try {
                    JSONArray array = new JSONArray(doctorBean.getDepts());
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.optJSONObject(i);
                            if (obj != null) {
                                textDepts += obj.optString("name") + "、";
                            }
                        }
                    }
                    if (textDepts.length() > 0) {
                        // Removes the separator appended after the last name.
                        textDepts = textDepts.substring(0, textDepts.length() - 1);
                    }
                } catch (JSONException ex) {
                }
            }
            doctorInfoText.setText(textDepts + "  " + doctorBean.getHospitalName());
            doctorAvatar.setCustomName(doctorBean.getDoctorName(),
                    doctorBean.getDoctorIcon());
            loadIcon(doctorAvatar, doctorBean.getDoctorIcon());
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * Checks in order: age present, purpose present, purpose at least 10 characters after
     * trimming. The first failure shows a toast, focuses that field and opens the keyboard. Name,
     * phone and sex are not required.
     */
    private boolean validateInput() {
        try {
            if (patientAgeInput.getText().toString().trim().length() == 0) {
                Toast.makeText(this,
                        getString(R.string.tips_write_patient_age),
                        Toast.LENGTH_SHORT).show();
                patientAgeInput.setFocusable(true);
                patientAgeInput.setFocusableInTouchMode(true);
                patientAgeInput.requestFocus();
                Utils2.showKeyboard(this);
                return false;
            } else if (purposeInput.getText().toString().trim().length() == 0) {
                Toast.makeText(this,
                        getString(R.string.tips_write_patient_purpose),
                        Toast.LENGTH_SHORT).show();
                purposeInput.setFocusable(true);
                purposeInput.setFocusableInTouchMode(true);
                purposeInput.requestFocus();
                Utils2.showKeyboard(this);
                return false;
            } else if (purposeInput.getText().toString().trim().length() < 10) {
                Toast.makeText(this, "协诊目的至少需要10个字", Toast.LENGTH_SHORT).show();
                purposeInput.setFocusable(true);
                purposeInput.setFocusableInTouchMode(true);
                purposeInput.requestFocus();
                Utils2.showKeyboard(this);
                return false;
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
        return true;
    }

    /**
     * A blank name becomes the default patient string, and a whitespace-only phone becomes empty.
     * Exceptions are logged and nothing is sent.
     */
    private void submitInput() {
        try {
            String patientName = patientNameInput.getText().toString();
            if (patientName.trim().length() == 0) {
                patientName = getString(R.string.txt_patient);
            }
            String age = patientAgeInput.getText().toString();
            String purpose = purposeInput.getText().toString();
            String sex = patientSexView.getText().toString();
            String phone = patientPhoneInput.getText().toString();
            if (phone.trim().length() == 0) {
                phone = "";
            }
            sendConsultation(patientName, sex, age, phone, purpose);
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * True when the trimmed age, purpose or phone text is non-empty, or when any grid holds more
     * than its placeholder. Patient name and sex are not checked, so a screen with only a name
     * counts as empty.
     */
    private boolean hasUserInput() {
        return (patientAgeInput.getText().toString().trim().length() > 0
                || purposeInput.getText().toString().trim().length() > 0
                || patientPhoneInput.getText().toString().trim().length() > 0
                || emrAdapter.getCount() > 1
                || reportAdapter.getCount() > 1
                || videoAdapter.getCount() > 1);
    }

    /**
     * Overwrites the stored draft for consultationId. The doctor row is inserted or updated by
     * saveId. The record is deleted and then inserted with status_draft. All attachments for this
     * id are deleted and reinserted from the grids, skipping the selected placeholders.
     */
    private void saveDraft() {
        ConsultationRecord consultationRecord = new ConsultationRecord();
        consultationRecord.setConsultationId(consultationId)
                .setInviteHospitalId(inviteHospitalId)
                .setInviteDeptId(inviteDeptId)
                .setInviteDoctorId(inviteDoctorId)
                .setSaveId(saveId)
                .setPatientName(patientNameInput.getText().toString())
                .setPatientSex(patientSexView.getText().toString())
                .setPatientAge(patientAgeInput.getText().toString())
                .setPatientPhone(patientPhoneInput.getText().toString())
                .setPurpose(purposeInput.getText().toString())
                .setStatus("status_draft")
                .setUploadProgress(0)
                .setTime(String.valueOf(System.currentTimeMillis()));
        if (doctorBean != null) {
            List<ConsultationDraft> list = SessionManager.getDataManager().getConsultationDraftDao().findBySaveId(saveId);
            if (list.size() == 0) {
                SessionManager.getDataManager().getConsultationDraftDao().insert(doctorBean);
            } else {
                SessionManager.getDataManager().getConsultationDraftDao().update(doctorBean);
            }
        }
        SessionManager.getDataManager().getConsultationRecordDao()
                .deleteConsultation(consultationId);
        SessionManager.getDataManager().getConsultationRecordDao()
                .insertConsultation(consultationRecord);
        SessionManager.getDataManager().getAttachmentDao()
                .deleteAttachments(consultationId);
        for (CaseAttachment attachment : emrAdapter.getItems()) {
            if (!attachment.isSelected()) {
                SessionManager.getDataManager().getAttachmentDao()
                        .insertAttachment(attachment);
            }
        }
        for (CaseAttachment attachment : reportAdapter.getItems()) {
            if (!attachment.isSelected()) {
                SessionManager.getDataManager().getAttachmentDao()
                        .insertAttachment(attachment);
            }
        }
        for (CaseAttachment attachment : videoAdapter.getItems()) {
            if (!attachment.isSelected()) {
                SessionManager.getDataManager().getAttachmentDao()
                        .insertAttachment(attachment);
            }
        }
    }

    /**
     * Stores the request under a new time-based id with status_prepare and announces it for
     * upload. Attachments move from consultationId to the new id, with positions numbered across
     * the grids in EMR, report, video order. Example: two EMR items and one report item get
     * positions 0, 1 and 2.
     */
    private void sendConsultation(String patientName, String patientSex,
                                  String patientAge, String patientPhone, String question) {
        logger.debug("Send.");
        showProgressDialog(getString(R.string.load_tips_consultation_send));
        // Cleared before the finish below, so that no draft is written over the data just stored.
        shouldSaveDraft = false;
        String newConsultationId = String.valueOf(System.currentTimeMillis());
        logger.debug("Consultation id is {}.", newConsultationId);
        int index = 0;
        // Old attachments are removed before being reinserted under the new id, and the old record
        // is deleted further down.
        SessionManager.getDataManager().getAttachmentDao().deleteAttachments(consultationId);
        for (CaseAttachment attachment : emrAdapter.getItems()) {
            if (!attachment.isSelected()) {
                attachment.setPosition(index).setConsultationId(newConsultationId);
                SessionManager.getDataManager().getAttachmentDao().insertAttachment(attachment);
                index++;
            }
        }
        for (CaseAttachment attachment : reportAdapter.getItems()) {
            if (!attachment.isSelected()) {
                attachment.setPosition(index).setConsultationId(newConsultationId);
                SessionManager.getDataManager().getAttachmentDao().insertAttachment(attachment);
                index++;
            }
        }
        for (CaseAttachment attachment : videoAdapter.getItems()) {
            if (!attachment.isSelected()) {
                attachment.setPosition(index).setConsultationId(newConsultationId);
                SessionManager.getDataManager().getAttachmentDao().insertAttachment(attachment);
                index++;
            }
        }
        ConsultationRecord entity = new ConsultationRecord();
        entity.setConsultationId(newConsultationId)
                .setInviteHospitalId(inviteHospitalId)
                .setInviteDeptId(inviteDeptId)
                .setInviteDoctorId(inviteDoctorId)
                .setSaveId(saveId)
                .setPatientName(patientName)
                .setPatientSex(patientSex)
                .setPatientAge(patientAge)
                .setPatientPhone(patientPhone)
                .setPurpose(question)
                .setStatus("status_prepare")
                .setUploadProgress(0)
                .setTime(String.valueOf(System.currentTimeMillis()));
        if (doctorBean != null) {
            List<ConsultationDraft> list = SessionManager.getDataManager().getConsultationDraftDao().findBySaveId(saveId);
            if (list.size() == 0) {
                SessionManager.getDataManager().getConsultationDraftDao().insert(doctorBean);
            } else {
                SessionManager.getDataManager().getConsultationDraftDao().update(doctorBean);
            }
        }
        SessionManager.getDataManager().getConsultationRecordDao()
                .deleteConsultation(consultationId);
        SessionManager.getDataManager().getConsultationRecordDao()
                .insertConsultation(entity);
        // The upload broadcast carries the new id in its data bundle. After finish come a
        // success-tips broadcast and an action_finish event.
        Bundle bundle = new Bundle();
        Intent intent = new Intent(
                BroadcastActions.ACTION_ADD_CONSULTATION_PREPARE_UPLOAD);
        bundle.putString("consultationId", newConsultationId);
        intent.putExtra("data", bundle);
        sendBroadcast(intent);
        finish();
        intent = new Intent(
                BroadcastActions.ACTION_ADD_CONSULTATION_SUCCESS_TIPS);
        sendBroadcast(intent);
        EventBus.getDefault().post("action_finish");
    }

    /**
     * Static description of onClick, used to build each click join point; it is set once by the
     * static initializer.
     */
    private static JoinPoint.StaticPart onClickSignature;

    static {
        initJoinPoints();
    }

    /**
     * Builds onClickSignature from onClick's name, declaring class, parameter and return type.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("AddConsultationStepTwoActivity.java", AddConsultationStepTwoActivity.class);
        onClickSignature = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepTwoActivity", "android.view.View", "v", "", "void"), 964);
    }

    /**
     * Throws any Throwable without declaring it. The cast to T is erased, so onClick can rethrow
     * checked exceptions from its handler unchanged.
     */
    private static <T extends Throwable> void rethrowUnchecked(Throwable exception) throws T {
        //noinspection unchecked
        throw (T) exception;
    }
}
