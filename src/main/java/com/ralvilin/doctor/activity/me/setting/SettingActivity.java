/*
 * Drives a settings screen that shows and edits cache, notification, language, binding and
 * password options, and runs the confirm, report and logout sequence. Slow work, such as measuring
 * or deleting the ml_home folder on external storage and the HTTP calls to the settings, stats and
 * logout endpoints, runs on plain background threads. Those threads report back by sending empty
 * messages to Handlers created on the UI thread, so view updates happen there. Notification state
 * lives in static SessionManager flags shared with the rest of the app, and the cacheLoading and
 * notifyLoading pair decides which startup load closes the progress dialog. Confirmation dialogs
 * are started for result with request codes 80 (logout) and 81 (clear cache), and onActivityResult
 * continues only on RESULT_OK.
 */
package com.ralvilin.doctor.activity.me.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.me.util.FileSizeUtils;
import com.ralvilin.doctor.task.c.LanguageManager;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.wxapi.WXEntryActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance of the screen; it is set when the logout
     * confirmation opens, so repeated taps while it is set start no second dialog.
     */
    public static boolean logoutInProgress = false;
    public static boolean isUpdateDialogShowing = false;

    private static Logger logger = LoggerFactory.getLogger(SettingActivity.class);

    private LinearLayout languagesLayout, wxBandLayout;
    private TextView languageText;

    private RelativeLayout aboutLayout;
    private TextView cacheSizeText;
    private ToggleButton cacheToggle;
    private TextView cacheSubText;
    private TextView clearCacheText;
    /**
     * Readable size text of ml_home; it is written by the background size calculation, read on the
     * UI thread by cacheSizeHandler, and reset to 0B by clearCacheHandler.
     */
    private String cacheSize;

    private RelativeLayout updateLayout;
    private RelativeLayout notifyLayout;
    private ToggleButton notifyToggle;
    private TextView notifySubText;
    private Handler handler = new Handler();
    /**
     * Both flags are volatile because worker threads write them and other threads read them;
     * whichever startup load finishes while the other flag is already false dismisses the progress
     * dialog.
     */
    private volatile boolean cacheLoading = false;
    private volatile boolean notifyLoading = false;
    private Button logoutButton;

    private TextView bindText;
    /**
     * The two bound flags always hold the same value, copied from the wx_bind preference in
     * refreshState.
     */
    private boolean wxBound = false;
    private boolean passwordBound = false;
    private View loginPasswordNotSetView;
    private static String wxBindKey = "wx_bind";

    /**
     * Created without a Looper on the UI thread, so its messages are handled there. It shows the
     * first color with btn_bind text only when both bound flags are true, and the second color
     * with btn_unBind text otherwise.
     */
    private Handler bindStateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (wxBound && passwordBound) {
                bindText.setTextColor(0xff939393);
                bindText.setText(getString(R.string.btn_bind));
            } else {
                bindText.setTextColor(0xff53affe);
                bindText.setText(getString(R.string.btn_unBind));
            }
        }
    };

    /**
     * Overrides dispatchMessage, so this code runs for every message after the default dispatch.
     * It shows the computed size and closes the dialog unless the notification fetch is still
     * running. Exceptions are swallowed, for example when releaseResources has already nulled
     * cacheSizeText.
     */
    private Handler cacheSizeHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            try {
                cacheLoading = false;
                cacheSizeText.setText(cacheSize);
                if (!notifyLoading)
                    dismissProgressDialog();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Mirrors the shared flags onto the switch: it is checked and the subtitle shown only when
     * networkReady and updateChecking are both true. For example, true and false give an unchecked
     * switch and a hidden subtitle.
     */
    private Handler notifyHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            try {
                if (SessionManager.networkReady && SessionManager.updateChecking) {
                    notifyToggle.setChecked(true);
                    notifySubText.setVisibility(View.VISIBLE);
                } else {
                    notifyToggle.setChecked(false);
                    notifySubText.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }
    };

    /**
     * Runs on the UI thread after deletion, or directly when there was no folder to delete. It
     * reports success, shows 0B, recreates the ml_home root with mkdir when that path does not
     * exist, and logs whether this worked.
     */
    private Handler clearCacheHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            Toast.makeText(SettingActivity.this, getString(R.string.tips_clear_cache), Toast.LENGTH_SHORT).show();
            cacheSize = "0B";
            cacheSizeText.setText(cacheSize);
            String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/ml_home/";
            File file = new File(path);

            boolean result = true;
            if (!file.exists()) {
                logger.debug("Create root: {}.", path);
                result = file.mkdir();
            }

            logger.debug("Operation result: {}.", result);
        }
    };

    /**
     * Sends the session begin and end timestamps and device details to the stats endpoint on a new
     * thread. Only a code of 0 moves on, through logoutHandler, which brings control back to the
     * UI thread before logout() starts its own request. Any other code or a parse error closes the
     * progress dialog, and a null response ends the thread with nothing further done.
     */
    private void reportLoginEvents(final long beginTime, final long endTime, final Handler handler) {
        logger.debug("Report login events.");
        showProgressDialog(getString(R.string.load_tips_exit));
        Runnable r = new Runnable() {
            public void run() {
                final Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("loginTime", String.valueOf(beginTime));
                parameters.put("logoutTime", String.valueOf(endTime));
                parameters.put("deviceModel", Build.MODEL);
                parameters.put("deviceId", SessionManager.deviceId);
                // Joins model and OS release with an underscore; for example, model X1 on release
                // 9 gives X1_9.
                parameters.put("device", Build.MODEL + "_" + Build.VERSION.RELEASE);
                JSONObject object = HttpRequester.requestJson(
                        SettingActivity.this,
                        "post",
                        "https://doctor.example/app/stat/app-status",
                        parameters,
                        handler);

                if (object != null) {
                    try {
                        int code = object.getInt("code");
                        logger.debug("Report login events code is {}.", code);
                        if (code == 0) {
                            logoutHandler.sendEmptyMessage(0);
                        } else {
                            dismissProgressDialog();
                        }
                    } catch (Exception e) {
                        logger.error("Exception", e);
                        dismissProgressDialog();
                    }
                }
            }
        };

        Thread thread = new Thread(r);
        thread.start();
    }

    // calculate size of cache
    private void loadCacheSize(File file) {
        // Runs on the worker thread started by startCacheSizeCalc. If getFileSize throws,
        // cacheSize keeps its earlier value, which is null on the first load, but the handler
        // message is still sent so the loading state ends.
        try {
            cacheSize = FileSizeUtils.getFileSize(file);
        } catch (Exception e) {
        }

        cacheSizeHandler.sendEmptyMessage(0);
    }

    // update notify setting
    private void updateNotifySetting(final boolean enabled) {
        // enabled is sent as the text true or false for both push options. On code 0 the shared
        // flags take the new value and pendingLogout is set. On a non-zero code or bad JSON the
        // flags stay as they were, so notifyHandler sets the switch back to the stored state. A
        // null response skips both branches.
        logger.debug("Update notify setting.");
        showProgressDialog(getString(R.string.load_tips_setup));
        Runnable r = new Runnable() {
            public void run() {
                final Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("pushNewConsultation", enabled + "");
                parameters.put("pushUnprocessedConsultation", enabled + "");
                JSONObject object = HttpRequester.requestJson(
                        SettingActivity.this,
                        "post",
                        "https://doctor.example/app/user/setting",
                        parameters,
                        messageHandler);

                if (object != null) {
                    try {
                        int code = object.getInt("code");
                        logger.debug("Update notify setting code is {}.", code);
                        if (code == 0) {
                            // Both shared flags take the single toggle value, because the request
                            // set both push options together.
                            SessionManager.networkReady = enabled;
                            SessionManager.updateChecking = enabled;
                            dismissProgressDialog();
                            SessionManager.pendingLogout = true;
                            notifyHandler.sendEmptyMessage(0);
                        } else {
                            messageHandler.sendEmptyMessage(2007);
                            notifyHandler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        messageHandler.sendEmptyMessage(1002);
                        notifyHandler.sendEmptyMessage(0);
                    }
                }
            }
        };

        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Deletion runs off the UI thread; clearCacheHandler then updates the views on the UI thread
     * once deleteRecursively returns.
     */
    private void clearCache(final File file) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                deleteRecursively(file);
                clearCacheHandler.sendEmptyMessage(0);
            }
        };

        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Files are deleted at once, while directories are emptied depth-first and then only scheduled
     * with deleteOnExit. The contains check keeps the ml_home root itself. For the root, getPath
     * has no trailing slash, so it is a substring of the built root path and is skipped. A
     * subfolder such as ml_home/img is not contained in that path, so it is scheduled.
     */
    private void deleteRecursively(File file) {
        if (!file.exists())
            return;

        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] childs = file.listFiles();
            // listFiles returns null when the directory cannot be listed, and that case is handled
            // like an empty directory.
            if (childs == null || childs.length == 0) {
                StringBuffer sb = new StringBuffer();
                sb.append(Environment.getExternalStorageDirectory().getAbsolutePath())
                        .append("/ml_home/");
                if (!sb.toString().contains(file.getPath()))
                    file.deleteOnExit();
                return;
            }

            for (File f : childs) {
                deleteRecursively(f);
            }

            StringBuffer sb = new StringBuffer();
            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .append("/ml_home/");
            if (!sb.toString().contains(file.getPath()))
                file.deleteOnExit();
        }
    }

    /**
     * Called at the end of onCreate and again from every onResume, so changes made in the
     * language, binding or password screens show when the user returns.
     */
    private void refreshState() {
        if (SessionManager.getSharedPrefs(this).getBoolean(wxBindKey, false)) {
            wxBound = true;
            passwordBound = true;
        } else {
            wxBound = false;
            passwordBound = false;
        }

        boolean isSetPassword = SessionManager.getSharedPrefs(this).getBoolean("has_password", false);
        // INVISIBLE rather than GONE keeps the hint's layout space when a password has been set.
        loginPasswordNotSetView.setVisibility(isSetPassword ? View.INVISIBLE : View.VISIBLE);

        bindStateHandler.sendEmptyMessage(0);

        String lang = LanguageManager.getInstance().getLanguage(this);
        // Any language value other than auto, zh or en leaves the label text unchanged.
        switch (lang) {
            case "auto": {
                languageText.setText(getString(R.string.txt_auto));
                break;
            }
            case "zh": {
                languageText.setText(getString(R.string.txt_chinese));
                break;
            }
            case "en": {
                languageText.setText(getString(R.string.txt_english));
                break;
            }
            default:
                break;
        }
    }

    /**
     * The worker marks cacheLoading before measuring, and cacheSizeHandler clears it once the size
     * has been shown.
     */
    private void startCacheSizeCalc() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/ml_home/";
        final File file = new File(path);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                cacheLoading = true;
                loadCacheSize(file);
            }
        };

        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Returns early unless checkStatus is PASS_CHECK, leaving notifyLoading false, so the cache
     * handler alone closes the startup dialog. On success the two push booleans from
     * data.setting.push are copied into the shared flags. pendingLogout is then set, so later
     * onCreate calls reuse those flags instead of fetching again.
     */
    private void fetchNotifySetting() {
        String status = SessionManager.checkStatus;
        if (!("PASS_CHECK".equals(status))) {
            return;
        }

        logger.debug("Get notify setting.");
        notifyLoading = true;
        Runnable r = new Runnable() {
            public void run() {
                final Map<String, String> parameters = new HashMap<String, String>();
                JSONObject object = HttpRequester.requestJson(
                        SettingActivity.this,
                        "get",
                        "https://doctor.example/app/user/setting",
                        parameters,
                        messageHandler);

                if (object != null) {
                    try {
                        int code = object.getInt("code");
                        logger.debug("Get notify setting code is {}.", code);
                        if (code == 0) {
                            JSONObject data = object.getJSONObject("data");
                            JSONObject setting = data.getJSONObject("setting");
                            JSONObject push = setting.getJSONObject("push");
                            // optBoolean gives false when a key is missing, so an absent option
                            // shows as switched off.
                            SessionManager.networkReady = push.optBoolean("newConsultation");
                            SessionManager.updateChecking = push.optBoolean("unprocessedConsultation");
                            notifyLoading = false;
                            if (!(cacheLoading))
                                dismissProgressDialog();
                            SessionManager.pendingLogout = true;
                            notifyHandler.sendEmptyMessage(0);
                        } else {
                            messageHandler.sendEmptyMessage(2007);
                            notifyLoading = false;
                        }
                    } catch (JSONException e) {
                        messageHandler.sendEmptyMessage(1002);
                        notifyLoading = false;
                    }
                }
            }
        };

        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Runs logout on the UI thread after reportLoginEvents has succeeded on its worker thread.
     */
    private Handler logoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            logout();
        }
    };

    /**
     * Posts to the logout endpoint on a new thread. On code 0 it closes the dialog and sends the
     * ACTION_EXIT broadcast; non-zero codes and parse failures go to messageHandler instead.
     */
    private void logout() {
        //notify server to exit
        Runnable runnable = new Runnable() {
            public void run() {
                final Map<String, String> parameters = new HashMap<String, String>();
                JSONObject object = HttpRequester.requestJson(
                        SettingActivity.this,
                        "post",
                        "https://doctor.example/app/logout",
                        parameters,
                        messageHandler);

                if (object != null) {
                    try {
                        int code = object.getInt("code");
                        logger.debug("Exit result code is {}.", code);
                        if (code == 0) {
                            dismissProgressDialog();
                            // send exit broadcast
                            Intent intent = new Intent(BroadcastActions.ACTION_EXIT);
                            sendBroadcast(intent);
                        } else
                            messageHandler.sendEmptyMessage(2007);
                    } catch (Exception e) {
                        messageHandler.sendEmptyMessage(1002);
                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_me_setting;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Drops view references and empties the three container layouts. Handlers that later touch the
     * nulled views then reach their try/catch blocks, as in cacheSizeHandler and notifyHandler.
     */
    @Override
    protected void releaseResources() {
        logger.debug("Clear UI.");
        if (aboutLayout != null) {
            aboutLayout.removeAllViews();
            aboutLayout = null;
        }

        cacheSizeText = null;
        if (updateLayout != null) {
            updateLayout.removeAllViews();
            updateLayout = null;
        }

        if (notifyLayout != null) {
            notifyLayout.removeAllViews();
            notifyLayout = null;
        }

        logoutButton = null;
        notifyToggle = null;
        if (handler != null) {
            handler = null;
        }

        notifySubText = null;
        clearCacheText = null;
        cacheToggle = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed confirmations end here, so neither logout nor cache clearing runs.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case 80: {
                try {
                    // end_time is stored first and then read back, so endTime equals the value
                    // just written. begin_time falls back to 0 when it was never stored.
                    SessionManager
                            .getSharedPrefs(SettingActivity.this)
                            .edit()
                            .putLong("end_time", System.currentTimeMillis())
                            .apply();

                    long beginTime = SessionManager.getSharedPrefs(SettingActivity.this).getLong("begin_time", 0);
                    long endTime = SessionManager.getSharedPrefs(SettingActivity.this).getLong("end_time", 0);
                    logger.debug("Begin and end time is {} and {}.", beginTime, endTime);
                    reportLoginEvents(beginTime, endTime, messageHandler);
                } catch (Exception e) {
                    logger.error("Exception", e);
                }

                break;
            }
            case 81: {
                logger.debug("Clear cache.");
                String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/ml_home/";
                File file = new File(path);
                // A missing ml_home, or a path that is a plain file, skips deletion and goes
                // straight to the handler. The handler reports success and creates the folder only
                // when the path does not exist.
                if (file == null || !file.exists() || !file.isDirectory()) {
                    clearCacheHandler.sendEmptyMessage(0);
                } else
                    clearCache(file);

                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();
        super.setActionBarTitle(getString(R.string.title_setting));

        // This dialog stays up until the cache size and notification loads have both finished;
        // whichever completes last dismisses it.
        showProgressDialog(getString(R.string.load_tips_loading));
        languagesLayout = (LinearLayout) findViewById(R.id.llLanguages);
        languagesLayout.setOnClickListener(this);
        languageText = (TextView) findViewById(R.id.txtLanguage);

        aboutLayout = (RelativeLayout) findViewById(R.id.rlAbout);
        aboutLayout.setOnClickListener(this);

        cacheSizeText = (TextView) findViewById(R.id.txtCacheSize);
        startCacheSizeCalc();
        cacheToggle = (ToggleButton) findViewById(R.id.tglCache);
        cacheToggle.setOnClickListener(this);
        cacheSubText = (TextView) findViewById(R.id.subCache);
        // IS_CACHE defaults to false, and in that case the switch is off and its subtitle is
        // shown.
        boolean cache = SessionManager.getSharedPrefs(SettingActivity.this).getBoolean("IS_CACHE", false);
        if (cache) {
            cacheToggle.setChecked(true);
            cacheSubText.setVisibility(View.GONE);
        } else {
            cacheToggle.setChecked(false);
            cacheSubText.setVisibility(View.VISIBLE);
        }

        clearCacheText = (TextView) findViewById(R.id.txtClear);
        clearCacheText.setOnClickListener(this);
        notifyLayout = (RelativeLayout) findViewById(R.id.rlNotify);
        notifyToggle = (ToggleButton) findViewById(R.id.tglBtnNotify);
        notifyToggle.setOnClickListener(this);
        notifySubText = (TextView) findViewById(R.id.subNotify);
        updateLayout = (RelativeLayout) findViewById(R.id.rlUpdate);
        updateLayout.setOnClickListener(this);
        logoutButton = (Button) findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(this);

        // pendingLogout is set after a successful fetch or update. Once it is true, the screen
        // renders the shared flags with no network call.
        if (!(SessionManager.pendingLogout))
            fetchNotifySetting();
        else
            notifyHandler.sendEmptyMessage(0);

        wxBandLayout = (LinearLayout) findViewById(R.id.llWxBand);
        wxBandLayout.setOnClickListener(this);
        // The binding row is hidden for the ucom and xxy app tags.
        if ("ucom".equals(SessionManager.getAppTag()) || "xxy".equals(SessionManager.getAppTag()))
            wxBandLayout.setVisibility(View.GONE);
        bindText = (TextView) findViewById(R.id.txtBind);
        loginPasswordNotSetView = findViewById(R.id.setting_set_login_password_not_set);
        findViewById(R.id.setting_set_login_password).setOnClickListener(this);

        refreshState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen, so binding, password and language changes made
        // elsewhere are picked up.
        refreshState();
    }

    @Override
    public synchronized void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtClear: {
                // clear cache
                logger.debug("Click cache manager.");
                // Request code 81 sends the confirmation result to the clear-cache branch of
                // onActivityResult.
                startActivityForResult(new Intent(this, ClearCacheDialogActivity.class), 81);
                break;
            }
            case R.id.rlUpdate: {
                // update application
                logger.debug("Click update application.");
                // Version checking is left to whatever receives ACTION_CHECK_VERSION, and nothing
                // here waits for a reply.
                Intent intent = new Intent(BroadcastActions.ACTION_CHECK_VERSION);
                sendBroadcast(intent);
                break;
            }
            case R.id.rlAbout: {
                // about
                logger.debug("Click about.");
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btnLogout: {
                // exit
                logger.debug("Click exit login.");
                if (!logoutInProgress) {
                    logoutInProgress = true;
                    // Request code 80 sends the confirmation result to the logout branch of
                    // onActivityResult.
                    startActivityForResult(new Intent(this, LogoutDialogActivity.class), 80);
                }
                break;
            }
            case R.id.tglBtnNotify: {
                // The toggle has already flipped when the click arrives, so isChecked is the
                // requested new state. The server response then decides whether notifyHandler
                // keeps it or sets it back.
                boolean isChecked = notifyToggle.isChecked();
                logger.debug("Click notify.Status is {}.", isChecked);
                updateNotifySetting(isChecked);
                break;
            }
            case R.id.tglCache: {
                // Unlike notifications, this switch is saved only to the local IS_CACHE
                // preference, with no request.
                boolean cache = cacheToggle.isChecked();
                SessionManager.getSharedPrefs(SettingActivity.this).edit()
                        .putBoolean("IS_CACHE", cache).apply();
                if (cache) {
                    cacheSubText.setVisibility(View.GONE);
                } else {
                    cacheSubText.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.llLanguages: {
                startActivity(new Intent(this, LanguagesActivity.class));
                break;
            }
            case R.id.llWxBand: {
                String status = SessionManager.checkStatus;
                // Both account rows require a checkStatus of PASS_CHECK. Otherwise a long toast is
                // shown and the click returns without opening a screen.
                if (!("PASS_CHECK".equals(status))) {
                    Toast.makeText(this, getString(R.string.tips_check_info), Toast.LENGTH_LONG).show();
                    return;
                }

                startActivity(new Intent(SettingActivity.this, WXEntryActivity.class));
                break;
            }
            case R.id.setting_set_login_password: {
                String status = SessionManager.checkStatus;
                if (!("PASS_CHECK".equals(status))) {
                    Toast.makeText(this, getString(R.string.tips_check_info), Toast.LENGTH_LONG).show();
                    return;
                }
                boolean isSetPassword =
                        SessionManager.getSharedPrefs(this).getBoolean("has_password", false);
                // The has_password preference, the same one refreshState uses for the hint,
                // chooses between the two password screens.
                if (isSetPassword) {
                    startActivity(new Intent(SettingActivity.this, InputPwdDialogActivity.class));
                } else {
                    startActivity(new Intent(SettingActivity.this, SetLoginPasswordActivity.class));
                }
                break;
            }
        }
    }
}
