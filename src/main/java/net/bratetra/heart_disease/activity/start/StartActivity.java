/*
 * Shows a start screen, waits one second, then tries an automatic login. On success it opens the
 * home screen, and on failure it opens the login screen. onCreate calls login, which swaps the
 * field handler for one that runs LoginUtils when the delayed message arrives. Both login
 * callbacks stop the progress dialog and finish this activity, which takes the start screen off
 * the back stack.
 */
package net.bratetra.heart_disease.activity.start;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.home.HomeActivity;
import net.bratetra.heart_disease.activity.login.LoginActivity;
import net.bratetra.heart_disease.utils.LoginUtils;

public class StartActivity extends BaseActivity {

    /**
     * The code of the delayed message, which onDestroy uses to cancel it; the login handler never
     * reads it.
     */
    private static final int MSG_START_LOGIN_ACTIVITY = 1;

    /**
     * This is the initial handler, but login() replaces it during onCreate before this class sends
     * any message, so its switch only runs if a message reaches it some other way.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_LOGIN_ACTIVITY:
                    startActivity(new Intent(StartActivity.this, LoginActivity.class));
                    StartActivity.this.finish();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 登录操作
     */
    private void login() {
        // This Handler replaces the field one and receives the delayed message; it starts the
        // login for any message, ignoring msg.what. onDestroy removes the pending message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The dialog appears one second after onCreate and stays until one of the two
                // callbacks stops it.
                startProgressDialog(getResources().getString(R.string.load_tips_login));
                LoginUtils loginUtils = new LoginUtils(StartActivity.this, new LoginUtils.LoginCallBack() {
                    @Override
                    public void onFailure(int code) {
                        stopProgressDialog();
                        startActivity(new Intent(StartActivity.this, LoginActivity.class));
                        StartActivity.this.finish();
                    }

                    @Override
                    public void onSuccess() {
                        stopProgressDialog();
                        startActivity(new Intent(StartActivity.this, HomeActivity.class));
                        StartActivity.this.finish();
                    }
                });
                loginUtils.login(true);
            }
        };
        // 1000L milliseconds, so the start layout stays up for one second before the login handler
        // runs.
        handler.sendEmptyMessageDelayed(MSG_START_LOGIN_ACTIVITY, 1000L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        login();
    }

    @Override
    protected void onDestroy() {
        // Dropping the pending message keeps a login from starting after this activity is gone,
        // for example when the user leaves within the first second.
        handler.removeMessages(MSG_START_LOGIN_ACTIVITY);
        super.onDestroy();
    }
}
