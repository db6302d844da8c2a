/*
 * Collects a reason for returning a consultation and submits it. The sliding commit button is tied
 * to this activity, and onTouchEvent passes every touch to it. A completed slide triggers
 * validation, and any other touch hides the keyboard. A reason that still has at least five
 * characters after trimming is posted with the consultation id on a background thread. A response
 * code of 0 returns RESULT_OK with the original intent and closes the page.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.ctrl.SlidingButton;
import com.ralvilin.doctor.ctrl.shimmer.ShimmerTextView;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 拒绝回复原因页面
 *
 */
@Deprecated
public class RefuseActivity extends BaseActivity {

    private static Logger logger = LoggerFactory.getLogger(RefuseActivity.class);
    private String consultationId;

    private EditText adviceEdit;

    private SlidingButton commitButton;

    private ShimmerTextView shimmerText;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_refuse_back;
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
        // Drops the view references held by this activity.
        this.adviceEdit = null;
        this.commitButton = null;
        this.shimmerText = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();
        super.setActionBarTitle("退回原因");
        Bundle data = super.getIntent().getBundleExtra("data");
        if (data != null) {
            // Without a "data" bundle, consultationId stays null.
            this.consultationId = data.getString("id");
            logger.debug("Refuse consultation id is {}.", this.consultationId);
        }
        this.adviceEdit = (EditText) findViewById(R.id.edtAdvice);
        this.commitButton = (SlidingButton) findViewById(R.id.sbtnCommit);
        this.commitButton.setAdviceActivity(this);
        this.shimmerText = (ShimmerTextView) findViewById(R.id.shimmer_tv);
    }

    @Override
    public ShimmerTextView getTitleShimmer() {
        return this.shimmerText;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // handleSlide decides whether this event completed the slide.
        if (this.commitButton.handleSlide(event)) {
            logger.debug("Slide commit.");
            this.checkReasonAndCommit();
        } else {
            Utils2.hideKeyboard(this);
        }
        // The event is passed on to super in both cases.
        return super.onTouchEvent(event);
    }

    private void checkReasonAndCommit() {
        String reason = this.adviceEdit.getText().toString();
        // Example: "  abcd  " trims to 4 characters and shows the too-short toast, while "abcde"
        // passes. The untrimmed text is what gets sent.
        if (reason == null || reason.trim().length() == 0) {
            Toast.makeText(this, "退回原因不能为空", Toast.LENGTH_LONG).show();
        } else {
            if (reason.trim().length() < 5) {
                Toast.makeText(this, "退回原因不能少于5个字", Toast.LENGTH_LONG).show();
            } else {
                this.commitReason(reason);
            }
        }
    }

    private void commitReason(final String reason) {
        logger.debug("Commit reason.");
        showProgressDialog(getString(R.string.load_tips_commit));
        // The network call runs off the main thread, and the progress dialog is shown before it
        // starts.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("consultationId", RefuseActivity.this.consultationId);
                params.put("reason", reason);
                JSONObject json = HttpRequester.requestJson(RefuseActivity.this, "post",
                        "https://api.doctor-app.example/app/consultation/reject", params,
                        RefuseActivity.this.messageHandler);
                // When requestJson returns null, none of the handling below runs.
                if (json != null) {
                    try {
                        int code = json.getInt("code");
                        logger.debug("Commit reason result code is {}.", code);
                        if (code == 0) { // 退回成功
                            // The original intent is returned as the result data, so the caller
                            // gets back its own extras.
                            setResult(Activity.RESULT_OK, getIntent());
                            RefuseActivity.this.finish();
                        } else {
                            // A non-zero code is passed on as 2007. The dialog is dismissed after
                            // either branch.
                            RefuseActivity.this.messageHandler.sendEmptyMessage(2007);
                        }
                        RefuseActivity.this.dismissProgressDialog();
                    } catch (JSONException e) {
                        RefuseActivity.this.dismissProgressDialog();
                        // A response whose code cannot be read is passed on as 1002.
                        RefuseActivity.this.messageHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };
        new Thread(runnable).start();
    }
}
