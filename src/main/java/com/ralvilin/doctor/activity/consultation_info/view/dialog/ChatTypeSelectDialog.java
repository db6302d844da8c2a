/*
 * Offers a choice between a phone consultation and a Yunxin consultation, and opens
 * AddDoctor2AVChatActivity with the chosen type. onCreate wires three text views to onClick, which
 * passes on the consultationId and apply_doctor_id extras this screen was launched with. Every
 * click ends with finish except a failed network check, and a tap outside the options also
 * finishes.
 */
package com.ralvilin.doctor.activity.consultation_info.view.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.knowyou.ky_sdk.utils.KyUtils;
import com.garlatro.yunxinkit.avchat.AVChatHelper;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.consultation_info.view.AddDoctor2AVChatActivity;

public class ChatTypeSelectDialog extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.layout_chat_type_select_dialog;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void finish() {
        super.finish();
        // Closing uses the record_activity_* animations, while opening uses
        // record_click_activity_*.
        overridePendingTransition(R.anim.record_activity_in, R.anim.record_activity_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.record_click_activity_in, R.anim.record_click_activity_out);

        findViewById(R.id.chat_type_select_dialog_tv_yunxin).setOnClickListener(this);
        findViewById(R.id.chat_type_select_dialog_tv_phone).setOnClickListener(this);
        findViewById(R.id.chat_type_select_dialog_tv_cancel).setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The phone option does no network check and always starts the next screen.
            case R.id.chat_type_select_dialog_tv_phone://电话会诊
                Intent intent = new Intent(this, AddDoctor2AVChatActivity.class);
                intent.putExtra("type", "phone");
                intent.putExtra("consultationId", getIntent().getStringExtra("consultationId"));
                intent.putExtra("apply_doctor_id", getIntent().getStringExtra("apply_doctor_id"));
                startActivity(intent);
                break;
            case R.id.chat_type_select_dialog_tv_yunxin://云信会诊
                // When the AVChat helper reports that control is enabled, nothing is started and
                // the dialog just closes.
                if (!AVChatHelper.getInstance().isControlEnabled()) {
                    //网络状态检查
                    if (!KyUtils.networkStatusOK(this)) {
                        // This class declares no logger, so this field is inherited.
                        logger.error("Http network error.");
                        Toast.makeText(this, getString(R.string.tips_network_error), Toast.LENGTH_SHORT).show();
                        // Returning here skips the finish below, so the dialog stays open and the
                        // user can retry or pick another option.
                        return;
                    }

                    intent = new Intent(this, AddDoctor2AVChatActivity.class);
                    intent.putExtra("type", "yunxin");
                    intent.putExtra("consultationId", getIntent().getStringExtra("consultationId"));
                    intent.putExtra("apply_doctor_id", getIntent().getStringExtra("apply_doctor_id"));
                    startActivity(intent);
                }
                break;
        }
        // Cancel has no case of its own and reaches this finish directly.
        finish();
    }
}
