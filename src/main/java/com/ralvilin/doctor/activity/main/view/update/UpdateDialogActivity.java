/*
 * Shows an update prompt whose text, forced-update flag, downloaded-APK flag and version number
 * arrive in the "data" bundle of the starting intent and are read in onCreate. The cancel button
 * either ends the whole app (forced update) or stores the current update info under "UPDATE_INFO"
 * in the "user_info" preferences and closes. The ok button broadcasts an install action when a
 * matching APK file exists and an update action otherwise. The static isShowing flag is true from
 * onCreate to onDestroy, the back key is always swallowed, and on a forced update touches skip
 * default handling.
 */
package com.ralvilin.doctor.activity.main.view.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.me.setting.SettingActivity;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Show update message.
 */
public class UpdateDialogActivity extends BaseActivity {
    public static boolean isShowing = false;
    /**
     * Static, so it is shared by every instance and overwritten from "IS_EXISTS" on each onCreate;
     * OnBtnOk requires it and a real file on disk before sending the install broadcast.
     */
    public static boolean exists = false;
    private static Logger logger = LoggerFactory.getLogger(UpdateDialogActivity.class);
    private SharedPreferences userInfoPrefs;
    private TextView contentText;
    private Button cancelButton;
    private Button okButton;

    /**
     * Forced-update flag: it sets the cancel label, makes cancel exit the app, keeps the dialog
     * open after ok, and blocks default touch handling.
     */
    private boolean mustUpdate;
    private String content;
    private int versionCode;

    /**
     * In forced mode it broadcasts "action_login_view_finish" and then exits through
     * ActivityManager, so the app cannot be used without updating; otherwise it saves the update
     * info and closes only this dialog.
     */
    public void OnBtnCancel(View view) {
        logger.debug("Click button to cancel.");
        if (mustUpdate) {
            sendBroadcast(new Intent("action_login_view_finish"));
            ActivityManager.getInstance().exit();
        } else {
            SharedPreferences.Editor editor = userInfoPrefs.edit();
            // Appending "" turns whatever getUpdateInfo returns into a string before it is stored.
            editor.putString("UPDATE_INFO", Utils2.getUpdateInfo(UpdateDialogActivity.this) + "");
            editor.apply();
            finish();
        }
    }

    /**
     * The expected APK name is built from versionCode, e.g. version 42 gives
     * "ml_home_release_42.apk"; if the stored APP_LOCAL_PATH contains that name, the stored full
     * path is used, otherwise the bare name is resolved as a relative File.
     */
    public void OnBtnOk(View view) {
        logger.debug("Click button to ok.");
        String filename = userInfoPrefs.getString("APP_LOCAL_PATH", "");

        String appname = "ml_home_release_" + versionCode + ".apk";
        logger.debug("App laster path name is {}.", appname);
        if (filename.contains(appname)) {
            appname = filename;
        }
        File apkfile = new File(appname);
        if (exists && apkfile.exists()) {
            sendBroadcast(new Intent(BroadcastActions.ACTION_INSTALL_APP));
        } else {
            // When no matching APK is found, the update broadcast is sent only while
            // SessionManager.doctorVerified is false.
            if (!SessionManager.doctorVerified) {
                sendBroadcast(new Intent(BroadcastActions.ACTION_UPDATE_APP));
            }
        }
        // A forced-update dialog stays open after ok, so the user cannot go on past it.
        if (!mustUpdate) {
            finish();
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_update;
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

    /**
     * Every close, from either button, clears SettingActivity.logoutInProgress and plays the same
     * menu animations used on entry.
     */
    @Override
    public void finish() {
        super.finish();
        SettingActivity.logoutInProgress = false;
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

        isShowing = true;
        // All fields and views are set only when the bundle is present; the text falls back to
        // txt_update_log and the version to 0.
        Bundle arg = this.getIntent().getBundleExtra("data");
        if (arg != null) {
            this.mustUpdate = arg.getBoolean("IS_MUST", false);
            exists = arg.getBoolean("IS_EXISTS", false);
            content = arg.getString("content", getString(R.string.txt_update_log));
            versionCode = arg.getInt("VERSION", 0);
            contentText = (TextView) findViewById(R.id.txtContent);
            cancelButton = (Button) findViewById(R.id.btnCancel);
            okButton = (Button) findViewById(R.id.btnOk);
            contentText.setText(content);
            // ScrollingMovementMethod lets a long update log scroll inside the TextView.
            contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
            if (mustUpdate) {
                cancelButton.setText(getString(R.string.btn_exit));
            } else {
                cancelButton.setText(getString(R.string.btn_ignore_this));
            }
            userInfoPrefs = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isShowing = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed in both modes, so only the two buttons can close the dialog.
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In forced mode it returns false without calling the superclass, so an outside touch
        // cannot close a dialog-style window.
        return mustUpdate ? false : super.onTouchEvent(event);
    }


}
