/*
 * Renders the app's home screen: a title chosen by build flavor, a dismissible announcement bar, a
 * time-filtered image banner, up to four business shortcut tiles and a swipeable list of push
 * notifications. The presenter from createPresenter supplies cached data during initView, then
 * calls back into the show methods when remote data, a refresh broadcast or a reload arrives.
 * Clicks on banners, tiles, list rows and the announcement bar map string fields such as
 * redirectTo, type, messageType and link to an activity launch. Dismissed announcement ids are
 * stored per user in SpUtils under announcementReadKey, and a receiver registered in initView is
 * unregistered in onDestroy.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ralvilin.doctor.R;
import org.apache.commons.lang.ArrayUtils;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.digital_ward.view.ChatActivity;
import com.ralvilin.doctor.activity.digital_ward.view.CommWardActivity;
import com.ralvilin.doctor.activity.digital_ward.view.WechatBindPatientActivity;
import com.ralvilin.doctor.activity.main.presenter.HomePresenterImpl;
import com.ralvilin.doctor.activity.main.adapter.HomeFragmentAdapter;
import com.ralvilin.doctor.activity.main.contract.HomePresenter;
import com.ralvilin.doctor.activity.main.contract.HomeView;
import com.ralvilin.doctor.activity.main.bean.Announcement;
import com.ralvilin.doctor.activity.main.bean.AnnouncementWrapper;
import com.ralvilin.doctor.activity.main.bean.BannerWrapper;
import com.ralvilin.doctor.activity.main.bean.Business;
import com.ralvilin.doctor.activity.main.bean.BusinessWrapper;
import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;
import com.ralvilin.doctor.activity.main.view.ConsultationActivity;
import com.ralvilin.doctor.activity.main.view.ServerNotifyActivity;
import com.ralvilin.doctor.base.BaseFragment;
import com.ralvilin.doctor.ctrl.AlwaysMarqueeTextView;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.utils.SpUtils;
import com.ralvilin.doctor.utils.glide.BannerImageLoader;
import com.ralvilin.doctor.utils.glide.ImageLoader;
import com.ralvilin.doctor.wxapi.WXEntryActivity;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the HomeView the presenter drives and as the item click listener for the notification
 * adapter.
 */
public class HomeFragment extends BaseFragment implements BaseQuickAdapter.OnItemClickListener, HomeView {
    @BindView(R.id.home_fragment_title)
    TextView mTitle;
    @BindView(R.id.home_fragment_more)
    ImageButton mMore;
    @BindView(R.id.home_fragment_announcement)
    LinearLayout mAnnouncement;
    @BindView(R.id.home_fragment_announcement_content)
    AlwaysMarqueeTextView mAnnouncementContent;
    @BindView(R.id.home_fragment_announcement_close)
    LinearLayout mAnnouncementClose;
    @BindView(R.id.home_fragment_banner)
    Banner mBanner;

    @BindView(R.id.home_fragment_business)
    LinearLayout mBusiness;
    @BindView(R.id.home_fragment_business_container_1)
    LinearLayout mBusinessContainer1;
    @BindView(R.id.home_fragment_business_iv_1)
    ImageView mBusinessIv1;
    @BindView(R.id.home_fragment_business_tv_1)
    TextView mBusinessTv1;
    @BindView(R.id.home_fragment_business_container_2)
    LinearLayout mBusinessContainer2;
    @BindView(R.id.home_fragment_business_iv_2)
    ImageView mBusinessIv2;
    @BindView(R.id.home_fragment_business_tv_2)
    TextView mBusinessTv2;
    @BindView(R.id.home_fragment_business_container_3)
    LinearLayout mBusinessContainer3;
    @BindView(R.id.home_fragment_business_iv_3)
    ImageView mBusinessIv3;
    @BindView(R.id.home_fragment_business_tv_3)
    TextView mBusinessTv3;
    @BindView(R.id.home_fragment_business_container_4)
    LinearLayout mBusinessContainer4;
    @BindView(R.id.home_fragment_business_iv_4)
    ImageView mBusinessIv4;
    @BindView(R.id.home_fragment_business_tv_4)
    TextView mBusinessTv4;
    @BindView(R.id.home_fragment_rv)
    SwipeMenuRecyclerView mContentRv;
    @BindView(R.id.home_fragment_empty_data)
    LinearLayout mLlEmptyData;

    /**
     * Created in initView with an empty list; showPushNotifies replaces its whole data set each
     * time.
     */
    private HomeFragmentAdapter adapter;
    /**
     * Static, so it outlives this instance; -1 means no recent login was detected. initView sets
     * it to the current time when the saved login_time is under ten seconds old.
     */
    public static long recentLoginTime = -1;

    /**
     * Announcement currently shown in the bar, read by the bar click and close handlers; it stays
     * null until showAnnouncement finds an unread, unexpired one.
     */
    private Announcement currentAnnouncement;

    /**
     * Only a suffix until initView prepends the user id, giving one comma-separated read list per
     * user, e.g. user 42 uses the key "42_announcement_readed".
     */
    private String announcementReadKey = "_announcement_readed";

    @Override
    protected int getLayoutId() {
        return R.layout.layout_home_fragment;
    }

    @Override
    protected void initView(View contentView) {
        // The title depends on the build flavor string; any flavor other than the two listed falls
        // back to app_name.
        switch (AppComponent.getFlavor()) {
            case "xxy":
                mTitle.setText(R.string.app_name_xxy);
                break;
            case "ucom":
                mTitle.setText(R.string.app_name_ucom);
                break;
            default:
                mTitle.setText(R.string.app_name);
                break;
        }
        announcementReadKey = AppComponent.userId + announcementReadKey;

        // Example: a login_time saved 3000 ms before this runs gives 3000 < 10000, so
        // recentLoginTime becomes now; a missing value stays -1 and is skipped.
        long loginTime = (long) SpUtils.get(getContext(), "login_time", -1l);
        if (loginTime != -1 && (System.currentTimeMillis() - loginTime) < 10000) {
            recentLoginTime = System.currentTimeMillis();
        }

        // The cached announcement and banner are shown right away, before start() is called; the
        // business tiles are read after start().
        showAnnouncement(((HomePresenter) presenter).getAnnouncement());
        showBanner(((HomePresenter) presenter).getBanner());
        ((HomePresenter) presenter).start();
        showBusiness(((HomePresenter) presenter).getBusiness());

        // The remote data and config fetches are deferred through delayRequest with 5000 rather
        // than run during view setup.
        delayRequest(5000, new ResponseCallback() {
            @Override
            protected void onResult(Object resultBean) {
                ((HomePresenter) presenter).fetchRemoteData();
                ((HomePresenter) presenter).fetchRemoteConfig();
            }
        });

        mContentRv.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));
        // Swipe-to-dismiss of whole rows is off; rows instead reveal the menu built by
        // swipeMenuCreator, whose clicks go to swipeMenuItemClickListener.
        mContentRv.setItemViewSwipeEnabled(false);
        mContentRv.setSwipeMenuItemClickListener(swipeMenuItemClickListener);
        mContentRv.setSwipeMenuCreator(swipeMenuCreator);
        adapter = new HomeFragmentAdapter(R.layout.item_home_fragment, new ArrayList<PushNotify>());
        adapter.bindToRecyclerView(mContentRv);
        adapter.setOnItemClickListener(this);

        // Every ACTION_HOME_REFRESH broadcast reaches refreshReceiver while this fragment lives;
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_HOME_REFRESH);
        this.getContext().registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void showAnnouncement(AnnouncementWrapper result) {
        // A null wrapper, a null list or an empty list leaves the bar's visibility as it was.
        if (result != null && result.announcementList != null) {
            if (result.announcementList.isEmpty()) {
                return;
            }
            // Picks the first announcement, in list order, whose id is not in the read list and
            // whose toTime is still in the future. Each skipped one hides the bar, so if none
            // qualifies the bar ends up hidden.
            for (final Announcement announcement : result.announcementList) {
                // The read list is the stored comma-joined string split on commas; e.g. after
                // closing ids 12 and 15 it is ",12,15", which splits to "", "12", "15", so
                // announcement 15 is skipped while 20 can show.
                if (!ArrayUtils.contains((((String) SpUtils.get(this.getContext(), announcementReadKey, "")).split(",")), String.valueOf(announcement.id))
                        && announcement.toTime > System.currentTimeMillis()) {
                    currentAnnouncement = announcement;
                    mAnnouncement.setVisibility(View.VISIBLE);
                    mAnnouncementContent.setText(announcement.content);

                    // The listener removes itself on its first call, so the text is set exactly
                    // once more, after the bar has been laid out.
                    mAnnouncement.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onGlobalLayout() {
                            mAnnouncement.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            mAnnouncementContent.setText(announcement.content);
                        }
                    });

                    // Only closeable announcements show the close control, which onViewClicked
                    // handles by marking the id read.
                    if (announcement.closeable) {
                        mAnnouncementClose.setVisibility(View.VISIBLE);
                    } else {
                        mAnnouncementClose.setVisibility(View.GONE);
                    }
                    // Returning ends the loop so later entries cannot hide the bar again.
                    return;
                } else {
                    mAnnouncement.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void showBanner(BannerWrapper result) {
        // A missing wrapper, isShow false, or no images hides the banner without touching its
        // listener or images.
        if (result == null || !result.isShow || result.images == null || result.images.isEmpty()) {
            mBanner.setVisibility(View.GONE);
            return;
        }
        mBanner.setImageLoader(new BannerImageLoader());
        mBanner.setBannerAnimation(Transformer.DepthPage);
        mBanner.setIndicatorGravity(5);
        final List<String> imageUrls = new ArrayList<>();
        final List<com.ralvilin.doctor.activity.main.bean.Banner> banners = new ArrayList<>();

        // Only banners whose window strictly contains the current time are kept; e.g. startTime
        // 100 and endTime 200 show at now 150 but not at now 200. imageUrls and banners are
        // appended together so that a click position indexes the matching Banner.
        for (com.ralvilin.doctor.activity.main.bean.Banner b : result.images) {
            long now = System.currentTimeMillis();
            if (now > b.startTime && now < b.endTime) {
                imageUrls.add(b.imageUrl);
                banners.add(b);
            }
        }

        // The listener reads the filtered banners list, not result.images, so positions line up
        // with the displayed images; a banner without needRedirect ignores clicks.
        mBanner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                com.ralvilin.doctor.activity.main.bean.Banner banner = banners.get(position);
                if (banner.needRedirect) {
                    Intent intent = new Intent(getActivity(), CommonWebViewActivity.class);
                    intent.putExtra("url", banner.redirectUrl);
                    startActivity(intent);
                }
            }
        });

        // If every banner fell outside its window, the banner is hidden even though isShow was
        // true.
        if (imageUrls.size() > 0) {
            mBanner.setVisibility(View.VISIBLE);
            mBanner.setImages(imageUrls);
            mBanner.start();
        } else {
            mBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void showBusiness(BusinessWrapper result) {
        // Same gating as showBanner; once shown, the first tile is always visible and tiles two to
        // four follow modules.size().
        if (result == null || !result.isShow || result.modules == null || result.modules.isEmpty()) {
            mBusiness.setVisibility(View.GONE);
            return;
        }
        mBusiness.setVisibility(View.VISIBLE);
        mBusinessContainer1.setVisibility(View.VISIBLE);
        bindBusinessItem(result.modules.get(0), mBusinessContainer1, mBusinessIv1, mBusinessTv1);
        // Example: two modules show containers 1 and 2 and hide 3 and 4; modules past the fourth
        // are never shown.
        if (result.modules.size() > 1) {
            mBusinessContainer2.setVisibility(View.VISIBLE);
            bindBusinessItem(result.modules.get(1), mBusinessContainer2, mBusinessIv2, mBusinessTv2);
        } else {
            mBusinessContainer2.setVisibility(View.GONE);
        }
        if (result.modules.size() > 2) {
            mBusinessContainer3.setVisibility(View.VISIBLE);
            bindBusinessItem(result.modules.get(2), mBusinessContainer3, mBusinessIv3, mBusinessTv3);
        } else {
            mBusinessContainer3.setVisibility(View.GONE);
        }
        if (result.modules.size() > 3) {
            mBusinessContainer4.setVisibility(View.VISIBLE);
            bindBusinessItem(result.modules.get(3), mBusinessContainer4, mBusinessIv4, mBusinessTv4);
        } else {
            mBusinessContainer4.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the tile's icon and label and installs a click handler that routes by redirectTo; a
     * value other than "H5" or "NATIVE" makes the tile do nothing.
     */
    private void bindBusinessItem(final Business business, LinearLayout layout, ImageView imageView, TextView textView) {
        ImageLoader.load(getContext(), business.imageUrl, imageView);
        textView.setText(business.name);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // H5 tiles open redirectUrl in the shared web view activity under the "url" extra,
                // the same key banners and push notifications use.
                if ("H5".equals(business.redirectTo)) {
                    Intent intent = new Intent(getActivity(), CommonWebViewActivity.class);
                    intent.putExtra("url", business.redirectUrl);
                    startActivity(intent);
                } else if ("NATIVE".equals(business.redirectTo)) {
                    // NATIVE tiles pick a screen by type; PATIENT_AREA opens the ward screen with
                    // a fixed type and tracking extra.
                    if ("PATIENT_AREA".equals(business.type)) {
                        Intent intent = new Intent(getActivity(), CommWardActivity.class);
                        intent.putExtra("type", "INPATIENT_WARD");
                        intent.putExtra("type_sensorsdata", 1);
                        startActivity(intent);
                    } else if ("PATIENT".equals(business.type)) {
                        startActivity(new Intent(getActivity(), WechatBindPatientActivity.class));
                    } else if ("CONSULTATION".equals(business.type)) {
                        // The consultation screen is opened through delayRequest with 150, and
                        // REORDER_TO_FRONT brings an already running ConsultationActivity to the
                        // front of its task instead of stacking another.
                        delayRequest(150, new ResponseCallback() {
                            @Override
                            protected void onResult(Object resultBean) {
                                Intent intent = new Intent(getActivity(), ConsultationActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // Unknown native types show a toast asking the user to update and
                        // broadcast ACTION_CHECK_VERSION, the same fallback onItemClick uses.
                        Toast.makeText(getActivity(), "暂不支持当前类型消息，请更新到最新版本", Toast.LENGTH_SHORT).show();
                        getActivity().sendBroadcast(new Intent(BroadcastActions.ACTION_CHECK_VERSION));
                    }
                }
            }
        });
    }

    @Override
    public void showPushNotifies(List<PushNotify> pushNotifies) {
        // Null and empty are treated alike: the list is hidden, the empty view shown, and the
        // adapter gets a fresh empty list so stale rows and positions are cleared.
        if (pushNotifies == null || pushNotifies.isEmpty()) {
            this.mContentRv.setVisibility(View.GONE);
            this.mLlEmptyData.setVisibility(View.VISIBLE);
            adapter.setNewData(new ArrayList<PushNotify>());
        } else {
            this.mContentRv.setVisibility(View.VISIBLE);
            this.mLlEmptyData.setVisibility(View.GONE);
            adapter.setNewData(pushNotifies);
        }
    }

    @Override
    protected HomePresenter createPresenter() {
        return new HomePresenterImpl();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // call is wrapped and any error is only printed.
        try {
            this.getContext().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each row gets one red delete item on its right side, 70 dp wide and 84 dp tall, converted to
     * pixels with DensityUtils.
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
            rightMenu.addMenuItem(new SwipeMenuItem(getActivity())

                    .setBackground(R.drawable.selector_red).setText("删除").setTextColor(Color.WHITE).setTextSize(14)
                    .setWidth(DensityUtils.dp2px(getActivity(), 70)).setHeight(DensityUtils.dp2px(getActivity(), 84)));

        }
    };

    private SwipeMenuItemClickListener swipeMenuItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            // The menu is closed before the row's data is deleted and the list reloaded.
            menuBridge.closeMenu();
            int pos = menuBridge.getDirection();
            int position = menuBridge.getAdapterPosition();
            // right-side menu
            if (pos == -1) {
                // How much is deleted depends on messageType. NOTICE removes every notice of that
                // type, CONSULTATION removes the rows for that consultation, PATIENT_GROUP and
                // COMMON_BED remove chat rows by consultationId, and any other type removes only
                // this row by id. loadPushNotifies then reloads the list.
                PushNotify pushNotify = (PushNotify) adapter.getItem(position);
                if ("NOTICE".equals(pushNotify.messageType)) {
                    AppComponent.getInstance().getPushNotifyDao().deleteByType(pushNotify.messageType);
                } else if ("CONSULTATION".equals(pushNotify.messageType)) {
                    AppComponent.getInstance().getPushNotifyDao().deleteConsultationNotify(pushNotify.consultationId);
                } else if ("PATIENT_GROUP".equals(pushNotify.messageType)
                        || "COMMON_BED".equals(pushNotify.messageType)) {
                    AppComponent.getInstance().getPushNotifyDao().deleteChatNotify(pushNotify.consultationId);
                } else {
                    AppComponent.getInstance().getPushNotifyDao().deleteById(pushNotify.id);
                }
                ((HomePresenter) presenter).loadPushNotifies();
            }
        }
    };

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Builds an intent from redirectTo and messageType; a redirectTo other than NATIVE or H5
        // leaves intent null, and nothing opens.
        PushNotify pushNotify = (PushNotify) adapter.getItem(position);
        Intent intent = null;
        if ("NATIVE".equals(pushNotify.redirectTo)) {
            if ("NOTICE".equals(pushNotify.messageType)) {
                intent = new Intent(getContext(), ServerNotifyActivity.class);
                intent.putExtra("PushNotify", pushNotify);
            } else if ("CONSULTATION".equals(pushNotify.messageType)) {
                // The consultation id goes inside a Bundle under "data", matching the announcement
                // path in onViewClicked. This branch starts the activity itself and returns,
                // skipping the shared start below.
                Bundle bundle = new Bundle();
                bundle.putString("id", pushNotify.consultationId);
                intent = new Intent(getContext(), ConsultationChatInfoActivity.class);
                intent.putExtra("data", bundle);
                intent.putExtra("PushNotify", pushNotify);
                intent.putExtra("type_sensorsdata", 8);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            } else if ("PATIENT_GROUP".equals(pushNotify.messageType)) {
                // Patient group and common bed chats both open ChatActivity by conversationId;
                // they differ only in chat_from ("DPA" vs "DDA") and the tracking number.
                intent = new Intent(getContext(), ChatActivity.class);
                intent.putExtra("conversationId", pushNotify.conversationId);
                intent.putExtra("PushNotify", pushNotify);
                intent.putExtra("chat_from", "DPA");
                intent.putExtra("from_home_page", true);
                intent.putExtra("type_sensorsdata", 7);
            } else if ("COMMON_BED".equals(pushNotify.messageType)) {
                intent = new Intent(getContext(), ChatActivity.class);
                intent.putExtra("conversationId", pushNotify.conversationId);
                intent.putExtra("PushNotify", pushNotify);
                intent.putExtra("chat_from", "DDA");
                intent.putExtra("type_sensorsdata", 6);
                intent.putExtra("from_home_page", true);
            } else {
                // Same unsupported-type fallback as the business tiles: a toast plus
                // ACTION_CHECK_VERSION, then no navigation.
                Toast.makeText(getContext().getApplicationContext(), "暂不支持当前类型消息，请更新到最新版本", Toast.LENGTH_SHORT).show();
                getContext().sendBroadcast(new Intent(BroadcastActions.ACTION_CHECK_VERSION));
                return;
            }
        } else if ("H5".equals(pushNotify.redirectTo)) {
            // H5 rows open redirectUrl in the web view activity.
            intent = new Intent(getContext().getApplicationContext(), CommonWebViewActivity.class);
            intent.putExtra("url", pushNotify.redirectUrl);
        }

        // NOTICE, chat and H5 intents all gain NEW_TASK here before starting.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Refreshes through the presenter only when the action matches and a presenter exists, since
     * broadcasts can arrive at any point while the receiver is registered.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_HOME_REFRESH.equals(action) && HomeFragment.this.presenter != null) {
                ((HomePresenter) HomeFragment.this.presenter).refresh();
            }
        }
    };

    /**
     * Notifications are reloaded on every resume, so rows deleted or added while another screen
     * was open are shown when the home screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume");
        ((HomePresenter) presenter).loadPushNotifies();
    }

    @OnClick({R.id.home_fragment_more, R.id.home_fragment_announcement, R.id.home_fragment_announcement_close})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.home_fragment_more:
                // The more button only posts the plain string "home_activity_show_more" on the
                // default EventBus; it opens no screen itself.
                EventBus.getDefault().post("home_activity_show_more");
                break;
            case R.id.home_fragment_announcement:
                // Clicks before any announcement has been chosen do nothing.
                if (currentAnnouncement == null) {
                    break;
                }
                String link = currentAnnouncement.link;
                logger.debug("Jump link is {}.", link);
                // Only the link values "consultation_detail" and "wechat" navigate; a null, empty
                // or other link is just logged.
                if (link != null && link.length() != 0) {
                    if ("consultation_detail".equals(link)) {
                        logger.debug("Jump to consultation detail.Id is {}.", currentAnnouncement.consultationId);
                        Bundle bundle = new Bundle();
                        bundle.putString("id", currentAnnouncement.consultationId);
                        Intent intent = new Intent(getActivity().getApplicationContext(), ConsultationChatInfoActivity.class);
                        intent.putExtra("data", bundle);
                        startActivity(intent);
                    } else if ("wechat".equals(link)) {
                        startActivity(new Intent(getActivity().getApplicationContext(), WXEntryActivity.class));
                    } else {
                        logger.debug("Other operation.");
                    }
                }
                break;
            case R.id.home_fragment_announcement_close:
                logger.debug("Close announcement.");
                // Closing appends ",id" to the stored list, e.g. "" becomes ",12".
                // showAnnouncement then reruns on the presenter's announcement data to show the
                // next unread one or hide the bar.
                String readed = (String) SpUtils.get(getActivity(), announcementReadKey, "");
                SpUtils.put(getActivity(), announcementReadKey, readed + "," + currentAnnouncement.id);
                showAnnouncement(((HomePresenter) presenter).getAnnouncement());
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page view is tracked each time the fragment becomes visible to the user, not only on
        // first creation.
        if (isVisibleToUser) {
            EventTracker.getInstance().trackPageView(HomeFragment.class.getName(), "首页", "首页");
        }
    }
}
