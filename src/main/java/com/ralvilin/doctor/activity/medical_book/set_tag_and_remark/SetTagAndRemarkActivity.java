/*
 * Screen for editing one patient's remark text and tag list. initData reads the Patient from the
 * "patient_bean" extra and keeps the starting remark and a comma-joined string of tag names as
 * baselines. Tags are edited in EditPatientTagActivity under request code 60 and come back through
 * onActivityResult. The remark goes to the server only when it differs from its baseline; on
 * success the patient row is updated locally and observers of DataUris.PATIENT_URI are notified.
 * Complete and cancel compare current values with the baselines to choose between saving,
 * returning the result to the caller, or just finishing.
 */
package com.ralvilin.doctor.activity.medical_book.set_tag_and_remark;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.RemarkInfo;
import com.ralvilin.doctor.activity.digital_ward.bean.Tag;
import com.ralvilin.doctor.activity.medical_book.MedicalBookActivity;
import com.ralvilin.doctor.activity.medical_book.edit_patient_tag.EditPatientTagActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.ctrl.FlowLayout;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.ralvilin.doctor.utils.SpUtils;
import com.ralvilin.doctor.utils.DataUris;

import java.util.ArrayList;

/**
 * The activity is its own listener: as TextWatcher it enables the complete button while the remark
 * has text, and as OnTouchListener on the scroll view it hides the keyboard.
 */
public class SetTagAndRemarkActivity extends BaseActivity implements TextWatcher, View.OnTouchListener {
    @BindView(R.id.flowLayout_patientTag)
    FlowLayout flowLayout_patientTag;
    @BindView(R.id.scrollView_setTagAndRemark)
    ScrollView scrollView_setTagAndRemark;
    @BindView(R.id.text_complete)
    TextView text_complete;
    @BindView(R.id.edit_remark)
    EditText edit_remark;
    @BindView(R.id.layout_dialog_in_saving)
    RelativeLayout layout_dialog_in_saving;
    @BindView(R.id.layout_dialog_confirm_save)
    RelativeLayout layout_dialog_confirm_save;
    @BindView(R.id.tv_save_status)
    TextView tv_save_status;
    @BindView(R.id.image_save)
    ImageView image_save;
    @BindView(R.id.text_cancel)
    TextView text_cancel;
    @BindView(R.id.rl_setTagAndRemark_note)
    RelativeLayout rl_setTagAndRemark_note;
    @BindView(R.id.tv_setTagAndRemark_tagNote)
    TextView tv_setTagAndRemark_tagNote;

    private Patient patient;
    private ArrayList<Tag> tags;

    /**
     * Current remark text; isRemarkModified and OnCancel refresh it from the edit box, so it is
     * only current right after one of them runs.
     */
    private String remark = "";
    private String tagNames = "";

    /**
     * Baselines set once in initData and never changed, so "modified" always means different from
     * the values the screen opened with.
     */
    private String originalRemark = "";
    private String originalTagNames = "";

    /**
     * Click handler that sends the current tags and patient to the tag editor; its answer comes
     * back under case 60 in onActivityResult.
     */
    public void OnEditPatientTag(View view) {
        Intent intentSetTag = new Intent(this, EditPatientTagActivity.class);
        intentSetTag.putExtra("content", tags);
        intentSetTag.putExtra("patient_bean", patient);
        startActivityForResult(intentSetTag, 60);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_set_tag_and_remark_activity;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        initData();
        initNoteVisibility();
        updateTagNoteVisibility();
        fillRemark();

        flowLayout_patientTag.showTags(this, tags, flowLayout_patientTag);

        text_complete.setClickable(false);
        edit_remark.addTextChangedListener(this);
        scrollView_setTagAndRemark.setOnTouchListener(this);
    }

    private void initData() {
        patient = (Patient) getIntent().getSerializableExtra("patient_bean");

        // A missing remarkInfo is replaced so later reads of content, and the write in
        // onSaveSuccess, have an object to use; a null content is turned into "" just below.
        if (patient.remarkInfo == null) {
            patient.remarkInfo = new RemarkInfo(0L, "");
        }
        originalRemark = patient.remarkInfo.content;
        originalRemark = originalRemark == null ? "" : originalRemark;
        remark = originalRemark;

        tags = (ArrayList<Tag>) patient.labels;
        // A null label list becomes an empty list, so tags is never null after this point.
        tags = tags == null ? new ArrayList<Tag>() : tags;

        // Baseline tag string: tags named "A" and "B" give "A,B,", trailing comma included.
        for (Tag t : tags) {
            originalTagNames = originalTagNames.concat(t.name + ",");
        }
        tagNames = originalTagNames;
    }

    private void initNoteVisibility() {
        // The flag is false until onCloseNote stores true, so the note shows on every visit until
        // the user closes it once.
        boolean b = (boolean) SpUtils.get(this, "show_edit_tag_note", false);
        rl_setTagAndRemark_note.setVisibility(b ? View.GONE : View.VISIBLE);
    }

    /**
     * Only hides the hint; it never shows it again if the tag list later becomes empty.
     */
    private void updateTagNoteVisibility() {
        if (tags.size() > 0) {
            tv_setTagAndRemark_tagNote.setVisibility(View.GONE);
        }
    }

    private void fillRemark() {
        edit_remark.setText(remark);
        // Places the cursor after the existing text so typing appends to it.
        edit_remark.setSelection(remark.length());
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The keyboard is hidden on finger down; returning false leaves the touch to the scroll
        // view so scrolling still works.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            DensityUtils.hideSoftInput(this, edit_remark);
        }
        return false;
    }

    protected void saveRemark() {
        showSavingDialog();//显示保存中弹出框
        requestSave();//请求接口保存
    }

    private void showSavingDialog() {
        //保存中弹出框显示
        layout_dialog_in_saving.setVisibility(View.VISIBLE);

        //旋转效果
        Animation rotate = AnimationUtils.loadAnimation(SetTagAndRemarkActivity.this, R.anim.rotate_main_refresh);
        //匀速旋转
        rotate.setInterpolator(new LinearInterpolator());
        image_save.startAnimation(rotate);
    }

    private void requestSave() {
        // Without network no request is sent: the saving dialog is hidden again and a toast tells
        // the user to turn the network on.
        if (!KyUtils.networkStatusOK(this)) {
            //弹框消失
            layout_dialog_in_saving.setVisibility(View.GONE);
            Toast.makeText(this, "网络不通，请先打开网络", Toast.LENGTH_SHORT).show();
            return;
        }
        int state;//0代表删除备注，1代表更改或新增备注
        // State is 0 only when a remark existed and the new one is empty. Examples: "abc" to ""
        // gives 0, "" to "" gives 1, "abc" to "x" gives 1.
        if (originalRemark.equals("") || !remark.equals("")) {//更改或新增备注
            state = 1;
        } else {//删除备注
            state = 0;
        }
        ApiClient.create(BindApiService.class).updateRemark(patient.patientId, patient.groupId, remark, patient.gprId, state)
                .compose(RxSchedulers.applySchedulers()).compose(bindToLifecycle()).subscribe(new ResponseCallback<BaseResponse>() {
            @Override
            protected void onResult(BaseResponse data) {
                onSaveSuccess();
            }

            @Override
            public void onError(Throwable e) {
                layout_dialog_in_saving.setVisibility(View.GONE);
                super.onError(e);
            }
        });
    }

    /**
     * The local copy is written only after the server accepts the change; the dialog then switches
     * to its success image and text before the result goes back.
     */
    private void onSaveSuccess() {
        //保存成功后，更新数据库
        patient.remarkInfo.content = remark;
        AppComponent.getInstance().getPatientDao().update(patient);
        App.getInstance().getContentResolver().notifyChange(DataUris.PATIENT_URI, null);
        //修改保存中弹出框状态
        image_save.clearAnimation();
        image_save.setImageResource(R.drawable.ic_save_ok);
        tv_save_status.setText("保存成功");
        //返回页面
        returnResult();
    }

    /**
     * The remark is read from the edit box rather than from the field, and the current tag list
     * goes back with it under "content" and RESULT_OK.
     */
    private void returnResult() {
        Intent intent = new Intent(this, MedicalBookActivity.class);
        intent.putExtra("remark", edit_remark.getText().toString());
        intent.putExtra("content", tags);
        setResult(RESULT_OK, intent);
        logger.debug("remark:" + remark);
        finish();
    }

    /**
     * Has a side effect: it copies the edit box into remark, so callers rely on it to make remark
     * current before saveRemark.
     */
    private boolean isRemarkModified() {
        remark = edit_remark.getText().toString();
        return !originalRemark.equals(remark);
    }

    private boolean isTagModified() {
        tagNames = "";//先要复原，否则会一直累加
        // The comparison depends on order: a baseline of "A,B," against a current "B,A," counts as
        // modified.
        for (Tag tag : tags) {
            tagNames = tagNames.concat(tag.name + ",");
        }
        logger.debug("originalTagNames:" + originalTagNames + ",tagNames:" + tagNames);
        return !originalTagNames.equals(tagNames);
    }

    //取消修改提示框
    public void OnCancel(View view) {
        // A changed remark opens the confirm dialog; tag changes alone are returned to the caller
        // without any server request; with no change the screen just closes.
        DensityUtils.closeKeyboard(this, edit_remark);
        remark = edit_remark.getText().toString();
        if (isRemarkModified()) {
            logger.debug("OnCancel remarkHasModified");
            layout_dialog_confirm_save.setVisibility(View.VISIBLE);
        } else if (isTagModified()) {
            logger.debug("OnCancel tagModified");
            returnResult();
        } else {
            finish();
        }
    }

    /**
     * Click handlers that only hide their dialog and leave the page open.
     */
    public void onDismissSavingDialog(View view) {
        layout_dialog_in_saving.setVisibility(View.GONE);
    }

    public void onDismissConfirmSaveDialog(View view) {
        layout_dialog_confirm_save.setVisibility(View.GONE);
    }

    //保存提示框点击取消按钮
    public void onBtnSaveCancel(View view) {
        // Discards the edit: the dialog closes and the page finishes without saving or returning a
        // result.
        layout_dialog_confirm_save.setVisibility(View.GONE);
        finish();
    }

    //保存提示框点击确认按钮
    public void onBtnSaveOk(View view) {
        // Saves the remark that OnCancel just read from the edit box.
        saveRemark();
    }

    public void OnComplete(View view) {
        DensityUtils.closeKeyboard(this, edit_remark);
        // The remark is saved before anything is returned; if neither the remark nor the tags
        // changed, the tap does nothing.
        if (isRemarkModified()) {
            text_complete.setTextColor(Color.parseColor("#ffffff"));
            text_complete.setClickable(true);
            saveRemark();
        } else if (isTagModified()) {
            returnResult();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Enables the button on any non-empty text, and nothing here disables it again when the
        // text is cleared.
        if (charSequence.length() > 0) {
            text_complete.setClickable(true);
            text_complete.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        // Closes the keyboard before the activity is torn down.
        DensityUtils.closeKeyboard(this, edit_remark);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored; an OK result with any request code other than
        // 60 finishes this screen.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 60:
                    // The returned patient replaces the current one, so a later save writes this
                    // returned object.
                    patient = (Patient) data.getSerializableExtra("patient_bean");

                    ArrayList<Tag> newTags = (ArrayList<Tag>) patient.labels;
                    newTags = newTags == null ? new ArrayList<Tag>() : newTags;
                    // Change is detected by comparing the lists' string forms, which depend on
                    // Tag's toString; a different list enables the complete button.
                    if (newTags != null && !newTags.toString().equals(tags.toString())) {
                        text_complete.setClickable(true);
                        text_complete.setTextColor(getResources().getColor(R.color.white));
                    }
                    tags = newTags;
                    // Redraws the tags and rechecks the hint for the new list.
                    flowLayout_patientTag.showTags(this, tags, flowLayout_patientTag);
                    updateTagNoteVisibility();
                    break;

                default:
                    finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onCloseNote(View view) {
        rl_setTagAndRemark_note.setVisibility(View.GONE);
        // Persists the choice so initNoteVisibility keeps the note hidden on later visits.
        SpUtils.put(this, "show_edit_tag_note", true);
    }

    public void onOpenInputMethod(View view) {
        // Opens the keyboard when its view is tapped.
        DensityUtils.openKeyboard(this);
    }
}
