/*
 * Launch screen that decides where the app goes next. onCreate sets the layout, measures the
 * screen and finds views. loadUserInfo then copies saved session values into SessionManager's
 * static fields. It either refreshes a still-valid login and starts the banner sequence, or sends
 * the user to the first-run welcome pager or the login screen. The banner sequence is a chain of
 * messages on messageHandler: an organization image for two seconds, then an advertisement for two
 * seconds, then MainFragmentActivity, with taps able to jump ahead. jumpToMain clears pending
 * messages on both handlers, and the adClicked and jumpedByUser flags stop delayed steps after a
 * tap.
 */
package com.ralvilin.doctor.activity.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.consultation_info.helper.BitmapUtils;
import com.ralvilin.doctor.activity.conversation.message.NotificationHelper;
import com.ralvilin.doctor.activity.login.bean.TitledTimeRange;
import com.ralvilin.doctor.activity.login.view.LoginActivity;
import com.ralvilin.doctor.activity.main.presenter.ConsultationSync;
import com.ralvilin.doctor.activity.main.presenter.IndexImageStore;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.task.activity_manager.ActivityManager;
import com.ralvilin.doctor.utils.PermissionHelper;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ToastUtils;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartActivity extends Activity {
    private static Logger logger = LoggerFactory.getLogger(StartActivity.class);
    private String username = "";
    private ViewPager welcomePager;

    private RelativeLayout rootLayout, welcomeAdLayout;
    private ImageView adImageView;
    private TextView jumpText;
    private Point screenSize;
    private int currentPage;
    private boolean showOrganization, showAdvertisement;
    private String jumpUrl = "";
    private TitledTimeRange adInfo;
    private boolean jumpedByUser = false, adClicked = false;

    /**
     * Message codes that step through the launch: -1 checks which banners apply, 0 opens the main
     * screen at once, 1 shows the organization banner, 2 shows the advertisement unless the
     * organization image was tapped, 3 opens the main screen unless the user already jumped, and 4
     * opens the login screen.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    checkBanners();
                    break;
                case 0:
                    jumpToMain();
                    break;
                case 1:
                    showOrganizationBanner();
                    break;
                case 2:
                    if (!adClicked) {
                        showAdvertisement();
                    }
                    break;
                case 3:
                    if (!jumpedByUser) {
                        jumpToMain();
                    }
                    break;
                case 4:
                    jumpToLogin();
                    break;
            }
        }
    };

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.start_common_root);
        welcomePager = (ViewPager) findViewById(R.id.start_common_vp);
        welcomeAdLayout = (RelativeLayout) findViewById(R.id.rlAdvertisement);
        adImageView = (ImageView) findViewById(R.id.imgIndexInfo);
        jumpText = (TextView) findViewById(R.id.txtJump);
    }

    /**
     * Copies the saved login into SessionManager before anything reads it. The organization number
     * defaults to the placeholder value that checkBanners treats as no organization, and the check
     * status defaults to PASS_CHECK.
     */
    private void loadUserInfo() {

        SessionManager.cacheReady = true;
        SharedPreferences prefs = SessionManager.getSharedPrefs(this);
        username = prefs.getString("username", "");
        String date = prefs.getString("date", "");
        SessionManager.username = "" + username;
        SessionManager.userId = "" + prefs.getString("userId", "");
        SessionManager.hasConsultationCircle = prefs.getBoolean("isCircle", false);
        SessionManager.checkStatus = prefs.getString("checkStatus", "PASS_CHECK");
        SessionManager.organizationNo = prefs.getString("organization_num", "YiDongYuanChengYiLiao");
        SessionManager.pendingInfo = prefs.getString("organization_image", "");
        SessionManager.organizationUrl = prefs.getString("organization_jump_url", "");

        SharedPreferences.Editor editor = prefs.edit();
        if (username != null) {
            // Both network calls start here without being awaited, so checkBanners later reads
            // whatever index data IndexImageStore returns at that moment, whether or not this
            // fetch has finished.
            ConsultationSync.getInstance().fetchIdList(new HashMap<String, String>(), null);

            fetchIndexInfo();

            logger.debug("Have been recorded.");
            String currentDate = Utils2.getCurrentDateTime();

            // Utils2.compareTimeWithDelay with 365 decides validity, and a negative result keeps
            // the login. The date is rewritten on every valid launch, so the window is measured
            // from the last launch rather than from the original login. Banners are checked 500 ms
            // later through message -1.
            if (editor != null && Utils2.compareTimeWithDelay(currentDate, date, 365) < 0) {
                // still valid
                editor.putString("date", currentDate).apply();
                messageHandler.sendEmptyMessageDelayed(-1, 500);
            } else {
                logger.debug("Expired.");
                if (editor != null) {
                    // An expired login removes the saved username and date before falling back to
                    // welcome or login.
                    editor.remove("username").remove("date").apply();
                }
                showWelcomeOrLogin();
            }
        } else {
            showWelcomeOrLogin();
        }
    }

    /**
     * The organization image is wanted when a number is stored and it is not the placeholder
     * default. The advertisement needs stored data with a non-empty title, which is used as the
     * image address, and the current time strictly inside its window: with start 1000 and end
     * 5000, now 3000 shows it but now 5000 does not. If either applies, the chain starts at the
     * organization step, which passes straight on to the advertisement when it has nothing to
     * show; otherwise message 0 opens the main screen.
     */
    private void checkBanners() {
        showOrganization = !SessionManager.organizationNo.isEmpty()
                && !TextUtils.equals(SessionManager.organizationNo, "YiDongYuanChengYiLiao");
        adInfo = IndexImageStore.getInstance().readIndexData(this);
        long nowTime = System.currentTimeMillis();
        showAdvertisement = adInfo != null && adInfo.getTitle().length() > 0
                && adInfo.getStartTime() < nowTime && adInfo.getEndTime() > nowTime;

        logger.debug("显示机构图:{} , 显示广告图:{}", showOrganization, showAdvertisement);

        if (showOrganization || showAdvertisement) {
            showOrganizationBanner();
        } else {
            messageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Whitelisted organizations use a bundled asset named after the organization number; others
     * use the downloaded image address in pendingInfo. Every path schedules message 2. It is sent
     * at once when neither source applies or the asset fails to load, and two seconds later
     * otherwise.
     */
    private void showOrganizationBanner() {
        if (showOrganization
                && (SessionManager.isHospitalWhitelisted(SessionManager.organizationNo) || !SessionManager.pendingInfo.isEmpty())) {
            if (SessionManager.isHospitalWhitelisted(SessionManager.organizationNo)) {
                logger.debug("预置机构:" + SessionManager.organizationNo);
                final Bitmap organizationBitmap = BitmapUtils.loadAssetBitmap(this, "organization_image/" + SessionManager.organizationNo + ".png");
                if (organizationBitmap != null) {
                    rootLayout.setBackground(new BitmapDrawable(organizationBitmap));

                    if (!TextUtils.isEmpty(SessionManager.organizationUrl)) {
                        // The tap handler is attached only when a jump address is stored. A tap
                        // marks adClicked, passes that address to the main screen and disables
                        // further taps, so main is not started twice.
                        rootLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                adClicked = true;
                                jumpUrl = SessionManager.organizationUrl;
                                rootLayout.setClickable(false);
                                messageHandler.removeCallbacksAndMessages(null);

                                // The background is detached before recycling so the view never
                                // draws a recycled bitmap.
                                rootLayout.setBackground(null);
                                if (!organizationBitmap.isRecycled()) {
                                    organizationBitmap.recycle();
                                }

                                jumpToMain();
                            }
                        });
                    }
                    messageHandler.sendEmptyMessageDelayed(2, 2000L);
                } else {
                    messageHandler.sendEmptyMessage(2); // 防止没有加载成功
                }
            } else {
                logger.debug("网上下载的机构图:" + SessionManager.pendingInfo);

                // Glide loads asynchronously, so the two-second message 2 below is timed from the
                // request, not from when the image appears.
                Glide.with(this)
                        .load(SessionManager.pendingInfo)
                        .asBitmap()
                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap o, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> c) {
                                rootLayout.setBackground(new BitmapDrawable(o));

                                if (!TextUtils.isEmpty(SessionManager.organizationUrl)) {
                                    rootLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            adClicked = true;
                                            jumpUrl = SessionManager.organizationUrl;
                                            rootLayout.setClickable(false);
                                            jumpToMain();
                                        }
                                    });
                                }
                            }
                        });

                messageHandler.sendEmptyMessageDelayed(2, 2000L);
            }
        } else {
            messageHandler.sendEmptyMessage(2);
        }
    }

    /**
     * With no advertisement, message 3 opens the main screen immediately. Otherwise the image
     * loads through the application context and the ad layout becomes visible when the image
     * arrives. Message 3 fires after two seconds unless a tap on the image or the skip text has
     * already set jumpedByUser and left.
     */
    private void showAdvertisement() {
        if (!showAdvertisement) { // 没显示广告，立即进主界面
            messageHandler.sendEmptyMessage(3);
        } else {
            Glide.with(App.getInstance())
                    .load(adInfo.getTitle())
                    .asBitmap()
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap o, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> c) {

                            welcomeAdLayout.setVisibility(View.VISIBLE);
                            adImageView.setImageBitmap(o);
                        }
                    });

            adImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logger.debug("Go in to url is {}.", adInfo.getSubtitle());
                    // An empty subtitle makes the image inert, leaving the timer or the skip text
                    // to advance.
                    if (adInfo.getSubtitle().length() != 0) {
                        jumpUrl = adInfo.getSubtitle();
                        jumpedByUser = true; // !!!防止再次跳转主界面
                        jumpToMain();
                    }
                }
            });

            jumpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jumpedByUser = true;
                    jumpToMain();
                }
            });

            messageHandler.sendEmptyMessageDelayed(3, 2000L);
        }
    }

    /**
     * The flag defaults to true and is cleared only when showWelcomePages finds images, so without
     * welcome images this path reaches login each time through message 4.
     */
    private void showWelcomeOrLogin() { // 首次进入显示欢迎页，以后进入显示登录页
        SharedPreferences prefs = SessionManager.getSharedPrefs(this);
        if (prefs.getBoolean("show_welcome_page", true)) {
            showWelcomePages();
        } else {
            jumpToLogin();
        }
    }

    /**
     * Clearing both handlers first stops any delayed banner, timer or toast message from running
     * after this screen hands over. The main screen gets isAutoLogin and the collected jump
     * address in the data bundle, and any data bundle this activity was started with is passed on
     * as data_1.
     */
    private void jumpToMain() {
        logger.debug("Going to the Main Activity.  jump url:" + jumpUrl);
        messageHandler.removeCallbacksAndMessages(null);
        toastHandler.removeCallbacksAndMessages(null);
        Intent next = new Intent(this, MainFragmentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAutoLogin", true);  //true为自动登录
        bundle.putString("url", jumpUrl);

        if (getIntent().getBundleExtra("data") != null) {
            next.putExtra("data_1", getIntent().getBundleExtra("data"));
        }
        next.putExtra("data", bundle);
        startActivity(next);
        finish();
    }

    /**
     * Sends the current jump address in the data bundle, as jumpToMain does, then finishes.
     */
    private void jumpToLogin() {
        logger.debug("Going to the Login Activity.");
        Intent next = new Intent(this, LoginActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("url", jumpUrl);
        next.putExtra("data", bundle);

        startActivity(next);
        finish();
    }

    /**
     * Asks for storage and phone-state permissions, whose answers arrive in
     * onRequestPermissionsResult. It then builds one stretched page per png or jpg under the
     * welcome assets folder, in the order the listing returns.
     */
    private void showWelcomePages() {
        PermissionHelper.requestStoragePermission(this);

        PermissionHelper.requestPhoneStatePermission(this);
        final List<String> welcomeImageNames = new ArrayList<>();
        try {
            String[] assetNames = getAssets().list("welcome");
            for (String item : assetNames) {
                logger.debug(item);
                if (item.endsWith(".png") || item.endsWith(".jpg")) {
                    welcomeImageNames.add(item);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // No images, including when listing the folder failed, means login after 1.5 seconds with
        // the welcome flag left set.
        if (welcomeImageNames.isEmpty()) {
            logger.debug("assets里没有欢迎页图片");
            messageHandler.sendEmptyMessageDelayed(4, 1500);
            return;
        }

        // The flag is cleared before the pages are shown, so the welcome pages appear only once
        // even if the user leaves partway through.
        SessionManager.getSharedPrefs(getActivity()).edit().putBoolean("show_welcome_page", false).apply();
        rootLayout.setBackgroundResource(R.drawable.border_ffffff_shape);

        List<View> views = new ArrayList<>();

        for (int i = 0; i < welcomeImageNames.size(); i++) {

            ImageView iv = new ImageView(getActivity());

            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageBitmap(BitmapUtils.loadAssetBitmap(this, "welcome/" + welcomeImageNames.get(i)));

            views.add(iv);

            // Only the last page reacts to a tap, which opens login.
            if (i == welcomeImageNames.size() - 1) {
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToLogin();
                    }
                });
            }
        }
        welcomePager.setAdapter(new WelcomePagerAdapter(views));
        welcomePager.addOnPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // currentPage starts at 0, matching the first page, and feeds the swipe check
                // below.
                currentPage = position;
            }
        });

        welcomePager.setOnTouchListener(new View.OnTouchListener() {
            float upX;
            float downX;

            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        upX = event.getX();
                        // A leftward swipe on the last page of at least one sixth of the screen
                        // width opens login. On a 1080-pixel-wide screen that is 180 pixels, with
                        // integer division dropping any remainder.
                        if (currentPage == welcomeImageNames.size() - 1 && (downX - upX) >= (screenSize.x / 6)) {
                            jumpToLogin();
                            break;
                        }
                        break;
                    default:
                        break;
                }

                // Returning false leaves the event to the ViewPager, so normal paging still works.
                return false;
            }
        });

        // The dot indicator is attached only when there is more than one page.
        if (views.size() > 1) {
            CircleIndicator indicator = (CircleIndicator) findViewById(R.id.start_common_vp_indicator);
            indicator.setViewPager(welcomePager);
        }
    }

    protected int getLayoutId() {
        switch (SessionManager.getAppTag()) {
            case "ucom" :
                return R.layout.ml_start_ucom;
            case "xxy" :
                return R.layout.ml_start_xxy;
            default:
                return R.layout.ml_start;
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int resultInt = msg.what;
            ToastUtils.showErrorCode(getActivity(), resultInt);
        }
    };

    protected Activity getActivity() {
        return this;
    }

    /**
     * Unregisters from ActivityManager to balance the registration in onCreate, and applies the
     * same transition as on entry.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);
        ActivityManager.getInstance().removeActivity(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews finds views, and the screen size must be known
        // before the welcome pager's swipe check uses it; loadUserInfo comes last because its
        // paths use both.
        setContentView(getLayoutId());
        overridePendingTransition(R.anim.menu_in, R.anim.menu_out);

        ActivityManager.getInstance().addActivity(getActivity());

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Display display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        logger.debug("Screen width: {} and screen height: {}.", screenSize.x, screenSize.y);

        initViews();

        loadUserInfo();

        NotificationHelper.getInstance().cancelAll(false);
    }

    /**
     * 联网获取欢迎页 或者 广告 的图片信息
     */
    private void fetchIndexInfo() {
        logger.debug("Get index information.");

        // Runs on a new thread so the request does not block the main thread. Only a response with
        // code 0 has its data object stored, and a response without a code is logged as a JSON
        // error.
        Runnable runnable = new Runnable() {
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                JSONObject jsonResponse = HttpRequester.requestJson(App.getInstance(), "get", "https://api.service.example/app/index/image", params, toastHandler);
                if (jsonResponse != null) {
                    try {
                        int code = jsonResponse.getInt("code");
                        logger.debug("Get index information code is {}.", code);
                        if (code == 0) {
                            JSONObject data = jsonResponse.optJSONObject("data");
                            IndexImageStore.getInstance().writeIndexData(App.getInstance(), data);
                        }
                    } catch (JSONException e) {
                        logger.error("JSONException", e);
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setContentView(R.layout.ml_null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) { // 屏蔽后退键
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 2 shows the write-permission message when refused, and code 1 shows the phone-state
        // one. An empty result, as after a cancelled request, counts as refused, and refusal
        // closes every activity the manager tracks. A granted phone state stores the device id in
        // SessionManager and under ONLY_PHONE_ID, and that branch returns without calling super.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, getString(R.string.permission_write), Toast.LENGTH_SHORT).show();
                    ActivityManager.getInstance().finishAllActivities();
                }
                break;
            }

            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SessionManager.deviceId = Utils2.getDeviceId2(this);
                    SessionManager.getSharedPrefs(this).edit().putString("ONLY_PHONE_ID", SessionManager.deviceId).apply();

                    return;
                } else {
                    Toast.makeText(this, getString(R.string.permission_phone_state), Toast.LENGTH_SHORT).show();
                    ActivityManager.getInstance().finishAllActivities();

                    return;
                }
            }

            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
