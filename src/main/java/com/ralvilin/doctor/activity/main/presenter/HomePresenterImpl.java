/*
 * Loads the home page's content for HomeView from stored announcements, cached banner and business
 * answers, and stored service notices. Each remote fetch writes its answer to the store first and
 * then shows what the matching getter reads back, so the screen and the getters used before
 * loading agree. Callbacks and the worker thread check the view field when they deliver, so
 * results that arrive after detachView are dropped.
 */
package com.ralvilin.doctor.activity.main.presenter;

import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.main.bean.AnnouncementWrapper;
import com.ralvilin.doctor.activity.main.bean.BannerWrapper;
import com.ralvilin.doctor.activity.main.bean.BusinessWrapper;
import com.ralvilin.doctor.activity.main.contract.HomePresenter;
import com.ralvilin.doctor.activity.main.contract.HomeView;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback2;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HomeFragment's presenter. The announcements are kept by AnnouncementCache (the same list the
 * consultation list shows), the banner and business tiles in AppComponent's cache; each fetch
 * stores the answer and shows it. The message list is read from the stored notices.
 */
public class HomePresenterImpl implements HomePresenter {

    private static Logger logger = LoggerFactory.getLogger(HomePresenterImpl.class);

    /**
     * Keys under which the raw data objects of the banner and business answers are stored in
     * AppComponent's cache; getBanner and getBusiness read the same keys.
     */
    private static final String BANNER_KEY = "home_banner";
    private static final String BUSINESS_KEY = "home_business";

    private HomeView view;

    @Override
    public void attachView(HomeView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * The stored announcement list, or null when none is stored.
     */
    @Override
    public AnnouncementWrapper getAnnouncement() {
        JSONArray list = AnnouncementCache.getInstance().readList();
        if (list == null) {
            return null;
        }
        // The stored array is wrapped as the value of announcementList so that it parses into the
        // wrapper: a stored [{"id":7}] becomes {"announcementList":[{"id":7}]}.
        return JsonUtils2.fromJson("{\"announcementList\":" + list.toString() + "}", AnnouncementWrapper.class);
    }

    @Override
    public BannerWrapper getBanner() {
        return (BannerWrapper) AppComponent.getInstance().getCache().get(BANNER_KEY, BannerWrapper.class);
    }

    @Override
    public BusinessWrapper getBusiness() {
        return (BusinessWrapper) AppComponent.getInstance().getCache().get(BUSINESS_KEY, BusinessWrapper.class);
    }

    @Override
    public void start() {
        loadPushNotifies();
    }

    /**
     * GET /app/announcement: data.announcementList is stored and shown.
     */
    @Override
    public void fetchRemoteData() {
        HttpClient2.get(App.getInstance(), "https://api.service.example/app/announcement", new ResponseCallback2<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject data = json == null ? null : json.optJSONObject("data");
                // A null answer, or one without a data object, leaves the stored list and the
                // screen as they were.
                if (data == null) {
                    return;
                }
                AnnouncementCache.getInstance().saveList(data.optJSONArray("announcementList"));
                if (view != null) {
                    // Shows the list as re-read from the store, not the raw answer, so the view
                    // gets the same parsed form that getAnnouncement gives.
                    view.showAnnouncement(getAnnouncement());
                }
            }
        });
    }

    /**
     * GET /app/home/banner and GET /app/home/business: each data object is stored and shown.
     */
    @Override
    public void fetchRemoteConfig() {
        // The two requests are independent; each shows its part whenever it arrives, in either
        // order.
        HttpClient2.get(App.getInstance(), "https://api.example/app/home/banner", new ResponseCallback2<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject data = json == null ? null : json.optJSONObject("data");
                if (data == null) {
                    return;
                }
                // The data object is stored as JSON text and parsed back by getBanner.
                AppComponent.getInstance().getCache().put(BANNER_KEY, data.toString());
                if (view != null) {
                    view.showBanner(getBanner());
                }
            }
        });
        HttpClient2.get(App.getInstance(), "https://api.example/app/home/business", new ResponseCallback2<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject data = json == null ? null : json.optJSONObject("data");
                if (data == null) {
                    return;
                }
                AppComponent.getInstance().getCache().put(BUSINESS_KEY, data.toString());
                if (view != null) {
                    view.showBusiness(getBusiness());
                }
            }
        });
    }

    /**
     * Reads the home messages on a worker thread and shows them on the main thread.
     */
    @Override
    public void loadPushNotifies() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // notifies is final so that the posted runnable can use it; the view is checked
                // when that runnable runs, not when the read began.
                final List<PushNotify> notifies = queryHomeNotifies();
                App.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            view.showPushNotifies(notifies);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void refresh() {
        // Local messages are started first, but all three loads finish asynchronously, so their
        // results may reach the view in any order.
        loadPushNotifies();
        fetchRemoteData();
        fetchRemoteConfig();
    }

    /**
     * The home list: one "NOTICE" row for the stored service notices, showing the latest one and
     * opening the full list (ServerNotifyActivity); it counts as read when none is unread (state 0).
     */
    static List<PushNotify> queryHomeNotifies() {
        // Static and package-visible so that MainPresenterImpl can reuse it for the home point;
        // both callers run it on a worker thread.
        List<PushNotify> rows = new ArrayList<>();
        List<PushNotify> notices = AppComponent.getInstance().getNotifyDao().getServerNotifies();
        // No stored notices gives an empty list, so the view gets no rows at all.
        if (notices.isEmpty()) {
            return rows;
        }
        // The last entry of the DAO's list is taken as the latest notice; its id, message, time
        // and icon fill the single row.
        PushNotify latest = notices.get(notices.size() - 1);
        PushNotify row = new PushNotify();
        row.id = latest.id;
        row.messageType = "NOTICE";
        row.redirectTo = "NATIVE";
        row.title = "服务通知";
        row.content = latest.message;
        row.time = latest.time;
        row.imageUrl = latest.iconUrl;
        // Starts as read and turns unread at the first notice with state 0: for states [1, 0, 1]
        // the loop stops at the second notice and localRead is false.
        row.localRead = true;
        for (PushNotify notice : notices) {
            if (notice.state == 0) {
                row.localRead = false;
                break;
            }
        }
        logger.debug("Home notices: {}.", notices.size());
        rows.add(row);
        return rows;
    }
}
