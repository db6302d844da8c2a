/*
 * Sets up a two-way callback call for a consultation and waits for the phone to ring. onCreate
 * reads the consultation id and call type from the intent's "data" bundle, fills the header from
 * the first stored Ward, registers a call-state listener, and then starts the call request on a
 * background thread. A successful response stores callId and sets callCreated, and progressHandler
 * then changes the prompt and starts a ten-second timeout. Failures go through resultHandler,
 * which shows an error code, releases resources and finishes. callCreated decides whether a cancel
 * button just closes the screen or first asks the server to cancel the call.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ToastUtils;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class CallPhoneActivity extends BaseActivity implements View.OnClickListener {

    private TelephonyManager telephonyManager;
    private PhoneCallListener phoneStateListener;
    private boolean callAnswered;

    private String consultationId;
    private String callType;
    private String headImageUrl;
    private TextView nameView;
    private TextView titleView;
    private TextView infoView;
    private Button cancelButton;
    private ImageView headImage;
    private TextView progressText;
    private LinearLayout normalLayout;
    private LinearLayout timeoutLayout;
    private Button timeoutCancelButton;
    private Button timeoutAgainButton;

    /**
     * Taken from data.callId of a successful request and sent by cancelCall. A retry replaces it
     * only once its new request succeeds.
     */
    private String callId;
    /**
     * Built on the UI thread during field setup, so its messages run there. msg.what carries the
     * error code: 2007 for a non-zero server code and 1002 for a JSON parse failure. The requester
     * is also handed this handler. Any exception raised while showing the error or finishing is
     * swallowed.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                ToastUtils.showErrorCode(getActivity(), msg.what);
                releaseResources();
                finish();
            } catch (Exception ex) {

            }
        }
    };

    private static Logger logger = LoggerFactory.getLogger(CallPhoneActivity.class);

    private String callLog = "";

    private boolean callCreated = false;
    /**
     * Ten seconds, counted from when progressHandler runs after a successful request, not from
     * when the request was sent.
     */
    private long timeoutMillis = 10 * 1000;
    private Handler timeoutHandler = new Handler();
    /**
     * When no call exists, this shows a network message and closes the screen. Otherwise it hides
     * the normal layout and shows the timeout layout with its cancel and retry buttons.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!callCreated) {
                Toast.makeText(CallPhoneActivity.this, "网络不畅，请稍后重试", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                normalLayout.setVisibility(View.GONE);
                timeoutLayout.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Overrides dispatchMessage, so any message triggers it whatever its what value. After a
     * successful request it switches the prompt to ask the user to answer the incoming call, then
     * arms the timeout.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            try {
                progressText.setText("请接听0000-00000000的来电");
                timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
            } catch (Exception e) {

            }
        }

    };

    /**
     * Counts Glide load failures. Each failure reloads the head image until the count reaches
     * SessionManager.maxCacheSize. For example, a limit of 3 allows one first attempt plus three
     * reloads, four attempts in all. The counter is never reset.
     */
    private int retryCount = 0;
    private Handler retryHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (retryCount < SessionManager.maxCacheSize) {
                retryCount++;
                if (msg.what == 0) {
                    loadHeadImage();
                }
            }
        }
    };

    /**
     * Ringing and off-hook both finish the activity. Idle only adds to callLog. callLog grows with
     * every state change, and the whole log is written out each time.
     */
    class PhoneCallListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            logger.debug("Call state is {}.", state);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    callLog += " 手机空闲起来了/n";
                    if (callAnswered) {
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callLog += " 电话被挂起/n";
                    callAnswered = false;
                    finish();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    logger.debug("手机铃声响了，来电号码:" + incomingNumber + "/n");
                    finish();
                    break;
            }
            logger.debug("Result: {}.", callLog);
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_call_phone;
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
     * Stops call-state updates, removes any pending timeout and drops the view references. It also
     * nulls timeoutHandler and timeoutRunnable, so the null checks in onDestroy skip them
     * afterwards. resultHandler calls this before finishing.
     */
    @Override
    protected void releaseResources() {
        logger.debug("Clear UI.");
        if (null != telephonyManager) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        telephonyManager = null;
        phoneStateListener = null;
        nameView = null;
        titleView = null;
        infoView = null;
        cancelButton = null;
        headImage = null;
        progressText = null;
        if (null != normalLayout) {
            normalLayout.removeAllViews();
            normalLayout = null;
        }
        if (null != timeoutLayout) {
            timeoutLayout.removeAllViews();
            timeoutLayout = null;
        }
        if (null != timeoutHandler) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        timeoutHandler = null;
        timeoutRunnable = null;
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Sends consultationId and callType (as "to") from a new thread. When the requester returns
     * null, nothing further happens here.
     */
    private void requestCall() {
        Runnable run = new Runnable() {

            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("consultationId", consultationId);
                params.put("to", callType);

                JSONObject json = HttpRequester.requestJson(CallPhoneActivity.this, "post",
                        "https://api.example/app/consultation/call/two-way", params, resultHandler);
                if (null != json) {
                    try {
                        int result = json.getInt("code");
                        logger.debug("Get data result code is {}.", result);
                        if (result == 0) {
                            JSONObject obj = json.getJSONObject("data");
                            callId = obj.getString("callId");

                            // This is set before progressHandler is messaged. As a result, the
                            // timeout that progressHandler arms finds a call and shows the timeout
                            // layout instead of closing the screen.
                            callCreated = true;

                            progressHandler.sendEmptyMessage(0);
                        } else {
                            resultHandler.sendEmptyMessage(2007);
                        }

                    } catch (JSONException ex) {
                        resultHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };
        Thread thread = new Thread(run);
        thread.start();
    }

    /**
     * Sends callId from a new thread. Code 0 clears callCreated and records a cancel event that
     * depends on callType. A non-zero code reports 2007. In both cases finish is called from the
     * worker thread. A JSON error instead reports 1002, and resultHandler then finishes.
     */
    private void cancelCall() {
        Runnable run = new Runnable() {

            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("callId", callId);

                JSONObject json = HttpRequester.requestJson(CallPhoneActivity.this, "post",
                        "https://api.example/app/consultation/call/cancel-two-way", params, resultHandler);
                if (null != json) {
                    try {
                        int result = json.getInt("code");
                        logger.debug("Get data result code is {}.", result);
                        if (result == 0) {
                            callCreated = false;
                            if ("DOCTOR".equals(callType)) {
                                UmengTracker.getInstance().onEvent(getActivity(), "click_call_doctor_cancel");
                            } else {
                                UmengTracker.getInstance().onEvent(getActivity(), "click_call_patient_cancel");
                            }
                        } else {
                            resultHandler.sendEmptyMessage(2007);
                        }

                        finish();
                    } catch (JSONException ex) {
                        resultHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };
        Thread thread = new Thread(run);
        thread.start();
    }

    /**
     * Both cancel buttons share one path that depends on callCreated. Retry brings back the normal
     * layout and prompt, then requests a new call. callCreated stays true from the earlier call,
     * so a cancel pressed before the new reply arrives is sent with the old callId.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
            case R.id.btnTimeoutCancel:
                if (!callCreated) {
                    finish();
                } else {
                    cancelCall();
                }
                break;
            case R.id.btnTimeoutAgain:
                normalLayout.setVisibility(View.VISIBLE);
                timeoutLayout.setVisibility(View.GONE);
                progressText.setText("正在建立双向回拨\n您和对方会收到同一个号码的来电");
                requestCall();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup happens only when the bundle is present: view lookups, click listeners, the
        // phone listener and the call request. Without the bundle, no call is ever requested.
        Bundle bundle = getIntent().getBundleExtra("data");
        if (null != bundle) {
            consultationId = bundle.getString("id");
            callType = bundle.getString("type");
            logger.debug("Consultation id is {}.", consultationId);
            logger.debug("Call type is {}.", callType);

            nameView = (TextView) this.findViewById(R.id.txtName);
            titleView = (TextView) this.findViewById(R.id.txtTitle);
            infoView = (TextView) this.findViewById(R.id.txtInfo);
            headImage = (ImageView) this.findViewById(R.id.imgHead);
            cancelButton = (Button) this.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(this);
            progressText = (TextView) this.findViewById(R.id.txtProgress);
            progressText.setText("正在建立双向回拨\n您和对方会收到同一个号码的来电");
            timeoutCancelButton = (Button) this.findViewById(R.id.btnTimeoutCancel);
            timeoutCancelButton.setOnClickListener(this);
            timeoutAgainButton = (Button) this.findViewById(R.id.btnTimeoutAgain);
            timeoutAgainButton.setOnClickListener(this);
            normalLayout = (LinearLayout) this.findViewById(R.id.llNormal);
            timeoutLayout = (LinearLayout) this.findViewById(R.id.llTimeout);

            ImageView imageView = (ImageView) this.findViewById(R.id.imgActionPhone);
            AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
            animationDrawable.start();

            List<Ward> wards = SessionManager.getDataManager().getConsultationDao()
                    .queryByConsultationId(consultationId);
            // Only the first matching Ward is used. If there are none, the header keeps the texts
            // from the layout.
            if (wards.size() > 0) {
                Ward ward = wards.get(0);
                // For "DOCTOR", the header shows the applied doctor and loads the avatar. Any
                // other type, including null, shows the patient's name and sex and leaves
                // headImageUrl null.
                if ("DOCTOR".equals(callType)) {
                    nameView.setText(ward.getAppliedDoctorName());
                    titleView.setText(ward.getAppliedDoctorTitle());
                    headImageUrl = ward.getAppliedDoctorIcon();
                    try {
                        String tags = "";
                        if (null != ward.getAppliedDoctorDepts()) {
                            // appliedDoctorDepts holds a JSON array of objects with "name". With
                            // hospital "S", [{"name":"A"},{"name":"B"}] gives "S  A  B". A parse error leaves
                            // infoView unset, but the head image still loads.
                            JSONArray array = new JSONArray(ward.getAppliedDoctorDepts());
                            for (int i = 0; i < array.length(); i++) {
                                tags += "  " + array.getJSONObject(i).getString("name");
                            }
                        }
                        infoView.setText(ward.getAppliedHospitalName() + tags);
                    } catch (JSONException ex) {
                        logger.error("JSONException.", ex);
                    }
                    loadHeadImage();
                } else {
                    nameView.setText("患者");
                    titleView.setText(ward.getPatientName());
                    infoView.setText(ward.getPatientSex());
                }
            }

            // The listener is registered before the request is sent, so a ring or off-hook during
            // call setup already closes the screen.
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            phoneStateListener = new PhoneCallListener();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            requestCall();
        }
    }

    /**
     * Repeats the unregistering and timeout removal, because releaseResources runs only on the
     * error path. A cancel event for the current callType is tracked on every destroy, whatever
     * ended the screen.
     */
    @Override
    protected void onDestroy() {
        if (null != telephonyManager) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (null != timeoutHandler) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        if ("DOCTOR".equals(callType)) {
            EventTracker.getInstance().trackEvent(this, "打电话给医生-取消");
        } else {
            EventTracker.getInstance().trackEvent(this, "打电话给患者-取消");
        }
        super.onDestroy();
    }

    /**
     * Swallowing Back leaves the cancel buttons, phone-state changes, the timeout and the error
     * paths as the only ways to close the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 不处理back键
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * An empty or null URL shows the default head drawable. Otherwise Glide loads the URL with
     * full disk caching. Both listener methods return false, so Glide still handles the target
     * itself. Each failure messages retryHandler with what 0, and any exception here is swallowed.
     */
    private void loadHeadImage() {
        try {
            if (null == headImageUrl || headImageUrl.length() == 0) {
                headImage.setImageResource(R.drawable.head);
            } else {
                // 设置头像
                Glide.with(this)
                        .load(headImageUrl)
                        .diskCacheStrategy(
                                DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        logger.error("Glide load error.", e);
                        retryHandler.sendEmptyMessage(0);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        logger.debug("Glide load success.");
                        return false;
                    }

                }).into(headImage);
            }
        } catch (Exception e) {
        }
    }
}
