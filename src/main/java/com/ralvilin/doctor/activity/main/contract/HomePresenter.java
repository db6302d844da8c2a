package com.ralvilin.doctor.activity.main.contract;

import com.ralvilin.doctor.activity.main.bean.AnnouncementWrapper;
import com.ralvilin.doctor.activity.main.bean.BannerWrapper;
import com.ralvilin.doctor.activity.main.bean.BusinessWrapper;
import com.ralvilin.doctor.base.MvpBase;

/**
 * The home page's presenter. The getters give the cached values, shown before anything is loaded;
 * start, fetchRemoteData/fetchRemoteConfig, loadPushNotifies and refresh load and show the rest.
 */
public interface HomePresenter extends MvpBase.BasePresenter<HomeView> {
    AnnouncementWrapper getAnnouncement();

    BannerWrapper getBanner();

    BusinessWrapper getBusiness();

    void start();

    void fetchRemoteData();

    void fetchRemoteConfig();

    void loadPushNotifies();

    void refresh();
}
