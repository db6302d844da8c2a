package com.ralvilin.doctor.base;

import a.a.j_2;
import a.a.o;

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
import com.ralvilin.doctor.task.language.TaskRegistry;
import com.ralvilin.doctor.task.manager.TaskManager;
import com.ralvilin.doctor.utils.MessageUtils;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.yokeyword.fragmentation.anim.FragmentAnimator;
import me.yokeyword.fragmentation.d;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base screen: sets the layout from getLayoutId, binds views, registers with EventBus and attaches
 * the presenter from createPresenter, then calls afterCreate.
 */
public abstract class BaseActivity<P extends MvpBase.BasePresenter> extends RxAppCompatActivity
        implements MvpBase.BaseView, me.yokeyword.fragmentation.b_2 {
    protected Logger logger;
    protected P presenter;

    private Unbinder unbinder;
    private LoadingDialog loadingDialog;

    final d fragmentDelegate = new d(this);
    protected List<a.a.b.b_2> delayedTasks = new ArrayList<>();

    @Override
    public d U() {
        return fragmentDelegate;
    }

    @Override
    public FragmentAnimator V() {
        return fragmentDelegate.b();
    }

    @Override
    public FragmentAnimator W() {
        return fragmentDelegate.c();
    }

    /**
     * 默认竖屏。有需求才覆盖
     */
    protected boolean isPortraitOnly() {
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
    public void g() {
        fragmentDelegate.f();
    }

    @Override
    public Activity getActivity2() {
        return this;
    }

    public void showLoading(String message) {
        logger.debug("showLoading");
        // The message is only applied when the dialog is built, so a second call keeps the first
        // text until hideLoading clears the dialog.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage(message);
        }
        loadingDialog.show();
    }

    public void hideLoading() {
        // After destroy the dialog is neither dismissed nor cleared.
        if (loadingDialog != null && !isDestroyed()) {
            logger.debug("hideLoading");
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void initBackButton() {
        logger.debug("Initial actionbar back event.");
        // Layouts without imgBtnBack make findViewById return null; the exception is swallowed, so
        // the button is optional. setTitle2 and setSubTitle work the same way.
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
            TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(text);
        } catch (Exception e){}
    }

    public void setSubTitle(String text){
        logger.debug("Set actionbar title.");
        try {
            TextView txtTitle = (TextView) findViewById(R.id.txtSubTitle);
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(text);
        } catch (Exception e){}
    }

    protected void afterCreate() {}

    protected P createPresenter() {
        return null;
    }

    @Override
    public void onBackPressed() {
        fragmentDelegate.e();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger = LoggerFactory.getLogger(getClass());
        logger.debug("onCreate");
        // Set before setContentView so the layout is created in the locked orientation.
        setRequestedOrientation(isPortraitOnly() ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        TaskManager.getInstance().addActivity(getActivity2());
        // Created before the layout but attached only after views are bound and the language
        // applied.
        this.presenter = createPresenter();
        fragmentDelegate.a(savedInstanceState);
        setContentView(getLayoutId());
        unbinder = ButterKnife.bind(this);
        // EventBus rejects classes without @Subscribe methods; onEvent below guarantees every
        // subclass has one.
        EventBus.getDefault().register(this);
        TaskRegistry.getInstance().applyLanguage(this);
        initPresenter();

        initBackButton();
        // Runs last, so subclasses see bound views and an attached presenter.
        afterCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        logger.debug("onDestroy");
        // Pending delayed callbacks are disposed before the presenter is detached.
        cancelDelayedTasks();
        fragmentDelegate.g();
        unbinder.unbind();
        detachPresenter();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        fragmentDelegate.b(savedInstanceState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The delegate sees the touch first; if it returns true, views never get the event.
        return fragmentDelegate.a(ev) || super.dispatchTouchEvent(ev);
    }

    public void post2(final Runnable runnable) {
        fragmentDelegate.a(runnable);
    }

    @Override
    public <T> com.trello.rxlifecycle2.b_2<T> bindToLife() {
        return this.a(com.trello.rxlifecycle2.a.a_2.DESTROY);
    }

    public void cancelDelayedTasks() {
        // Null or empty list is a no-op; every entry is disposed and the list emptied.
        if (delayedTasks == null || delayedTasks.isEmpty()) {
            return;
        }
        for (a.a.b.b_2 task : delayedTasks) {
            if (task != null) {
                logger.debug("取消了一个正在延时的任务");
                task.a();
            }
        }
        delayedTasks.clear();
    }

    /**
     * 延时 delayTime 毫秒后回调 rc.onNext()，延时任务记录在 delayedTasks 中，销毁时取消
     */
    @Override
    public void delayRequest(long delayTime, final ResponseCallback rc) {
        // Emits "next" once after delayTime ms, then completes. It also ends when the activity is
        // destroyed, and errors never reach rc.
        j_2.a("next")
                .b(delayTime, TimeUnit.MILLISECONDS)
                .a(RxSchedulers.applySchedulers())
                .a(this.a(com.trello.rxlifecycle2.a.a_2.DESTROY))
                .a(new o<String>() {
                    a.a.b.b_2 disposable;
                    @Override
                    public void onSubscribe(a.a.b.b_2 d) {
                        disposable = d;
                        logger.debug("添加一个延时任务到记录表");
                        delayedTasks.add(disposable);
                    }

                    @Override
                    public void onNext(String message) {
                        rc.onNext(message);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        // Completed tasks leave the list, so it holds only pending ones.
                        if (delayedTasks.contains(disposable)) {
                            logger.debug("完成一个延时任务，从记录表中删除");
                            delayedTasks.remove(disposable);
                        }
                        disposable.a();
                        disposable = null;
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item returns true, so menu selection never reaches other handlers.
        if (item.getItemId() == android.R.id.home) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                finishAfterTransition();
            }else{
                finish();
            }
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        // Exact string match; any other event is ignored.
        switch (event) {
            case "http_complete_dismiss_loading":
                hideLoading();
                break;
            case "action_refresh_language":
                TaskRegistry.getInstance().applyLanguage(this);
                // Recreate so the whole layout is rebuilt in the new language.
                recreate();
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MessageUtils.showMessage(getActivity2(), msg.what);
            hideLoading();
        }
    };
}
