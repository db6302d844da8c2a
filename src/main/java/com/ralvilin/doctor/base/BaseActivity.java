/*
 * Base for the app's activities. In onCreate it fixes the screen orientation, registers the
 * activity with ActivityManager, builds the optional presenter, sets the subclass layout, binds
 * views, registers on EventBus, applies the chosen language, attaches the presenter and then calls
 * afterCreate; onDestroy undoes most of this. Fragment navigation, back presses and touches go
 * through one SupportActivityDelegate. It also offers a reused loading dialog, helpers for the
 * layout's header views, and delayRequest, which schedules a one-shot callback whose Disposable is
 * recorded so it can be cancelled on destroy.
 */
package com.ralvilin.doctor.base;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.ctrl.LoadingDialog;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.task.c.LanguageManager;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.utils.ToastUtils;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.yokeyword.fragmentation.anim.FragmentAnimator;
import me.yokeyword.fragmentation.ISupportActivity;
import me.yokeyword.fragmentation.SupportActivityDelegate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseActivity<P extends MvpBase.BasePresenter> extends RxAppCompatActivity
        implements MvpBase.BaseView, ISupportActivity {
    protected Logger logger;
    /**
     * Null unless a subclass overrides createPresenter; every presenter call here is guarded for
     * that case.
     */
    protected P presenter;

    private Unbinder unbinder;
    /**
     * Null means no dialog is held: showLoading creates it on demand, and hideLoading and
     * onDestroy dismiss it and drop it.
     */
    private LoadingDialog loadingDialog;

    /**
     * One delegate per activity, created with the instance, so fragment handling is ready before
     * onCreate runs.
     */
    final SupportActivityDelegate fragmentDelegate = new SupportActivityDelegate(this);
    /**
     * Holds the Disposable of each pending delayRequest: added in onSubscribe, removed in
     * onComplete, and disposed and cleared together by cancelDelayedTasks.
     */
    protected List<Disposable> delayedTasks = new ArrayList<>();

    @Override
    public SupportActivityDelegate getSupportDelegate() {
        return fragmentDelegate;
    }

    @Override
    public FragmentAnimator getFragmentAnimator() {
        return fragmentDelegate.getFragmentAnimator();
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return fragmentDelegate.onCreateFragmentAnimator();
    }

    /**
     * 默认竖屏。有需求才覆盖
     */
    protected boolean isPortraitOnly() {
        // Returning false requests fixed landscape, not free rotation, because onCreate chooses
        // between exactly those two constants.
        return true;
    }

    private void initPresenter() {
        if(this.presenter != null) {
            this.presenter.attachView(this);
        }
    }

    private void detachPresenter() {
        if(this.presenter != null) {
            this.presenter.detachView();
        }
    }

    protected abstract int getLayoutId();

    @Override
    public void onBackPressedSupport() {
        fragmentDelegate.onBackPressedSupport();
    }

    @Override
    public Activity getActivity2() {
        return this;
    }

    public void showLoading(String message) {
        logger.debug("showLoading");
        // The message is applied only when the dialog is first built; a second call while it is
        // held keeps the old text. After hideLoading, the next call builds a new dialog with the
        // new message.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage(message);
        }
        loadingDialog.show();
    }

    public void hideLoading() {
        // After destroy the dialog has already been dismissed and cleared by onDestroy.
        if (loadingDialog != null && !isDestroyed()) {
            logger.debug("hideLoading");
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void initBackButton() {
        logger.debug("Initial actionbar back event.");
        // Layouts without imgBtnBack get null here, and the NullPointerException is swallowed, so
        // activities without this header still start.
        try {
            ImageButton imgBack = (ImageButton) findViewById(R.id.imgBtnBack);
            imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } catch (Exception e){}
    }

    public void setTitle2(String text){
        logger.debug("Set actionbar title.");
        try {
            // Same tolerance as initBackButton: a layout without txtTitle simply skips the title.
            TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(text);
        } catch (Exception e){}
    }

    public void setSubTitle(String text){
        logger.debug("Set actionbar title.");
        try {
            // Uses txtSubTitle; a missing view is ignored in the same way.
            TextView txtTitle = (TextView) findViewById(R.id.txtSubTitle);
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(text);
        } catch (Exception e){}
    }

    /**
     * Subclass hook called last in onCreate, when views are bound, the presenter is attached and
     * EventBus is registered.
     */
    protected void afterCreate() {}

    /**
     * The default null means no presenter; subclasses return theirs, and it is attached in
     * onCreate and detached in onDestroy.
     */
    protected P createPresenter() {
        return null;
    }

    @Override
    public void onBackPressed() {
        fragmentDelegate.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The logger is created first in onCreate because showLoading, hideLoading and the other
        // helpers log through it.
        logger = LoggerFactory.getLogger(getClass());
        logger.debug("onCreate");
        setRequestedOrientation(isPortraitOnly() ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        // The activity is recorded before the layout is set.
        ActivityManager.getInstance().addActivity(getActivity2());
        // The presenter is created before the view exists, but attachView waits until after
        // binding so it never sees unbound fields.
        this.presenter = createPresenter();
        fragmentDelegate.onCreate(savedInstanceState);
        // setContentView must come before ButterKnife.bind, which looks views up in this layout.
        setContentView(getLayoutId());
        unbinder = ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        // The language is applied once on creation; an "action_refresh_language" event applies it
        // again and recreates the activity.
        LanguageManager.getInstance().applyLanguage(this);
        initPresenter();

        initBackButton();
        afterCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the slide animation for closing; onCreate sets the mirror pair for opening.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        logger.debug("onDestroy");
        // Pending delayRequest callbacks are disposed so none fire after destroy.
        cancelDelayedTasks();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        fragmentDelegate.onDestroy();
        // Unbinding and unregistering here pair with bind and register in onCreate, so the bus
        // keeps no reference to a destroyed activity.
        unbinder.unbind();
        detachPresenter();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        fragmentDelegate.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The delegate sees the touch first; if it returns true the event is consumed and the
        // normal dispatch is skipped.
        return fragmentDelegate.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    public void post2(final Runnable runnable) {
        fragmentDelegate.post(runnable);
    }

    @Override
    public <T> LifecycleTransformer<T> bindToLife() {
        // Streams composed with this complete when the activity reaches DESTROY.
        return this.bindUntilEvent(ActivityEvent.DESTROY);
    }

    public void cancelDelayedTasks() {
        // Null or empty means nothing is pending, so the loop and clear are skipped.
        if (delayedTasks == null || delayedTasks.isEmpty()) {
            return;
        }
        for (Disposable task : delayedTasks) {
            if (task != null) {
                logger.debug("取消了一个正在延时的任务");
                task.dispose();
            }
        }
        delayedTasks.clear();
    }

    /**
     * 延时 delayTime 毫秒后回调 rc.onNext()，延时任务记录在 delayedTasks 中，销毁时取消
     */
    @Override
    public void delayRequest(long delayTime, final ResponseCallback rc) {
        // Emits "next" once after delayTime milliseconds; for example delayRequest(500, rc) calls
        // rc.onNext("next") about half a second later, then completes. The DESTROY binding ends
        // the stream early if the activity goes away first.
        Observable.just("next")
                .delay(delayTime, TimeUnit.MILLISECONDS)
                .compose(RxSchedulers.<String>applySchedulers())
                .compose(this.<String>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Observer<String>() {
                    Disposable disposable;
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                        logger.debug("添加一个延时任务到记录表");
                        // Recorded at subscription so cancelDelayedTasks can dispose it even if
                        // the delay has not elapsed.
                        delayedTasks.add(disposable);
                    }

                    @Override
                    public void onNext(String message) {
                        rc.onNext(message);
                    }

                    // Errors are ignored, so the entry stays in delayedTasks until
                    // cancelDelayedTasks clears it.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        // The entry may already be gone if cancelDelayedTasks cleared the list, so
                        // removal is checked first.
                        if (delayedTasks.contains(disposable)) {
                            logger.debug("完成一个延时任务，从记录表中删除");
                            delayedTasks.remove(disposable);
                        }
                        disposable.dispose();
                        disposable = null;
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home returns true; other items go to the default handling, which reaches fragments.
        if (item.getItemId() == android.R.id.home) {
            // From Lollipop on, finishAfterTransition lets a shared-element return transition run;
            // older versions simply finish.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                finishAfterTransition();
            }else{
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        // Strings other than the two cases below are ignored here. The handler runs on the main
        // thread because it touches the dialog and the views.
        switch (event) {
            case "http_complete_dismiss_loading":
                hideLoading();
                break;
            case "action_refresh_language":
                LanguageManager.getInstance().applyLanguage(this);
                // recreate rebuilds the activity so its views are inflated again under the newly
                // applied language.
                recreate();
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is read as an error code and shown as a toast, and any loading dialog is
            // then dismissed.
            ToastUtils.showErrorCode(getActivity2(), msg.what);
            hideLoading();
        }
    };
}
