/*
 * Account settings screen offering a password change and logout, with logout behind a confirmation
 * dialog built once during onCreate. The dialog's cancel and sure buttons use the same onClick as
 * the page's own views, so ids from both layouts are dispatched in one place. Confirming dismisses
 * the dialog, clears the saved user info except the username and password, and restarts the app at
 * the login screen.
 */
package net.bratetra.heart_disease.activity.set.account;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.login.LoginActivity;

public class SetAccountActivity extends BaseActivity implements View.OnClickListener {

    private TextView title;
    private ImageButton homeBtn;

    private RelativeLayout layout_modifyPassword;
    private TextView text_logout;

    /**
     * Created once by initDialog and reused for every logout tap; onClick assumes it is non-null,
     * which holds once onCreate has finished.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_account);
        initView();
        initData();
    }

    private void initData() {
        initDialog();
    }

    private void initDialog() {
        dialog = new Dialog(this, R.style.dialogTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with no parent because dialog.setContentView attaches the view to the dialog's
        // window.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_commit_advice, null);
        dialog.setContentView(view);
        //取消
        view.findViewById(R.id.cancel).setOnClickListener(this);
        //退出
        view.findViewById(R.id.sure).setOnClickListener(this);
        // Lets the Back key dismiss the dialog without logging out.
        dialog.setCancelable(true);
    }

    private void initView() {

        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        title = (TextView) findViewById(R.id.title);
        title.setText("账号设置");
        homeBtn.setOnClickListener(this);

        text_logout = (TextView)findViewById(R.id.text_logout);
        text_logout.setOnClickListener(this);

        layout_modifyPassword = (RelativeLayout)findViewById(R.id.layout_modifyPassword);
        layout_modifyPassword.setOnClickListener(this);

    }

    private void exit(){
        SharedPreferences sp = getSharedPreferences("user_info",MODE_PRIVATE);
        // Username and password are read before clear() and written back after it, so the login
        // screen still has them while every other "user_info" key is gone.
        String account = sp.getString("username", null);
        String password = sp.getString("password", null);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.putString("username", account);
        editor.putString("password", password);
        editor.apply();

        //跳到登录界面
        Intent intent = new Intent(this,LoginActivity.class);
        // CLEAR_TASK plus NEW_TASK leaves login as the only activity in a new task, so Back cannot
        // reach these settings screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text_logout) {
            dialog.show();
        }else if (v.getId() == R.id.layout_modifyPassword){
            startActivity(new Intent(this,ModifyPasswordActivity.class));
        }else if (v.getId() == R.id.homeBtn){
            finish();
        }else if (v.getId() == R.id.cancel){
            if (dialog.isShowing()) dialog.dismiss();
        }else if (v.getId() == R.id.sure){
            // The dialog is dismissed before exit() finishes the activity, so it is not left
            // attached to a closing window.
            if (dialog.isShowing()) dialog.dismiss();
            exit();
        }
    }
}
