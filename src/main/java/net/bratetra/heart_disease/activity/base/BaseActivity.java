/*
 * Base screen for the app's activities. Its onCreate initialises App, stores itself in context,
 * tints the status and navigation bars on KitKat and above, and registers a receiver for two
 * broadcast actions. One action only finishes the activity. The other also clears the session
 * token in HttpUtil and the saved "x-auth-token" preference before finishing, so each instance
 * created through this onCreate closes on either broadcast. onDestroy dismisses the progress
 * dialog and unregisters the receiver, which pairs with the registration in onCreate.
 */
package net.bratetra.heart_disease.activity.base;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import net.bratetra.heart_disease.app.App;
import net.bratetra.heart_disease.utils.HttpUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import net.bratetra.heart_disease.view.ProgressDialog;

public class BaseActivity extends FragmentActivity {

    /**
     * Created by the first startProgressDialog call and reused after that; it stays null until
     * then, which is why stopProgressDialog checks it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Set to this in onCreate, so it is null before onCreate runs.
     */
    public Context context;

    /**
     * Subclasses may override this to turn tinting off; by default it is on for API 19 (KitKat)
     * and above, where the translucent status flag exists.
     */
    protected boolean needChangeSystemBarTint(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Default tint colour, parsed from a hex string; a subclass overrides this to recolour one
     * screen.
     */
    protected int getSystemBarTintColor(){
        return Color.parseColor("#52b3ff");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void setupSystemBarTint(){
        // Passes on the overridable colour, so overriding getSystemBarTintColor alone is enough to
        // change the tint.
        setupSystemBarTint(getSystemBarTintColor());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void setupSystemBarTint(Integer color){
        if (needChangeSystemBarTint()) {
            Window window = getWindow();
            //透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // The translucent flag lets content draw under the status bar, and the tint manager
            // then paints the given colour behind both bars.
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            //显示着色的状态栏
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setTintColor(color);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.init(this);
        context = this;
        setupSystemBarTint();

        // Must pair with the unregisterReceiver call in onDestroy; each instance registers its own
        // receiver.
        registerExitReceiver();
    }

    @Override
    protected void onDestroy() {
        stopProgressDialog();
        super.onDestroy();
        // Relies on onCreate having registered receiver; Android throws IllegalArgumentException
        // when unregistering a receiver that was never registered.
        unregisterReceiver(receiver);
    }

    private void registerExitReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_hd_exit_logon");
        intentFilter.addAction("action_hd_return_main");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Field initialisers run before onCreate, so the receiver already exists when
     * registerExitReceiver uses it; finish and getSharedPreferences here act on the enclosing
     * activity.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("action_hd_exit_logon")){
                finish();
            }else if(intent.getAction().equals("action_hd_return_main")){
                // Clears both the in-memory token and the one stored in "user_info", so a later
                // start reads empty strings; commit writes synchronously before finish.
                HttpUtil.sessionTokenValue = "";
                SharedPreferences sp =  getSharedPreferences("user_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("x-auth-token","").commit();
                finish();
            }
        }
    };


    /**
     * Same as the String overload with a null prompt.
     */
    public void startProgressDialog(){
        if(mProgressDialog == null){
            mProgressDialog = ProgressDialog.create(this);
        }
        mProgressDialog.show(null);
    }

    /**
     * One dialog per activity; show is called on every call, even if the dialog is already
     * showing.
     */
    public void startProgressDialog(String prompt){
        if(mProgressDialog == null){
            mProgressDialog = ProgressDialog.create(this);
        }
        mProgressDialog.show(prompt);
    }

    /**
     * Does nothing if no dialog was ever created, which onDestroy relies on.
     */
    public void stopProgressDialog(){
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }
}
