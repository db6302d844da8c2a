package com.ralvilin.doctor.activity.main.contract;

import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.main.bean.AnnouncementWrapper;
import com.ralvilin.doctor.activity.main.bean.BannerWrapper;
import com.ralvilin.doctor.activity.main.bean.BusinessWrapper;
import com.ralvilin.doctor.base.MvpBase;

import java.util.List;

/**
 * The home page (HomeFragment): announcement bar, banner carousel, business tiles and the message
 * list.
 */
public interface HomeView extends MvpBase.BaseView {
    void showAnnouncement(AnnouncementWrapper result);

    void showBanner(BannerWrapper result);

    void showBusiness(BusinessWrapper result);

    void showPushNotifies(List<PushNotify> pushNotifies);
}
