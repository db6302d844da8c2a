/*
 * Shows the home feed of shared cases in a pull-to-refresh list backed by a local store. On view
 * creation it checks the session, wires the listener classes, shows up to ten stored entries and
 * then puts the list into its refreshing state. loadNewData fetches changes since the saved update
 * time, applies deletions, upserts into the store and refills the list from it, while loadMoreData
 * appends older entries using the last entry's publish date as a cursor. The flags newDataLoading,
 * loadingMore and reachedBottom are shared with the listener classes; they keep one request of
 * each kind in flight and stop paging at the end.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepOneActivity;
import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;
import com.ralvilin.doctor.activity.main.adapter.MedicalDynamicAdapter;
import com.ralvilin.doctor.activity.main.bean.medical.MedicalDynamicEntity;
import com.ralvilin.doctor.activity.main.bean.medical.MedicalDynamicListEntity;
import com.ralvilin.doctor.activity.main.presenter.MainEventManager;
import com.ralvilin.doctor.activity.main.view.ConsultationActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.ctrl.LoadingDialog;
import com.ralvilin.doctor.ctrl.recyclerview.FastScrollLinearLayoutManager;
import com.ralvilin.doctor.ctrl.recyclerview.HeaderFooterAdapter;
import com.ralvilin.doctor.ctrl.recyclerview.PullToRefreshRecycleView;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ToastUtils;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.cache.CacheCleaner;
import com.ralvilin.doctor.utils.json.BaseJsonBean;
import com.ralvilin.doctor.utils.json.JsonUtils2;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback2;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also serves as the click listener for the two consultation shortcuts; see onClick.
 */
public class MedicalDynamicFragment extends Fragment implements View.OnClickListener {

    /**
     * Package-private so that the listener classes log under this class's name.
     */
    static Logger logger = LoggerFactory.getLogger(MedicalDynamicFragment.class);

    /**
     * Created in onCreateView only when a session is found and left null otherwise, which is why
     * several callers check it first.
     */
    private MainEventManager dataManager;

    private LinearLayout myConsultationsLayout;

    private TextView myConsultationsPoint;

    private LinearLayout requestConsultationsLayout;

    /**
     * Banner over the list that shows the result of a refresh, or a no-network notice, for about
     * 1.5 s.
     */
    private RelativeLayout loadCountLayout;

    private TextView loadCountText;

    /**
     * The fields from here through the footers are package-private because the listener classes
     * read them directly.
     */
    PullToRefreshRecycleView refreshListView;

    /**
     * Holds the feed entries. Paging reads its last entry as the cursor, and each change is
     * followed by notifyListChanged to re-sort and redraw.
     */
    MedicalDynamicAdapter adapter;

    /**
     * Wraps the entry adapter and appends the footer view. The RecyclerView is bound to this
     * wrapper, so this is the adapter that gets notified of changes.
     */
    private HeaderFooterAdapter wrapperAdapter;

    private View footerView;

    /**
     * The footer has three states (loading, error and end of list), and the code switches them
     * together so that one or none is visible.
     */
    LinearLayout loadingFooter;

    LinearLayout errorFooter;

    LinearLayout bottomFooter;

    private LoadingDialog progressDialog;

    /**
     * Any message ends the session: it shows the re-login notice and broadcasts the exit action,
     * and the message contents are ignored.
     */
    public Handler reLoginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(getActivity(), getString(R.string.tips_reLogin), Toast.LENGTH_SHORT).show();
            getActivity().sendBroadcast(new Intent(BroadcastActions.ACTION_EXIT));
        }
    };

    private boolean visibleHintShown = false;

    /**
     * Any message asks the data manager to refresh the main page. The null check covers a fragment
     * whose session check failed.
     */
    public Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (dataManager != null) {
                    dataManager.refreshMainPage();
                }
            } catch (Exception ex) {
                logger.error("Exception", ex);
            }
        }
    };

    /**
     * Set while loadNewData has a request in flight. Pulls and repeat calls are ignored until the
     * callback clears it.
     */
    boolean newDataLoading = false;

    /**
     * Set while loadMoreData has a request in flight. The scroll and retry listeners check it so
     * that only one page is fetched at a time.
     */
    boolean loadingMore = false;

    /**
     * Set once a page request returns no entries. It stops scroll-triggered paging until a pull
     * refresh clears it.
     */
    boolean reachedBottom = false;

    /**
     * Clears the busy flags 1600 ms after a no-network failure, just after the 1500 ms no-network
     * banner goes away.
     */
    private Handler delayHandler = new Handler();

    /**
     * Gets every request's status code. Any nonzero code is an error. It always ends by redrawing
     * local data, closing the progress dialog and hiding the main refresh indicator. The inner try repeats
     * those three steps, so an exception while showing the error still ends the refresh.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                dataManager.setImEnabled(false);
                // Code 0 means success, so nothing is shown and the handler only redraws and ends
                // the refresh below.
                if (msg.what != 0) {
                    // 1003 表示无网络
                    if (msg.what == 1003) {
                        // The no-network notice replaces the list's first line for 1500 ms, and
                        // then the first line returns.
                        loadCountLayout.setVisibility(View.VISIBLE);
                        adapter.setFirstLineVisible(false);
                        loadCountText.setText(getString(R.string.tip_not_network));
                        // Created inside handleMessage, so it posts to the same looper this
                        // handler uses and the delayed hide runs on that thread too.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadCountLayout.setVisibility(View.GONE);
                                adapter.setFirstLineVisible(true);
                            }
                        }, 1500);
                    } else {
                        ToastUtils.showErrorCode(getActivity(), msg.what);
                    }
                }
                // A limit of 0 reads nothing from the store; it only re-sorts, redraws and stops
                // the pull indicator.
                loadLocalData(0);
                dismissProgress();
                ((MainFragmentActivity) getActivity()).setRefreshVisible(false);
            } catch (Exception ex) {
                logger.error("Exception", ex);
                try {
                    loadLocalData(0);
                    dismissProgress();
                    ((MainFragmentActivity) getActivity()).setRefreshVisible(false);
                } catch (Exception ex2) {
                    logger.error("Exception", ex2);
                }
            }
        }
    };

    /**
     * Each resume refetches the notify messages and index information. dataManager is null when
     * onCreateView found no session.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (dataManager != null) {
                dataManager.fetchNotifyMessages("ALL");
                dataManager.fetchIndexInformation();
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * Each time the page becomes visible, the same fetches run as on resume. The hint can arrive
     * before onCreateView, when dataManager is still null.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            logger.debug("User visible hint.");
            if (dataManager != null) {
                dataManager.fetchNotifyMessages("ALL");
                dataManager.fetchIndexInformation();
            }
            if (visibleHintShown) {
                return;
            } else {
                visibleHintShown = true;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. The host activity is given this fragment
        // before any session check.
        View rootView = inflater.inflate(R.layout.ml_medical_dynamic, container, false);

        ((MainFragmentActivity) getActivity()).setMedicalDynamicFragment(this);

        ((ImageButton) rootView.findViewById(R.id.imgBtnBack)).setVisibility(View.GONE);
        TextView txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
        txtTitle.setText("首页");

        // If the static session fields are empty they are reloaded from shared preferences. The
        // empty-string fallback means a missing value still fails the second check.
        if (SessionManager.userId == null || SessionManager.userId.length() == 0
                || SessionManager.username == null || SessionManager.username.length() == 0) {
            logger.debug("SID and LOGIN_NAME is null.");
            SessionManager.userId = SessionManager.getSharedPrefs(getContext()).getString("userId", "");
            SessionManager.username = SessionManager.getSharedPrefs(getContext()).getString("username", "");
        }
        // Still empty means there is no usable session. The fragment broadcasts the exit action
        // and returns the bare view, leaving dataManager and every list and footer field null.
        if (SessionManager.userId == null || SessionManager.userId.length() == 0
                || SessionManager.username == null || SessionManager.username.length() == 0) {
            logger.debug("SID and LOGIN_NAME is null again.");
            getActivity().sendBroadcast(new Intent(BroadcastActions.ACTION_EXIT));
        } else {
            dataManager = new MainEventManager(this);

            RelativeLayout actionBarLayout = (RelativeLayout) rootView.findViewById(R.id.rlActionBar);
            // Two quick taps on the action bar scroll the feed to the top.
            actionBarLayout.setOnClickListener(new MedicalDynamicFragment$7(this));

            myConsultationsLayout = (LinearLayout) rootView.findViewById(R.id.llMyConsultations);
            myConsultationsLayout.setOnClickListener(this);
            myConsultationsPoint = (TextView) rootView.findViewById(R.id.txtMyConsultationsPoint);

            requestConsultationsLayout = (LinearLayout) rootView.findViewById(R.id.llRequestConsultations);
            requestConsultationsLayout.setOnClickListener(this);

            loadCountLayout = (RelativeLayout) rootView.findViewById(R.id.rlLoadCount);
            loadCountText = (TextView) rootView.findViewById(R.id.txtLoadCount);

            refreshListView = (PullToRefreshRecycleView) rootView.findViewById(R.id.prsListView);
            // Only pulling from the top is enabled; older entries arrive through scroll paging
            // rather than a pull-up.
            refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            com.handmark.pulltorefresh.library.ILoadingLayout startLabels = refreshListView
                    .getLoadingLayoutProxy(true, false);
            startLabels.setPullLabel(getString(R.string.title_down_load_data));// 刚下拉时，显示的提示
            startLabels.setRefreshingLabel(getString(R.string.load_tips_loading_data));// 刷新时
            startLabels.setReleaseLabel(getString(R.string.title_take_refresh));// 下来达到一定距离时，显示的提示
            // A pull refresh clears reachedBottom and then calls loadNewData.
            refreshListView.setOnRefreshListener(new MedicalDynamicFragment$8(this));

            // Loads the next page when an idle scroll stops near the end of the list.
            refreshListView.getRefreshableView().addOnScrollListener(new MedicalDynamicFragment$9(this));

            // Inflated without a parent because the wrapper adapter places it as the last row.
            footerView = getActivity().getLayoutInflater().inflate(R.layout.ml_medical_dynamic_footer, null);
            loadingFooter = (LinearLayout) footerView.findViewById(R.id.llFooterLoad);
            ImageView refreshImg = (ImageView) loadingFooter.findViewById(R.id.imgRefresh);
            AnimationDrawable rocketAnimation = (AnimationDrawable) refreshImg.getBackground();
            ViewTreeObserver vto = refreshImg.getViewTreeObserver();
            // The spinner's frame animation is started from the pre-draw pass, once the view is
            // being drawn.
            vto.addOnPreDrawListener(new MedicalDynamicFragment$10(this, rocketAnimation));
            bottomFooter = (LinearLayout) footerView.findViewById(R.id.llFooterBottom);
            errorFooter = (LinearLayout) footerView.findViewById(R.id.llFooterError);
            // Tapping the error footer retries the page load.
            errorFooter.setOnClickListener(new MedicalDynamicFragment$11(this));

            adapter = new MedicalDynamicAdapter(getActivity());
            // No header is added and the footer is the final row, so the RecyclerView item count
            // is the entry count plus one.
            wrapperAdapter = new HeaderFooterAdapter(adapter);
            wrapperAdapter.addFooterView(footerView);
            FastScrollLinearLayoutManager linearLayoutManager = new FastScrollLinearLayoutManager(getActivity());
            refreshListView.getRefreshableView().setLayoutManager(linearLayoutManager);
            refreshListView.getRefreshableView().setAdapter(wrapperAdapter);
            refreshListView.n();
            // Clicked layout positions are the adapter indexes (see the click listener).
            adapter.setItemClickListener(new MedicalDynamicFragment$12(this));

            try {
                // A failed update check is ignored so that the rest of the setup still runs.
                dataManager.checkUpdate(new Handler(), false);
            } catch (Exception ex) {
            }

            CacheCleaner.getInstance(getActivity()).cleanCache();
            CacheCleaner.getInstance(getActivity()).cleanTemp();

            dataManager.resetConsultationStatus();

            // Analytics events: the network type, the device model, and the SDK level joined to
            // the release name with a comma.
            if (Utils2.isWifi(getActivity())) {
                UmengTracker.getInstance().onEvent(getActivity(), "main_network_status_wifi");
            } else {
                UmengTracker.getInstance().onEvent(getActivity(), "main_network_status_data");
            }

            Map<String, String> phoneTypeMessageMap = new HashMap<>();
            phoneTypeMessageMap.put("type", android.os.Build.MODEL);
            UmengTracker.getInstance().onEvent(getActivity(), "phone_type", phoneTypeMessageMap);
            Map<String, String> systemVersionMessageMap = new HashMap<>();
            String systemVersionMessage = String.valueOf(android.os.Build.VERSION.SDK_INT) + ","
                    + android.os.Build.VERSION.RELEASE;
            systemVersionMessageMap.put("version", systemVersionMessage);
            UmengTracker.getInstance().onEvent(getActivity(), "system_version", systemVersionMessageMap);

            EventTracker.getInstance().init(getActivity());

            // Up to ten stored entries are shown at once, and then the list is put into its
            // refreshing state. The refresh-data broadcast goes out only when the network is up.
            loadLocalData(10);
            refreshListView.setRefreshing(true);
            if (KyUtils.networkStatusOK(getActivity())) {
                getActivity().sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_MAIN_DATA));
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exceptions are ignored, including the case where dataManager was never created.
        try {
            dataManager.unregisterActionReceiver();
        } catch (Exception ex) {
        }
    }

    /**
     * 更新本地病例数据
     *
     * @param limitCount
     */
    private void loadLocalData(int limitCount) {
        logger.debug("Refresh data.LimitCount is {}.", limitCount);
        try {
            ((MainFragmentActivity) getActivity()).setRefreshVisible(false);
            // A limit above 0 prepends the newest stored entries; a limit of 0 skips the store and
            // only redraws.
            if (limitCount > 0) {
                List<MedicalDynamicListEntity> tmpListEntities = SessionManager.getDataManager().getMedicalDynamicDao().queryLatest(limitCount);
                if (tmpListEntities != null && tmpListEntities.size() > 0) {
                    // Prepending from the end keeps the query order. For [A, B, C] the calls add
                    // C, then B, then A, leaving A, B, C at the front; notifyListChanged re-sorts
                    // afterwards anyway.
                    for (int i = tmpListEntities.size() - 1; i >= 0; i--) {
                        adapter.prependEntity(tmpListEntities.get(i));
                    }
                    dismissProgress();
                } else {
                    // An empty store leaves no footer visible, so an empty list shows neither a
                    // spinner nor an error row.
                    loadingFooter.setVisibility(View.GONE);
                    bottomFooter.setVisibility(View.GONE);
                    errorFooter.setVisibility(View.GONE);
                }
            }
            // Runs for every limit, which is how a limit of 0 still ends the pull indicator.
            notifyListChanged();
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * 供监听器类调用加载更多
     */
    static void startLoadMore(MedicalDynamicFragment fragment, String publishTime) {
        // Static bridge so the listener classes can reach the private loadMoreData.
        fragment.loadMoreData(publishTime);
    }

    /**
     * 加载更多数据
     *
     * @param publishTime
     */
    private void loadMoreData(String publishTime) {
        // Only one page request runs at a time. loadingMore is set before the request and cleared
        // by the callback; after a no-network failure it is cleared only after a delay.
        if (!loadingMore) {
            try {
                EventTracker.getInstance().trackEvent(getActivity(),
                        "首页(诊疗圈)-加载更多");
                loadingMore = true;
                Map<String, String> params = new HashMap<>();
                // The last entry's publish date is the cursor for older entries. updateTime is the
                // data manager's saved time, the same value the newest-entries request sends.
                params.put("publishTime", publishTime);
                params.put("updateTime", String.valueOf(dataManager.getUpdateTime()));
                HttpClient2.request(getContext(),
                        "https://api.clinic.example/app/consultation-circle/list", params, new ResponseCallback2<String>() {
                            @Override
                            public void onFailure(int statusCode) {
                                try {
                                    // The status code goes to resultHandler, which shows the error
                                    // and redraws on its own thread.
                                    resultHandler.sendEmptyMessage(statusCode);
                                    // For 1003 the flag is held for 1600 ms, past the 1500 ms
                                    // banner, so scrolling during the notice does not start
                                    // another request.
                                    if (statusCode != 1003) {
                                        loadingMore = false;
                                    } else {
                                        delayHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadingMore = false;
                                            }
                                        }, 1600);
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingFooter.setVisibility(View.GONE);
                                            errorFooter.setVisibility(View.VISIBLE);
                                            bottomFooter.setVisibility(View.GONE);
                                        }
                                    });
                                } catch (Exception ex) {
                                    logger.error("Exception", ex);
                                }
                            }

                            @Override
                            public void onSuccess(String response) {
                                try {
                                    // The reply is parsed as a generic wrapper around the entity
                                    // type; a null result falls to the else branch, the same as a
                                    // non-zero code.
                                    Type type = new TypeToken<BaseJsonBean<MedicalDynamicEntity>>() {
                                    }.getType();
                                    final BaseJsonBean<MedicalDynamicEntity> baseJsonBean = (BaseJsonBean) JsonUtils2
                                            .fromJson(response, type);
                                    // Only code 0 is applied. It saves the new update time, then
                                    // removes deleted ids from both the store and the adapter
                                    // before the page is appended.
                                    if (baseJsonBean != null && baseJsonBean.code == 0) {
                                        dataManager.saveUpdateTime();
                                        // 删除被删除的病例
                                        List<String> deletedLists = baseJsonBean.data.deletedList;
                                        if (deletedLists != null && deletedLists.size() > 0) {
                                            for (String deleteId : deletedLists) {
                                                SessionManager.getDataManager().getMedicalDynamicDao().deleteById(deleteId);
                                                adapter.removeEntity(deleteId);
                                            }
                                        }
                                        // Captured as final so the UI runnable can append it after
                                        // the deletions above.
                                        final List<MedicalDynamicListEntity> entities = baseJsonBean.data.dataList;
                                        // 增加数据到列表
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // An empty page marks the end of the feed:
                                                // reachedBottom blocks further paging and the end
                                                // footer is shown.
                                                if (entities != null && entities.size() > 0) {
                                                    for (MedicalDynamicListEntity entity : entities) {
                                                        adapter.addEntity(entity);
                                                    }
                                                } else {
                                                    EventTracker.getInstance().trackEvent(getActivity(),
                                                            "首页(诊疗圈)-到达底部");
                                                    reachedBottom = true;
                                                    loadingFooter.setVisibility(View.GONE);
                                                    errorFooter.setVisibility(View.GONE);
                                                    bottomFooter.setVisibility(View.VISIBLE);
                                                    refreshListView.getRefreshableView().setOnScrollListener(null);
                                                }
                                                // Cleared only after the entries are added, so the
                                                // next page's cursor reads the new last entry.
                                                loadingMore = false;
                                                notifyListChanged();
                                            }
                                        });
                                    } else {
                                        // A non-zero code only clears the flag; the footer keeps
                                        // its current state.
                                        loadingMore = false;
                                    }
                                } catch (Exception ex) {
                                    // A reply that throws while being handled is reported as 1002,
                                    // and the error footer offers a retry.
                                    resultHandler.sendEmptyMessage(1002);
                                    loadingMore = false;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingFooter.setVisibility(View.GONE);
                                            errorFooter.setVisibility(View.VISIBLE);
                                            bottomFooter.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        });
            } catch (Exception ex) {
                logger.error("Exception", ex);
            }
        }
    }

    /**
     * 加载最新数据
     */
    final void loadNewData() {
        logger.debug("Load data status is {}.", newDataLoading);
        // Ignored while a refresh is in flight. Each callback clears the flag, after 1600 ms in
        // the case of a no-network failure.
        if (!newDataLoading) {
            try {
                newDataLoading = true;
                ((MainFragmentActivity) getActivity()).setRefreshVisible(true);

                Map<String, String> params = new HashMap<>();
                // Unlike paging, no publishTime cursor is sent.
                params.put("updateTime", String.valueOf(dataManager.getUpdateTime()));
                HttpClient2.request(getContext(),
                        "https://api.clinic.example/app/consultation-circle/list", params,
                        new ResponseCallback2<String>() {
                            @Override
                            public void onFailure(int statusCode) {
                                try {
                                    resultHandler.sendEmptyMessage(statusCode);
                                    if (statusCode != 1003) {
                                        newDataLoading = false;
                                    } else {
                                        // After the 1500 ms no-network banner, the flag is cleared
                                        // and the list is redrawn, which also ends the pull
                                        // indicator.
                                        delayHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                newDataLoading = false;
                                                loadLocalData(0);
                                            }
                                        }, 1600);
                                    }

                                } catch (Exception ex) {
                                    logger.error("Exception", ex);
                                }
                            }

                            @Override
                            public void onSuccess(String response) {
                                try {
                                    Type type = new TypeToken<BaseJsonBean<MedicalDynamicEntity>>() {
                                    }.getType();
                                    final BaseJsonBean<MedicalDynamicEntity> baseJsonBean = (BaseJsonBean) JsonUtils2
                                            .fromJson(response, type);
                                    if (baseJsonBean != null && baseJsonBean.code == 0) {
                                        dataManager.saveUpdateTime();
                                        // 删除列表数据
                                        List<String> deletedLists = baseJsonBean.data.deletedList;
                                        // Deleted ids are removed from both the store and the
                                        // adapter; the other stored entries stay for offline use.
                                        if (deletedLists != null && deletedLists.size() > 0) {
                                            for (String deleteId : deletedLists) {
                                                SessionManager.getDataManager().getMedicalDynamicDao().deleteById(deleteId);
                                                adapter.removeEntity(deleteId);
                                            }
                                        }
                                        List<MedicalDynamicListEntity> entities = baseJsonBean.data.dataList;
                                        if (entities != null && entities.size() > 0) {
                                            int updateCount = 0;
                                            // Each entry is upserted: an id already in the store
                                            // is updated and a new one is inserted. Entries the
                                            // adapter lacks are counted as new, and ones it
                                            // already holds are updated in place.
                                            for (MedicalDynamicListEntity entity : entities) {
                                                List<MedicalDynamicListEntity> tmpListEntities = SessionManager
                                                        .getDataManager().getMedicalDynamicDao().queryById(entity.id);
                                                if (tmpListEntities.size() > 0) {
                                                    SessionManager.getDataManager().getMedicalDynamicDao().update(entity);
                                                } else {
                                                    SessionManager.getDataManager().getMedicalDynamicDao().insert(entity);
                                                }
                                                if (!adapter.containsId(entity.id)) {
                                                    updateCount++;
                                                } else {
                                                    adapter.updateEntity(entity);
                                                }
                                            }
                                            // Exactly ten new entries empties the adapter, so
                                            // loadLocalData(10) below refills it with only the ten
                                            // newest stored entries. With, for example, 3 new
                                            // entries the old rows stay and the newest ten are
                                            // prepended to them.
                                            if (updateCount == 10) {
                                                adapter.clear();
                                            }

                                            // Tracks whether the refresh brought in any entry the
                                            // list did not already have.
                                            JSONObject properties = new JSONObject();
                                            if (updateCount > 0) {
                                                properties.put("是否刷出新数据", "yes");
                                            } else {
                                                properties.put("是否刷出新数据", "no");
                                            }
                                            EventTracker.getInstance().trackEventWithParams(getActivity(),
                                                    "首页(诊疗圈)-下拉刷新", properties);

                                            // Copied to a final local so the posted runnables can
                                            // read it.
                                            final int count = updateCount;
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The count banner appears after 200 ms and is
                                                    // hidden at 1500 ms, both timed from this post, and
                                                    // it replaces the list's first line while shown.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            adapter.setFirstLineVisible(false);
                                                            loadCountLayout.setVisibility(View.VISIBLE);
                                                            if (count > 0) {
                                                                loadCountText.setText(getString(R.string.txt_update_count, count));
                                                            } else {
                                                                // Zero new entries shows the fixed no-more-cases
                                                                // text instead of a count.
                                                                loadCountText.setText("暂无更多病例");
                                                            }
                                                        }
                                                    }, 200);
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            loadCountLayout.setVisibility(View.GONE);
                                                            adapter.setFirstLineVisible(true);
                                                        }
                                                    }, 1500);
                                                    dismissProgress();
                                                    // Refills from the store so the new entries appear;
                                                    // the progress dialog was already dismissed just
                                                    // above.
                                                    loadLocalData(10);
                                                }
                                            });
                                        } else {
                                            // A reply with no entries still shows the
                                            // no-more-cases banner and redraws without touching
                                            // the store.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            adapter.setFirstLineVisible(false);
                                                            loadCountLayout.setVisibility(View.VISIBLE);
                                                            loadCountText.setText("暂无更多病例");
                                                        }
                                                    }, 200);
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            loadCountLayout.setVisibility(View.GONE);
                                                            adapter.setFirstLineVisible(true);
                                                        }
                                                    }, 1500);
                                                    dismissProgress();
                                                    loadLocalData(0);
                                                }
                                            });
                                        }
                                        // Cleared right after posting, so it does not wait for the
                                        // UI runnable to run.
                                        newDataLoading = false;
                                    } else {
                                        // A non-zero code sends 0 to resultHandler, which shows no
                                        // error but redraws and ends the refresh indicator.
                                        resultHandler.sendEmptyMessage(0);
                                        newDataLoading = false;
                                    }
                                } catch (Exception ex) {
                                    // Any exception while parsing or storing is reported as 1002.
                                    resultHandler.sendEmptyMessage(1002);
                                    newDataLoading = false;
                                }
                            }
                        });
            } catch (Exception ex) {
                logger.error("Exception", ex);
            }
        }
    }

    /**
     * 更新列表
     */
    public void notifyListChanged() {
        logger.debug("Notify list adapter.");
        try {
            // Sorts first, then notifies the wrapper because it is the adapter bound to the list;
            // onRefreshComplete then ends the pull indicator.
            adapter.sortEntities();
            wrapperAdapter.notifyDataSetChanged();
            refreshListView.onRefreshComplete();
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * 显示红点
     */
    public void showRedPoint(boolean showFlag) {
        logger.debug("Show red point.Status is {}.", showFlag);
        try {
            // Shows or hides the dot on the my-consultations shortcut.
            if (showFlag) {
                myConsultationsPoint.setVisibility(View.VISIBLE);
            } else {
                myConsultationsPoint.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * 清除界面
     */
    public void clearUi() {
        logger.debug("Clear UI.");
    }

    /**
     * 关闭进度条
     */
    public void dismissProgress() {
        logger.debug("Stop progress dialog.");
        try {
            // Nulling the field after dismissing turns repeated calls into no-ops.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * 刷新首页数据
     */
    public void refreshOnDoubleTap() {
        logger.debug("Double click main.To refresh data.");
        // Null before onCreateView or when no session was found; otherwise the list is put into
        // its refreshing state.
        if (refreshListView != null) {
            refreshListView.setRefreshing(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llMyConsultations:
                logger.debug("Click my consultations.");
                // While under review the user only gets a notice. Otherwise the consultations
                // screen opens after 150 ms, and the reorder-to-front flag reuses an existing
                // instance.
                if ("CHECKING".equals(SessionManager.checkStatus)) {
                    Toast.makeText(getContext(), getString(R.string.tips_check_info), Toast.LENGTH_LONG).show();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventTracker.getInstance().trackEvent(getActivity(),
                                    "首页(诊疗圈)-我的协诊");
                            Intent intent = new Intent(getActivity(), ConsultationActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        }
                    }, 150);
                }
                break;
            case R.id.llRequestConsultations:
                logger.debug("Click request consultations.");
                // CHECKING shows the review notice and NOT_CHECK opens the web view. Any other
                // status, null included, starts a new consultation request.
                if ("CHECKING".equals(SessionManager.checkStatus)) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.tips_check_info), Toast.LENGTH_LONG).show();
                } else if ("NOT_CHECK".equals(SessionManager.checkStatus)) {
                    getActivity().startActivity(new Intent(getActivity(), CommonWebViewActivity.class));
                } else {
                    EventTracker.getInstance().trackEvent(getActivity(),
                            "首页(诊疗圈)-申请协诊");
                    getActivity().startActivity(new Intent(getActivity(), AddConsultationStepOneActivity.class));
                }
                break;
            default:
                break;
        }
    }
}
