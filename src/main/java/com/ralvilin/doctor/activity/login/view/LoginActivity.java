/*
 * Drives a login screen with two forms: one takes a phone number and a 4-character code, the other
 * a phone number and a password. Only one form is shown at a time, and the visibility of the code
 * form decides which fields getPhone, getPassword and updateSubmitState read; crossFadeViews swaps
 * the forms. Button taps go through onClick to a LoginPresenter, which calls the public methods
 * here to show the organization logo, the advert, the progress dialog and the resend countdown. A
 * broadcast receiver and EventBus string events let other code close the screen, force the
 * password form, open an error page or reapply the language.
 */
package com.ralvilin.doctor.activity.login.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.ErrorUrlActivity;
import com.ralvilin.doctor.activity.IndexUrlActivity;
import com.ralvilin.doctor.activity.NoTitlebarUrlActivity;
import com.ralvilin.doctor.activity.login.presenter.LoginPresenter;
import com.ralvilin.doctor.ctrl.LoadingDialog;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.task.c.LanguageManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.PermissionHelper;
import com.ralvilin.doctor.utils.SessionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    ImageView organizationImage;
    ImageView advertImage;
    private View advertSkipView;
    View advertContainer;
    EditText usernameEdit;
    EditText pwdPhoneEdit;

    private LinearLayout codePhoneContainer;
    private LinearLayout pwdPhoneContainer;
    private LinearLayout codeContainer;
    private LinearLayout pwdContainer;

    private EditText codeEdit;
    private EditText pwdEdit;
    private Button codeLoginButton;
    private Button pwdLoginButton;
    private Button authCodeButton;
    TextView errorTextView;

    private SharedPreferences prefs;

    private LoginPresenter loginPresenter;

    /**
     * Static flag set to true in onCreate and back to false in finish, so it can be read without a
     * reference to the activity.
     */
    public static boolean isActive = false;
    private LoadingDialog progressDialog;
    final static Logger logger = LoggerFactory.getLogger(LoginActivity.class);

    /**
     * True while the resend countdown is running; onResume reads it so that it does not reset the
     * auth-code button mid-count.
     */
    private boolean isCountingDown;
    /**
     * Seconds for the next countdown: 60 for the first run, then reset to 30 when a run ends,
     * unless setCountdown overrides it first.
     */
    private int resendCountdown = 60;

    View codeLayout;
    private View pwdLayout;
    private View protocolView;
    private View switchPwdView;
    private View switchCodeView;

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts reach this activity only
     * while it exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("On receive.Action is {}.", intent.getAction());
            if ("action_login_view_finish".equals(intent.getAction())) {
                finish();
            } else if ("action_login_switch_pwd".equals(intent.getAction())) {
                try {
                    organizationImage.setVisibility(View.GONE);
                    advertContainer.setVisibility(View.GONE);
                    advertImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Advert clicks are ignored once the advert is hidden.
                        }
                    });

                    // Switches only when the code form is showing; if the password form is already
                    // up, the broadcast changes nothing but the logo and advert.
                    if (codeLayout.getVisibility() == View.VISIBLE) {
                        pwdPhoneEdit.setText(usernameEdit.getText());
                        pwdPhoneEdit.setSelection(pwdPhoneEdit.getText().toString().length());
                        crossFadeViews();
                        pwdPhoneEdit.requestFocus();
                    }
                } catch (Exception e1) {
                    // Any exception is printed and swallowed so that a failing switch does not
                    // crash the receiver.
                    e1.printStackTrace();
                }


            }
        }
    };

    @Override
    protected int getLayoutId() {
        // The default layout is used unless the app tag matches one of the two cases below.
        int layoutId = R.layout.ml_phone_login;
        switch (SessionManager.getAppTag()) {
            case "xxy":
                layoutId = R.layout.ml_phone_login_xxy;
                break;
            case "ucom":
                layoutId = R.layout.ml_phone_login_ucom;
                break;
            default:
                break;
        }
        return layoutId;
    }

    public void setCountdown(int countdown) {
        this.resendCountdown = countdown;
    }

    /**
     * The click listener is attached only when SessionManager.organizationUrl is non-empty;
     * otherwise the logo is display-only.
     */
    public void showOrganizationLogo(Bitmap bitmap) {
        organizationImage.setVisibility(View.VISIBLE);
        organizationImage.setImageBitmap(bitmap);
        if (!TextUtils.isEmpty(SessionManager.organizationUrl)) {
            organizationImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loginPresenter.jumpToOrganization();
                    // Disables further taps after the first one, so the presenter's jump runs once
                    // per listener.
                    organizationImage.setClickable(false);
                }
            });
        }
    }

    /**
     * The change is posted to the button's queue, so it runs on the UI thread and can be called
     * from a thread other than the main one.
     */
    public void setResendClickable(final boolean clickable) {
        authCodeButton.post(new Runnable() {
            @Override
            public void run() {
                authCodeButton.setClickable(clickable);
            }
        });
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    /**
     * The message is set only when a new dialog is built; while a dialog is held, a later call
     * with another message shows the old one again.
     */
    @Override
    public void showProgressDialog(String msg) {
        logger.debug("Start progress dialog.");
        try {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(this);
                progressDialog.setMessage(msg);
            }
            progressDialog.show();
        } catch (Exception exc) {
            logger.error("Exception", exc);
        }
    }

    @Override
    protected void releaseResources() {

    }

    /**
     * A tap on the advert calls skipAd(true) and a tap on the skip view calls skipAd(false); each
     * view then stops taking taps, so each call happens once.
     */
    public void showAdvert(String url) {
        advertContainer.setVisibility(View.VISIBLE);
        Glide.with(this).load(url).into(advertImage);
        advertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginPresenter.skipAd(true);
                advertImage.setClickable(false);
            }
        });
        advertSkipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginPresenter.skipAd(false);
                advertSkipView.setClickable(false);
            }
        });
    }

    @Override
    public void dismissProgressDialog() {
        logger.debug("Stop progress dialog.");
        try {
            // Skipped once the activity is destroyed. Nulling the field makes the next
            // showProgressDialog build a new dialog with its new message.
            if (progressDialog != null && !isDestroyed()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception exc) {
            logger.error("Exception", exc);
        }
    }

    @Override
    public void finish() {
        logger.info("Finish activity.");
        super.finish();
        // Clears the static flag after the base finish call; the presenter stays until onDestroy,
        // as taps can still arrive during the exit transition.
        isActive = false;
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Reads the phone field of whichever form is visible: the code-form field when the code layout
     * is VISIBLE, otherwise the password-form field.
     */
    public String getPhone() {
        return codeLayout.getVisibility() == View.VISIBLE ? usernameEdit.getText().toString() : pwdPhoneEdit.getText().toString();
    }

    /**
     * Returns the verification code in code mode and the password in password mode, so callers get
     * the secret for the current form.
     */
    public String getPassword() {
        return codeLayout.getVisibility() == View.VISIBLE ? codeEdit.getText().toString() : pwdEdit.getText().toString();
    }

    public boolean isPwdMode() {
        return pwdLayout.getVisibility() == View.VISIBLE;
    }

    public void clearInputs() {
        pwdEdit.setText("");
        codeEdit.setText("");
    }

    /**
     * Moving focus to the code container first takes it off the phone field. A second call while a
     * countdown is running schedules nothing.
     */
    public void startResendCountdown() {
        codeContainer.requestFocus();
        if (!isCountingDown) {
            authCodeButton.postDelayed(new Runnable() {
                @Override
                @SuppressLint("StringFormatMatches")
                public void run() {
                    // Ticks about once a second. With resendCountdown at 60, the first tick shows
                    // 59 and the last shows 0; the next tick finds 0 and ends the run.
                    if (resendCountdown > 0) {
                        isCountingDown = true;
                        setResendClickable(false);
                        authCodeButton.setTextColor(Color.parseColor("#ff666666"));
                        // The value is decremented before it is formatted, so the label shows the
                        // seconds left after this tick.
                        authCodeButton.setText(String.format(getString(R.string.btn_number_second_resend), --resendCountdown));
                        authCodeButton.postDelayed(this, 999);
                    } else {
                        isCountingDown = false;
                        authCodeButton.setTextColor(Color.WHITE);
                        setResendClickable(true);
                        authCodeButton.setText(getString(R.string.tips_resend_code));
                        // Later resends count down from 30 seconds
                        resendCountdown = 30;
                    }
                }
            }, 999);
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.login_code_btn_get_auth_code: {
                // The button is disabled before the request is sent, so a second tap cannot send a
                // duplicate request; startResendCountdown or setResendClickable turns it back on.
                if (Utils2.isValidPhoneNumber(getPhone())) {
                    setResendClickable(false);
                    loginPresenter.requestAuthCode(getPhone());
                } else {
                    // Picks the message: an empty field gets the empty-phone text, any other
                    // invalid entry gets the format-error text. Typing in either phone field hides
                    // it again.
                    if (TextUtils.isEmpty(getPhone())) {
                        errorTextView.setText(getString(R.string.txt_phone_empty));
                    } else {
                        errorTextView.setText(getString(R.string.txt_phone_error));
                    }
                    errorTextView.setVisibility(View.VISIBLE);
                }
            }
            break;
            case R.id.login_btn_pwd_login:
            // Both login buttons share one path; isPwdMode tells the presenter which form was
            // submitted.
            case R.id.login_btn_code_login: {
                loginPresenter.login(loginPresenter.buildLabelValue(), isPwdMode());
            }
            break;
            case R.id.login_tv_protocol: {
                Intent intent = new Intent(this, NoTitlebarUrlActivity.class);
                // Opens the protocol page in the activity without a title bar, passing the address
                // in the "url" extra.
                intent.putExtra("url", "http://app.example/prod/resources/SI/protocol.html?v=1");
                startActivity(intent);
            }
            break;
            case R.id.login_tv_switch_pwd: {
                // Copies the phone number to the other form and puts the cursor at its end before
                // the swap, so the number carries over between modes.
                pwdPhoneEdit.setText(usernameEdit.getText());
                pwdPhoneEdit.setSelection(pwdPhoneEdit.getText().toString().length());
                crossFadeViews();
                pwdPhoneEdit.requestFocus();
            }
            break;
            case R.id.login_tv_switch_code: {
                // Same hand-over in the other direction: the password-form number is copied into
                // the code-form field.
                usernameEdit.setText(pwdPhoneEdit.getText());
                usernameEdit.setSelection(usernameEdit.getText().toString().length());
                crossFadeViews();
                usernameEdit.requestFocus();
            }
            break;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.info("Create activity.");
        super.onCreate(savedInstanceState);
        // The fade transition is applied on entry here and again on exit in finish.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        isActive = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_login_view_finish");
        filter.addAction("action_login_switch_pwd");
        // The receiver is registered before the views are looked up. Both run on the main thread,
        // so a broadcast cannot arrive between them.
        registerReceiver(receiver, filter);

        LanguageManager.getInstance().applyLanguage(this);

        PermissionHelper.requestStoragePermission(this);
        PermissionHelper.requestPhoneStatePermission(this);

        // The stored "record_username" fills both phone fields, so the last user's number shows in
        // either form.
        prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        loginPresenter = new LoginPresenter(this);

        codeLayout = findViewById(R.id.login_ll_code_container);
        pwdLayout = findViewById(R.id.login_ll_pwd_container);

        codePhoneContainer = findViewById(R.id.login_ll_code_phone);
        pwdPhoneContainer = findViewById(R.id.login_ll_pwd_phone);
        codeContainer = findViewById(R.id.login_ll_code);
        pwdContainer = findViewById(R.id.login_ll_pwd);

        usernameEdit = findViewById(R.id.edtUserName);
        pwdPhoneEdit = findViewById(R.id.login_pwd_edtTxt_phone);
        // The prefill happens before any text watcher is attached, so it does not call
        // updateSubmitState before the login buttons have been looked up.
        usernameEdit.setText(prefs.getString("record_username", ""));
        usernameEdit.setSelection(usernameEdit.getText().length());
        pwdPhoneEdit.setText(prefs.getString("record_username", ""));
        pwdPhoneEdit.setSelection(pwdPhoneEdit.getText().length());
        // Each focus listener gives its container a blue border while the field has focus and a
        // plain white shape otherwise.
        usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                codePhoneContainer.setBackgroundResource(hasFocus ? R.drawable.white_border_blue_shape : R.drawable.white_shape);
            }
        });
        pwdPhoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                pwdPhoneContainer.setBackgroundResource(hasFocus ? R.drawable.white_border_blue_shape : R.drawable.white_shape);
            }
        });
        codeEdit = findViewById(R.id.login_code_edtTxt_code);
        codeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                codeContainer.setBackgroundResource(hasFocus ? R.drawable.white_border_blue_shape : R.drawable.white_shape);
            }
        });
        pwdEdit = findViewById(R.id.login_pwd_edtTxt_pwd);
        pwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                pwdContainer.setBackgroundResource(hasFocus ? R.drawable.white_border_blue_shape : R.drawable.white_shape);
            }
        });

        // Phone-field watchers recheck the submit button on every change and also hide the error
        // text; the code and password watchers only recheck the button.
        usernameEdit.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            public void afterTextChanged(Editable s) {
                errorTextView.setVisibility(View.GONE);
            }
        });
        pwdPhoneEdit.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            public void afterTextChanged(Editable s) {
                errorTextView.setVisibility(View.GONE);
            }
        });
        codeEdit.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }
        });
        pwdEdit.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }
        });
        codeLoginButton = findViewById(R.id.login_btn_code_login);
        codeLoginButton.setOnClickListener(this);
        pwdLoginButton = findViewById(R.id.login_btn_pwd_login);
        pwdLoginButton.setOnClickListener(this);
        authCodeButton = findViewById(R.id.login_code_btn_get_auth_code);
        authCodeButton.setOnClickListener(this);
        errorTextView = findViewById(R.id.ml_phone_login_tv_phone_error);
        // Sets the first enabled state once both buttons exist, based on the prefilled number and
        // the empty code and password fields.
        updateSubmitState();

        // When the launching intent carries a "data" bundle with a non-empty "url", that page is
        // opened on top of the login screen and the bundle is passed on.
        Bundle bundle = getIntent().getBundleExtra("data");
        if (null != bundle && bundle.getString("url", "").length() > 0) {
            Intent intent = new Intent(this, IndexUrlActivity.class);
            intent.putExtra("data", bundle);
            startActivity(intent);
        }
        protocolView = findViewById(R.id.login_tv_protocol);
        protocolView.setOnClickListener(this);
        switchPwdView = findViewById(R.id.login_tv_switch_pwd);
        switchPwdView.setOnClickListener(this);
        switchCodeView = findViewById(R.id.login_tv_switch_code);
        switchCodeView.setOnClickListener(this);
        organizationImage = findViewById(R.id.login_iv_organization);
        advertContainer = findViewById(R.id.login_iv_advert_container);
        advertImage = findViewById(R.id.login_iv_advert);
        advertSkipView = findViewById(R.id.login_iv_advert_skip);
    }

    /**
     * Code mode needs exactly 11 characters of phone and exactly 4 of code: a 10-character number
     * or a 5-character code leaves the button disabled. Password mode needs both fields non-empty.
     * Only the button of the current form is changed.
     */
    final void updateSubmitState() {
        if (codeLayout.getVisibility() == View.VISIBLE) {
            if (usernameEdit.getText().toString().length() != 11) {
                codeLoginButton.setEnabled(false);
                return;
            }
            if (codeEdit.getText().toString().length() != 4) {
                codeLoginButton.setEnabled(false);
                return;
            }
            codeLoginButton.setEnabled(true);
        } else {
            if (pwdPhoneEdit.getText().toString().length() < 1) {
                pwdLoginButton.setEnabled(false);
                return;
            }
            if (pwdEdit.getText().toString().length() < 1) {
                pwdLoginButton.setEnabled(false);
                return;
            }
            pwdLoginButton.setEnabled(true);
        }

    }

    // Fades out the visible login form, then fades in the other one.
    final void crossFadeViews() {
        View hiddenView;
        View visibleView;
        ObjectAnimator fadeOut;
        ObjectAnimator fadeIn;
        // If the code form is GONE, the password form fades out and the code form fades in;
        // otherwise the reverse. "hiddenView" is the form being hidden and "visibleView" the one
        // being shown.
        if (codeLayout.getVisibility() == View.GONE) {
            hiddenView = pwdLayout;
            visibleView = codeLayout;
            fadeOut = ObjectAnimator.ofFloat(hiddenView, "alpha", 1f, 0f);
            fadeIn = ObjectAnimator.ofFloat(visibleView, "alpha", 0f, 1f);
        } else {
            visibleView = pwdLayout;
            hiddenView = codeLayout;
            fadeOut = ObjectAnimator.ofFloat(hiddenView, "alpha", 1f, 0f);
            fadeIn = ObjectAnimator.ofFloat(visibleView, "alpha", 0f, 1f);
        }
        AccelerateInterpolator accel = new AccelerateInterpolator();
        DecelerateInterpolator decel = new DecelerateInterpolator();
        // Each fade lasts 200 ms and they run one after the other, so a swap takes about 400 ms.
        // The fade-out speeds up and the fade-in slows down.
        fadeOut.setDuration(200);
        fadeIn.setDuration(200);
        fadeOut.setInterpolator(accel);
        fadeIn.setInterpolator(decel);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility changes only when the fade-out ends, so during the first 200 ms
                // getPhone, getPassword and isPwdMode still report the old form.
                hiddenView.setVisibility(View.GONE);
                fadeIn.start();
                visibleView.setVisibility(View.VISIBLE);
            }
        });

        fadeOut.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the default EventBus and from the broadcast receiver, then drops the
        // presenter; clicks after this would find a null presenter.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(receiver);
        loginPresenter = null;
    }

    @Override
    @Subscribe
    public void onEvent(String event) {
        switch (event) {
            // Only two string events are acted on; any other string is ignored.
            case "action_open_error_window":
                startActivity(new Intent(this, ErrorUrlActivity.class));
                break;
            case "action_refresh_language":
                LanguageManager.getInstance().applyLanguage(this);
                // recreate rebuilds the activity so its views are inflated again in the newly
                // applied language.
                recreate();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 is handled with the write-permission message. Denial, or an empty result
        // as when the request is interrupted, shows a toast and exits the app through
        // ActivityManager.
        if (requestCode == 2) {
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.permission_write), Toast.LENGTH_SHORT).show();
                ActivityManager.getInstance().exit();
            }
        } else if (requestCode == 1) {
            if (!(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this, getString(R.string.permission_phone_state), Toast.LENGTH_SHORT).show();
                ActivityManager.getInstance().exit();
                return;
            }
            // With request code 1 granted, the device id is read and kept both in SessionManager
            // and in shared preferences under "ONLY_PHONE_ID". This branch returns without calling
            // super; other request codes fall through to it.
            SessionManager.deviceId = Utils2.getDeviceId2(this);
            SessionManager.getSharedPrefs(this).edit().putString("ONLY_PHONE_ID", SessionManager.deviceId).apply();
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resets the auth-code button to its "get code" label only when no countdown is running; a
        // running countdown keeps its own label and color.
        if (!isCountingDown) {
            authCodeButton.setTextColor(Color.WHITE);
            authCodeButton.setEnabled(true);
            authCodeButton.setText(getString(R.string.btn_get_code));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Called for touches that no child view takes, so tapping empty space hides the soft
        // keyboard.
        Utils2.hideKeyboard(this);
        return super.onTouchEvent(event);
    }

    /**
     * Empty TextWatcher, so that the anonymous watchers in onCreate override only the methods they
     * need.
     */
    class EmptyTextWatcher implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {

        }
    }
}
