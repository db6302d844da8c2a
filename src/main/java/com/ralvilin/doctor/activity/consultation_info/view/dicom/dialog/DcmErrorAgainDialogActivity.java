/*
 * Confirmation dialog run as an activity. OK returns RESULT_OK with the launching intent
 * unchanged. Cancel and the Back key finish without setting a result, so the caller gets the
 * default canceled result. onTouchEvent returns false, so touches outside the buttons are not
 * consumed here.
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

public class DcmErrorAgainDialogActivity extends BaseActivity {
	private static Logger logger = LoggerFactory.getLogger(DcmErrorAgainDialogActivity.class);
	
	public void OnBtnCancel(View v) {
		logger.debug("Click button to cancel.");
		closeDialog(false);
	}
	
	public void OnBtnOk(View v) {
		logger.debug("Click button to ok.");
		
		// The result has to be set before finishing so that it reaches the caller.
		setResult(Activity.RESULT_OK, getIntent());
		closeDialog(true);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.ml_dialog_dcm_error_again;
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
	}
	
	public void closeDialog(boolean ret) {
		// The same animation pair used on open is applied again after finish, so the dialog leaves
		// the way it came in.
		DcmErrorAgainDialogActivity.super.finish();
		overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isTrue;
		
		// Back is handled like Cancel, and returning true stops the default Back handling.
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
