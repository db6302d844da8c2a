/*
 * Runs the app's main screen: a pager of four fragments (home, contacts, discovery, me) kept in
 * step with a custom radio-button tab bar, plus red dots and guide overlays on top. Setup is split
 * between onCreate, which loads stored user state, starts syncs and wires the guide overlays, and
 * afterCreate, which builds the tabs and pager and marks unfinished drafts as failed. Tab control
 * runs both ways: checking a button moves the pager, and the page-change listener checks the
 * matching button through selectTab. Red dots are driven by presenter callbacks, EventBus string
 * events and preference flags read and written through SpUtils. The static flags and the global
 * AppComponent fields are set while the activity lives and cleared again in onDestroy.
 */
package com.ralvilin.doctor.activity.main.view;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.knowyou.ky_sdk.utils.KyUtils;
import com.garlatro.yunxinkit.util.LoginManager;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.ErrorUrlActivity;
import com.ralvilin.doctor.activity.add_consultation.upload.RelationDataManager;
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepOneActivity;
import com.ralvilin.doctor.activity.discovery.model.Draft;
import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;
import com.ralvilin.doctor.activity.main.MainContract;
import com.ralvilin.doctor.activity.main.presenter.ConsultationSync;
import com.ralvilin.doctor.activity.main.presenter.MainHelper;
import com.ralvilin.doctor.activity.main.presenter.MainPresenterImpl;
import com.ralvilin.doctor.activity.main.adapter.MainPagerAdapter;
import com.ralvilin.doctor.activity.main.view.fragment.ContactsFragment;
import com.ralvilin.doctor.activity.main.view.fragment.DiscoveryFragment;
import com.ralvilin.doctor.activity.main.view.fragment.HomeFragment;
import com.ralvilin.doctor.activity.main.view.fragment.MeFragment;
import com.ralvilin.doctor.activity.me.wallet.Wallet;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.base.MvpBase;
import com.ralvilin.doctor.ctrl.CustomViewPager;
import com.ralvilin.doctor.ctrl.MyRadioGroup;
import com.ralvilin.doctor.ctrl.DurationScroller;
import com.ralvilin.doctor.ctrl.switch_layout.SplashGuideActivity;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.task.download.CompleteReceiver;
import com.ralvilin.doctor.task.sync.SyncTasks;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.ralvilin.doctor.utils.SpUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeActivity extends BaseActivity implements MainContract.MainView {
    /**
     * One-shot flag: onResume consumes it, resets it to false and plays the slide-left-in /
     * slide-right-out transition once.
     */
    static public boolean shouldSlideIn;
    /**
     * True from onCreate until onDestroy; static, so other code can read it without a reference to
     * the activity.
     */
    static public boolean isActive;

    /**
     * Static, and replaced with a new CompleteReceiver each time onCreate runs.
     */
    private static CompleteReceiver completeReceiver;

    /**
     * Set only after a wallet response arrives; loadWallet then returns early, so each activity
     * instance fetches the wallet at most once.
     */
    private boolean walletLoaded = false;
    @BindView(R.id.tab_rg_menu)
    MyRadioGroup mRadioGroup;

    /**
     * Dot on the home tab, toggled by showMainPoint.
     */
    @BindView(R.id.main_home_point)
    TextView mMainPoint;
    /**
     * Dot on the contacts tab, toggled by showContactPoint.
     */
    @BindView(R.id.main_contact_point)
    TextView mContactPoint;
    /**
     * Dot on the discovery tab, toggled by showDiscoverRedPoint.
     */
    @BindView(R.id.main_discover_point)
    TextView mDiscoverPoint;
    /**
     * Dot on the me tab, toggled by showMeRedPoint and updateMeRedPoint.
     */
    @BindView(R.id.main_me_point)
    TextView mMePoint;
    /**
     * Holds the four fragments; page index i matches tabRadioButtons index i.
     */
    @BindView(R.id.viewPager)
    CustomViewPager mViewPager;
    @BindView(R.id.home_start_consultation)
    ImageView mStartConsultation;
    /**
     * Overlay shown by the show-more and call-hangup events and hidden by any click handled in
     * onViewClicked.
     */
    @BindView(R.id.home_more_container)
    RelativeLayout mMoreContainer;

    /**
     * These fragment references are used for red-dot and tab updates; the setters below can
     * replace them, while the pager adapter keeps the list built in afterCreate.
     */
    private HomeFragment homeFragment;
    private ContactsFragment contactsFragment;
    private DiscoveryFragment discoveryFragment;
    private MeFragment meFragment;
    private MainPagerAdapter pagerAdapter;

    /**
     * Filled in afterCreate as tab_rb_1, tab_rb_3, tab_rb_4, tab_rb_5, so index 0 to 3 equals the
     * pager page; selectTab relies on this order.
     */
    private List<RadioButton> tabRadioButtons;

    /**
     * Each guide is a layout plus an image; tapping either hides both and stores a false flag so
     * the guide stays hidden on later visits.
     */
    private LinearLayout addConsultationGuide;
    private ImageView addConsultationGuideImage;
    private LinearLayout addContactGuide;
    private ImageView addContactGuideImage;
    private RelativeLayout refreshLayout;
    private ImageView refreshIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any other setup so other code sees the screen as active during
        // initialization.
        isActive = true;
        AppComponent.getInstance();
        completeReceiver = new CompleteReceiver();

        // Missing preferences fall back to an empty user id and to "PASS_CHECK", so a user with no
        // stored status is treated as passed.
        AppComponent.userId = (String) SpUtils.get(HomeActivity.this, "userId", "");
        AppComponent.checkStatus = (String) SpUtils.get(HomeActivity.this, "checkStatus", "PASS_CHECK");
        // Paired with unregisterEvent in onDestroy; delivers the LoginEvent handled by
        // onEventMainThread.
        LoginManager.getInstance().registerEvent(this);
        ConsultationSync.getInstance().queryConsultations();
        MainHelper.getInstance().init();

        // The sync broadcast is sent only when the network check passes; otherwise no sync is
        // requested from here.
        if (KyUtils.networkStatusOK(getActivity2())) {
            getActivity2().sendBroadcast(new Intent(BroadcastActions.ACTION_SYNC_DATA));
        }

        ((MainContract.MainPresenter) presenter).loadData();

        // The click listeners below also use addConsultationGuideImage, which is assigned a few
        // lines later; this works because clicks can only arrive after onCreate has returned.
        addConsultationGuide = (LinearLayout) findViewById(R.id.llGuideAddConsultation);
        addConsultationGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addConsultationGuide.setVisibility(View.GONE);
                addConsultationGuideImage.setVisibility(View.GONE);
                SpUtils.put(getActivity2(), "guide_add_consultation", false);
            }
        });
        addConsultationGuideImage = (ImageView) findViewById(R.id.imgGuideAddConsultation);
        addConsultationGuideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addConsultationGuide.setVisibility(View.GONE);
                addConsultationGuideImage.setVisibility(View.GONE);
                SpUtils.put(getActivity2(), "guide_add_consultation", false);
            }
        });
        boolean showAddConsultationGuide = (boolean) SpUtils.get(this, "guide_add_consultation", true);
        refreshLayout = (RelativeLayout) findViewById(R.id.rlMainRefresh);
        // Tapping the refresh area jumps back to the home page; nothing happens when page 0 is
        // already shown.
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager.getCurrentItem() != 0) {
                    mViewPager.setCurrentItem(0);
                }
            }
        });
        refreshIcon = (ImageView) findViewById(R.id.imgRefresh);
        // The linear interpolator makes the icon spin at a constant speed instead of easing in and
        // out on each turn.
        Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_main_refresh);
        LinearInterpolator interpolator = new LinearInterpolator();
        rotateAnim.setInterpolator(interpolator);
        refreshIcon.startAnimation(rotateAnim);

        // Hidden until showContactGuide shows it when the contacts tab is selected.
        addContactGuide = (LinearLayout) findViewById(R.id.llGuideAddContact);
        addContactGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContactGuide.setVisibility(View.GONE);
                addContactGuideImage.setVisibility(View.GONE);
                SpUtils.put(getActivity2(), "guide_add_contact", false);
            }
        });
        addContactGuideImage = (ImageView) findViewById(R.id.imgGuideAddContact);
        addContactGuideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContactGuide.setVisibility(View.GONE);
                addContactGuideImage.setVisibility(View.GONE);
                SpUtils.put(getActivity2(), "guide_add_contact", false);
            }
        });

        // Marks global setup as done; onDestroy sets it back to false.
        AppComponent.initialized = true;
        SpUtils.put(this, "LOGIN_STATUS", true);
        String version = DensityUtils.getVersionName(this);
        // The extra guide opens only when the version name is exactly "V2.17.0" and the stored
        // flag is true; the flag defaults to true when missing.
        if ("V2.17.0".equals(version)) {
            boolean shown = (boolean) SpUtils.get(this, "guide_version_2.17", true);
            if (shown) {
                Intent guideIntent = new Intent(this, SplashGuideActivity.class);
                startActivity(guideIntent);
            }
        }

        ((MainContract.MainPresenter) presenter).loadMainPoint(false);
    }

    /**
     * Delegates to createMainPresenter so a subclass can supply another MainPresenter; onCreate
     * casts the presenter to MainPresenter, so the returned object must implement it.
     */
    @Override
    protected MvpBase.BasePresenter createPresenter() {
        return createMainPresenter();
    }

    protected MainContract.MainPresenter createMainPresenter() {
        return new MainPresenterImpl();
    }

    /**
     * Tears down in order: stop EventBus delivery, swap the content to the ml_null layout, clear
     * fragment views, then reset global flags after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        setContentView(R.layout.ml_null);
        // Fragments may have been replaced through the setters, so each is null-checked before
        // cleanup.
        if (null != discoveryFragment) {
            discoveryFragment.clearUi();
        }
        if (null != meFragment) {
            meFragment.clearViews();
        }
        super.onDestroy();
        LoginManager.getInstance().unregisterEvent(this);
        // Resetting these globals lets a later HomeActivity start from a clean state.
        isActive = false;
        AppComponent.initialized = false;
        AppComponent.guideShown = false;
        AppComponent.chatConnected = false;
        AppComponent.dbReady = false;
        AppComponent.refreshing = false;
    }

    @Subscribe
    @Override
    public void onEvent(final String event) {
        switch (event) {
            case "action_open_error_window":
                Intent intent = new Intent(this, ErrorUrlActivity.class);
                startActivity(intent);
                break;
            case "home_activity_show_more":
                mMoreContainer.setVisibility(View.VISIBLE);
                break;
            // A call hang-up plays the local hang-up sound and reopens the more overlay.
            case "RING_STOP_AVCHAT":
                playHangupSound();
                mMoreContainer.setVisibility(View.VISIBLE);
                break;
            // On a language change the activity leaves ActivityManager, returns to page 0 and
            // recreates itself 300 ms later; the overridden recreate removes fragments first.
            case "action_refresh_language":
                ActivityManager.getInstance().removeActivity(this);
                mViewPager.setCurrentItem(0);
                delayRequest(300, new ResponseCallback() {
                    @Override
                    protected void onResult(Object response) {
                        recreate();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onEventMainThread(LoginManager.LoginEvent event) {
        if (null == event) {
            return;
        }
        if (event.loggedIn) {
            logger.info("YunXin online");
        } else {
            logger.info("YunXin offline");
            if (!event.status.wontAutoLogin() &&
                    !event.status.shouldReLogin()) {
                // SDK 自动登录
                logger.info("YunXin SDK Auto Login");
                return;
            } else {
                if (DensityUtils.isNetworkUsable(this)) {
                    logger.info("network usable,login YunXin again");
                    SyncTasks.getInstance().sync();
                } else {
                    logger.info("network useless");
                }
            }
        }
    }

    /**
     * Back sends the whole task to the background instead of finishing, so this screen survives;
     * every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ml_frag_main;
    }

    /**
     * Builds the tab bar and pager, routes tab clicks, checks for a logged-in user and marks
     * unfinished drafts as failed.
     */
    @Override
    protected void afterCreate() {
        logger.debug("Initial views.");

        tabRadioButtons = new ArrayList<>();
        tabRadioButtons.add((RadioButton) findViewById(R.id.tab_rb_1));
        tabRadioButtons.add((RadioButton) findViewById(R.id.tab_rb_3));
        tabRadioButtons.add((RadioButton) findViewById(R.id.tab_rb_4));
        tabRadioButtons.add((RadioButton) findViewById(R.id.tab_rb_5));

        homeFragment = new HomeFragment();
        contactsFragment = new ContactsFragment();
        discoveryFragment = new DiscoveryFragment();
        meFragment = new MeFragment();

        // The order of this list sets the page order and must match tabRadioButtons: home 0,
        // contacts 1, discovery 2, me 3.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(homeFragment);
        fragments.add(contactsFragment);
        fragments.add(discoveryFragment);
        fragments.add(meFragment);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);

        // A limit of 4 covers the other three pages from any position, so no fragment is destroyed
        // while switching tabs.
        mViewPager.setOffscreenPageLimit(4);
        // A zero duration makes setCurrentItem jump without a visible slide.
        setScrollDuration(0);
        mViewPager.setAdapter(pagerAdapter);
        // Keeps the tab bar in step when the page changes by swipe or by code.
        mViewPager.addOnPageChangeListener(pageChangeListener);

        mRadioGroup.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MyRadioGroup group, int checkedId) {
                logger.debug("Tab radio button checked id is {}.", checkedId);

                // Any tab switch by a user whose status is not "PASS_CHECK" also broadcasts a
                // status-check request; the switch itself still happens.
                if (!TextUtils.equals(AppComponent.checkStatus, "PASS_CHECK")) {
                    sendBroadcast(new Intent(BroadcastActions.ACTION_CHECK_STATUS));
                }
                switch (checkedId) {
                    case R.id.tab_rb_1:
                        mViewPager.setCurrentItem(0);
                        break;
                    // The contacts tab also shows its guide on the first visit, pushes the stored
                    // new-contact count to the fragment and clears RelationDataManager.
                    case R.id.tab_rb_3:
                        HomeActivity.this.mViewPager.setCurrentItem(1);
                        showContactGuide();
                        refreshContactCount();

                        RelationDataManager.getInstance().clear();
                        break;
                    case R.id.tab_rb_4:
                        mViewPager.setCurrentItem(2);
                        discoveryFragment.refreshPoint();
                        break;
                    case R.id.tab_rb_5:
                        // For a "NOT_CHECK" user the me tab is refused: the button of the current
                        // page is checked again and a web view opens. For example, from page 1
                        // selectTab(1) re-checks tab_rb_3 and the pager stays on contacts.
                        if (TextUtils.equals(AppComponent.checkStatus, "NOT_CHECK")) {
                            selectTab(mViewPager.getCurrentItem());
                            Intent intent = new Intent(HomeActivity.this, CommonWebViewActivity.class);
                            startActivity(intent);
                            return;
                        }
                        mViewPager.setCurrentItem(3);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onRechecked(MyRadioGroup group, int checkedId) {
                logger.debug("Tab radio button rechecked id is {}.", checkedId);
                if (!TextUtils.equals(AppComponent.checkStatus, "PASS_CHECK")) {
                    sendBroadcast(new Intent(BroadcastActions.ACTION_CHECK_STATUS));
                }
            }
        });

        mViewPager.setCurrentItem(0);

        // If onCreate found no user id, it is read again from preferences together with the
        // username; if it is still empty, a login-required broadcast is sent.
        if (AppComponent.userId == null || AppComponent.userId.length() == 0) {
            logger.debug("SID and LOGIN_NAME is null.");
            AppComponent.userId = (String) SpUtils.get(getActivity2(), "userId", "");
            AppComponent.username = (String) SpUtils.get(getActivity2(), "username", "");
        }
        if (AppComponent.userId == null || AppComponent.userId.length() == 0) {
            logger.debug("SID and LOGIN_NAME is null again.");
            getActivity2().sendBroadcast(new Intent(BroadcastActions.ACTION_LOGIN_REQUIRED));
        }
        // Every draft found in the uploading or preparing state is set to failed, so none stays in
        // an in-progress state when the screen starts.
        List<Draft> errorList = AppComponent.getInstance().getCommentDao().queryByStatus(Draft.STATE_UPLOADING);
        logger.debug("Error voices list size is {}.", errorList.size());
        for (Draft entity : errorList) {
            entity.setState(Draft.STATE_FAILED);
            AppComponent.getInstance().getCommentDao().update(entity);
        }
        List<Draft> preparingList = AppComponent.getInstance().getCommentDao().queryByStatus(Draft.STATE_PREPARING);
        logger.debug("Prepare voices list size is {}.", preparingList.size());
        for (Draft entity : preparingList) {
            entity.setState(Draft.STATE_FAILED);
            AppComponent.getInstance().getCommentDao().update(entity);
        }
        // Restores the contacts dot from the stored new-contact count; a count of 0 or less leaves
        // it hidden.
        int newContactCount = (int) SpUtils.get(this, "jpush_add_friend_count", 0);
        if (newContactCount > 0) {
            showContactPoint(true, newContactCount);
        }
    }

    /**
     * The activity is also removed from ActivityManager after the normal finish.
     */
    @Override
    public void finish() {
        logger.info("Finish activity.");

        super.finish();
        ActivityManager.getInstance().removeActivity(this);
    }

    /**
     * Swaps ViewPager's private mScroller for a DurationScroller with the given duration. On any
     * failure the error is logged and the default scroller stays.
     */
    private void setScrollDuration(int duration) {
        Class<ViewPager> viewpager = ViewPager.class;
        try {
            // Depends on ViewPager's private field being named "mScroller"; if it isn't found, the
            // exception is logged and the default scroller keeps its own duration.
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            DurationScroller myScroller = new DurationScroller(mViewPager.getContext());
            myScroller.setDuration(duration);
            scroller.set(mViewPager, myScroller);
        } catch (Exception e) {
            logger.error("NoSuchFieldException", e);
        }
    }

    /**
     * Each page selection, including ones from swipes, checks the matching tab button.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            logger.debug("Page selected.Position is {}.", position);
            selectTab(position);
        }
    };

    @Override
    public void selectTab(int position) {
        logger.debug("Select radio button position is {}.", position);
        if (tabRadioButtons.get(position).isChecked()) {
            return;
        }
        tabRadioButtons.get(position).setChecked(true);
    }

    /**
     * Replaces the reference used for dots and guides only; the pager adapter keeps its original
     * instance.
     */
    public void setContactsFragment(ContactsFragment fragment) {
        contactsFragment = fragment;
    }

    public void setDiscoveryFragment(DiscoveryFragment discoveryFragment) {
        this.discoveryFragment = discoveryFragment;
    }

    public void setMeFragment(MeFragment meFragment) {
        this.meFragment = meFragment;
    }

    /**
     * Can be called from a background thread, because the visibility change is posted to the main
     * handler.
     */
    public void showMainPoint(final boolean hasNew) {
        logger.debug("Show main points.");

        App.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                mMainPoint.setVisibility(hasNew ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void showContactPoint(boolean hasNew, int count) {
        if (hasNew) {
            mContactPoint.setVisibility(View.VISIBLE);
            if (mViewPager.getCurrentItem() == 1) {
                contactsFragment.setNewContactCount(true, count);
            }
        } else {
            mContactPoint.setVisibility(View.GONE);
            if (mViewPager.getCurrentItem() == 1) {
                contactsFragment.setNewContactCount(false, count);
            }
            SpUtils.put(this, "jpush_add_friend_count", 0);
        }
    }

    @Override
    public void showDiscoverRedPoint() {
        logger.debug("Show red point.");

        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                List mediaList = AppComponent.getInstance().getPushNotifyDao().queryByType("MEDIAS_QANDA");
                mediaList.addAll(AppComponent.getInstance().getPushNotifyDao().queryByType("MEDIAS_NEW_ARRIVAL"));

                boolean hasNewVideo = (boolean) SpUtils.get(getActivity2(), AppComponent.userId + "_NEW_VIDEO_RESOURCE", false);
                // 1: no new content, 0: show the red point
                e.onNext(!hasNewVideo && mediaList.size() <= 0 ? 1 : 0);
            }
        }).compose(RxSchedulers.io())
                .compose(this.bindToLifecycle())
                .subscribe(new ResponseCallback<Integer>() {
                    @Override
                    protected void onResult(Integer whether) {
                        // 1 means nothing new, matching the value emitted above.
                        final int def = 1;
                        if (whether == def) {
                            mDiscoverPoint.setVisibility(View.GONE);
                        } else {
                            mDiscoverPoint.setVisibility(View.VISIBLE);
                            if (null != discoveryFragment) {
                                discoveryFragment.refreshPoint();
                            }
                        }
                    }
                });
    }

    @Override
    public void showMeRedPoint() {
        mMePoint.setVisibility(View.VISIBLE);
        meFragment.setRedPoint(true);
        SpUtils.put(this, "show_me_red_point", true);
    }

    /**
     * Uses a new MediaPlayer on each call and releases it on completion, on error, or at once if
     * opening the asset fails.
     */
    private void playHangupSound() {
        MediaPlayer mPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor fileDescriptor = getAssets().openFd("avchat_hangup.mp3");
            mPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),
                    fileDescriptor.getLength());
            // The descriptor is closed as soon as the data source is set.
            fileDescriptor.close();
            mPlayer.setLooping(false);
            // Plays through the voice-call stream rather than the media stream.
            mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    // Returning true marks the error as handled, so the completion listener is not
                    // called and the player is released only once.
                    return true;
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            mPlayer.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldSlideIn) {
            shouldSlideIn = false;
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        SyncTasks.getInstance().sync();
        EventTracker.getInstance().flush();
        updateMeRedPoint();

        delayRequest(3000, new ResponseCallback() {
            @Override
            protected void onResult(Object response) {
                loadWallet();
            }
        });
    }

    /**
     * Runs only for users with "PASS_CHECK" status and only until the first response; a balance
     * above 0 turns the me dot on, so a balance of 0 stores false and hides it.
     */
    private void loadWallet() {
        if (!TextUtils.equals(AppComponent.checkStatus, "PASS_CHECK")) {
            return;
        }
        if (walletLoaded) {
            return;
        }
        ApiClient.create(BindApiService.class).getWallet()
                .compose(RxSchedulers.io()).compose(bindToLifecycle()).subscribe(new ResponseCallback<BaseResponse<Wallet>>() {

            @Override
            protected void onResult(BaseResponse<Wallet> response) {
                Wallet wallet = response.data;
                walletLoaded = true;
                // Stored through the application context, so the flag is the same one read by
                // updateMeRedPoint and set by showMeRedPoint.
                SpUtils.put(App.getInstance(), "show_me_red_point", wallet.getMoney() > 0);
                updateMeRedPoint();
            }
        });
    }

    /**
     * A missing flag counts as false, so the dot is hidden until something sets it.
     */
    private void updateMeRedPoint() {
        boolean shouldShowMeTabRedPoint = (boolean) SpUtils.get(this, "show_me_red_point", false);
        mMePoint.setVisibility(shouldShowMeTabRedPoint ? View.VISIBLE : View.GONE);
        meFragment.setRedPoint(shouldShowMeTabRedPoint);
    }

    /**
     * Only a positive stored count is pushed; with 0 the fragment keeps whatever count it had.
     */
    private void refreshContactCount() {
        logger.debug("Set contact fragment new contact count.");
        int contactNew = (int) SpUtils.get(this, "jpush_add_friend_count", 0);
        if (contactNew > 0) {
            contactsFragment.setNewContactCount(true, contactNew);
        }
    }

    /**
     * The flag defaults to true, so the guide shows on the first visit to contacts until one of
     * its views is tapped.
     */
    private void showContactGuide() {
        logger.debug("Ad  contact guide.");
        // 显示添加联系人的引导
        boolean showAddContactGuide = (boolean) SpUtils.get(this, "guide_add_contact", true);
        if (showAddContactGuide) {
            addContactGuide.setVisibility(View.VISIBLE);
            addContactGuideImage.setVisibility(View.VISIBLE);
        }
    }

    @OnClick({R.id.home_start_consultation, R.id.home_more_container})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.home_start_consultation:
                logger.debug("Click request consultations.");

                if ("CHECKING".equals(AppComponent.checkStatus)) {
                    Toast.makeText(getActivity2(), R.string.tips_check_info, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = "NOT_CHECK".equals(AppComponent.checkStatus) ?
                            new Intent(getActivity2(), CommonWebViewActivity.class)
                            : new Intent(getActivity2(), AddConsultationStepOneActivity.class);
                    startActivity(intent);
                }
                mMoreContainer.setVisibility(View.GONE);
                break;
            case R.id.home_more_container:
                mMoreContainer.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void recreate() {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(homeFragment);
            transaction.remove(discoveryFragment);
            transaction.remove(meFragment);
            transaction.commitAllowingStateLoss();

        } catch (Exception e) {
            logger.error("Exception", e);
        }
        super.recreate();
    }
}
