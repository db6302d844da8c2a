package com.ralvilin.doctor.activity.main;

import com.ralvilin.doctor.base.MvpBase;

/**
 * The newer main screen (HomeActivity) and its presenter, which loads the tabs' badge data.
 */
public interface MainContract {

    interface MainView extends MvpBase.BaseView {
        void selectTab(int position);

        void showContactPoint(boolean hasNew, int count);

        void showDiscoverRedPoint();

        void showMeRedPoint();

        void showMainPoint(boolean hasNew);
    }

    interface MainPresenter extends MvpBase.BasePresenter<MainView> {
        void loadData();

        void loadMainPoint(boolean hasNew);
    }
}
