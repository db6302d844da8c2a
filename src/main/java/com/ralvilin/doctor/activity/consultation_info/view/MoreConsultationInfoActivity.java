/*
 * Shows the member list of one consultation, lets an invited doctor add or remove members, and can
 * share a desensitized copy of the consultation. initData reads the id, type, status and
 * invitation flag from the intent and fills the list from the local doctor-group store.
 * loadDoctors then fetches the server list, saves it and posts it to uiHandler. Every list change
 * goes through updateDoctorList, which recomputes the adapter's add and manage permissions from
 * the member count. The handler and the finish click both recompute whether the share entry is
 * shown. Doctors picked and returned for request 1009 are merged into the stored group, which is
 * then reloaded from the store.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.consultation_info.adapter.DoctorGroupAdapter;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationInfo;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.contacts.bean.ContactBeanWrapper;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.JsonBuilder;
import com.ralvilin.doctor.utils.ParamsBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.JsonCallback;
import com.ralvilin.doctor.utils.http.ResponseCallback;
import com.ralvilin.doctor.task.analytics2.EventTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MoreConsultationInfoActivity extends BaseActivity implements View.OnClickListener {
    private String consultationId;
    /**
     * Read from the intent extra "consultation_type_invite", which defaults to false.
     */
    private boolean isInvited;
    /**
     * True only when the status is ANSWERED or FINISHED and the logged-in doctor belongs to the
     * consultation. It is set once, in initData.
     */
    private boolean canReply;
    // 协诊类型（WARD_ROUND==》查房，MEDICAL_RECORD==》病例讨论,CONSULTATION==》远程会诊）
    private String consultationType;
    // 协诊状态
    private String consultationStatus;
    /**
     * Local copy of the members. The same instance is cleared and refilled, and its size drives
     * both the permissions and the share visibility.
     */
    private List<DoctorInfoBean> doctorList;
    private View backButton;
    private View finishButton;
    private TextView titleText;
    private RecyclerView doctorRecyclerView;
    private DoctorGroupAdapter doctorAdapter;
    private LinearLayout shareLayout;
    /**
     * Created on the first successful share and reused after that.
     */
    private ShareSuccessDialog shareDialog;

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 9527 carries the server list posted by loadDoctors and also closes the progress
            // dialog that loadDoctors opened.
            if (msg.what == 9527) {
                dismissProgressDialog();
                logger.debug("更新网络数据");
                @SuppressWarnings("unchecked")
                List<DoctorInfoBean> newDoctorList = (List<DoctorInfoBean>) msg.obj;
                updateDoctorList(newDoctorList);
            } else if (msg.what == 0) {
                // Code 0 is posted by shareConsultation after a successful share.
                showShareDialog();
            } else if (msg.what == 10086) {   // 有增删操作
                logger.debug("有增删操作，刷新数据");
                // Rereads the store that onActivityResult has just saved.
                List<DoctorInfoBean> newDoctorList = SessionManager.getDataManager().getDoctorGroupDao()
                        .getDoctors(consultationId);
                updateDoctorList(newDoctorList);
            }
            // Recomputed after every message, whatever its code. Example: with 3 members the entry
            // stays hidden even when every flag is true.
            shareLayout.setVisibility(
                    (SessionManager.hasConsultationCircle && isInvited && canReply
                            && "CONSULTATION".equals(consultationType) && doctorList.size() <= 2) ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Refills the existing list instead of replacing it. Permissions are computed from the new
     * count before the adapter receives the list.
     */
    private void updateDoctorList(List<DoctorInfoBean> newDoctorList) {
        doctorList.clear();
        doctorList.addAll(newDoctorList);
        updateAdapterState();
        doctorAdapter.setDoctors(doctorList);
    }

    /**
     * 检查当前登录医生是否为该会诊成员
     */
    private boolean isCurrentDoctorInConsultation(String consultationId) {

        // With no record rows, membership falls back to comparing the first info row's
        // adviceDoctorId with the doctor id.
        List<ConsultationRecord> records = SessionManager.getDataManager().getWordsDao()
                .findByConsultationId(consultationId);

        // The records are queried first, but a missing profile returns false whatever they
        // contain.
        DoctorInfo userProfile = SessionManager.getUserProfile(this);
        if (userProfile == null) {
            return false;
        }
        if (!records.isEmpty()) {
            for (ConsultationRecord consultationRecord : records) {
                // One matching record is enough. TextUtils.equals also treats two nulls as equal.
                if (TextUtils.equals(consultationRecord.getAdviceDoctorId(), userProfile.getDoctorId())) {
                    return true;
                }
            }
        } else {
            List<ConsultationInfo> infoList = SessionManager.getDataManager().getConsultationInfoDao()
                    .queryByConsultationId(consultationId);
            if (infoList.size() > 0) {
                // Only the first info row is compared.
                return TextUtils.equals(infoList.get(0).getAdviceDoctorId(), userProfile.getDoctorId());
            }
            return false;
        }
        return false;
    }

    /**
     * Must run before initData, which uses these views.
     */
    private void initViews() {
        backButton = findViewById(R.id.more_consultation_info_ib_back);
        titleText = (TextView) findViewById(R.id.more_consultation_info_tv_title);
        finishButton = findViewById(R.id.more_consultation_info_tv_finish);
        doctorRecyclerView = (RecyclerView) findViewById(R.id.more_consultation_info_rv_doctor_group);
        shareLayout = (LinearLayout) findViewById(R.id.more_consultation_info_ll_share);
        shareLayout.setOnClickListener(this);
    }


    private void initData() {
        doctorList = new ArrayList<DoctorInfoBean>();
        // The adapter is attached before the first updateDoctorList call, so setPermissions and
        // setDoctors have a target.
        doctorAdapter = new DoctorGroupAdapter(this);
        doctorRecyclerView.setAdapter(doctorAdapter);
        consultationId = getIntent().getStringExtra("consultationId");

        consultationType = getIntent().getStringExtra("type");
        logger.debug("协诊类型：" + consultationType);
        if (TextUtils.equals(consultationType, "WARD_ROUND")) {
            titleText.setText(getString(R.string.txt_ward_round_info));
            EventTracker.getInstance().trackEventWithParams(this, "协诊意见-协诊信息", new JsonBuilder().put("协诊类型", "远程查房").getJson());
        } else if (TextUtils.equals(consultationType, "MEDICAL_RECORD")) {
            titleText.setText(getString(R.string.txt_medical_record_info));
            EventTracker.getInstance().trackEventWithParams(this, "协诊意见-协诊信息", new JsonBuilder().put("协诊类型", "病例讨论").getJson());
        } else {
            // A null type, CONSULTATION, or any other value takes this branch.
            titleText.setText(getString(R.string.txt_consultation_info));
            EventTracker.getInstance().trackEventWithParams(this, "协诊意见-协诊信息", new JsonBuilder().put("协诊类型", "远程会诊").getJson());

        }
        // 是否是受邀方
        isInvited = getIntent().getBooleanExtra("consultation_type_invite", false);
        consultationStatus = getIntent().getStringExtra("consultation_status");
        // Because && short-circuits, the membership lookup runs only when the status matches.
        canReply = ("ANSWERED".equals(consultationStatus) || "FINISHED".equals(consultationStatus))
                && isCurrentDoctorInConsultation(consultationId);
        // The logged size is always 0 here, because the list is filled on the next lines.
        logger.debug("是否受邀:" + isInvited + "  协诊状态:" + consultationStatus + "  是否回复:" + canReply + "  成员数量:" + doctorList.size());
        List<DoctorInfoBean> newDoctorList = SessionManager.getDataManager().getDoctorGroupDao()
                .getDoctors(consultationId);
        updateDoctorList(newDoctorList);

        if (SessionManager.hasConsultationCircle) {
            // A missing extra defaults to 3, which hides the share entry until the real count
            // arrives through uiHandler.
            int doctorListNum = getIntent().getIntExtra("doctor_list_num", 3);
            shareLayout.setVisibility(
                    (isInvited && canReply && "CONSULTATION".equals(consultationType) && doctorListNum <= 2) ? View.VISIBLE : View.GONE);
        }

        // Asynchronous. Its result replaces the store-based list once it reaches uiHandler.
        loadDoctors();
    }

    /**
     * 根据当前用户权限，控制成员管理视图可见性
     */
    private void updateAdapterState() {
        boolean canManageMember = false;
        boolean canAddMember = false;
        // Permissions are granted only to an invited doctor while the status is UNANSWERED or
        // ANSWERED. Otherwise both are switched off.
        if (isInvited && ("UNANSWERED".equals(consultationStatus) || "ANSWERED"
                .equals(consultationStatus))) {   // 请求加入状态是待接受，已接受才有权限
            // Example: 2 members give no manage right and 4 members give it. With exactly 3, it is
            // granted unless the third member is the current user.
            if (doctorList.size() > 2) {
                if (doctorList.size() != 3) {   // 成员多于3个，都有删除权限
                    canManageMember = true;
                } else {   // 如果成员为3，第3个成员为当前登录医生，则无删除权限
                    DoctorInfoBean doctor = doctorList.get(2);
                    SharedPreferences pref = SessionManager.getSharedPrefs(this);
                    String userId = pref.getString("userId", "");
                    // The member key is the doctor id, an underscore and the hospital id, matched
                    // against the stored "userId" preference, which is "" if absent.
                    if (TextUtils.equals(userId, doctor.id + "_" + doctor.hospital.id)) {
                        canManageMember = false;
                    } else {
                        canManageMember = true;
                    }
                }
            } else {
                canManageMember = false;
            }

            int doctorNumLimit = 10;  // 最多可邀请医生数量
            // Example: 9 members still allow adding, 10 do not.
            if (doctorList.size() < doctorNumLimit) {
                canAddMember = true;
            } else {
                canAddMember = false;
            }
            doctorAdapter.setPermissions(canAddMember, canManageMember);
        } else {
            doctorAdapter.setPermissions(false, false);
        }
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    public String getConsultationId() {
        return consultationId;
    }

    /**
     * Swaps the back button for the finish button. The finish click in onClick swaps them back and
     * commits the adapter's edits.
     */
    public void showFinishState() {
        backButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only picker results for request 1009 with RESULT_OK, and expects data to be
        // non-null in that case.
        if (Activity.RESULT_OK == resultCode && 1009 == requestCode) {
            @SuppressWarnings("unchecked")
            List<DoctorInfoBean> newAddDoctorList = (List<DoctorInfoBean>) data
                    .getSerializableExtra("picked_doctor_list");
            if (newAddDoctorList != null && !newAddDoctorList.isEmpty()) {

                List<DoctorInfoBean> doctorInfoBeans = SessionManager.getDataManager().getDoctorGroupDao()
                        .getDoctors(consultationId);
                for (DoctorInfoBean doctorInfoBean : newAddDoctorList) {

                    doctorAdapter.addDoctor(doctorInfoBean);

                    // contains relies on DoctorInfoBean equality, so doctors already in the store
                    // are not duplicated. The adapter still receives every picked doctor through
                    // addDoctor.
                    if (!doctorInfoBeans.contains(doctorInfoBean)) {
                        doctorInfoBeans.add(doctorInfoBean);
                    }
                }
                // Saved before posting 10086, so the handler's reload reads the merged list.
                SessionManager.getDataManager().getDoctorGroupDao().saveDoctors(doctorInfoBeans, consultationId);
                uiHandler.sendEmptyMessage(10086);
            }

        }
    }

    private void showShareDialog() {
        // On first creation the dialog is skipped if the activity is finishing. Later calls show
        // it unconditionally.
        if (shareDialog == null) {
            shareDialog = new ShareSuccessDialog(this);
            if (!this.isFinishing()) {
                shareDialog.show();
            }
        } else {
            shareDialog.show();
        }
    }
    
    /*
        Loads information related to the doctors involved in the consultation.
     */

    private void loadDoctors() {
        showProgressDialog(getString(R.string.load_tips_loading_data));
        String url = "https://api.doctor-app.example/app/consultation/get-doctors";
        Map<String, String> params = new ParamsBuilder()
                .put("consultationId", consultationId)
                .getParams();
        HttpClient2.sendRequest(this, url, params, new ResponseCallback<ContactBeanWrapper>(this) {
            @Override
            public void onSuccess(ContactBeanWrapper contactBeanWrapper) {
                if (contactBeanWrapper != null) {
                    // Saves the server list under the consultation id, then posts the same list
                    // through uiHandler so the UI update runs on the handler's thread.
                    SessionManager.getDataManager().getDoctorGroupDao()
                            .saveDoctors(contactBeanWrapper.doctors, consultationId);

                    // 通知主线程更新UI
                    uiHandler.sendMessage(uiHandler.obtainMessage(9527, contactBeanWrapper.doctors));
                    // Stores the response's doctorVideoNum in a global session field.
                    SessionManager.maxAvChatDoctors = contactBeanWrapper.doctorVideoNum;
                }
            }
        });
    }

    /**
     * 分享脱敏后的会诊
     */
    private void shareConsultation() {
        String url = "https://api.doctor-app.example/app/consultation-circle/share";
        Map<String, String> params = new ParamsBuilder()
                .put("consultationId", consultationId)
                .getParams();
        HttpClient2.sendJsonRequest(this, url, params, new JsonCallback<JSONObject>(this) {
            @Override
            public void onSuccess(JSONObject result) {
                if (result != null) {
                    try {
                        // getInt throws when "code" is missing. The catch below then sends 1002.
                        int code = result.getInt("code");
                        if (code == 0) {   // 成功分享脱敏会诊
                            uiHandler.sendEmptyMessage(0);
                            JSONObject dataJSON = result.optJSONObject("data");
                            if (dataJSON != null) {
                                // Records whether the server marked this as the first share. An
                                // absent flag is reported as "no".
                                boolean isFirstShare = dataJSON.optBoolean("isFirstShare", false);
                                EventTracker
                                        .getInstance()
                                        .trackEventWithParams(MoreConsultationInfoActivity.this.getActivity(), "协诊意见-脱敏后分享",
                                                new JsonBuilder().put("是否首次分享", isFirstShare ? "yes" : "no").getJson());
                            }
                        } else {
                            // Any non-zero code is passed to the base messageHandler as 2007.
                            messageHandler.sendEmptyMessage(2007);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("Get doctor list JSON error.", e);
                        messageHandler
                                .sendEmptyMessage(1002);
                    }
                }
            }
        });
    }


    /**
     * 会诊分享成功提示框
     *
     */
    private class ShareSuccessDialog {
        private Dialog dialog;
        private Context context;

        ShareSuccessDialog(Context context) {
            this.context = context;
        }

        /**
         * Builds the dialog on first use and does nothing while it is already showing.
         */
        public void show() {
            if (dialog == null) {
                dialog = new AlertDialog.Builder(context,
                        R.style.AlertDialogStyle).create();
            }

            if (!dialog.isShowing()) {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                // The content is set after show because AlertDialog installs its own layout when
                // first shown, which would replace content set earlier.
                dialog.show();
                View contentView = View
                        .inflate(context, R.layout.layout_share_success_and_thanks_dialog, null);

                contentView.findViewById(R.id.share_success_and_thanks_tv_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();

                    }
                });
                dialog.setContentView(contentView);
            }
        }

        /**
         * Drops the dialog so the next show builds a new one.
         */
        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_more_consultation_info;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.more_consultation_info_ll_share) {   // 分享脱敏按钮
            // The request is sent first, then the listener is swapped for a delayed one.
            shareConsultation();
            Utils2.setDelayedClickListener(v, 2000L, this);  // 2s内不可再次点击
        } else if (v.getId() == R.id.more_consultation_info_ib_back) {  // 返回
            finish();
        } else if (v.getId() == R.id.more_consultation_info_tv_finish) {   // 完成
            backButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
            // 更新数据
            doctorList.clear();
            // The adapter holds the deletions made in delete mode, so its list becomes the member
            // list before permissions are recomputed.
            doctorList.addAll(doctorAdapter.getDoctors());
            updateAdapterState();
            doctorAdapter.exitDeleteMode();  // 退出删除模式
            // Broadcast so the main screen reloads its data after membership changes.
            sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_DATA));
            // Same visibility rule as in uiHandler, applied to the edited member count.
            shareLayout.setVisibility((SessionManager.hasConsultationCircle && isInvited && canReply
                    && "CONSULTATION".equals(consultationType) && doctorList.size() <= 2) ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views first, then data that uses them, then the click listeners.
        initViews();
        initData();
        bindClickListeners();
    }
}
