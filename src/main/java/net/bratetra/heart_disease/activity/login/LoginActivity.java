/*
 * Collects an account and a password, pre-filled from values stored through LogUtils, and hands
 * them to LoginUtils. On success it opens HomeActivity and finishes itself; on failure it shows
 * the error through ErrorTip. Text watchers copy the two inputs into the account and password
 * fields, so the login button's background switches between its enabled and disabled looks as
 * either becomes empty or non-empty. Focus listeners highlight the box around whichever input has
 * focus.
 */
package net.bratetra.heart_disease.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.home.HomeActivity;
import net.bratetra.heart_disease.utils.ErrorTip;
import net.bratetra.heart_disease.utils.LogUtils;
import net.bratetra.heart_disease.utils.LoginUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneEdit;
    private EditText numberEdit;
    private Button button_Login;
    private LinearLayout layout_inputAccount;
    private LinearLayout layout_inputPassword;
    /**
     * Copies of the two inputs, kept current by the text watchers and read by
     * changeLoginButtonBackground.
     */
    private String account = "";
    private String password = "";

    private void addListeners() {
        button_Login.setOnClickListener(this);
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    layout_inputAccount.setBackgroundResource(R.drawable.bg_blue_border_white_rectangle);
                } else {
                    layout_inputAccount.setBackgroundResource(R.drawable.bg_white_rectangel);
                }
            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                account = s.toString();
                changeLoginButtonBackground();
                // Clearing the account also clears the password. That setText fires the password
                // watcher, which updates password and the button background again.
                if (s.length() == 0) {
                    numberEdit.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    layout_inputPassword.setBackgroundResource(R.drawable.bg_blue_border_white_rectangle);
                } else {
                    layout_inputPassword.setBackgroundResource(R.drawable.bg_white_rectangel);
                }
            }
        });
        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                password = s.toString();
                changeLoginButtonBackground();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Only the background changes and the button stays clickable, so onLogin still does the real
     * empty checks.
     */
    private void changeLoginButtonBackground() {
        if (password.length() > 0 && account.length() > 0) {
            button_Login.setBackgroundResource(R.drawable.bg_shape_blue);
        } else {
            button_Login.setBackgroundResource(R.drawable.bg_shape_blue_unable);
        }
    }

    private void initData() {

    }

    private void initView() {
        layout_inputAccount = (LinearLayout) findViewById(R.id.layout_inputAccount);
        layout_inputPassword = (LinearLayout) findViewById(R.id.layout_inputPassword);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);
        button_Login = (Button) findViewById(R.id.button_Login);
        numberEdit = (EditText) findViewById(R.id.numberEdit);
        String loginName = LogUtils.getLoginName(this);
        if (!"".equals(loginName.isEmpty())) {
            phoneEdit.setText(loginName);
        }
        String loginPassword = LogUtils.getPassword(this);
        if (!"".equals(loginPassword.isEmpty())) {
            numberEdit.setText(loginPassword);
        }
        // Seeds the copies from whatever was pre-filled, because setText ran before the watchers
        // were attached and so did not update them. For the same reason, addListeners is called
        // last.
        account = phoneEdit.getText().toString();
        password = numberEdit.getText().toString();
        changeLoginButtonBackground();
        addListeners();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        initData();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_Login:
                onLogin(v);
                break;
        }
    }


    /**
     * Rereads the edit texts rather than the fields. It checks the account first and stops at the
     * first empty input with a tip, so an empty password is reported only once the account is
     * filled in.
     */
    public void onLogin(View v) {
        String account = phoneEdit.getText().toString();
        Log.d("gxp", "onLogin:" + account);
        if (account.isEmpty() || "".equals(account)) {
            ErrorTip.tip("输入的用户名不能为空");
            return;
        }
        String password = numberEdit.getText().toString();
        Log.d("gxp", "onLogin2:" + account);
        if (password.isEmpty() || "".equals(password)) {
            ErrorTip.tip("输入的用户密码不能为空");
            return;
        }
        login(account, password);
    }

    /**
     * A progress dialog covers the request, and both callbacks close it before navigating or
     * showing the error.
     */
    private void login(String userName, String password) {
        startProgressDialog(getString(R.string.load_tips_login));
        LoginUtils loginUtils = new LoginUtils(this, userName, password, new LoginUtils.LoginCallBack() {
            @Override
            public void onSuccess() {
                stopProgressDialog();
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                startActivity(intent);
                // Finishing removes the login screen, so going back from the home screen does not
                // return to it.
                finish();
            }

            @Override
            public void onFailure(int errorMsgId) {
                stopProgressDialog();
                ErrorTip.tip(errorMsgId);
            }
        });
        loginUtils.login(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
