/*
 * Error notice run as an activity with a single Cancel button. That button still reports RESULT_OK
 * with the launching intent, so the caller treats the notice as acknowledged. Back also closes it,
 * but without setting a result.
 */
package com.ralvilin.doctor.activity.consultation_info.view.dicom.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmParseErrorDialogActivity extends BaseActivity {
	private static Logger logger = LoggerFactory.getLogger(DcmParseErrorDialogActivity.class);

	
	public void OnBtnCancel(View v) {
		logger.debug("Click button to cancel.");
		
		// Set before finishing so that the caller receives it.
		setResult(Activity.RESULT_OK, getIntent());
		closeDialog(false);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.ml_dialog_dcm_parse_error;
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
		
		// The same animation pair is applied on open and on close.
		overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
	}
	
	public void closeDialog(boolean ret) {
		DcmParseErrorDialogActivity.super.finish();
		overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isTrue;
		
		// Back is consumed here, so the caller gets the default canceled result rather than
		// RESULT_OK.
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
