/*
 * Screen where the user sets a standalone password using an SMS verification code. On creation it
 * requests a code on a worker thread and starts a one-second timer that drives a countdown on the
 * get-code button. Both network calls run on new threads and report back through Handler messages,
 * so most view changes happen on the main thread. The submit button stays disabled until both
 * fields hold non-space text. A successful set marks passwordSet, opens the main screen and
 * finishes; if the activity is destroyed before that flag is set, or an exit broadcast arrives,
 * app data is cleared.
 */
package com.ralvilin.doctor.activity.login.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.main.view.MlMainActivity;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingPasswordActivity extends BaseActivity implements View.OnClickListener{

    private LinearLayout codeLayout;
    private EditText codeInput;
    private Button getCodeButton;
    private LinearLayout passLayout;
    private EditText passInput;
    private Button settingButton;

    // 短信验证码倒数计时器
    private Timer countdownTimer;
    // 倒数计时时长
    private int countdownSeconds = 30;
    // 倒数计时是否手动停止
    private boolean countdownStopped = false;
    /**
     * Set on the password request thread only when the server returns code 0; onDestroy reads it
     * to decide whether to clear app data.
     */
    private boolean passwordSet = false;

    private static Logger LOG = LoggerFactory.getLogger(SettingPasswordActivity.class);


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
        return LOG;
    }

    /**
     * Cancels the timer and nulls views and handlers; countdownTask checks countdownHandler for
     * null, so a tick that runs after this point posts nothing.
     */
    @Override
    protected void releaseResources() {
        if (codeLayout != null) {
            codeLayout.removeAllViews();
            codeLayout = null;
        }
        codeInput = null;
        getCodeButton = null;
        if (passLayout != null) {
            passLayout.removeAllViews();
            passLayout = null;
        }
        passInput = null;
        settingButton = null;
        if(countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTask = null;
        countdownHandler = null;
        codeResultHandler = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setActionBarTitle("设置独立密码");
        super.initBackButton();

        codeLayout = (LinearLayout) findViewById(R.id.llCode);
        codeInput = (EditText) findViewById(R.id.edtCode);
        // Gives the whole row a blue border while the field has focus and restores the plain
        // background when focus leaves.
        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    codeLayout.setBackground(ContextCompat.getDrawable(SettingPasswordActivity.this, R.drawable.white_border_blue_shape));
                }else{
                    codeLayout.setBackground(ContextCompat.getDrawable(SettingPasswordActivity.this, R.drawable.white_shape));
                }
            }
        });
        // Every edit re-evaluates whether submit may be enabled; the password field below does the
        // same.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshButtonStates();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        getCodeButton = (Button) findViewById(R.id.btnGetCode);
        getCodeButton.setOnClickListener(this);
        passLayout = (LinearLayout) findViewById(R.id.llPass);
        passInput = (EditText) findViewById(R.id.edtPass);
        passInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    passLayout.setBackground(ContextCompat.getDrawable(SettingPasswordActivity.this, R.drawable.white_border_blue_shape));
                }else{
                    passLayout.setBackground(ContextCompat.getDrawable(SettingPasswordActivity.this, R.drawable.white_shape));
                }
            }
        });
        passInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshButtonStates();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        settingButton = (Button) findViewById(R.id.btnSetting);
        settingButton.setOnClickListener(this);


        // A daemon timer, so its thread does not keep the process alive; the first tick comes
        // after one second, then one every second, on the timer thread rather than the main
        // thread.
        countdownTimer = new Timer(true);
        countdownTimer.schedule(countdownTask, 1000, 1000);  // 定时器, 每一秒执行一次

        // countdownStopped starts false, so the countdown begins at the first tick whatever the
        // request's outcome; a failed request stops it again through codeResultHandler.
        requestCode();

        // true disables the button (the naming is inverted), which fits here because both fields
        // are still empty.
        setSettingEnabled(true);

        IntentFilter pushFilter = new IntentFilter();
        pushFilter.addAction(BroadcastActions.ACTION_EXIT);
        // Unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(logoutReceiver, pushFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any destruction before a successful set, including leaving with the back button, clears
        // app data.
        if(!passwordSet) Utils2.clearAppData(this);
        unregisterReceiver(logoutReceiver);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumed reach here, so tapping empty space hides the
        // keyboard.
        Utils2.hideKeyboard(this);

        return super.onTouchEvent(event);
    }

    // 验证码倒数计时器操作
    private Handler countdownHandler = new Handler(){
        // Created during field initialisation, so it runs on the main thread. With
        // countdownSeconds at 30 the first tick shows "30s后重新获取" and leaves 29; after "1s" the
        // value is 0, the next tick sends 0x01, and the button is re-enabled about 31 seconds
        // after the start. Exceptions are swallowed, e.g. setText on a button nulled by
        // releaseResources.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                if (msg.what == 0x00) { // 倒数中
                    // true keeps the button disabled while counting down.
                    setGetCodeEnabled(true);
                    getCodeButton.setText(countdownSeconds + "s后重新获取");
                    countdownSeconds--;
                } else { // 时间到 重置验证码按钮
                    setGetCodeEnabled(false);
                    // Only this branch restores 30; a stop caused by codeResultHandler leaves the
                    // remaining count for the next run.
                    countdownSeconds = 30;
                }
            }catch (Exception e){
            }
        }
    };

    // 验证码倒数计时器
    private TimerTask countdownTask = new TimerTask() {
        // Reads countdownSeconds and countdownStopped, which other threads write, and only posts
        // messages so that views are touched on the main thread.
        @Override
        public void run() {
            // 如果倒数计时手动开启
            if (countdownHandler != null && !countdownStopped) {
                // 如果倒数计时时间不为零
                if (countdownSeconds > 0) {
                    // 消息码 0x00
                    countdownHandler.sendEmptyMessage(0x00);
                    // 消息码 0x01
                } else {
                    // Sent on every tick once the count reaches zero until the handler sets
                    // countdownStopped.
                    countdownHandler.sendEmptyMessage(0x01);
                }
            }
        }
    };

    // 接收广播
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.debug("On receive.Action is {}.", intent.getAction());

            if (intent.getAction().equals(BroadcastActions.ACTION_EXIT)) {
                SettingPasswordActivity.this.finish();

                // Finishes every activity ActivityManager tracks, then starts login in a new task
                // and clears app data.
                ActivityManager.getInstance().finishAllActivities();
                Intent activityIntent = new Intent(context, LoginActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(activityIntent);
                Utils2.clearAppData(context);
            }
        }
    };

    // 发送Toast活动操作
    private Handler toastHandler = new Handler(){
        // what 0 reports the code sent to SessionManager.username, 1 reports the password set; any
        // other value is ignored.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                Toast.makeText(SettingPasswordActivity.this, "验证码已发送至" + SessionManager.username + ", 请查收", Toast.LENGTH_SHORT).show();
            }else if(msg.what == 1){
                Toast.makeText(SettingPasswordActivity.this, "独立密码设置成功，下次请以该密码登录", Toast.LENGTH_SHORT).show();
            }
        }
    };
    // 获取验证码请求活动操作
    private Handler codeResultHandler = new Handler(){
        // 0 keeps the get-code button disabled; any other value stops the countdown and re-enables
        // it so the user can ask again. Only 1 is sent in this file.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                if (msg.what == 0) { // 请求成功
                    setGetCodeEnabled(true);
                }else{
                    setGetCodeEnabled(false);
                }
            }catch (Exception e){

            }
        }
    };
    // 设置请求活动操作
    private Handler settingResultHandler = new Handler(){
        // 0 would disable submit; any other value recomputes its state from the fields so the user
        // can resubmit. Only 1 is sent in this file.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                if (msg.what == 0) { // 请求成功
                    setSettingEnabled(true);
                }else{
                    refreshButtonStates();
                }
            }catch (Exception e){
            }
        }
    };

    // 请求设置密码
    private void requestSetPassword(final String authCode, final String password){
        // 显示进度条
        showProgressDialog("正在设置...");

        Runnable getHeadsRunnable = new Runnable() {
            @Override
            public void run() {
                // 填充请求参数
                Map<String,String> params = new HashMap<String,String>();
                params.put("authCode", authCode);
                params.put("password", password);

                // 发送请求
                final JSONObject httpResult = HttpRequester.requestJson(SettingPasswordActivity.this, "post",
                        "https://api.medapp.example/app/user/standalone-password", params, messageHandler);

                // A null result counts as a failure, and submit becomes available again.
                if (httpResult == null) {
                    settingResultHandler.sendEmptyMessage(1);
                    return;
                }

                try {
                    // 获取请求代码
                    final int resultCode = httpResult.getInt("code");
                    LOG.debug("Setting password result code is {}.", resultCode);

                    // 执行消息
                    if (resultCode == 0) { // 密码设置成功
                        toastHandler.sendEmptyMessage(1);
                        // Set before finish() so that onDestroy keeps the app data.
                        passwordSet = true;

                        SessionManager.getSharedPrefs(SettingPasswordActivity.this).edit()
                                .apply();

                        Intent intent = new Intent(SettingPasswordActivity.this, MlMainActivity.class);

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);

                        dismissProgressDialog();
                        finish();
                    }else{
                        // 提示出错信息
                        messageHandler.sendEmptyMessage(2007);
                        settingResultHandler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) { // JSON转换错误
                    LOG.error("Setting password JSON error.", e);
                    messageHandler.sendEmptyMessage(1002);
                    settingResultHandler.sendEmptyMessage(1);
                }
            }
        };
        // The progress dialog shown above is dismissed here only on the success branch.
        new Thread(getHeadsRunnable).start();

    }

    // 设置验证码获取按钮状态
    private void setGetCodeEnabled(boolean enabled){
        // true disables the button while a request is pending or counting down; false sets
        // countdownStopped, enables it and restores the label. The null check covers messages
        // handled after releaseResources.
        if (getCodeButton != null) {
            if (enabled) {
                getCodeButton.setEnabled(false);
            } else {
                countdownStopped = true;
                getCodeButton.setEnabled(true);
                getCodeButton.setText("获取验证码");
            }
        }
    }

    // 设置确认设置按钮状态
    private void setSettingEnabled(boolean enabled){
        // Inverted like setGetCodeEnabled: true disables submit, false enables it.
        if (settingButton != null) {
            if (enabled) {
                settingButton.setEnabled(false);
            } else {
                settingButton.setEnabled(true);
            }
        }
    }

    /**
     * 请求验证码
     */
    private void requestCode(){
        // Disabling first stops repeated taps from starting a second request while one is pending.
        LOG.debug("Get code.");
        try {
            setGetCodeEnabled(true);
            sendAuthCode();
        } catch (Exception e){

        }
    }

    // 发送验证码请求
    private void sendAuthCode(){
        // Sends an empty parameter map; on success clearing countdownStopped resumes the timer
        // from the current countdownSeconds, which is 30 after a finished run.
        Runnable sendCodeRunnable = new Runnable() {
            @Override
            public void run() {
                // 发送请求
                final JSONObject httpResult = HttpRequester.requestJson(SettingPasswordActivity.this, "post",
                        "https://api.medapp.example/app/user/send-auth-code", new HashMap<String, String>(), messageHandler);

                if (httpResult == null) {
                    codeResultHandler.sendEmptyMessage(1);
                    return;
                }

                try {
                    // 获取请求代码
                    final int resultCode = httpResult.getInt("code");
                    LOG.debug("Get code result code is {}.", resultCode);

                    if (resultCode == 0) { // 发送成功
                        countdownStopped = false;
                        toastHandler.sendEmptyMessage(0);
                    }else{
                        // 提示出错信息
                        messageHandler.sendEmptyMessage(2007);
                        codeResultHandler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) { // JSON转换错误
                    LOG.error("Get code JSON error.", e);
                    messageHandler.sendEmptyMessage(1002);
                    codeResultHandler.sendEmptyMessage(1);
                }
            }
        };
        new Thread(sendCodeRunnable).start();
    }

    // 更新按钮状态
    private void refreshButtonStates(){
        // Only plain spaces are stripped, so "  " counts as empty while "a b" counts as filled.
        String authCode = codeInput.getText().toString();
        String password = passInput.getText().toString();

        if(authCode.replace(" ","").length() == 0){ // 验证码为空
            setSettingEnabled(true);
        }else if(password.replace(" ","").length() == 0){
            setSettingEnabled(true);
        }else{
            setSettingEnabled(false);
        }
    }

    // 提交密码设置
    private void submitSetting(){
        LOG.debug("Setting password and login.");
        // The blank checks match refreshButtonStates, but the length rule counts raw characters
        // including spaces: "12345" (5) is rejected, " 12345" (6) is accepted.
        String authCode = codeInput.getText().toString();
        String password = passInput.getText().toString();

        if(authCode.replace(" ","").length() == 0){ // 验证码为空
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
        }else if(password.replace(" ","").length() == 0){
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
        }else if(password.length() < 6){
            Toast.makeText(this, "请设置不少于6位密码", Toast.LENGTH_SHORT).show();
        }else{
            LOG.debug("Commit password.");
            requestSetPassword(authCode, password);
        }
    }


    // 点按事件
    @Override
    public void onClick(View v) {
        // Views other than the two buttons are ignored.
        switch (v.getId()) {
            case R.id.btnGetCode: // 获取验证码
                requestCode();
                break;
            case R.id.btnSetting:
                submitSetting();
                break;
        }
    }
}
