/*
 * Lets the signed-in user set a login password: one button asks for an SMS code, and the other
 * posts that code with the new password. Each request runs on a new background thread through
 * HttpRequester and reports back by sending a "what" code to resultHandler on the main thread,
 * which shows a toast, starts the countdown, enables a button again or closes the screen.
 * countdownTick, posted through countdownHandler, relabels the code button once a second and then
 * enables it again. On failure, a message also goes to the inherited messageHandler.
 */
package com.ralvilin.doctor.activity.me.setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the login password from the settings: an SMS code is sent to the signed-in phone, then the
 * code and the new password are posted. On success the "has_password" preference that
 * SettingActivity reads is set and the screen closes. Unlike login's SettingPasswordActivity,
 * leaving it keeps the app data and the session.
 */
public class SetLoginPasswordActivity extends BaseActivity implements View.OnClickListener {

    private static Logger logger = LoggerFactory.getLogger(SetLoginPasswordActivity.class);

    private EditText codeInput;
    private Button getCodeButton;
    private EditText passInput;
    private Button settingButton;

    // 倒数计时时长
    private int countdownSeconds = 30;

    @Override
    protected int getLayoutId() {
        return R.layout.ml_setting_password;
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
        // Stops a pending tick so the countdown does not keep running once the views are released.
        countdownHandler.removeCallbacks(countdownTick);
        codeInput = null;
        getCodeButton = null;
        passInput = null;
        settingButton = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setActionBarTitle("设置登录密码");
        super.initBackButton();

        codeInput = (EditText) findViewById(R.id.edtCode);
        getCodeButton = (Button) findViewById(R.id.btnGetCode);
        getCodeButton.setOnClickListener(this);
        passInput = (EditText) findViewById(R.id.edtPass);
        settingButton = (Button) findViewById(R.id.btnSetting);
        settingButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGetCode:
                // Disabled at once so repeated taps do not send several codes; resultHandler
                // enables it again on failure (what 1), or countdownTick does when the countdown
                // ends.
                getCodeButton.setEnabled(false);
                sendAuthCode();
                break;
            case R.id.btnSetting:
                submitSetting();
                break;
            default:
                break;
        }
    }

    // 验证码倒数计时：每秒一次，到零时恢复按钮
    private Handler countdownHandler = new Handler();

    /**
     * The first run shows 30 and schedules the next run; after 1 is shown the counter is 0, so the
     * run a second later resets it to 30 and enables the button, about 30 seconds in all.
     */
    private Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            // releaseResources clears the views, so a tick that runs after that stops here.
            if (getCodeButton == null) {
                return;
            }
            if (countdownSeconds > 0) {
                getCodeButton.setText(countdownSeconds + "s后重新获取");
                countdownSeconds--;
                countdownHandler.postDelayed(this, 1000);
            } else {
                countdownSeconds = 30;
                getCodeButton.setEnabled(true);
                getCodeButton.setText("获取验证码");
            }
        }
    };

    // what 0: code sent, 1: code not sent, 2: password set, 3: password not set
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler was created with the activity on the main thread, so these cases may
            // touch the views that the worker threads must not.
            switch (msg.what) {
                case 0:
                    Toast.makeText(SetLoginPasswordActivity.this, "验证码已发送至" + SessionManager.username + ", 请查收", Toast.LENGTH_SHORT).show();
                    // The countdown starts only after the send is confirmed, and the button stays
                    // disabled throughout it.
                    countdownHandler.post(countdownTick);
                    break;
                case 1:
                    if (getCodeButton != null) {
                        getCodeButton.setEnabled(true);
                    }
                    break;
                case 2:
                    Toast.makeText(SetLoginPasswordActivity.this, "登录密码设置成功，下次可以该密码登录", Toast.LENGTH_SHORT).show();
                    // The has_password preference was already written on the worker thread before
                    // this message was sent.
                    finish();
                    break;
                case 3:
                    if (settingButton != null) {
                        settingButton.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void sendAuthCode() {
        logger.debug("Get code.");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                JSONObject httpResult = HttpRequester.requestJson(SetLoginPasswordActivity.this, "post",
                        "https://api.medapp.example/app/user/send-auth-code", new HashMap<String, String>(), messageHandler);
                // A null result is handled like a failed send: only the code button is enabled
                // again.
                if (httpResult == null) {
                    resultHandler.sendEmptyMessage(1);
                    return;
                }
                try {
                    int resultCode = httpResult.getInt("code");
                    logger.debug("Get code result code is {}.", resultCode);
                    // Only code 0 counts as sent; any other code or an unreadable body also sends
                    // a message to messageHandler and enables the button again.
                    if (resultCode == 0) {
                        resultHandler.sendEmptyMessage(0);
                    } else {
                        messageHandler.sendEmptyMessage(2007);
                        resultHandler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    logger.error("Get code JSON error.", e);
                    messageHandler.sendEmptyMessage(1002);
                    resultHandler.sendEmptyMessage(1);
                }
            }
        };
        new Thread(runnable).start();
    }

    private void submitSetting() {
        String authCode = codeInput.getText().toString();
        String password = passInput.getText().toString();

        // The blank checks ignore spaces, so "   " counts as empty.
        if (authCode.replace(" ", "").length() == 0) { // 验证码为空
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
        } else if (password.replace(" ", "").length() == 0) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
        } else if (password.length() < 6) {
            Toast.makeText(this, "请设置不少于6位密码", Toast.LENGTH_SHORT).show();
        } else {
            // Disabled for the request; resultHandler enables it again on what 3, while success
            // closes the screen.
            settingButton.setEnabled(false);
            requestSetPassword(authCode, password);
        }
    }

    private void requestSetPassword(final String authCode, final String password) {
        showProgressDialog(getString(R.string.load_tips_commit));
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authCode", authCode);
                params.put("password", password);
                JSONObject httpResult = HttpRequester.requestJson(SetLoginPasswordActivity.this, "post",
                        "https://api.medapp.example/app/user/standalone-password", params, messageHandler);
                // Dismissed right after the request returns, before the result is examined, so it
                // closes on every outcome.
                dismissProgressDialog();
                if (httpResult == null) {
                    resultHandler.sendEmptyMessage(3);
                    return;
                }
                try {
                    int resultCode = httpResult.getInt("code");
                    logger.debug("Setting password result code is {}.", resultCode);
                    if (resultCode == 0) {
                        // Written before the success message, so the flag is stored even if the
                        // screen is gone by the time the message is handled.
                        SessionManager.getSharedPrefs(SetLoginPasswordActivity.this).edit()
                                .putBoolean("has_password", true).apply();
                        resultHandler.sendEmptyMessage(2);
                    } else {
                        messageHandler.sendEmptyMessage(2007);
                        resultHandler.sendEmptyMessage(3);
                    }
                } catch (JSONException e) {
                    logger.error("Setting password JSON error.", e);
                    messageHandler.sendEmptyMessage(1002);
                    resultHandler.sendEmptyMessage(3);
                }
            }
        };
        new Thread(runnable).start();
    }
}
