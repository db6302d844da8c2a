/*
 * Confirmation dialog run as an activity; it shows a DICOM size before a further operation. The
 * caller passes a "data" bundle holding a byte count and a type code. Type 1 selects the
 * window-center text, and any other value selects the measure text. OK returns RESULT_OK with the
 * original intent, while Cancel and Back finish without a result and record a cancel event in both
 * trackers. Every opening records an open event.
 */
package com.ralvilin.doctor.activity.consultation_info.view.dicom.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.me.util.FileSizeUtils;
import com.ralvilin.doctor.activity.me.setting.SettingActivity;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.task.analytics2.EventTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmLoadDialogActivity extends BaseActivity {
	private static Logger logger = LoggerFactory.getLogger(DcmLoadDialogActivity.class);
	
	private TextView contentView;
	
	public void OnBtnCancel(View v) {
		logger.debug("Click button to cancel.");
		closeDialog(false);
	}
	
	public void OnBtnOk(View v) {
		logger.debug("Click button to ok.");
		
		setResult(Activity.RESULT_OK, getIntent());
		closeDialog(true);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.ml_dialog_dcm_load;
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
		
		overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
		
		// Without the bundle, the content view keeps its layout text and nothing is formatted.
		Bundle data = getIntent().getBundleExtra("data");
		if(data != null){
			// Bundle.getLong returns 0 for an absent key, so the size then shows as a formatted
			// zero.
			long dcmSize = data.getLong("dcmSize");
			int bsType = data.getInt("type");
			
			contentView = (TextView) findViewById(R.id.content);
			
			if(bsType == 1){
				contentView.setText(String.format(getString(R.string.txt_window_center_tips), FileSizeUtils.formatSize(dcmSize)));
			}else{
				contentView.setText(String.format(getString(R.string.txt_measure_tips), FileSizeUtils.formatSize(dcmSize)));
			}
		}
		UmengTracker.getInstance().onEvent(this, "dcm_dialog");
		EventTracker.getInstance().trackEvent(this, "DICOM\u66f4\u591a\u64cd\u4f5c\u5f39\u6846\u6b21\u6570");
	}
	
	public void closeDialog(boolean ret) {
		DcmLoadDialogActivity.super.finish();
		// Clears the shared static flag on every close, confirmed or canceled.
		SettingActivity.logoutInProgress = false;
		overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
		// OK passes true, so only the Cancel button and Back reach this branch.
		if(!ret){
			UmengTracker.getInstance().onEvent(this, "dcm_dialog_cancel");
			EventTracker.getInstance().trackEvent(this, "DICOM\u66f4\u591a\u64cd\u4f5c\u5f39\u6846\u6b21\u6570-\u53d6\u6d88");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isTrue;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeDialog(false);
			isTrue = true;
		} else {
			isTrue = super.onKeyDown(keyCode, event);
		}
		
		return isTrue;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
