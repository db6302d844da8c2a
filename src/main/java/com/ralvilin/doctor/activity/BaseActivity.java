/*
 * Base class for the app's screens: subclasses supply a layout, themselves as the activity and a
 * cleanup hook, and onCreate does the shared setup. That setup inflates the layout, registers the
 * activity with the app-wide ActivityManager and EventBus, applies the saved language and plays a
 * slide-in animation. finish and onDestroy undo it in reverse: deregister, unregister, then call
 * releaseResources. It also holds one reusable loading dialog, title-bar helpers that work with
 * views found by fixed ids, and analytics calls in onPause and onResume.
 */
package com.ralvilin.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.ctrl.LoadingDialog;
import com.ralvilin.doctor.ctrl.shimmer.ShimmerTextView;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.task.c.LanguageManager;
import com.ralvilin.doctor.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseActivity extends Activity {
    /**
     * Created when the activity is constructed, so it handles messages on the main thread;
     * msg.what is shown as an error code, then any loading dialog is closed.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ToastUtils.showErrorCode(BaseActivity.this.getActivity(), msg.what);
            dismissProgressDialog();
        }
    };

    private LoadingDialog progressDialog;
    protected Logger logger;

    /**
     * A layout without txtTitle makes findViewById return null, and the exception that follows is
     * swallowed, so calling this is harmless on such screens.
     */
    public void setActionBarTitle(String title) {
        getLogger().debug("Set actionbar title.");
        try {
            TextView textViewTitle = (TextView) findViewById(R.id.txtTitle);
            textViewTitle.setVisibility(View.VISIBLE);
            textViewTitle.setText(title);
        } catch (Exception e) {
        }
    }

    protected abstract Activity getActivity();

    public void setActionBarSubTitle(String subTitle) {
        getLogger().debug("Set actionbar title.");
        try {
            TextView textViewSubTitle = (TextView) findViewById(R.id.txtSubTitle);
            textViewSubTitle.setVisibility(View.VISIBLE);
            textViewSubTitle.setText(subTitle);
        } catch (Exception e) {
        }
    }

    protected abstract int getLayoutId();

    /**
     * Falls back to a logger for this base class until onCreate sets the field; in that case a
     * logger is fetched again on every call.
     */
    protected Logger getLogger() {
        if (logger == null) {
            return LoggerFactory.getLogger(BaseActivity.class);
        }
        return logger;
    }

    /**
     * The message is applied only when the dialog is first built; while it stays open, later calls
     * reuse it with the old text.
     */
    public void showProgressDialog(String message) {
        getLogger().debug("Start progress dialog.");
        try {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(getActivity());
                progressDialog.setMessage(message);
            }
            progressDialog.show();
        } catch (Exception e) {
            getLogger().error("Exception", e);
        }
    }

    protected abstract void releaseResources();

    /**
     * Unlike the title setters, nothing is caught here, so the layout must contain imgBtnBack.
     */
    public void initBackButton() {
        getLogger().debug("Initial actionbar back event.");
        ImageButton imageButtonBack = (ImageButton) findViewById(R.id.imgBtnBack);
        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void dismissProgressDialog() {
        getLogger().debug("Stop progress dialog.");
        try {
            if (progressDialog != null && !isDestroyed()) {
                progressDialog.dismiss();
                // Clearing the field lets the next showProgressDialog build a fresh dialog with
                // its own message.
                progressDialog = null;
            }
        } catch (Exception e) {
            getLogger().error("Exception", e);
        }
    }

    @Override
    public void finish() {
        getLogger().info("Finish activity.");
        super.finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        // Deregisters the same object that onCreate registered, keeping ActivityManager's list in
        // step with live activities.
        ActivityManager.getInstance().removeActivity(this.getActivity());
    }

    public ShimmerTextView getTitleShimmer() {
        return null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so the lookups that follow in onCreate, here and in subclasses,
        // can find their views.
        this.setContentView(this.getLayoutId());
        ActivityManager.getInstance().addActivity(this.getActivity());
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        logger = LoggerFactory.getLogger(getActivity().getClass());
        getLogger().info("Create activity.");
        // EventBus needs a @Subscribe method on the registered object; onEvent below provides one
        // for every subclass.
        EventBus.getDefault().register(getActivity());
        LanguageManager.getInstance().applyLanguage(this.getActivity());
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before teardown so it is not left attached to a window that is
        // going away.
        dismissProgressDialog();
        super.onDestroy();

        EventBus.getDefault().unregister(getActivity());
        // Swapping in an empty layout detaches the screen's view tree before subclasses release
        // their resources.
        setContentView(R.layout.ml_null);
        releaseResources();
    }

    /**
     * Because every live activity is registered, posting "action_refresh_language" re-applies the
     * language and recreates each of them; other strings are ignored.
     */
    @Subscribe
    public void onEvent(String action) {
        try {
            switch (action) {
                case "action_refresh_language":
                    LanguageManager.getInstance().applyLanguage(this.getActivity());
                    this.recreate();
                    break;
            }
        } catch (Exception e) {
            getLogger().error("Exception", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.getActivity() != null) {
            // Ends the page started in onResume, using the same local class name as the key so
            // start and end pair up.
            com.umeng.analytics.MobclickAgent.onPageEnd(this.getActivity().getLocalClassName());
            com.umeng.analytics.MobclickAgent.onPause(this.getActivity());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.getActivity() != null) {
            com.umeng.analytics.MobclickAgent.onPageStart(this.getActivity().getLocalClassName());
            com.umeng.analytics.MobclickAgent.onResume(this.getActivity());
            // Runs each time the screen resumes, not just once, and uses the application context
            // so no activity is held.
            com.zhuge.analysis.stat.ZhugeSDK.getInstance().init(getApplicationContext());
        }


    }
}
