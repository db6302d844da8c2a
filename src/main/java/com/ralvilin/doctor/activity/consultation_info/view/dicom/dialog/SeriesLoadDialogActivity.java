/*
 * Confirmation dialog run as an activity; it shows the size of the images to load before playback.
 * The caller's "data" bundle supplies the byte count under "jpgSize", and without that bundle the
 * layout text is kept. OK returns RESULT_OK with the launching intent. Cancel and Back finish with
 * no result and log a cancel event to both trackers, and every opening logs an open event.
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

public class SeriesLoadDialogActivity extends BaseActivity {
	private static Logger logger = LoggerFactory.getLogger(SeriesLoadDialogActivity.class);
	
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
		return R.layout.ml_dialog_series_load;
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
		
		Bundle data = getIntent().getBundleExtra("data");
		if(data != null){
			// A missing key reads as 0 and is shown as a formatted zero size.
			long dcmSize = data.getLong("jpgSize");
			
			contentView = (TextView) findViewById(R.id.content);
			contentView.setText(String.format(getString(R.string.txt_load_image_tips), FileSizeUtils.formatSize(dcmSize)));
		}
		UmengTracker.getInstance().onEvent(this, "series_dialog");
		EventTracker.getInstance().trackEvent(this, "DICOM\u64ad\u653e\u5f39\u6846\u6b21\u6570");
	}
	
	public void closeDialog(boolean ret) {
		SeriesLoadDialogActivity.super.finish();
		// Reset on every close, whether confirmed or not.
		SettingActivity.logoutInProgress = false;
		overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
		// True comes only from OK, so only Cancel and Back are counted as cancels.
		if(!ret){
			UmengTracker.getInstance().onEvent(this, "series_dialog_cancel");
			EventTracker.getInstance().trackEvent(this, "DICOM\u64ad\u653e\u5f39\u6846\u6b21\u6570-\u53d6\u6d88");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isTrue;
		
		// Back is consumed here and counted as a cancel.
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
