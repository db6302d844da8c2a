/*
 * Runs the share dialog for a consultation opinion as four panels in one layout: share, guide,
 * success and success tip. Cancel either finishes or switches to the guide panel, depending on the
 * never_show_share_guide preference. Share posts the consultation id from the intent's "data"
 * bundle to the share endpoint. A reply with code 0 makes handler show the success panel, or the
 * success tip if never_show_share_success is set. The close links of the guide and success panels
 * save their never-show boxes before finishing, and both button choices are recorded with
 * EventTracker.
 */
package com.ralvilin.doctor.activity.main.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.JsonBuilder;
import com.ralvilin.doctor.utils.ParamsBuilder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.JsonCallback;
import com.ralvilin.doctor.utils.json.BaseJsonBean;
import com.ralvilin.doctor.utils.json.JsonUtils2;

public class DealWithShareDialogActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private View shareLayout;
    private Button cancelButton;
    private Button shareButton;
    private View guideLayout;
    private CheckBox guideNeverShowCheck;
    private TextView guideCloseText;
    private View successLayout;
    private CheckBox successNeverShowCheck;
    private TextView successCloseText;
    private View successTipLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_deal_with_share_dialog;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch closes the screen only once the success tip is showing. Otherwise it goes to the
        // default handling.
        if (successTipLayout.getVisibility() == View.VISIBLE) {
            finish();
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

        shareLayout = findViewById(R.id.deal_with_share_ll_share);
        cancelButton = (Button) findViewById(R.id.deal_with_share_btn_cancel);
        cancelButton.setOnClickListener(this);
        shareButton = (Button) findViewById(R.id.deal_with_share_btn_share);
        shareButton.setOnClickListener(this);
        guideLayout = findViewById(R.id.deal_with_share_ll_guide);
        guideNeverShowCheck = (CheckBox) findViewById(R.id.deal_with_share_guide_cb_never_show);
        guideNeverShowCheck.setOnCheckedChangeListener(this);
        guideCloseText = (TextView) findViewById(R.id.deal_with_share_guide_close);
        guideCloseText.setOnClickListener(this);
        successLayout = findViewById(R.id.deal_with_share_ll_success);
        successNeverShowCheck = (CheckBox) findViewById(R.id.deal_with_share_success_cb_never_show);
        successNeverShowCheck.setOnCheckedChangeListener(this);
        successCloseText = (TextView) findViewById(R.id.deal_with_share_success_close);
        successCloseText.setOnClickListener(this);
        successTipLayout = findViewById(R.id.deal_with_share_ll_success_tip);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.deal_with_share_btn_cancel) {
            // The guide appears on every cancel until the user closes it once with its never-show
            // box ticked.
            if (SessionManager.getSharedPrefs(this).getBoolean("never_show_share_guide", false)) {
                finish();
            } else {
                shareLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                successTipLayout.setVisibility(View.GONE);
                guideLayout.setVisibility(View.VISIBLE);
            }
            // track event: 协诊意见-分享弹窗
            JsonBuilder builder = new JsonBuilder().put("是否分享", "no");
            // Both button branches send the same event name and are told apart by the yes or no
            // value.
            EventTracker.getInstance().trackEventWithParams(this, "协诊意见-分享弹窗", builder.getJson());
        } else if (v.getId() == R.id.deal_with_share_btn_share) {
            share();
            // Clicks are blocked for 1000 ms after each share, so a quick double tap does not send
            // the request twice. The event is tracked whatever the request's result.
            shareButton.setClickable(false);
            shareButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shareButton.setClickable(true);
                }
            }, 1000);
            // track event: 协诊意见-分享弹窗
            JsonBuilder builder = new JsonBuilder().put("是否分享", "yes");
            EventTracker.getInstance().trackEventWithParams(this, "协诊意见-分享弹窗", builder.getJson());
        } else if (v.getId() == R.id.deal_with_share_guide_close) {
            // The check boxes take effect only when a close link is tapped, because that is when
            // the ticked state is saved. An unticked box never resets a flag that was already
            // saved.
            if (guideNeverShowCheck.isChecked()) {
                SessionManager.getSharedPrefs(this).edit().putBoolean("never_show_share_guide", true).apply();
            }
            finish();
        } else if (v.getId() == R.id.deal_with_share_success_close) {
            if (successNeverShowCheck.isChecked()) {
                SessionManager.getSharedPrefs(this).edit().putBoolean("never_show_share_success", true).apply();
            }
            finish();
        }
    }

    /**
     * Needs a "data" bundle with a non-empty id. If either is missing, an unknown-error toast is
     * shown and the screen finishes without a request. The response is parsed as BaseJsonBean:
     * code 0 sends message 0 to handler, and any other code or an exception while parsing sends
     * 1002 to messageHandler.
     */
    private void share() {
        if (getIntent().getBundleExtra("data") != null) {
            String id = getIntent().getBundleExtra("data").getString("id");
            if (!TextUtils.isEmpty(id)) {
                HttpClient2.sendRequest(this, "https://api.example/app/consultation-circle/share", new ParamsBuilder().put("consultationId", id).getParams(), new JsonCallback<String>(this) {
                    @Override
                    public void onResponse(String s) {
                        try {
                            BaseJsonBean baseJsonBean = JsonUtils2.fromJson(s, BaseJsonBean.class);
                            if (baseJsonBean.code == 0) {
                                handler.sendEmptyMessage(0);
                            } else {
                                messageHandler.sendEmptyMessage(1002);
                            }
                        } catch (Exception e) {
                            logger.error(e.toString());
                            messageHandler.sendEmptyMessage(1002);
                        }
                    }
                });
            } else {
                Toast.makeText(this, R.string.error_unKnow, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(this, R.string.error_unKnow, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Switches panels after a successful share and does not read the message content. It is built
     * with the no-argument constructor, so it handles messages on the looper of the thread that
     * creates the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A saved never_show_share_success skips the success panel and shows the tip, which
            // the next touch closes.
            if (SessionManager.getSharedPrefs(DealWithShareDialogActivity.this)
                    .getBoolean("never_show_share_success", false)) {
                shareLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                successTipLayout.setVisibility(View.VISIBLE);
                guideLayout.setVisibility(View.GONE);
            } else {
                shareLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                successTipLayout.setVisibility(View.GONE);
                guideLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked state is read when the dialog is closed.
    }
}
