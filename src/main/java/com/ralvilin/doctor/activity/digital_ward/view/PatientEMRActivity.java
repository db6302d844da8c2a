/*
 * Shows one patient's record screen. initPresenter reads the caller's intent extras, fills the
 * header and builds a tabbed ViewPager of record, lab, imaging, order and sometimes vital-sign
 * fragments, each created with the same type, patient and sensors type. The type string set there
 * is shared state that later drives the page-view event in onResume and the chat route in
 * openChat. For non-patient types, the chat target comes from loadConversation, which caches the
 * server's WardConversation; the conversation button opens ChatActivity with either the patient's
 * own conversation or that team conversation. An out-of-hospital patient gets only a notice panel
 * and no tabs.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.adapter.ConversationPagerAdapter;
import com.ralvilin.doctor.activity.digital_ward.adapter.TabTitleAdapter;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.WardConversation;
import com.ralvilin.doctor.activity.digital_ward.cache.PatientEmrCache;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.magicindicator.MagicIndicator;
import com.ralvilin.doctor.magicindicator.ViewPagerHelper;
import com.ralvilin.doctor.magicindicator.buildins.commonnavigator.CommonNavigator;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.ralvilin.doctor.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PatientEMRActivity extends BaseActivity {

    @BindView(R.id.patient_emr_tv_name)
    TextView mTvName;

    @BindView(R.id.patient_emr_tv_info)
    TextView mTvPatientInfo;

    @BindView(R.id.patient_emr_tv_conversation)
    TextView mTvConversation;

    @BindView(R.id.patient_emr_viewpager)
    ViewPager mViewpager;

    @BindView(R.id.patient_emr_magic_indicator)
    MagicIndicator mMagicIndicator;

    @BindView(R.id.patient_emr_patient_out)
    RelativeLayout mRlPatientOut;

    @BindView(R.id.patient_emr_content)
    LinearLayout mLlContent;

    @BindView(R.id.patient_emr_iv_wechat_avatar)
    CircleImageView mIvWechatAvatar;

    @BindView(R.id.patient_emr_iv_back)
    ImageView mBack;

    /**
     * fragments and tabTitles are filled in parallel, so index n of one is the page for title n of
     * the other; both are handed to the adapters once, in initPresenter.
     */
    private List<Fragment> fragments;
    private List<String> tabTitles;
    /**
     * Deserialized from the "patient_bean" extra; when it is absent, the first dereference in the
     * header code throws and the activity finishes.
     */
    private Patient patient;

    /**
     * Starts as the "type" extra and selects title, subtitle, tabs and chat route; the two record
     * types are rewritten to "PATIENT" after the header is built, so every later check sees
     * "PATIENT".
     */
    private String type;
    /**
     * These three extras are copied onto the patient before it is passed to the fragments, but
     * only for in-hospital patients.
     */
    String typeName;
    String secondType;
    String medicalTeamName;

    /**
     * Null until loadConversation gets data; openChat treats null as not loaded and triggers
     * another load.
     */
    private WardConversation wardConversation;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_patient_emr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPresenter();
    }

    /**
     * Fetches the ward group conversation by hospital, department, bed and patient id, with the
     * subscription tied to the activity lifecycle through bindToLifecycle. A response with null
     * data keeps any earlier value, and the success toast shows only on the retry path, where
     * showToast is true.
     */
    private void loadConversation(final boolean showToast) {
        ApiClient.create(BindApiService.class)
                .getWardConversation(patient.hid, patient.deptId, patient.patientBedNo, patient.patientId)
                .compose(RxSchedulers.ioToMain())
                .compose(this.bindToLifecycle())
                .subscribe(new ResponseCallback<BaseResponse<WardConversation>>() {
                    @Override
                    protected void onResult(BaseResponse<WardConversation> response) {
                        if (response.data != null) {
                            wardConversation = response.data;
                        }
                        if (showToast && response.data != null)
                            Toast.makeText(getActivity2(), "获取群组信息成功", Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void initPresenter() {
        fragments = new ArrayList<>();
        tabTitles = new ArrayList<>();
        type = getIntent().getStringExtra("type");
        typeName = getIntent().getStringExtra("typeName");
        secondType = getIntent().getStringExtra("second_type");
        medicalTeamName = getIntent().getStringExtra("medicalTeamName");
        // Defaults to 0 when the caller gives no analytics type; it is passed unchanged to every
        // fragment.
        int sensorsType = getIntent().getIntExtra("type_sensorsdata", 0);
        // Any exception here, such as a missing patient making buildTitle dereference null,
        // finishes the activity and returns before any tab is built.
        try {
            patient = (Patient) getIntent().getSerializableExtra("patient_bean");
            // Defaults to true, so the conversation button shows unless the caller passes false.
            boolean showConnect = getIntent().getBooleanExtra("show_connect_btn", true);
            if (showConnect)
                mTvConversation.setVisibility(View.VISIBLE);
            else
                mTvConversation.setVisibility(View.GONE);
            // Built before type is rewritten below, so the record types still get their own title
            // and subtitle.
            mTvName.setText(buildTitle());
            mTvPatientInfo.setText(buildSubtitle());
            if (!TextUtils.isEmpty(patient.icon))
                ImageLoader.loadAvatar(getActivity2(), patient.patientName, patient.icon, mIvWechatAvatar);
        } catch (Exception ex) {
            finish();
            return;
        }
        // An out-of-hospital patient gets only the notice panel; the pager and indicator are never
        // set up.
        if (patient.isOutHospital) {
            mRlPatientOut.setVisibility(View.VISIBLE);
            mLlContent.setVisibility(View.GONE);
        } else {
            patient.first_type = typeName;
            patient.second_type = secondType;
            patient.group_name = medicalTeamName;
            // Both record types are collapsed into "PATIENT" for the fragments, onResume and
            // openChat. Their tab order puts imaging before orders, while other types put orders
            // before imaging, so the same "position" extra lands on a different tab.
            if (TextUtils.equals("MEDICAL_RECORD", type)
                    || TextUtils.equals("OUT_HOSPITAL_MEDICAL_RECORD", type)) {
                type = "PATIENT";
                fragments.add(EMRListFragment.newInstance(type, patient, sensorsType));
                tabTitles.add("病历文书");
                fragments.add(InspectionReportFragment.newInstance(type, patient, sensorsType));
                tabTitles.add("检验报告");
                fragments.add(DICOMFragment.newInstance(type, patient, sensorsType));
                tabTitles.add("影像报告");
                fragments.add(MedicalAdviceFragment.newInstance(type, patient, sensorsType));
                tabTitles.add("医嘱");

            } else {
                fragments.add(EMRListFragment.newInstance(type, patient, sensorsType));
                tabTitles.add("病历文书");
                fragments.add(InspectionReportFragment.newInstance(type, patient, sensorsType));
                tabTitles.add("检验报告");
                fragments.add(MedicalAdviceFragment.newInstance(type, patient, sensorsType));
                tabTitles.add("医嘱");
                fragments.add(DICOMFragment.newInstance(type, patient, sensorsType));
                tabTitles.add("影像报告");
            }


            // Only an inpatient ward adds the fifth vital-sign tab, relabels the button and
            // preloads the ward conversation without a toast; consultation adds the tab only.
            if (TextUtils.equals("INPATIENT_WARD", type)) {
                fragments.add(VitalSignFragment.newInstance(type, patient, sensorsType));
                tabTitles.add(" 生命体征 ");
                mTvConversation.setText("与医生沟通");
                loadConversation(false);
            } else if (TextUtils.equals("CONSULTATION", type)) {
                fragments.add(VitalSignFragment.newInstance(type, patient, sensorsType));
                tabTitles.add(" 生命体征 ");
            } else if (TextUtils.equals("PATIENT", getIntent().getStringExtra("type"))) {
                mIvWechatAvatar.setVisibility(View.VISIBLE);
            }
            ConversationPagerAdapter pagerAdapter = new ConversationPagerAdapter(getSupportFragmentManager(), fragments);
            mViewpager.setAdapter(pagerAdapter);
            // A limit of 4 keeps the current page plus four neighbours, so every page of a
            // five-tab setup stays alive.
            mViewpager.setOffscreenPageLimit(4);
            CommonNavigator commonNavigator = new CommonNavigator(this);
            // Four tabs are stretched to fill the width; with five, the titles keep their own
            // widths.
            commonNavigator.setAdjustMode(tabTitles.size() == 4);
            commonNavigator.setAdapter(new TabTitleAdapter(tabTitles, mViewpager));
            mMagicIndicator.setNavigator(commonNavigator);
            ViewPagerHelper.bind(mMagicIndicator, mViewpager);
            // Defaults to the first tab; the index follows the tab order built above.
            mViewpager.setCurrentItem(getIntent().getIntExtra("position", 0));
        }
    }

    /**
     * Example: type "MEDICAL_RECORD" yields the name followed by the inpatient-course suffix. Any
     * type not listed, such as "INPATIENT_WARD", yields the bed number, a space, then the name.
     */
    private String buildTitle() {
        if (TextUtils.equals("PATIENT", type)
                || TextUtils.equals("CONSULTATION", type)) {
            return patient.patientName;
        } else if (TextUtils.equals("MEDICAL_RECORD", type)) {
            return patient.patientName + "的住院病程";
        } else if (TextUtils.equals("OUT_HOSPITAL_MEDICAL_RECORD", type)) {
            return patient.patientName + "的门诊病程";
        } else
            return patient.patientBedNo + " " + patient.patientName;
    }

    /**
     * Starts as age|sex; the record types replace it with hospital followed by department, each
     * skipped when empty. Over 20 characters, the first 19 are kept and "..." appended, so a
     * 25-character value becomes 22 characters. A non-empty diagnosis is added on a second line
     * for every type.
     */
    private String buildSubtitle() {
        String subTitle = patient.age + "|" + patient.sex;
        if (TextUtils.equals("MEDICAL_RECORD", type) || TextUtils.equals("OUT_HOSPITAL_MEDICAL_RECORD", type)) {
            subTitle = (TextUtils.isEmpty(getIntent().getStringExtra("hospital")) ? ""
                    : getIntent().getStringExtra("hospital"))
                    + (TextUtils.isEmpty(getIntent().getStringExtra("department")) ? ""
                    : getIntent().getStringExtra("department"));
            if (subTitle.length() > 20) {
                subTitle = subTitle.substring(0, 19) + "...";
            }
        }
        if (!TextUtils.isEmpty(patient.diagnosis))
            subTitle += "\n" + patient.diagnosis;
        return subTitle;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PatientEmrCache.instance = null;
    }

    @OnClick({R.id.patient_emr_tv_conversation, R.id.patient_emr_iv_back})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.patient_emr_iv_back:
                finish();
                break;
            case R.id.patient_emr_tv_conversation:
                // The button stays disabled until delayRequest's callback runs with the 500 ms
                // value, so a quick second tap cannot start a second chat.
                mTvConversation.setEnabled(false);
                openChat();
                delayRequest(500L, new ResponseCallback() {
                    @Override
                    protected void onResult(Object o) {
                        mTvConversation.setEnabled(true);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only "PATIENT", including the record types rewritten to it, sends the page-view event,
        // and it does so on every resume.
        if (TextUtils.equals("PATIENT", type)) {
            EventTracker.getInstance().trackPageView(PatientEMRActivity.class.getName(), "患者详情", "患者详情");
        }
    }

    /**
     * The patient type goes straight to the patient's own conversation with analytics type 11 and
     * source "DPA". Other types need the ward conversation and open the team chat with type 4 and
     * source "DDA", passing the patient and the WardConversation along.
     */
    private void openChat() {
        if (TextUtils.equals("PATIENT", type)) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("conversationId", patient.conversationId);
            intent.putExtra("type_sensorsdata", 11);
            intent.putExtra("type", type);
            intent.putExtra("chat_from", "DPA");
            startActivity(intent);
            return;
        }
        // Only the inpatient ward preloads, so for other types this is the normal first-tap path;
        // the tap reloads with a success toast, and the user must tap again to open the chat.
        if (wardConversation == null) {
            Toast.makeText(this, "获取群组信息失败，正在重新加载", Toast.LENGTH_SHORT).show();
            loadConversation(true);
        } else if (wardConversation.hasOtherDoctor) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("conversationId", wardConversation.teamId);
            intent.putExtra("type", type);
            intent.putExtra("patient_bean", patient);
            intent.putExtra("department", wardConversation);
            intent.putExtra("type_sensorsdata", 4);
            intent.putExtra("chat_from", "DDA");
            startActivity(intent);
        } else {
            Toast.makeText(this, "暂无其他医生可沟通", Toast.LENGTH_LONG).show();
        }
    }
}
