package com.ralvilin.doctor.base;

import android.app.Activity;

import com.ralvilin.doctor.net.ResponseCallback;
import com.trello.rxlifecycle2.LifecycleTransformer;

/**
 * MVP contracts shared by BaseActivity and BaseFragment: the view they implement and the presenter
 * they attach to it.
 */
public interface MvpBase {

    interface BaseView {
        Activity getActivity2();

        <T> LifecycleTransformer<T> bindToLife();

        void delayRequest(long delayTime, ResponseCallback rc);
    }

    interface BasePresenter<V extends BaseView> {
        void attachView(V view);

        void detachView();
    }

    interface Presenter<V extends BaseView> extends BasePresenter<V> {
    }
}
