package com.ralvilin.doctor.base;

import a.a.j_2;
import a.a.o;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.n;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.trello.rxlifecycle2.components.support.RxFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.yokeyword.fragmentation.anim.FragmentAnimator;
import me.yokeyword.fragmentation.e;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base fragment: creates and attaches the presenter in onCreate, inflates the root once, and
 * listens on EventBus only while started.
 */
public abstract class BaseFragment<P extends MvpBase.BasePresenter> extends RxFragment
        implements MvpBase.BaseView, me.yokeyword.fragmentation.c {
    protected Logger logger;
    protected P presenter;

    final e supportDelegate = new e(this);
    public FragmentActivity activity = null;
    private View rootView;
    protected List<a.a.b.b_2> delayedTasks = new ArrayList<>();

    private Unbinder unbinder;

    @Override
    public e g() {
        return supportDelegate;
    }

    @Override
    public Activity getActivity2() {
        return super.getActivity();
    }

    @Override
    public void h() {
        supportDelegate.e();
    }

    @Override
    public void i(){
        supportDelegate.f();
    }

    @Override
    public boolean k() {
        return supportDelegate.g();
    }

    @Override
    public FragmentAnimator l() {
        return supportDelegate.h();
    }

    @Override
    public <T> com.trello.rxlifecycle2.b_2<T> bindToLife() {
        return this.a(com.trello.rxlifecycle2.a.b_2.DESTROY);
    }

    @Override
    public boolean m() {
        return false;
    }

    @Override
    public void a(int requestCode, int resultCode, Bundle data) {
    }

    private void attachPresenter() {
        if (this.presenter != null) {
            this.presenter.attachView(this);
        }
    }

    private void detachPresenter() {
        if (this.presenter != null) {
            this.presenter.detachView();
        }
    }

    protected abstract int getLayoutId();

    @Override
    public void delayRequest(long delayTime, final ResponseCallback rc) {
        // Same as BaseActivity.delayRequest, but bound to the fragment's DESTROY event.
        j_2.a("next")
                .b(delayTime, TimeUnit.MILLISECONDS)
                .a(RxSchedulers.applySchedulers())
                .a(this.bindToLife())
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
    public void a(Bundle savedInstanceState) {
        supportDelegate.d(savedInstanceState);
    }

    /**
     * 对应 onCreateView()
     */
    protected abstract void initView(View view);

    @Override
    public void b(Bundle savedInstanceState) {
        supportDelegate.e(savedInstanceState);
    }

    protected boolean isBindViewEnabled() {
        return true;
    }

    protected P createPresenter() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        supportDelegate.c(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        supportDelegate.a(activity);
        // The activity field is filled only after attach.
        this.activity = supportDelegate.l();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter lives from onCreate to onDestroy, outliving each view created in between.
        this.presenter = createPresenter();
        this.logger = LoggerFactory.getLogger(getClass());
        supportDelegate.a(savedInstanceState);
        attachPresenter();

        // Restores the hidden flag saved in onSaveInstanceState under the same key; both places
        // must use the same key string.
        if (savedInstanceState != null) {
            //obtain status
            boolean isSupportHidden = savedInstanceState.getBoolean("STATE_SAVE_IS_HIDDEN");

            n ft = getFragmentManager().beginTransaction();
            if(isSupportHidden){
                ft.b(this);
            } else {
                ft.c(this);
            }
            ft.c();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return supportDelegate.a(transit, enter, nextAnim);
    }

    /**
     * @return 初始化根布局
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 根布局只创建一次，之后复用
        if(rootView == null){
            rootView = inflater.inflate(getLayoutId(), container, false);
        }
        // Binding runs on every onCreateView against the reused root; unbinder keeps only the
        // latest binding, released in onDestroy.
        if (isBindViewEnabled()) {
            unbinder = ButterKnife.bind(this, rootView);
        }
        // Also runs each time the view is recreated, so it must handle a root that was already set
        // up.
        initView(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        supportDelegate.d();
        if (unbinder != null){
            unbinder.unbind();
        }
        detachPresenter();
    }

    @Override
    public void onDestroyView() {
        supportDelegate.c();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        // Only logs; subclasses override to handle events.
        logger.debug(event);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        supportDelegate.a(hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        supportDelegate.b();
    }

    @Override
    public void onResume() {
        super.onResume();
        supportDelegate.a();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        supportDelegate.b(outState);
        // Read back in onCreate to restore the hidden flag.
        outState.putBoolean("STATE_SAVE_IS_HIDDEN", isHidden()); // status save
    }

    @Override
    public void onStart() {
        logger.debug("onStart");
        super.onStart();
        // Events posted while stopped are not delivered to this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        logger.debug("onStop");
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        supportDelegate.b(isVisibleToUser);
    }
}
