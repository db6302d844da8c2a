/*
 * Lets a doctor write advice for one consultation and submit it only once a signature image
 * exists, then returns a result to the caller. onCreate sizes the window to the top 70% of the
 * screen and reads the consultation id, type and events from the "data" bundle. It restores a
 * draft from the "user_info" preferences and decides whether the transfer-hospital checkbox and
 * its one-time guide appear. Submission either writes to the local database for test accounts or
 * posts on a background thread, and commitHandler or replyHandler then sets the result and
 * finishes. The signature state is re-read on resume and on an "action_refresh_sign" broadcast.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationInfo;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.c.LanguageManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 写诊断意见的 Activity，支持签名。
 */
public class DiagnosisAdviceActivity extends BaseActivity implements View.OnClickListener {

    private EditText adviceEdit; // 填写诊断意见的 EditText

    private static Logger logger = LoggerFactory.getLogger(DiagnosisAdviceActivity.class);

    private String consultationId; // 会诊 ID

    private TextView cancelText; // “取消” 按钮

    private TextView reWriteText; // “重写” 或者“签名” 按钮，根据实际情况来显示

    private TextView sendText; // “提交” 按钮

    private LinearLayout signatureLayout; // 专门用于存放签名图片的容器

    private ImageView signatureImage; // 用于显示签名图片

    /**
     * Set in onCreate from SessionManager.userId; a user id of 42 gives "42_doctor_name.png".
     * refreshSignature checks for this internal-storage file, and the test-account path stores it
     * as the sign value.
     */
    public static String signaturePath = ""; // 签名保存路径

    /**
     * Set only by refreshSignature, and onClick refuses to submit while it is false.
     */
    private boolean hasSignature = false; // 有无签名

    /**
     * Set to true only by commitHandler. onDestroy then deletes the draft instead of saving it and
     * skips the return tracking event.
     */
    private boolean isCommitted = false;

    /**
     * Built during construction on the main thread, so autoSaveTask runs on the UI thread, where
     * it reads adviceEdit.
     */
    private Handler autoSaveHandler = new Handler();

    private SharedPreferences preferences; // 用于本地缓存

    private LinearLayout checkLayout;

    private ImageView checkImage;

    private LinearLayout guideTransferLayout;

    private ImageView guideTransferImage;

    /**
     * Toggled by the checkLayout click listener. It is sent as "true" or "false", and on the
     * test-account path it adds a TRANSFER_HOSPITAL event.
     */
    private boolean transferHospital;

    /**
     * Taken in onCreate and subtracted from returnTime to give the durations reported to
     * EventTracker.
     */
    private long startTime;

    private long returnTime;

    private String doctorId;

    /**
     * "words" marks supplementary advice: it swaps the edit hint, adds addition=true to the
     * request, and selects the supplementary tracking event name.
     */
    private String consultationType;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_advice_back;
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
        // Drops view references and removes the signature container's children so the views can be
        // collected.
        logger.debug("Clear UI.");
        adviceEdit = null;
        if (signatureLayout != null) {
            signatureLayout.removeAllViews();
            signatureLayout = null;
        }
        reWriteText = null;
        signatureImage = null;
        preferences = null;
        autoSaveHandler = null;
        autoSaveTask = null;
    }

    @Override
    public void finish() {
        // Saving before finishing keeps the typed text whether the exit comes from cancel, the
        // back key or either result handler. An exception from finishing or from the exit
        // animation is logged rather than thrown.
        saveDraft();
        try {
            super.finish();
            overridePendingTransition(R.anim.translate_voice_top_in, R.anim.translate_voice_top_out);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }


    private Runnable autoSaveTask = new Runnable() {
        @Override
        public void run() {
            // The task reschedules itself before saving, so each run queues the next one 5 seconds
            // later. The chain stops only when onDestroy removes the callbacks.
            autoSaveHandler.postDelayed(autoSaveTask, 5000);
            saveDraft();
        }
    };

    public void saveDraft() {
        // Writes two keys per consultation: for id "c1", the text goes to "data_advices_c1" and
        // the save time in milliseconds goes to "c1_time". apply writes asynchronously.
        logger.debug("To save.Id is {}.", consultationId);
        SharedPreferences.Editor editor = preferences.edit();
        String advice = adviceEdit.getText().toString();
        editor.putString("data_advices_" + consultationId, advice);
        editor.putString(consultationId + "_time", String.valueOf(System.currentTimeMillis()));
        editor.apply();
    }

    public void deleteDraft() {
        // Removes the same two keys that saveDraft writes.
        logger.debug("To delete.Id is {}.", consultationId);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("data_advices_" + consultationId);
        editor.remove(consultationId + "_time");
        editor.apply();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtCancel: // 取消按钮
                finish();
                break;
            case R.id.txtSend: // 提交按钮
                logger.debug("Submit.Signature state is {}.", hasSignature);
                // refreshSignature already hides the submit button while no signature file exists;
                // this check also blocks submission in that state.
                if (!hasSignature) {
                    // 没签名不行
                    Toast.makeText(this, "请先签名后再提交", Toast.LENGTH_SHORT).show();
                } else {
                    // 有签名
                    submitAdvice(); // 提交意见
                }
                break;
            case R.id.txtReWrite: // 签名 或者重写按钮
                logger.debug("Rewrite.");
                // 跳转到签名界面
                Intent intent = new Intent(this, SignatureActivity.class);
                startActivity(intent);
                break;
            // Tapping either the guide overlay or its image hides both and stores false under
            // FIRST_GUIDE_TRANSFER_HOSPITAL, so onCreate will not show the guide again.
            case R.id.llGuideTransferHospital:
            case R.id.imgGuideTransferHospital:
                guideTransferLayout.setVisibility(View.GONE);
                guideTransferImage.setVisibility(View.GONE);
                SessionManager.getSharedPrefs(this).edit().putBoolean("FIRST_GUIDE_TRANSFER_HOSPITAL", false).apply();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setActionBarTitle("会诊意见");
        overridePendingTransition(R.anim.translate_voice_top_in, R.anim.translate_voice_top_out);

        Window window = this.getWindow();

        //获取窗口管理器
        WindowManager manager = getWindowManager();
        //获取当前窗口对应的显示屏幕
        Display display = manager.getDefaultDisplay();
        //获取窗口参数，以便更改窗口
        WindowManager.LayoutParams parames = window.getAttributes();
        //设置window的高度为当前屏幕的高度的 0.7
        int h = (int) (display.getHeight() * 0.7);
        // On a 1920 px tall display, h is 1344, so the window covers the top 70% at full width,
        // pinned to the top-left by the gravity and x = y = 0.
        parames.height = h;
        //设置window的宽度为当前屏幕的宽度
        int w = display.getWidth() * 1;
        parames.width = w;
        //设置window左上角的x坐标为0
        parames.x = 0;
        //设置window左上角的y坐标为0
        parames.y = 0;
        //设置窗口的重心为左上角
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        //将属性设置给窗体
        window.setAttributes(parames);

        signaturePath = SessionManager.userId + "_doctor_name.png";

        startTime = System.currentTimeMillis();

        // Drafts live in this private preferences file, keyed by consultation id.
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);

        cancelText = (TextView) findViewById(R.id.txtCancel);
        cancelText.setOnClickListener(this);

        sendText = (TextView) findViewById(R.id.txtSend);
        sendText.setOnClickListener(this);

        checkLayout = (LinearLayout) findViewById(R.id.llChk);
        checkImage = (ImageView) findViewById(R.id.imgChk);

        // Each tap flips transferHospital and swaps the radio image to match.
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("On Check.Status is {}.", transferHospital);
                if (transferHospital) {
                    transferHospital = false;
                    checkImage.setImageResource(R.drawable.rdo_normal);
                } else {
                    transferHospital = true;
                    checkImage.setImageResource(R.drawable.rdo_check);
                }
            }
        });

        guideTransferLayout = (LinearLayout) findViewById(R.id.llGuideTransferHospital);
        guideTransferLayout.setOnClickListener(this);

        guideTransferImage = (ImageView) findViewById(R.id.imgGuideTransferHospital);
        guideTransferImage.setOnClickListener(this);

        adviceEdit = (EditText) findViewById(R.id.edtAdvice);
        signatureLayout = (LinearLayout) findViewById(R.id.llSignature);
        reWriteText = (TextView) findViewById(R.id.txtReWrite);
        reWriteText.setOnClickListener(this);
        signatureImage = (ImageView) findViewById(R.id.imgSignature);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_refresh_sign");
        // Unregistered in onDestroy, so the broadcast refreshes the signature only while this
        // screen exists.
        registerReceiver(refreshReceiver, filter);

        // Without the bundle, consultationId stays null, no draft is loaded, and autosave writes
        // under "data_advices_null". The signature is still refreshed later by onResume.
        Bundle bundle = getIntent().getBundleExtra("data");

        if (bundle != null) {
            consultationId = bundle.getString("id");
            doctorId = bundle.getString("doctorId");


            // Defaults to an empty string, so a missing type is treated as ordinary advice.
            consultationType = bundle.getString("type", "");

            // Read before the view is filled; it is empty when no draft exists, which leaves the
            // editor blank.
            String advice = preferences.getString("data_advices_" + consultationId, "");

            if ("words".equals(consultationType)) {
                adviceEdit.setHint(getString(R.string.hint_append_consultation_advices_content));
            }

            // The events string is parsed as a JSON array, and the loop stops at the first entry
            // whose eventType is TRANSFER_HOSPITAL. Any exception during parsing is logged, and
            // the checkbox and guide then keep their layout visibility.
            String events = bundle.getString("events");
            boolean hasTransferEvent = false;
            try {
                JSONArray jsonArray = new JSONArray(events);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject == null) {
                        continue;
                    }
                    String eventType = jsonObject.optString("eventType");
                    String answerType = jsonObject.optString("answerType");
                    if ("TRANSFER_HOSPITAL".equals(eventType)) {
                        hasTransferEvent = true;
                        break;
                    }
                }
                if (hasTransferEvent) {
                    // A transfer that is already recorded makes the checkbox invisible while
                    // keeping its space, and hides the guide. Otherwise the checkbox shows, and
                    // the guide shows only until it has been dismissed once.
                    checkLayout.setVisibility(View.INVISIBLE);
                    guideTransferLayout.setVisibility(View.GONE);
                    guideTransferImage.setVisibility(View.GONE);
                } else {
                    checkLayout.setVisibility(View.VISIBLE);
                    boolean isFirstGuideHospital = SessionManager.getSharedPrefs(this).getBoolean("FIRST_GUIDE_TRANSFER_HOSPITAL", true);
                    if (isFirstGuideHospital) {
                        guideTransferLayout.setVisibility(View.VISIBLE);
                        guideTransferImage.setVisibility(View.VISIBLE);
                    } else {
                        guideTransferLayout.setVisibility(View.GONE);
                        guideTransferImage.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }

            adviceEdit.setText(advice);
            adviceEdit.setFocusable(true);
            adviceEdit.setFocusableInTouchMode(true);
            adviceEdit.requestFocus();
            // Places the cursor after the restored draft. The following saveDraft refreshes the
            // draft timestamp, and refreshSignature sets the submit button state.
            adviceEdit.setSelection(adviceEdit.getText().length());
            saveDraft();
            refreshSignature();
        }

        // The first autosave runs after 10 seconds, and autoSaveTask then repeats every 5 seconds.
        autoSaveHandler.postDelayed(autoSaveTask, 10000);
    }

    @Override
    protected void onDestroy() {
        // Pending autosaves are removed first, so none can run against a destroyed screen.
        autoSaveHandler.removeCallbacks(autoSaveTask);
        // When the screen is left without a commit, a return event records the entry time, the
        // return time and the duration, and the draft is saved. JSON errors while building the
        // event are ignored. After a commit, finish has already saved the draft, and it is deleted
        // here, so a successful commit leaves no draft behind.
        if (!isCommitted) {
            returnTime = System.currentTimeMillis();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("进入时间", Utils2.formatDateTime(startTime));
                jsonObject.put("返回时间", Utils2.formatDateTime(returnTime));
                jsonObject.put("处理时长", Utils2.formatDuration(returnTime - startTime));
                EventTracker.getInstance().trackEventWithParams(App.getInstance(), eventName, jsonObject);
            } catch (JSONException e1) {
            }
            saveDraft();
        } else {
            deleteDraft();
        }
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Routing back through finish saves the draft and plays the custom exit animation.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // The language is applied before super.onResume. refreshSignature then picks up a
        // signature drawn on the signature screen.
        LanguageManager.getInstance().applyLanguage(this);
        super.onResume();
        refreshSignature();
    }

    private String eventName = "写协诊意见-返回";
    /**
     * Set in commitAdvice and reported by commitHandler as the advice length. It stays 0 on the
     * test-account path.
     */
    private long adviceLength = 0;

    private void commitAdvice(final String advice) {
        // The progress dialog opens on the UI thread, and the blocking request runs on a new
        // thread. Its outcome is handed to handlers, which do the UI work.
        showProgressDialog(getString(R.string.load_tips_commit));
        adviceLength = advice.length();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("consultationId", consultationId);
                params.put("advice", advice);
                params.put("sign", Utils2.getSignatureUrl(DiagnosisAdviceActivity.this));
                // The flag is sent as the string "true" or "false". For supplementary advice,
                // addition=true is also sent.
                params.put("transferHospital", String.valueOf(transferHospital));
                if ("words".equals(consultationType)) {
                    params.put("addition", "true");
                }
                JSONObject jsonObject = HttpRequester.requestJson(
                        DiagnosisAdviceActivity.this,
                        "post",
                        "https://api.consult.example/app/consultation/advice",
                        params,
                        messageHandler
                );
                // Only a non-null reply is handled here. Code 0 goes to commitHandler and marks
                // the first UNPROCESSED_CONSULTATION push notification for this consultation as
                // state 1. Code 4002 goes to replyHandler, and any other code sends message 2007.
                // A reply without an integer code sends 1002.
                if (jsonObject != null) {
                    try {
                        int resultCode = jsonObject.getInt("code");
                        logger.debug("Commit advice result code is {}.", resultCode);
                        if (resultCode == 0) {
                            commitHandler.sendEmptyMessage(0);
                            List<PushNotify> notifies = SessionManager.getDataManager().getPushNotifyDao()
                                    .queryByTargetIdAndType(consultationId, "UNPROCESSED_CONSULTATION");
                            if (notifies.size() > 0) {
                                PushNotify notify = notifies.get(0);
                                notify.state = 1;
                                SessionManager.getDataManager().getPushNotifyDao().update(notify);
                            }
                        } else if (resultCode == 4002) {
                            replyHandler.sendEmptyMessage(0);
                        } else {
                            messageHandler.sendEmptyMessage(2007);
                        }
                        dismissProgressDialog();
                    } catch (JSONException e) {
                        dismissProgressDialog();
                        messageHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    // 接收广播，刷新签名
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());
            // Only "action_refresh_sign" triggers a refresh, matching the single action in the
            // registered filter.
            if (intent.getAction().equals("action_refresh_sign")) {
                refreshSignature();
            }
        }
    };

    private void refreshSignature() {
        logger.debug("Refresh signature.");
        // When the file exists, the bitmap is decoded and shown, the button is relabelled "sign
        // again", and submit becomes visible. If decoding throws FileNotFoundException, all of
        // that state stays as it was.
        if (Utils2.checkInternalFileExists(this, signaturePath)) {
            logger.debug("Doctor has a signature.");
            try {
                signatureImage.setImageBitmap(Utils2.decodeInternalFile(this, signaturePath));
                signatureLayout.setVisibility(View.VISIBLE);
                hasSignature = true;
                reWriteText.setText(getString(R.string.btn_sign_again));
                sendText.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                logger.error("FileNotFoundException.", e);
            }
        } else {
            logger.debug("Doctor has not a signature.");
            // With no file, the container is made invisible but keeps its space, submit is hidden,
            // and the button reads "sign and commit", so the only action is to sign.
            signatureLayout.setVisibility(View.INVISIBLE);
            reWriteText.setText(getString(R.string.btn_sign_and_commit));
            sendText.setVisibility(View.GONE);
            hasSignature = false;
        }
    }

    /**
     * 触摸屏幕时隐藏输入法
     *
     * @param event
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not taken by a child view hide the keyboard, and returning true marks them
        // handled.
        Utils2.hideKeyboard(this);
        return true;
    }

    /**
     * Created on the main thread, so the result, the tracking and finish run on the UI thread even
     * when the message comes from the request thread.
     */
    private Handler commitHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            logger.debug("Handler commit.");
            // Marking the commit here makes onDestroy delete the draft. IS_RETURN false in the
            // returned "data" bundle tells the caller that this was a fresh submission.
            isCommitted = true;
            Bundle bundle = getIntent().getBundleExtra("data");
            bundle.putBoolean("IS_RETURN", false);
            getIntent().putExtra("data", bundle);
            setResult(Activity.RESULT_OK, getIntent());
            JSONObject jsonObject = new JSONObject();
            try {
                DoctorInfo doctorInfo = SessionManager.getUserProfile(DiagnosisAdviceActivity.this);
                if (doctorInfo != null) {
                    returnTime = System.currentTimeMillis();
                    jsonObject.put("停留时间", Utils2.formatDuration(returnTime - startTime));
                    // "yes" when the bundle's doctorId differs from the logged-in doctor's id. The
                    // event name depends on whether the advice is supplementary.
                    jsonObject.put("是否被拉侧医生", doctorId.equals(doctorInfo.getDoctorId()) ? "no" : "yes");
                    jsonObject.put("意见字数", adviceLength);
                    if ("words".equals(consultationType)) {
                        EventTracker.getInstance().trackEventWithParams(DiagnosisAdviceActivity.this, "协诊详情-补充意见", jsonObject);
                    } else {
                        EventTracker.getInstance().trackEventWithParams(DiagnosisAdviceActivity.this, "协诊详情-点击填写意见", jsonObject);
                    }
                }
            } catch (JSONException e) {
            }
            finish();
        }
    };

    private Handler replyHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Handles code 4002: IS_RETURN is true, the tip string says the consultation was
            // already replied to, and isCommitted stays false, so the draft is kept and the return
            // event is tracked.
            Bundle bundle = getIntent().getBundleExtra("data");
            bundle.putBoolean("IS_RETURN", true);
            getIntent().putExtra("data", bundle);
            setResult(Activity.RESULT_OK, getIntent());
            Toast.makeText(DiagnosisAdviceActivity.this, getString(R.string.tips_consultation_replied), Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    private void submitAdvice() {
        try {
            String advice = adviceEdit.getText().toString();
            // Whitespace-only text counts as empty and is rejected with a toast.
            if (advice == null || advice.trim().length() == 0) {
                Toast.makeText(this, getString(R.string.tips_fill_in_advice_error), Toast.LENGTH_LONG).show();
            } else {
                // Test accounts never reach the server. The advice, the signature path and the
                // time are written into the first stored consultation info, and the first matching
                // ward is set to FINISHED. If either lookup is empty, nothing happens and the
                // screen stays open.
                if (SessionManager.isTestAccount(consultationId)) {
                    logger.debug("Add local consultation advices.");
                    List<Ward> list = SessionManager.getDataManager().getWardDao().queryById(consultationId);
                    if (list.size() > 0) {
                        Ward ward = list.get(0);
                        List<ConsultationInfo> infos = SessionManager.getDataManager().getConsultationInfoDao().queryByConsultationId(consultationId);
                        if (infos.size() > 0) {
                            ConsultationInfo info = infos.get(0);
                            info.setSign(signaturePath)
                                    .setAdviceContent(advice)
                                    .setAdviceTime(String.valueOf(System.currentTimeMillis()));
                            if (infos.size() > 0) {
                                SessionManager.getDataManager().getConsultationInfoDao().update(info);
                            } else {
                                int id = (int) SessionManager.getDataManager().getConsultationInfoDao().insert(info);
                                info.setId(id);
                            }
                            ward.setStatus("FINISHED");
                            // The ward's events are replaced by a single TRANSFER_HOSPITAL event
                            // carrying a fixed id and the current time. onCreate looks for this
                            // event type to hide the checkbox next time.
                            if (transferHospital) {
                                JSONObject event = new JSONObject();
                                event.put("createTime", String.valueOf(System.currentTimeMillis()));
                                event.put("eventType", "TRANSFER_HOSPITAL");
                                event.put("id", "a89f839e3e844c52be4ca604c1419a58");
                                JSONArray events = new JSONArray();
                                events.put(event);
                                ward.setEventsJson(events.toString());
                            }
                            SessionManager.getDataManager().getWardDao().update(ward);
                            commitHandler.sendEmptyMessage(0);
                        }
                    }
                } else {
                    logger.debug("Add consultation advices.");
                    commitAdvice(advice);
                }
            }
        } catch (Exception e) {
            // Any failure, including a JSON error in building the event, is only logged, and the
            // screen stays open.
            logger.error("Exception", e);
        }
    }
}
