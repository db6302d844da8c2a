/*
 * Modal progress dialog for a DICOM load keyed by the "url" string in the caller's "data" bundle.
 * A background thread sends an empty message every 100 ms. On the main thread the handler reads
 * that key's percentage from SessionManager.progressMap, shows it, and closes the dialog at 100.
 * Cancel disconnects any connection for the path and drops its entries on a worker thread. An
 * "action_dcm_timeout" broadcast does this inline and then closes with IS_AGAIN set and RESULT_OK.
 * closeDialog stops polling by clearing running and the handler reference.
 */
package com.ralvilin.doctor.activity.consultation_info.view.dicom.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.utils.SessionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmLoadProgressDialogActivity extends BaseActivity {
	private static Logger logger = LoggerFactory.getLogger(DcmLoadProgressDialogActivity.class);
	
	private String path;
	private TextView progressText;
	/**
	 * Volatile because the polling thread reads it while closeDialog writes it on the main thread.
	 */
	private volatile boolean running = true;
	
	/**
	 * Created during field initialization on the activity's thread, so the handler runs on the UI
	 * thread and may touch views; each message of any kind triggers one refresh.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			
			// A null entry means no progress has been recorded yet or it was already removed, and
			// the text is then left unchanged.
			Integer progress = SessionManager.progressMap.get(path);
			if(progress!=null) {
				logger.debug("Progress is {}.", progress);
				
				progressText.setText(String.format(getString(R.string.txt_load_dicom_progress), progress + "%"));
				
				// For example, a map value of 100 shows "100%", removes the entry, and finishes
				// without setting a result.
				if(progress==100) {
					SessionManager.progressMap.remove(path);
					closeDialog(false);
				}
			} else {
				logger.debug("Handler:finish.");
			}
		}
	};
	
	@Override
	protected int getLayoutId() {
		return R.layout.ml_dialog_dcm_load_progress;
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
	
	private void releaseConnectionAsync() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if(path!=null) {
					// 处于连接状态
					if(SessionManager.activeConnections.containsKey(path)) {
						SessionManager.activeConnections.get(path).disconnect();
						SessionManager.activeConnections.remove(path);
					}
					
					// 移除进度条
					if(SessionManager.progressMap.containsKey(path)) {
						SessionManager.progressMap.remove(path);
					}
				}
			}
		};
		
		new Thread(task).start();	// Release resources in background.
	}
	
	public void OnBtnCancel(View v) {
		logger.debug("Click button to cancel.");
		closeDialog(false);
		
		// Closing first stops the polling, so the handler no longer reads the entry while the
		// worker removes it.
		releaseConnectionAsync();
	}
	
	public void closeDialog(boolean isAgain) {
		if (isAgain){
			Intent intent = getIntent();
			Bundle b = intent.getBundleExtra("data");
			// Writes IS_AGAIN into the caller's bundle and puts it back so the result intent
			// carries it; only the timeout path passes true.
			b.putBoolean("IS_AGAIN", isAgain);
			intent.putExtra("data", b);
			
			setResult(Activity.RESULT_OK, getIntent());
		}
		finish();
		overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
		running = false;
		// The polling thread copies this reference before each use, so after this it skips any
		// further sends.
		progressHandler = null;
	}
	
	// If timeout, call this method.
	public void handleTimeout() {
		// Unlike Cancel, this cleanup runs on the thread that delivers the broadcast, which for
		// this registration is the main thread.
		if(path!=null) {
			// 处于连接状态
			if(SessionManager.activeConnections.containsKey(path)) {
				SessionManager.activeConnections.get(path).disconnect();
				SessionManager.activeConnections.remove(path);
				
				// 移除进度条
				if(SessionManager.progressMap.containsKey(path)) {
					SessionManager.progressMap.remove(path);
				}
			}
		}
		
		closeDialog(true);
	}
	
	private BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logger.debug("On receive.Action is {}.", intent.getAction());
			if(intent.getAction().equals("action_dcm_timeout")) {
				handleTimeout();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
		
		progressText = (TextView) findViewById(R.id.content);
		
		// Get path.
		Bundle data = getIntent().getBundleExtra("data");
		path = data.getString("url");
		logger.debug("Path is {}.", path);
		
		// Start a thread to get progress.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(running) {
					try {
						Thread.sleep(100);	// Progress update every 100ms.
					} catch(InterruptedException ie) {	
					}
					
					// The local copy means a null written by closeDialog between the check and the
					// send cannot be dereferenced.
					Handler handler = progressHandler;
					if(handler!=null) {
						handler.sendEmptyMessage(0);
					}
				}
			}
		}).start();
		
		// For timeout.
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_dcm_timeout");
		// Stays registered for the activity's lifetime and is paired with the unregister call in
		// onDestroy.
		registerReceiver(timeoutReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(timeoutReceiver);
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
