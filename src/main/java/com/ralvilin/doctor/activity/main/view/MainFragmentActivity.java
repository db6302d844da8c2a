/*
 * Hosts the app's main four-tab screen, in which a ViewPager fed by an anonymous
 * FragmentPagerAdapter is kept in step with a custom radio group. A tab tap moves the pager, and a
 * page swipe checks the matching button through selectTab. onCreate loads session values into
 * SessionManager statics, starts the loaders and sync, builds the views, and then routes any
 * launch bundle to a follow-up screen. onDestroy resets those shared statics. EventBus string
 * events drive a language refresh that ends in recreate(), an error screen and a hang-up sound.
 * showRedPoint computes badge dots on a worker thread and hands the results back through handlers
 * created on the calling thread.
 */
package com.ralvilin.doctor.activity.main.view;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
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

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer.util.Util;
import com.knowyou.ky_sdk.utils.KyUtils;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.ErrorUrlActivity;
import com.ralvilin.doctor.activity.IndexUrlActivity;
import com.ralvilin.doctor.activity.ai.MessagesUrlActivity;
import com.ralvilin.doctor.activity.add_consultation.upload.RelationDataManager;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.loader.DicomDownloader;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.loader.DicomPreloader;
import com.ralvilin.doctor.activity.contacts.consultation.ContactsLoader;
import com.ralvilin.doctor.activity.contacts.view.AddContactMainActivity;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.discovery.model.Draft;
import com.ralvilin.doctor.activity.discovery.view.LaboratoryUrlActivity;
import com.ralvilin.doctor.activity.discovery.view.QuestionListActivity;
import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;
import com.ralvilin.doctor.activity.login.view.UcomWelcomeDialogActivity;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.activity.main.presenter.ConsultationSync;
import com.ralvilin.doctor.activity.main.view.fragment.ConsultationFragment;
import com.ralvilin.doctor.activity.main.view.fragment.ContactsFragment;
import com.ralvilin.doctor.activity.main.view.fragment.DiscoveryFragment;
import com.ralvilin.doctor.activity.main.view.fragment.MeFragment;
import com.ralvilin.doctor.activity.main.view.fragment.MedicalDynamicFragment;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.activity.video_player.SwitchScreenPlayerActivity;
import com.ralvilin.doctor.app.LoginTaskManager;
import com.ralvilin.doctor.ctrl.CustomViewPager;
import com.ralvilin.doctor.ctrl.DurationScroller;
import com.ralvilin.doctor.ctrl.LoadingDialog;
import com.ralvilin.doctor.ctrl.MyRadioGroup;
import com.ralvilin.doctor.ctrl.switch_layout.SplashGuideActivity;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.task.download.CompleteReceiver;
import com.ralvilin.doctor.task.c.LanguageManager;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpClient2;
import com.ralvilin.doctor.utils.http.ResponseCallback2;
import com.garlatro.yunxinkit.util.LoginManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainFragmentActivity extends FragmentActivity {
    /**
     * Static so another screen can set it before returning here; onResume consumes it once,
     * clearing it and applying the slide-in animation.
     */
    public static boolean pendingSlideTransition = false;
    /**
     * Set true in onCreate and false in onDestroy, so it tracks whether an instance exists rather
     * than whether the screen is visible.
     */
    public static boolean isForeground = false;
    private static Logger logger = LoggerFactory.getLogger(MainFragmentActivity.class);
    /**
     * Static, but replaced with a fresh receiver on every onCreate; it only receives anything
     * after registerDownloadReceiver has been called.
     */
    private static CompleteReceiver completeReceiver = null;
    private CustomViewPager viewPager;
    private MyRadioGroup tabRadioGroup;
    /**
     * The list index equals the pager position: 0 is tab_rb_1, 1 is tab_rb_3, 2 is tab_rb_4 and 3
     * is tab_rb_5. selectTab and setRefreshVisible rely on this order.
     */
    private List<RadioButton> tabButtons;
    private TextView homePointText;
    private TextView contactPointText;
    private TextView videoPointText;
    /**
     * The adapter's getItem creates these page fragments lazily and caches them, or the public
     * setters replace them. Only one of the medical-dynamic and consultation fragments backs page
     * 0, chosen by hasConsultationCircle.
     */
    private MedicalDynamicFragment medicalDynamicFragment;
    private ConsultationFragment consultationFragment;
    private ContactsFragment contactsFragment;
    private DiscoveryFragment discoveryFragment;
    private MeFragment meFragment;
    private RelativeLayout refreshLayout;
    private ImageView refreshImage;
    private LinearLayout guideAddConsultationLayout;
    private ImageView guideAddConsultationImage;
    private LinearLayout guideAddContactLayout;
    private ImageView guideAddContactImage;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Created on first show and nulled on hide, so the message is only applied at creation. A
     * second show call before hide keeps the first message.
     */
    private LoadingDialog progressDialog;

    /**
     * Mirrors swipes onto the tab bar by checking the radio button at the selected position.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            logger.debug("Page selected.Position is {}.", position);
            selectTab(position);
        }
    };

    // Replaces ViewPager's private scroller to control the page scroll duration.
    private void setScrollerDuration(int duration) {
        // If the private field is missing or cannot be set, the error is logged and the pager
        // keeps its default scroller and animation.
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            DurationScroller scroller = new DurationScroller(viewPager.getContext());
            scroller.setDuration(duration);
            scrollerField.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
            logger.error("NoSuchFieldException", e);
        } catch (IllegalArgumentException e) {
            logger.error("IllegalArgumentException", e);
        } catch (IllegalAccessException e) {
            logger.error("IllegalAccessException", e);
        }
    }

    /**
     * Needs SessionManager.checkStatus and hasConsultationCircle already loaded, because the
     * adapter and tab listeners read them. It also repairs voice drafts and restores the
     * add-friend badge from preferences.
     */
    private void initViews() {
        logger.debug("Initial views.");
        tabButtons = new ArrayList<>();
        tabButtons.add((RadioButton) findViewById(R.id.tab_rb_1));
        tabButtons.add((RadioButton) findViewById(R.id.tab_rb_3));
        tabButtons.add((RadioButton) findViewById(R.id.tab_rb_4));
        tabButtons.add((RadioButton) findViewById(R.id.tab_rb_5));
        // getItem hands out the cached fragment for each position and creates it on first request,
        // so the fields above always reference the fragment the pager holds.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                RadioButton radioButton = null;
                // The first tab's label is rewritten every time page 0 is built, so it always
                // matches the fragment chosen below.
                if (tabButtons != null && tabButtons.size() > 0) {
                    radioButton = tabButtons.get(0);
                }
                switch (position) {
                    case 0:
                        // When the flag is true, page 0 is MedicalDynamicFragment with the
                        // title_main label. When it is false, page 0 is ConsultationFragment with
                        // the title_consultation label.
                        if (SessionManager.hasConsultationCircle) {
                            if (medicalDynamicFragment == null) {
                                medicalDynamicFragment = new MedicalDynamicFragment();
                            }
                            fragment = medicalDynamicFragment;
                            if (radioButton != null) {
                                radioButton.setText(getString(R.string.title_main));
                            }
                        } else {
                            if (consultationFragment == null) {
                                consultationFragment = new ConsultationFragment();
                            }
                            fragment = consultationFragment;
                            if (radioButton != null) {
                                radioButton.setText(getString(R.string.title_consultation));
                            }
                        }
                        break;

                    case 1:
                        if (contactsFragment == null) {
                            contactsFragment = new ContactsFragment();
                        }
                        fragment = contactsFragment;
                        break;

                    case 2:
                        if (discoveryFragment == null) {
                            discoveryFragment = new DiscoveryFragment();
                        }
                        fragment = discoveryFragment;
                        break;

                    case 3:
                        if (meFragment == null) {
                            meFragment = new MeFragment();
                        }
                        fragment = meFragment;
                        break;

                    // Unreachable for a count of 4; any other position would return a null
                    // fragment.
                    default:
                        break;
                }
                logger.debug("FragmentPagerAdapter:getItem is {}.", position);
                return fragment;
            }

            @Override
            public int getCount() {
                // Must stay equal to the number of tab buttons and switch cases above.
                return 4;
            }
        };
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        // With a limit of 4, all four pages stay attached, so switching tabs does not destroy the
        // other fragments' views.
        viewPager.setOffscreenPageLimit(4);
        // Runs before setAdapter so the very first page change already uses the replaced scroller
        // with a zero duration.
        setScrollerDuration(0);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        tabRadioGroup = (MyRadioGroup) findViewById(R.id.tab_rg_menu);
        tabRadioGroup.setOnCheckedChangeListener(new MyRadioGroup.RadioGroupListener() {
            @Override
            public void onCheckedChanged2(MyRadioGroup myRadioGroup, int checkedId) {
                logger.debug("Tab radio button checked id is {}.", checkedId);
                // While the user's check status is anything other than "PASS_CHECK", every tab
                // change broadcasts ACTION_USER_PASS_CHECK. The switch still proceeds, except for
                // the Me tab case below.
                if (!TextUtils.equals(SessionManager.checkStatus, "PASS_CHECK")) {
                    sendBroadcast(new Intent(BroadcastActions.ACTION_USER_PASS_CHECK));
                }
                switch (checkedId) {
                    case R.id.tab_rb_1:
                        viewPager.setCurrentItem(0);
                        break;

                    // Besides switching page, opening contacts shows the first-time guide, pushes
                    // the stored add-friend count into the fragment and clears
                    // RelationDataManager.
                    case R.id.tab_rb_3:
                        viewPager.setCurrentItem(1);
                        showContactGuide();
                        updateContactBadge();
                        RelationDataManager.getInstance().clear();
                        break;

                    case R.id.tab_rb_4:
                        viewPager.setCurrentItem(2);
                        break;

                    case R.id.tab_rb_5:
                        // With status "NOT_CHECK", the Me page is refused: the tab of the page
                        // still shown is re-checked so the bar snaps back, and
                        // CommonWebViewActivity opens instead. Any other status opens page 3.
                        if (TextUtils.equals(SessionManager.checkStatus, "NOT_CHECK")) {
                            selectTab(viewPager.getCurrentItem());
                            startActivity(new Intent(MainFragmentActivity.this, CommonWebViewActivity.class));
                        } else {
                            viewPager.setCurrentItem(3);
                        }
                        break;
                }
            }

            @Override
            public void onCheckedCleared(MyRadioGroup myRadioGroup, int id) {
                logger.debug("Tab radio button rechecked id is {}.", id);
                if (!TextUtils.equals(SessionManager.checkStatus, "PASS_CHECK")) {
                    sendBroadcast(new Intent(BroadcastActions.ACTION_USER_PASS_CHECK));
                }
                switch (id) {
                    case R.id.tab_rb_1:
                        if (SessionManager.hasConsultationCircle) {
                            medicalDynamicFragment.refreshOnDoubleTap();
                        }
                        break;

                    default:
                        break;
                }
            }
        });
        // Starts on page 0 regardless of any saved pager state.
        viewPager.setCurrentItem(0);

        homePointText = (TextView) findViewById(R.id.txtPoint);
        contactPointText = (TextView) findViewById(R.id.txtContactPoint);
        videoPointText = (TextView) findViewById(R.id.txtVideoPoint);

        // Voice drafts left uploading or preparing are marked failed on every start.
        // Empty lists change nothing.
        List<Draft> errorVoicesList = SessionManager.getDataManager().getVoiceDao().queryByStatus(Draft.STATE_UPLOADING);
        // Drafts that were uploading when the app last stopped cannot resume, so they are marked
        // failed and the user can retry them.
        logger.debug("Error voices list size is {}.", errorVoicesList.size());
        for (Draft voice : errorVoicesList) {
            voice.setState(Draft.STATE_FAILED);
            SessionManager.getDataManager().getVoiceDao().update(voice);
        }

        List<Draft> prepareVoicesList = SessionManager.getDataManager().getVoiceDao().queryByStatus(Draft.STATE_PREPARING);
        logger.debug("Prepare voices list size is {}.", prepareVoicesList.size());
        for (Draft voice : prepareVoicesList) {
            voice.setState(Draft.STATE_FAILED);
            SessionManager.getDataManager().getVoiceDao().update(voice);
        }

        // The count persists in preferences under "jpush_add_friend_count" until
        // updateAddFriendBadge(false, …) resets it to 0. A count of 0 leaves the dot hidden.
        int newContactCount = SessionManager.getSharedPrefs(this).getInt("jpush_add_friend_count", 0);
        if (newContactCount > 0) {
            updateAddFriendBadge(true, newContactCount);
        }
    }

    /**
     * Reads the same stored count as the badge. A count of 0 leaves the fragment's display
     * unchanged rather than clearing it.
     */
    private void updateContactBadge() {
        logger.debug("Set contact fragment new contact count.");
        int count = SessionManager.getSharedPrefs(this).getInt("jpush_add_friend_count", 0);
        if (count > 0) {
            contactsFragment.setNewContactCount(true, count);
        }
    }

    /**
     * The preference defaults to true, so the guide shows on every contacts visit until one of the
     * guide views is tapped and writes false.
     */
    private void showContactGuide() {
        logger.debug("Ad  contact guide.");
        if (SessionManager.getSharedPrefs(this).getBoolean("guide_add_contact", true)) {
            guideAddContactLayout.setVisibility(View.VISIBLE);
            guideAddContactImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skipped for one fixed organization number and for whitelisted hospitals. For other
     * organizations, a response with code 0 whose organizationNo matches the session stores the
     * image and jump URLs in SessionManager and preferences, then fetches the image.
     */
    private void loadOrganizationImage() {
        if (!TextUtils.equals(SessionManager.organizationNo, "YiDongYuanChengYiLiao")
                && !SessionManager.isHospitalWhitelisted(SessionManager.organizationNo)) {
            logger.debug("获取机构专属图片");
            String orgImageUrl = "https://api.medapp.example/app/organization/image";
            HttpClient2.request(MainFragmentActivity.this, orgImageUrl, new ResponseCallback2<JSONObject>() {
                @Override
                public void onFailure(int code) {
                    logger.debug("获取机构专属图片 failed code:" + code);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    if (response != null) {
                        try {
                            logger.debug("机构图片信息: " + response.toString());
                            // A missing key or missing data object throws inside this try; the
                            // exception is only printed, and nothing is stored.
                            int code = response.getInt("code");
                            if (code == 0) {
                                JSONObject data = response.optJSONObject("data");
                                String organizationNo = data.getString("organizationNo");
                                // A response for another organization, for example after the
                                // session has switched, is ignored.
                                if (TextUtils.equals(SessionManager.organizationNo, organizationNo)) {
                                    String imageUrl = data.getString("imageUrl");
                                    String organizationUrl = data.getString("organizationUrl");
                                    SessionManager.pendingInfo = "" + imageUrl;
                                    SessionManager.organizationUrl = "" + organizationUrl;
                                    SessionManager.getSharedPrefs(MainFragmentActivity.this.getBaseContext())
                                            .edit()
                                            .putString("organization_image", imageUrl)
                                            .putString("organization_jump_url", organizationUrl)
                                            .apply();
                                    // The bitmap is loaded into a target that only logs on
                                    // completion. Its use here is to fetch the image ahead of time
                                    // through Glide.
                                    Glide.with(MainFragmentActivity.this.getBaseContext())
                                            .load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {

                                        @Override
                                        public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> cVar) {

                                            logger.debug("机构图片下载完成");
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void finish() {
        logger.info("Finish activity.");
        super.finish();
        ActivityManager.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language is applied before super.onCreate and setContentView, so the layout and
        // strings inflated below use it.
        LanguageManager.getInstance().applyLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ml_frag_main);
        isForeground = true;

        // 注册
        EventBus.getDefault().register(this);
        ActivityManager.getInstance().addActivity(this);
        SessionManager.getDataManager();

        // Every creation replaces the static receiver instance; an earlier registration, if any,
        // still refers to the old object.
        completeReceiver = new CompleteReceiver();

        // These values must be loaded before initViews, because the tab listeners compare
        // checkStatus and page 0 follows hasConsultationCircle, which onDestroy clears before a
        // recreate. When nothing is stored, userId is "" and checkStatus is "PASS_CHECK".
        SessionManager.userId = SessionManager.getSharedPrefs(this).getString("userId", "");
        SessionManager.checkStatus = SessionManager.getSharedPrefs(this).getString("checkStatus", "PASS_CHECK");
        SessionManager.hasConsultationCircle = SessionManager.getSharedPrefs(this).getBoolean("isCircle", false);

        com.umeng.analytics.MobclickAgent.openActivityDurationTrack(false);
        com.umeng.onlineconfig.OnlineConfigAgent.getInstance().updateOnlineConfig(this);
        com.umeng.analytics.MobclickAgent.enableEncrypt(true);

        // Checks the DICOM file state and preload, then starts the contacts, chat and consultation
        // background loaders. All of these run before the views exist.
        DicomDownloader.getInstance(this).checkFiles();
        DicomPreloader.getInstance(this).checkPreload();

        LoginManager.getInstance().registerEvent(this);

        ContactsLoader.getInstance().loadContacts();
        ChatMessageManager.getInstance().init();
        ConsultationSync.getInstance().queryConsultations();
        initViews();

        // Launch extras: a non-empty "url" forwards the whole "data" bundle to IndexUrlActivity,
        // and show_ucom_welcome_page opens the welcome dialog. The "data_1" routing bundle is only
        // examined when "data" is present.
        Bundle data = getIntent().getBundleExtra("data");
        if (data != null) {
            data.getBoolean("isAutoLogin", false);
            String url = data.getString("url", "");
            if (url.length() > 0) {
                Intent intent = new Intent(this, IndexUrlActivity.class);
                intent.putExtra("data", data);
                startActivity(intent);
            }

            boolean showUcomDialog = data.getBoolean("show_ucom_welcome_page", false);
            if (showUcomDialog) {
                startActivity(new Intent(this, UcomWelcomeDialogActivity.class));
            }

            final Bundle bundle = getIntent().getBundleExtra("data_1");
            if (bundle != null) {
                // A missing OPEN_VIEW key gives "", which matches no case, so no screen is opened.
                String type = bundle.getString("OPEN_VIEW", "");
                Intent intent = null;
                switch (type) {
                    case "CONSULTATION_VIEW":
                        intent = new Intent(this, ConsultationChatInfoActivity.class);
                        intent.putExtra("data", bundle);
                        break;

                    case "QUESTION_VIEW":
                        intent = new Intent(this, QuestionListActivity.class);
                        intent.putExtra("data", bundle);
                        break;

                    case "PLAYER_VIEW":
                        // Without a stored doctor profile, no intent is built and the player does
                        // not open.
                        DoctorInfo doctorInfo = SessionManager.getUserProfile(this);
                        if (doctorInfo != null) {
                            intent = new Intent(this, SwitchScreenPlayerActivity.class);
                            intent.setData(null).putExtra("content_id", "sample_user")
                                    .putExtra("content_type", Util.TYPE_OTHER)
                                    .putExtra("provider", "sample_user")
                                    .putExtra("id", bundle.getString("id", ""))
                                    .putExtra("doctorAndHospitalId", doctorInfo.getDoctorId());
                        }
                        break;

                    case "NOTICE_TASK":
                        String noticeUrl = bundle.getString("noticeUrl", "");
                        if (!noticeUrl.contains("http://") && !noticeUrl.contains("https://")) {
                            noticeUrl = "http://" + noticeUrl;
                        }
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(noticeUrl));
                        // Needed because the view intent may resolve to another app such as a
                        // browser, which then runs in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;

                    case "LAB_PUSH":
                        String labUrl = bundle.getString("url", "");
                        String laboratoryId = bundle.getString("id", "");
                        logger.debug("Notify laboratory id is {} and url is {}.", laboratoryId, labUrl);
                        Bundle labUrlBundle = new Bundle();
                        labUrlBundle.putString("url", labUrl);
                        labUrlBundle.putString("id", laboratoryId);
                        intent = new Intent(this, LaboratoryUrlActivity.class);
                        intent.putExtra("data", labUrlBundle);
                        break;

                    case "AI_SCREEING_NOTICE":
                        String aiUrl = bundle.getString("url", "");
                        logger.debug("Notify ai url is {}.", aiUrl);
                        Bundle dialogUrlBundle = new Bundle();
                        dialogUrlBundle.putString("url", aiUrl);
                        intent = new Intent(this, MessagesUrlActivity.class);
                        intent.putExtra("data", dialogUrlBundle);
                        break;

                    case "ADD_FRIEND":
                        intent = new Intent(this, AddContactMainActivity.class);
                        intent.putExtra("show_new_contact_list", true);
                        break;

                    case "AGREE_ADD_FRIEND":
                        // Posted through a plain handler: the activity handler's dispatchMessage
                        // would recreate the screen, which reads this bundle and posts again.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The 800 ms delay gives the views built above time to be laid out
                                // before the contacts tab is checked.
                                selectTab(1);
                            }
                        }, 800);
                        break;
                }
                // Cases that built no intent, such as AGREE_ADD_FRIEND or a missing profile, start
                // nothing here.
                if (intent != null) {
                    startActivity(intent);
                }
            }
        }

        guideAddConsultationLayout = (LinearLayout) findViewById(R.id.llGuideAddConsultation);
        // Tapping either guide view hides both and stores false, so the consultation guide never
        // returns.
        guideAddConsultationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideAddConsultationLayout.setVisibility(View.GONE);
                guideAddConsultationImage.setVisibility(View.GONE);
                SessionManager.getSharedPrefs(MainFragmentActivity.this).edit().putBoolean("guide_add_consultation", false).apply();
            }
        });
        guideAddConsultationImage = (ImageView) findViewById(R.id.imgGuideAddConsultation);
        guideAddConsultationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideAddConsultationLayout.setVisibility(View.GONE);
                guideAddConsultationImage.setVisibility(View.GONE);
                SessionManager.getSharedPrefs(MainFragmentActivity.this).edit().putBoolean("guide_add_consultation", false).apply();
            }
        });
        if (SessionManager.getSharedPrefs(this).getBoolean("guide_add_consultation", true)
                && !SessionManager.hasConsultationCircle) {
        }

        refreshLayout = (RelativeLayout) findViewById(R.id.rlMainRefresh);
        // Tapping the refresh area, which replaces the first tab button while visible, only
        // returns to page 0 if another page is showing.
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0);
                }
            }
        });
        refreshImage = (ImageView) findViewById(R.id.imgRefresh);
        // The rotation starts at once, whether or not the refresh area is visible.
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_main_refresh);
        LinearInterpolator interpolator = new LinearInterpolator();  //保持圆的均匀度
        rotateAnimation.setInterpolator(interpolator);
        refreshImage.startAnimation(rotateAnimation);

        guideAddContactLayout = (LinearLayout) findViewById(R.id.llGuideAddContact);
        guideAddContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideAddContactLayout.setVisibility(View.GONE);
                guideAddContactImage.setVisibility(View.GONE);
                SessionManager.getSharedPrefs(MainFragmentActivity.this).edit().putBoolean("guide_add_contact", false).apply();
            }
        });
        guideAddContactImage = (ImageView) findViewById(R.id.imgGuideAddContact);
        guideAddContactImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideAddContactLayout.setVisibility(View.GONE);
                guideAddContactImage.setVisibility(View.GONE);
                SessionManager.getSharedPrefs(MainFragmentActivity.this).edit().putBoolean("guide_add_contact", false).apply();
            }
        });

        // Marks the session as logged in, both in memory and in preferences, for other screens to
        // read.
        SessionManager.loggedIn = true;
        SessionManager.getSharedPrefs(this).edit().putBoolean("LOGIN_STATUS", true).apply();
        // The one-time feature guide shows only when the version name is exactly "V2.8.0". The
        // flag is written before the guide starts, so it appears at most once per install.
        if ("V2.8.0".equals(Utils2.getVersionName(this)) && SessionManager.getSharedPrefs(this).getBoolean("guide_version_2.8", true)) {
            SessionManager.getSharedPrefs(this).edit().putBoolean("guide_version_2.8", false).apply();
            startActivity(new Intent(this, SplashGuideActivity.class));
        }

        //加载机构专属图片
        loadOrganizationImage();
    }

    @Override
    protected void onDestroy() {
        System.out.println("====================  onDestroy ");
        EventBus.getDefault().unregister(this);
        setContentView(R.layout.ml_null);

        if (medicalDynamicFragment != null) {
            medicalDynamicFragment.clearUi();
        }
        if (consultationFragment != null) {
            consultationFragment.clearViews();
        }
        if (discoveryFragment != null) {
            discoveryFragment.clearUi();
        }

        if (meFragment != null) {
            meFragment.clearViews();
        }
        com.zhuge.analysis.stat.ZhugeSDK.getInstance().flush(getApplicationContext());
        super.onDestroy();

        LoginManager.getInstance().unregisterEvent(this);
        isForeground = false;
        SessionManager.loggedIn = false;
        SessionManager.cacheReady = false;
        SessionManager.pendingLogout = false;
        SessionManager.networkReady = false;
        SessionManager.updateChecking = false;
        SessionManager.doctorVerified = false;
        SessionManager.hasConsultationCircle = false;
    }

    @Subscribe
    public void onEvent(String s) {
        switch (s) {
            case "action_refresh_language":
                // The pager goes to page 0 first; 300 ms later a message to the activity handler
                // triggers recreate(), so every screen is rebuilt in the new language.
                LanguageManager.getInstance().applyLanguage(this);
                viewPager.setCurrentItem(0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(0);
                    }
                }, 300);
                break;

            case "action_open_error_window":
                startActivity(new Intent(this, ErrorUrlActivity.class));
                break;

            case "RING_STOP_AVCHAT":
                playHangupSound();
                break;

            default:
                break;
        }
    }

    /**
     * Plays the bundled hang-up tone once on the voice-call stream. The player starts when
     * asynchronous preparation finishes and releases itself on completion. If the asset cannot be
     * opened, it is released at once.
     */
    private void playHangupSound() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor fd = getAssets().openFd("avchat_hangup.mp3");
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            mediaPlayer.setLooping(false);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            recreate();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe
    public void onEventMainThread(LoginManager.LoginEvent event) {
        if (event != null) {
            if (event.loggedIn) {
                logger.info("YunXin online");
            } else {
                logger.info("YunXin offline");
                if (event.status.wontAutoLogin() || event.status.shouldReLogin()) {
                    if (Utils2.isNetworkOk(this)) {
                        logger.info("network usable,login YunXin again");
                        LoginTaskManager.getInstance().loginWithoutFeedback();
                    } else {
                        logger.info("network useless");
                    }
                } else {
                    logger.info("YunXin SDK Auto Login");
                }
            }
        }
    }

    /**
     * Both handlers are bound to the calling thread's Looper, so calling this from the main thread
     * makes the dot updates run on the UI thread while the database queries run on a new worker
     * thread.
     */
    public void showRedPoint() {
        logger.debug("Show red point.");
        try {
            final Handler homeHandler = new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    super.dispatchMessage(msg);

                    // Message what 0 shows the home dot and any other value hides it. In circle
                    // mode the same state is forwarded to the medical-dynamic fragment.
                    if (msg.what == 0) {
                        homePointText.setVisibility(View.VISIBLE);
                    } else {
                        homePointText.setVisibility(View.GONE);
                    }

                    if (SessionManager.hasConsultationCircle) {
                        medicalDynamicFragment.showRedPoint(msg.what == 0);
                    }
                }
            };
            final Handler videoHandler = new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    super.dispatchMessage(msg);

                    // A shown video dot also asks the discovery fragment, if it exists yet, to
                    // refresh its own point.
                    if (msg.what == 0) {
                        videoPointText.setVisibility(View.VISIBLE);
                        if (discoveryFragment != null) {
                            discoveryFragment.refreshPoint();
                        }

                    } else {
                        videoPointText.setVisibility(View.GONE);
                    }
                }
            };

            final Runnable checkTask = new Runnable() {
                @Override
                public void run() {
                    // The home dot shows if any unread (state 0) consultation, any INVITED or APPLIED push
                    // notice, or any unanswered or answered room with unread messages exists. The
                    // room loop stops at the first unread room found.
                    List<Ward> androidData = SessionManager.getDataManager().getConsultationDao().queryByState(0);
                    final List<Ward> unAnsweredData = SessionManager.getDataManager().getConsultationDao().queryByStatus("UNANSWERED");
                    final List<Ward> answeredData = SessionManager.getDataManager().getConsultationDao().queryByStatus("ANSWERED");
                    logger.debug("UnAnswerData length is {}.", unAnsweredData.size());
                    logger.debug("AnswerData length is {}.", answeredData.size());
                    boolean containsNewMessage = false;
                    List<Ward> totalList = new ArrayList<>();
                    totalList.addAll(unAnsweredData);
                    totalList.addAll(answeredData);
                    for (Ward ward : totalList) {
                        if (ChatMessageManager.getInstance().getUnreadCount(ward.getConversationId()) > 0) {
                            containsNewMessage = true;
                            break;
                        }
                    }

                    List<PushNotify> newContact = SessionManager.getDataManager().getPushNotifyDao().queryByStatus("INVITED");
                    List<PushNotify> applyList = SessionManager.getDataManager().getPushNotifyDao().queryByStatus("APPLIED");
                    // For example, with no unread consultations, no pending notices and one
                    // answered room holding 3 unread messages, containsNewMessage is true and the
                    // home dot is shown.
                    if (androidData.size() > 0 || newContact.size() > 0 || applyList.size() > 0 || containsNewMessage) {
                        homeHandler.sendEmptyMessage(0);
                    } else {
                        homeHandler.sendEmptyMessage(1);
                    }

                    // The two category results are merged into the first returned list. The video
                    // dot shows if the list is non-empty or the per-user "_NEW_VIDEO_RESOURCE"
                    // preference is true.
                    List newVideoResource = SessionManager.getDataManager().getPushNotifyDao().queryByCategory("MEDIAS_QANDA");
                    newVideoResource.addAll(SessionManager.getDataManager().getPushNotifyDao().queryByCategory("MEDIAS_NEW_ARRIVAL"));
                    if (SessionManager.getSharedPrefs(MainFragmentActivity.this).getBoolean(SessionManager.userId + "_NEW_VIDEO_RESOURCE", false) || newVideoResource.size() > 0) {
                        videoHandler.sendEmptyMessage(0);
                    } else {
                        videoHandler.sendEmptyMessage(1);
                    }

                }
            };
            new Thread(checkTask).start();

        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    public void selectTab(int index) {
        // Valid indexes are 0 to 3, matching tabButtons. The check avoids re-checking a button
        // that is already checked, which would otherwise re-notify the tab listener.
        logger.debug("Select radio button position is {}.", index);
        if (!tabButtons.get(index).isChecked()) {
            tabButtons.get(index).setChecked(true);
        }
    }

    /**
     * These setters let a fragment replace the cached reference that badges, onDestroy and
     * recreate act on.
     */
    public void setContactsFragment(ContactsFragment contactsFragment) {
        this.contactsFragment = contactsFragment;
    }

    public void setDiscoveryFragment(DiscoveryFragment discoveryFragment) {
        this.discoveryFragment = discoveryFragment;
    }

    public void setMeFragment(MeFragment meFragment) {
        this.meFragment = meFragment;
    }

    public void setMedicalDynamicFragment(MedicalDynamicFragment medicalDynamicFragment) {
        this.medicalDynamicFragment = medicalDynamicFragment;
    }

    public void showProgressDialog(String message) {
        logger.debug("Start progress dialog.");
        try {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(this);
                progressDialog.setMessage(message);
            }
            progressDialog.show();
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * INVISIBLE is used in both directions, so the first tab button and the refresh area swap
     * places without changing the bar's layout.
     */
    public void setRefreshVisible(boolean visible) {
        logger.debug("Show status is {}.", visible);
        if (visible) {
            if (tabButtons.size() > 0) {
                tabButtons.get(0).setVisibility(View.INVISIBLE);
            }
            refreshLayout.setVisibility(View.VISIBLE);
        } else {
            if (tabButtons.size() > 0) {
                tabButtons.get(0).setVisibility(View.VISIBLE);
            }
            refreshLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The fragment is only updated while the contacts page is current; updateContactBadge covers
     * the case of switching there later. Hiding the badge also resets the stored count to 0.
     */
    public void updateAddFriendBadge(boolean visible, int count) {
        if (visible) {
            contactPointText.setVisibility(View.VISIBLE);
            if (viewPager.getCurrentItem() == 1) {
                contactsFragment.setNewContactCount(true, count);
            }
        } else {
            contactPointText.setVisibility(View.GONE);
            if (viewPager.getCurrentItem() == 1) {
                contactsFragment.setNewContactCount(false, count);
            }
            SessionManager.getSharedPrefs(this).edit().putInt("jpush_add_friend_count", 0).apply();
        }
    }

    /**
     * Registers the shared static receiver for DownloadManager completion broadcasts.
     */
    public void registerDownloadReceiver() {
        logger.debug("Register receiver.");
        registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public void hideProgressDialog() {
        logger.debug("Stop progress dialog.");
        try {
            // Skipped once the activity is destroyed. Nulling the dialog means the next show
            // builds a new one with its own message.
            if (progressDialog != null && !isDestroyed()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    @Override
    public void recreate() {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (SessionManager.hasConsultationCircle) {
                fragmentTransaction.remove(medicalDynamicFragment);
            } else {
                fragmentTransaction.remove(consultationFragment);
            }
            fragmentTransaction.remove(discoveryFragment);
            fragmentTransaction.remove(meFragment);
            // commitAllowingStateLoss lets the removal commit even if instance state has already
            // been saved.
            fragmentTransaction.commitAllowingStateLoss();

        } catch (Exception e) {
            logger.error("Exception", e);
        }

        super.recreate();
    }

    @Override
    protected void onPause() {
        // Ends analytics page and session tracking for this screen; onResume starts them again.
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the slide animation is applied, so it takes effect only once.
        if (pendingSlideTransition) {
            pendingSlideTransition = false;
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }

        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
        com.umeng.analytics.MobclickAgent.onResume(this);
        com.zhuge.analysis.stat.ZhugeSDK.getInstance().init(getApplicationContext());
        // Without a network, only a toast is shown. With one, the messaging login is retried
        // silently if it is not logged in.
        if (!KyUtils.networkStatusOK(this)) {
            Toast.makeText(this, getString(R.string.tips_network_error), Toast.LENGTH_LONG).show();
        } else {
            if (!LoginManager.isLoggedIn()) {
                logger.debug("YunXin 掉线重连");
                LoginTaskManager.getInstance().loginWithoutFeedback();
            }
        }
    }
}
