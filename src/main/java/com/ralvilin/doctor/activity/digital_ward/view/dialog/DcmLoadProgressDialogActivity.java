/*
 * Shows live load progress for one dcm path, reading percentages from
 * AppComponent.dcmLoadProgress. A background thread wakes every 100 ms and messages
 * progressHandler, which updates the text on the main thread and closes the dialog at 100. A
 * broadcast with action "action_dcm_timeout" disconnects the path's entry in
 * AppComponent.dcmConnections and closes with an IS_AGAIN result, while Cancel closes and then
 * disconnects on a worker thread. closeDialog stops the polling by clearing running and
 * progressHandler.
 */
package com.ralvilin.doctor.activity.digital_ward.view.dialog;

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
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.utils.AppComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmLoadProgressDialogActivity extends BaseActivity {
    private static final Logger logger = LoggerFactory.getLogger(DcmLoadProgressDialogActivity.class);

    /**
     * Volatile so the polling thread sees closeDialog set it to false and leaves its loop.
     */
    private volatile boolean running = true;
    private TextView progressView;
    private String path;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_dcm_load_progress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        progressView = findViewById(R.id.content);
        Intent intent = getIntent();
        // Requires a "data" bundle in the intent; its "url" string is the key into both
        // AppComponent maps.
        path = intent.getBundleExtra("data").getString("url");
        logger.debug("Path is {}.", path);
        // 在新线程中每100毫秒刷新一次UI
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    // Copied to a local before the null check because closeDialog may set the
                    // field to null between the check and the send.
                    Handler handler = progressHandler;
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        }).start();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_dcm_timeout");
        // Registered here and unregistered in onDestroy, so timeouts are only heard while the
        // activity exists.
        registerReceiver(timeoutReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(timeoutReceiver);
    }

    private Handler progressHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // A missing entry only logs, so the dialog keeps waiting until the entry appears or it
            // is closed another way.
            if (AppComponent.dcmLoadProgress.containsKey(path)) {
                int progress = AppComponent.dcmLoadProgress.get(path);
                logger.debug("Progress is {}.", progress);
                // For progress 42 the string is filled with "42%".
                progressView.setText(String.format(getString(R.string.txt_load_dicom_progress), progress + "%"));
                // At exactly 100 the entry is removed and the dialog closes without setting a
                // result.
                if (progress == 100) {
                    AppComponent.dcmLoadProgress.remove(path);
                    closeDialog(false);
                }
            } else {
                logger.debug("Handler:finish.");
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void OnBtnCancel(View view) {
        logger.debug("Click button to cancel.");
        closeDialog(false);
        // closeDialog runs first, so polling stops before the entries are removed on the worker
        // thread.
        detachPresenter();
    }

    // 取消时断开连接
    private void detachPresenter() {
        Runnable detach = new Runnable() {
            @Override
            public void run() {
                if (path != null) {
                    if (AppComponent.dcmConnections.containsKey(path)) {
                        AppComponent.dcmConnections.get(path).disconnect();
                        AppComponent.dcmConnections.remove(path);
                    }
                    if (AppComponent.dcmLoadProgress.containsKey(path)) {
                        AppComponent.dcmLoadProgress.remove(path);
                    }
                }
            }
        };
        new Thread(detach).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back only closes; unlike Cancel it leaves the connection and progress entry in
            // place.
            closeDialog(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());
            if (intent.getAction().equals("action_dcm_timeout")) {
                handleTimeout();
            }
        }
    };

    public void handleTimeout() {
        if (path != null) {
            if (AppComponent.dcmConnections.containsKey(path)) {
                AppComponent.dcmConnections.get(path).disconnect();
                AppComponent.dcmConnections.remove(path);
                // The progress entry is removed only when a connection for path was found.
                if (AppComponent.dcmLoadProgress.containsKey(path)) {
                    AppComponent.dcmLoadProgress.remove(path);
                }
            }
        }
        closeDialog(true);
    }

    public void closeDialog(boolean isAgain) {
        // Only handleTimeout passes true; IS_AGAIN is written into the same "data" bundle and
        // returned with RESULT_OK.
        if (isAgain) {
            Intent intent = getIntent();
            Bundle data = intent.getBundleExtra("data");
            data.putBoolean("IS_AGAIN", isAgain);
            intent.putExtra("data", data);
            setResult(RESULT_OK, getIntent());
        }
        finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        // Both steps end the polling thread's sends: the loop exits, and a pass still running
        // finds no handler.
        running = false;
        progressHandler = null;
    }
}
