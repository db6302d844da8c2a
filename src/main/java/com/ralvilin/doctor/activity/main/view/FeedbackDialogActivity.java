/*
 * Shows a feedback-success screen that closes itself after two seconds or on the first touch.
 */
package com.ralvilin.doctor.activity.main.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

public class FeedbackDialogActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_feedback_success;
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void releaseResources() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A separate thread sleeps 2000 ms and then calls finish, so the main thread is not
		// blocked while it waits.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SystemClock.sleep(2000);
				finish();
			}
		}).start();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes the touch after finishing.
		finish();
		return true;
	}
}
