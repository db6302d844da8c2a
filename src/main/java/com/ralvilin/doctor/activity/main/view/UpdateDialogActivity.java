/*
 * Shows an update prompt and starts installing or downloading a new APK through broadcasts.
 * onCreate reads the update flags, release notes and version from the data bundle. A forced update
 * hides close and cancel, ignores touches and makes cancel exit the app; the back key is swallowed
 * in every case. The static isShowing flag is true from onCreate to onDestroy, and finish clears
 * SettingActivity's own showing flag. OK chooses install when a matching APK file exists and a
 * download otherwise.
 */
package com.ralvilin.doctor.activity.main.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.me.setting.SettingActivity;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.ctrl.BottomScrollView;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SpUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APP版本更新对话框
 */
public class UpdateDialogActivity extends BaseActivity {
    /**
     * Static, so shared by every instance; set in onCreate and cleared in onDestroy.
     */
    public static boolean isShowing = false;
    /**
     * Static; overwritten from the bundle on each opening and left as it was when the intent has
     * no bundle.
     */
    public static boolean apkExists = false;
    @BindView(R.id.dialog_update_close)
    View mClose;
    @BindView(R.id.dialog_update_cancel)
    Button mCancel;
    @BindView(R.id.dialog_update_info)
    TextView mInfo;
    @BindView(R.id.dialog_update_info_container)
    BottomScrollView mInfoContainer;
    @BindView(R.id.dialog_update_info_bg)
    View mInfoBg;
    @BindView(R.id.dialog_update_code_name)
    TextView mCodeName;
    @BindView(R.id.dialog_update_ok)
    Button mOk;
    private static Logger logger = LoggerFactory.getLogger(UpdateDialogActivity.class);
    @Override
    protected int getLayoutId() {
        return R.layout.ml_dialog_update;
    }

    /**
     * False unless the bundle says otherwise, so a missing bundle gives a dismissible dialog with
     * the layout's default text.
     */
    private boolean mustUpdate;
    private String content;
    private int version;

    @OnClick({R.id.dialog_update_ok, R.id.dialog_update_cancel, R.id.dialog_update_close})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.dialog_update_ok:
                OnBtnOk(view);
                break;
            case R.id.dialog_update_close:
            case R.id.dialog_update_cancel:
                OnBtnCancel(view);
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        SettingActivity.isUpdateDialogShowing = false;
        // Called after super.finish so the closing animation replaces the default one.
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        UpdateDialogActivity.isShowing = true;
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("data");
        if (bundle != null) {
            mustUpdate = bundle.getBoolean("IS_MUST", false);
            apkExists = bundle.getBoolean("IS_EXISTS", false);
            // Falls back to the default update log text when the bundle has no content key.
            content = bundle.getString("content", getString(R.string.txt_update_log));
            version = bundle.getInt("VERSION", 0);
            mInfo.setText(content);
            mInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
            if (mustUpdate) {
                mClose.setVisibility(View.GONE);
                mCancel.setVisibility(View.GONE);
            } else {
                mClose.setVisibility(View.VISIBLE);
                mCancel.setVisibility(View.VISIBLE);
            }
        }
        // Runs once after the first layout because the listener removes itself; the fade view
        // stays visible only if the notes can still scroll down.
        mInfoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mInfoContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                boolean unBottom = mInfoContainer.canScrollVertically(1);
                mInfoBg.setVisibility(unBottom ? View.VISIBLE : View.GONE);
            }
        });
        mInfoContainer.setOnScrollToBottomListener(new BottomScrollView.OnScrollToBottomListener() {
            @Override
            public void onScrollToBottom(boolean isBottom) {
                // Hides the fade hint once the notes reach the bottom and shows it again when
                // scrolled back up.
                mInfoBg.setVisibility(isBottom ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UpdateDialogActivity.isShowing = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed, so the dialog closes only through its buttons.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mustUpdate) return false;
        return super.onTouchEvent(event);
    }

    public void OnBtnCancel(View view) {
        logger.debug("Click button to cancel.");
        if (mustUpdate) {
            // A declined forced update closes the login screen and every activity tracked by the
            // activity manager.
            sendBroadcast(new Intent("action_login_view_finish"));
            ActivityManager.getInstance().exit();
        } else {
            finish();
        }
    }

    public void OnBtnOk(View view) {
        logger.debug("Click button to ok.");
        String path = (String) SpUtils.get(this, "APP_LOCAL_PATH", "");
        // For version 12 this gives ml_home_release_12.apk; version is 0 when no bundle was
        // passed.
        String name = "ml_home_release_" + version + ".apk";
        logger.debug("App laster path name is {}.", name);
        // The stored path is used only if it contains the expected file name; otherwise the bare
        // name is checked as a relative path.
        String localPath = path.contains(name) ? path : name;
        File file = new File(localPath);
        if (apkExists && file.exists()) {
            Intent intent = new Intent(BroadcastActions.ACTION_INSTALL_APP);
            sendBroadcast(intent);
        } else if (!AppComponent.isDownloading) {
            Intent intent = new Intent(BroadcastActions.ACTION_UPDATE_APP);
            sendBroadcast(intent);
        }
        // A forced update keeps the dialog open after OK.
        if (!mustUpdate) {
            finish();
        }
    }
}
