/*
 * 修改密码界面: takes the original password and the new password twice, then validates them when the
 * submit button is tapped. The checks run in a fixed order, each empty field first and then
 * whether the two new entries match, and the first failing check shows its tip and stops. When
 * every check passes, a success tip is shown and the screen closes. exit clears the saved login
 * data except the username and restarts at the login screen.
 */
package net.bratetra.heart_disease.activity.set.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.login.LoginActivity;
import net.bratetra.heart_disease.utils.ErrorTip;

/**
 * 修改密码界面
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    private TextView title;
    private ImageButton homeBtn;

    private EditText edit_originalPassword, edit_newPassword, edit_inputNewPasswordAgain;
    private Button button_submitPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        initView();
        initData();
    }

    private void initData() {
    }

    private void initView() {
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        title = (TextView) findViewById(R.id.title);
        title.setText("修改密码");

        homeBtn.setOnClickListener(this);

        edit_originalPassword = (EditText)findViewById(R.id.edit_originalPassword);
        edit_newPassword = (EditText)findViewById(R.id.edit_newPassword);
        edit_inputNewPasswordAgain = (EditText)findViewById(R.id.edit_inputNewPasswordAgain);

        button_submitPassword = (Button)findViewById(R.id.button_submitPassword);
        button_submitPassword.setOnClickListener(this);

    }

    /**
     * view is the submit button passed in from onClick; every failing branch sets it enabled so
     * the user can correct the input and tap again.
     */
    private void submitPassword(View view) {
        String originalPassword = edit_originalPassword.getText().toString();
        String newPassword = edit_newPassword.getText().toString();
        String newPasswordAgain = edit_inputNewPasswordAgain.getText().toString();

        // The empty checks come before the match check, so the mismatch tip appears only when all
        // three fields are filled; whitespace-only input counts as filled here.
        if ("".equals(originalPassword)){
            ErrorTip.tip("请输入原密码");
            view.setEnabled(true);
        }else if ("".equals(newPassword)){
            ErrorTip.tip("请输入新密码");
            view.setEnabled(true);
        }else if ("".equals(newPasswordAgain)){
            ErrorTip.tip("请再次输入新密码");
            view.setEnabled(true);
        }else if (!newPassword.equals(newPasswordAgain)){
            ErrorTip.tip("2次密码输入不一致");
            view.setEnabled(true);
        }else {
            ErrorTip.tip("新密码提交成功");
            // After the success tip, finish() returns to the account settings screen that opened
            // this one.
            finish();
        }
    }

    private void exit(){
        SharedPreferences sp = getSharedPreferences("user_info",MODE_PRIVATE);
        // The username is read before clear() so that it can be written back; every other key in
        // "user_info" is removed. apply() writes the changes asynchronously.
        String account = sp.getString("username", null);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.putString("username", account);
        editor.apply();

        //跳到登录界面
        Intent intent = new Intent(this,LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK starts login as the only activity of a fresh task, so
        // Back cannot return to the logged-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.homeBtn) {
            finish();
        }else if (v.getId() == R.id.button_submitPassword){
            submitPassword(v);
        }
    }
}
