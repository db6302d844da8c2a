/*
 * Base for the app's fragments. It forwards each lifecycle callback to a SupportFragmentDelegate,
 * creates and attaches an optional presenter in onCreate, and inflates the layout once, binding it
 * with ButterKnife and passing it to initView. It saves whether the fragment was hidden and
 * restores that on re-creation. It listens on EventBus only between onStart and onStop.
 * delayRequest schedules a one-shot callback tied to the fragment's DESTROY event and records its
 * Disposable.
 */
package com.ralvilin.doctor.base;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.yokeyword.fragmentation.anim.FragmentAnimator;
import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportFragmentDelegate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFragment<P extends MvpBase.BasePresenter> extends RxFragment
        implements MvpBase.BaseView, ISupportFragment {
    protected Logger logger;
    protected P presenter;

    final SupportFragmentDelegate supportDelegate = new SupportFragmentDelegate(this);
    /**
     * Set from the delegate in onAttach, so it is null before the fragment is attached.
     */
    public FragmentActivity activity = null;
    /**
     * Kept across view re-creation; onCreateView inflates it only when it is still null.
     */
    private View rootView;
    /**
     * Holds the Disposable of each pending delayRequest: added on subscribe, removed on
     * completion.
     */
    protected List<Disposable> delayedTasks = new ArrayList<>();

    /**
     * Null when isBindViewEnabled returns false, which is why onDestroy checks it.
     */
    private Unbinder unbinder;

    @Override
    public SupportFragmentDelegate getSupportDelegate() {
        return supportDelegate;
    }

    @Override
    public Activity getActivity2() {
        // Returns null while the fragment is not attached to an activity.
        return super.getActivity();
    }

    @Override
    public void onSupportVisible() {
        supportDelegate.onSupportVisible();
    }

    @Override
    public void onSupportInvisible(){
        supportDelegate.onSupportInvisible();
    }

    @Override
    public boolean isSupportVisible() {
        return supportDelegate.isSupportVisible();
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return supportDelegate.onCreateFragmentAnimator();
    }

    @Override
    public <T> LifecycleTransformer<T> bindToLife() {
        return this.bindUntilEvent(FragmentEvent.DESTROY);
    }

    @Override
    public boolean onBackPressedSupport() {
        // Returning false leaves the back press unhandled, so the delegate passes it on.
        return false;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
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
        // Emits "next" once after delayTime milliseconds; bindToLife ends the stream at the
        // fragment's DESTROY, so rc is not called after that. For example, delayRequest(300, rc)
        // calls rc.onNext("next") about 300 ms later, then removes its entry.
        Observable.just("next")
                .delay(delayTime, TimeUnit.MILLISECONDS)
                .compose(RxSchedulers.<String>applySchedulers())
                .compose(this.<String>bindToLife())
                .subscribe(new Observer<String>() {
                    Disposable disposable;
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                        logger.debug("添加一个延时任务到记录表");
                        delayedTasks.add(disposable);
                    }

                    @Override
                    public void onNext(String message) {
                        rc.onNext(message);
                    }

                    // Errors are ignored, and the recorded entry is left in delayedTasks.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        // Removal is checked because the entry may no longer be in the list.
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
    public void onLazyInitView(Bundle savedInstanceState) {
        supportDelegate.onLazyInitView(savedInstanceState);
    }

    /**
     * 对应 onCreateView()
     */
    protected abstract void initView(View view);

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
        supportDelegate.onEnterAnimationEnd(savedInstanceState);
    }

    /**
     * Subclasses return false to skip ButterKnife binding; unbinder then stays null.
     */
    protected boolean isBindViewEnabled() {
        return true;
    }

    protected P createPresenter() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        supportDelegate.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        supportDelegate.onAttach(activity);
        this.activity = supportDelegate.getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built and attached before any view exists, so it must not touch views
        // during attachView.
        this.presenter = createPresenter();
        // The logger is first set here; code that logs earlier, such as onAttach, would find it
        // null.
        this.logger = LoggerFactory.getLogger(getClass());
        supportDelegate.onCreate(savedInstanceState);
        attachPresenter();

        // On re-creation the saved hidden flag decides whether to hide or show this fragment. For
        // example, a fragment saved while hidden stores true and is hidden again here.
        if (savedInstanceState != null) {
            //obtain status
            boolean isSupportHidden = savedInstanceState.getBoolean("STATE_SAVE_IS_HIDDEN");

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if(isSupportHidden){
                ft.hide(this);
            } else {
                ft.show(this);
            }
            ft.commit();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return supportDelegate.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * @return 初始化根布局
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 根布局只创建一次，之后复用
        if(rootView == null){
            // Inflated without attaching to container; the fragment manager adds the returned view
            // itself.
            rootView = inflater.inflate(getLayoutId(), container, false);
        }
        if (isBindViewEnabled()) {
            // Binds on every view creation, including when rootView is reused.
            unbinder = ButterKnife.bind(this, rootView);
        }
        initView(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        supportDelegate.onDestroy();
        // Guarded because binding can be disabled or the view may never have been created.
        if (unbinder != null){
            unbinder.unbind();
        }
        detachPresenter();
    }

    @Override
    public void onDestroyView() {
        supportDelegate.onDestroyView();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        // Received only while started, since registration is limited to onStart through onStop.
        logger.debug(event);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        supportDelegate.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        supportDelegate.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        supportDelegate.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        supportDelegate.onSaveInstanceState(outState);
        // Writes the flag that onCreate reads back to restore the hidden state.
        outState.putBoolean("STATE_SAVE_IS_HIDDEN", isHidden()); // status save
    }

    @Override
    public void onStart() {
        logger.debug("onStart");
        super.onStart();
        // Registration here and unregistration in onStop keep event delivery to the visible,
        // started period.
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
        supportDelegate.setUserVisibleHint(isVisibleToUser);
    }
}
