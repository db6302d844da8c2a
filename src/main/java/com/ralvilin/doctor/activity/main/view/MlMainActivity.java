/*
 * Runs the main screen: a pull-to-refresh list of consultations, a scrolling announcement banner,
 * a user menu and a switch between invited and applied lists. Clicks from every registered view go
 * to the MlMainPresenter built in onCreate. The presenter and other callers drive the screen
 * through the public handlers, setters and view getters. onCreate either restores the session from
 * the "user_info" preferences and binds all views, or broadcasts ACTION_EXIT and binds nothing.
 * Shared flags such as invited, refreshing and forceRefresh link the pull gesture, the presenter's
 * request and the completion in refreshList. releaseResources later nulls every view field, so
 * code that runs after it must check for null.
 */
package com.ralvilin.doctor.activity.main.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.loader.DicomDownloader;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.loader.DicomPreloader;
import com.ralvilin.doctor.activity.main.adapter.ConsultationAdapter;
import com.ralvilin.doctor.activity.main.bean.ScheduleItem;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.activity.main.presenter.AnnouncementCache;
import com.ralvilin.doctor.activity.main.presenter.MlMainPresenter;
import com.ralvilin.doctor.ctrl.AlwaysMarqueeTextView;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.blur.BlurBitmapHolder;
import com.ralvilin.doctor.task.download.CompleteReceiver;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ToastUtils;
import com.ralvilin.doctor.utils.Utils2;
import com.pagetracker.config.PageTracker;
import com.pagetracker.core.ActivityTracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main functionality.
 * Consultation list, announcement.
 * Access consultation details, change list type.
 * Auto update check.
 */
@Deprecated
public class MlMainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so one logger serves every instance; it is handed to the base class through
     * getLogger.
     */
    private static Logger logger = LoggerFactory.getLogger(MlMainActivity.class);
    private MlMainPresenter controller;                            // Main controller.

    /**
     * Ignores the message contents. It shows a short "log in again" toast and broadcasts
     * ACTION_EXIT for whatever listens for it.
     */
    public Handler logoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(MlMainActivity.this,"请重新登录",Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(BroadcastActions.ACTION_EXIT);
            sendBroadcast(intent);

        }
    };

    /**
     * Opened in onCreate. It holds the userId and username fallback, the "UPDATE_INFO" version
     * string and strings keyed by conversation id, which the item click reads.
     */
    private SharedPreferences userPrefs;                        //User preferences
    /**
     * Defaults to true. It is passed to controller.refreshData and picks the label in
     * updateHandler and the event name for opening details.
     */
    private boolean invited = true;                             //Invited consultation list/Applied consultation list.
    /**
     * Only stored here, through setMenuClosing, and read back through isMenuClosing.
     */
    private boolean menuClosing = false;

    private RelativeLayout mainLayout;                            //The outermost layout.
    private ImageButton meButton;                                //Me button to show or hide user menu.
    private ImageButton switchingButton;                        //Click to change list type.
    private LinearLayout menuLayout;                            //User menu.
    private LinearLayout invitedLayout;                            //Invited consultations.
    private LinearLayout appliedLayout;                            //Applied consultations.
    private TextView allText;                                    //All in user menu.
    private TextView unprocessedText;                            //Unprocessed consultations.
    private TextView switchingText;                                //Click to change list type.

    private RelativeLayout announcementLayout;                    //Announcement label.
    private AlwaysMarqueeTextView announcementText;                        //Announcement.
    private LinearLayout closeLayout;
    private ImageView closeImage;
    private ScheduleItem currentAnnouncement;

    private PullToRefreshListView consultationListView;            //Consultation list
    private ConsultationAdapter listAdapter;                    //Consultation information adapter.
    private LinearLayout footerLayout;                            //List bottom indicator.
    /**
     * Set true when a pull starts a request and reset only in refreshList. While it is true,
     * further pulls update the timestamp label but send no new request.
     */
    private boolean refreshing;                                    //List refreshing indicator.
    private LinearLayout notHaveLayout;                            //No consultation indicator
    private TextView notHaveText;                                //No consultation indicator text.

    /**
     * onActivityResult only logs for this code when the result is RESULT_OK.
     */
    public static final int REQUEST_UPDATE = 80;                //Start update request code.

    /**
     * Static, so all instances share it. onCreate replaces it with a new receiver, and it is
     * registered only when registerDownloadReceiver is called.
     */
    private static CompleteReceiver downloadCompleteReceiver = null;


    @Override
    protected int getLayoutId() {
        return R.layout.ml_main;
    }

    /**
     * Appends one ward to the adapter. Within this class, only refreshList notifies the list of
     * adapter changes.
     */
    public void addConsultation(Ward consultation) {
        this.listAdapter.add(consultation);
    }

    /**
     * purpose: set whether the invited consultation list is shown
     */
    public void setInvitedMode(boolean invited) {
        // Only stores the flag. Callers must request new data themselves.
        this.invited = invited;
    }

    public void setMenuClosing(boolean menuClosing) {
        this.menuClosing = menuClosing;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Returns the activity itself, so inner listeners and handlers can pass it to toasts and event
     * tracking.
     */
    @Override
    protected Activity getActivity() {
        return this;
    }

    /**
     * Drops view references and empties containers so the screen can be released. Afterwards every
     * view field is null, and later callbacks must check first, as announcementHandler does with
     * announcementLayout.
     */
    @Override
    protected void releaseResources() {
        logger.debug("Clear UI.");
        meButton = null;
        // The presenter's action receiver is unregistered before the reference is dropped, because
        // once the field is null it can no longer be reached.
        if (this.controller != null) {
            this.controller.unregisterActionReceiver();
            this.controller = null;
        }
        switchingButton = null;

        if (mainLayout != null) {
            mainLayout.removeAllViews();
            mainLayout = null;
        }

        if (menuLayout != null) {
            menuLayout.removeAllViews();
            menuLayout = null;
        }

        if (invitedLayout != null) {
            invitedLayout.removeAllViews();
            invitedLayout= null;
        }

        if (appliedLayout != null) {
            appliedLayout.removeAllViews();
            appliedLayout = null;
        }

        announcementText = null;
        closeImage = null;

        if (announcementLayout != null) {
            announcementLayout.removeAllViews();
            announcementLayout = null;
        }

        allText = null;
        unprocessedText = null;
        switchingText = null;

        if (consultationListView != null) {
            consultationListView.removeAllViews();
            consultationListView = null;
        }

        // Clears the adapter's data before the reference is dropped.
        if (listAdapter != null) {
            listAdapter.clear();
            listAdapter = null;
        }

        if (notHaveLayout != null) {
            notHaveLayout.removeAllViews();
            notHaveLayout = null;
        }

        notHaveText = null;

        if (footerLayout != null) {
            footerLayout.removeAllViews();
            footerLayout = null;
        }

        footerParams = null;

        if (userPrefs != null) {
            userPrefs = null;
        }
        // Uses the application context, because this activity is being torn down.
        com.zhuge.analysis.stat.ZhugeSDK.getInstance().flush(this.getApplicationContext());
    }

    /**
     * Wrap-content params for the footer label. Assigned at construction and nulled in
     * releaseResources.
     */
    private LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Time of the first non-zero pull sample. Zero means no pull is in progress.
     */
    private long firstPullTime = 0;
    /**
     * True once a pull has been held for 2000 ms. It is reset when the pull distance returns to
     * zero, and refreshData reads it to choose the event name.
     */
    private boolean forceRefresh = false;
    /**
     * Receives one message per force-refresh activation, so the list view call runs from the
     * message queue and not inside the pull callback.
     */
    private Handler forceRefreshHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            consultationListView.l();
        }
    };

    /**
     * A null text enables clicks on the switching label and shows the switch button. Any non-null
     * text, even an empty one, disables both. The text itself is not displayed here.
     */
    public void updateSwitchingState(String text) {
        if (text == null) {
            switchingText.setOnClickListener(this);
            switchingButton.setVisibility(View.VISIBLE);
        } else {
            switchingText.setOnClickListener(null);
            switchingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Ends a list request. A non-zero msg.what is an error code shown through ToastUtils. Success
     * and error both then reset the label, dismiss the progress dialog and call refreshList, which
     * stops the pull animation and clears refreshing.
     */
    public Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what != 0) {
                    ToastUtils.showErrorCode(getActivity(), msg.what);
                    switchingText.setText("");
                }
                if (isInvited())
                    switchingText.setText("邀请我的协诊");
                else
                    switchingText.setText("我申请的协诊");

                dismissProgressDialog();
                refreshList();
            } catch(Exception ee) {

            }
        }
    };

    // purpose:use this handler to show or hide announcement label.
    public Handler announcementHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The layout is null after releaseResources or on the exit path of onCreate. The
            // message is then ignored.
            if (announcementLayout != null) {
                // Read from the cache on every message. If the cache has no top item, the banner
                // keeps whatever visibility it had before.
                currentAnnouncement = AnnouncementCache.getInstance().getTopAnnouncement();
                if (currentAnnouncement != null) {
                    logger.debug("Show announcement id is {}.", currentAnnouncement.getId());
                    // Shown only when not closed and its end time is still in the future.
                    // Otherwise the label is hidden.
                    if (!currentAnnouncement.isClosed() && currentAnnouncement.getToTime() > System.currentTimeMillis()) {
                        announcementLayout.setVisibility(View.VISIBLE);
                        announcementText.setText(currentAnnouncement.getContent());
                        // One-shot listener that removes itself on the first layout pass and sets
                        // the content again once sizes are known. removeOnGlobalLayoutListener
                        // needs API 16, hence the target annotation.
                        announcementLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            public void onGlobalLayout() {
                                announcementLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                announcementText.setText(currentAnnouncement.getContent());
                            }
                        });
                        // Only closeable announcements show the close area. Its clicks go to the
                        // presenter through onClick.
                        if (currentAnnouncement.isCloseable()) {
                            closeLayout.setVisibility(View.VISIBLE);
                        } else {
                            closeLayout.setVisibility(View.GONE);
                        }
                    } else {
                        announcementLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * Waits 2000 ms on the current thread's looper, then draws the whole window into a new
     * ARGB_8888 bitmap held in the static BlurBitmapHolder.bitmap, replacing the old one. A window
     * with zero width or height is skipped. For example, 1080×1920 at 4 bytes per pixel is
     * 8,294,400 bytes.
     */
    public void captureScreenshot() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    View v1 = MlMainActivity.this.getWindow().getDecorView();
                    if (v1.getWidth() == 0 || v1.getHeight() == 0)
                        return;
                    BlurBitmapHolder.bitmap = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(BlurBitmapHolder.bitmap);
                    v1.draw(c);
                } catch(Exception ee) {
                    ee.printStackTrace();
                    logger.error("Exception", ee);
                }
            }
        }, 2000);
    }

    /**
     * The only place refreshing is reset, so each request started by a pull must end here for the
     * next pull to send a request.
     */
    public void refreshList() {
        logger.debug("Notify list adapter.");
        listAdapter.notifyDataSetChanged();
        consultationListView.onRefreshComplete();
        refreshing = false;
    }

    /**
     * Uses the receiver created in onCreate, so it must not be called before onCreate has run.
     */
    public void  registerDownloadReceiver() {
        this.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Removes all consultations from the adapter.
     */
    public void clearConsultations() {
        logger.debug("Clear consultations.");
        listAdapter.clear();
    }

    /**
     * This accessor and those like it return live view objects. They are null before onCreate
     * binds views, after releaseResources, and when onCreate took the exit path.
     */
    public TextView getSwitchingText() {
        return switchingText;
    }

    public boolean isInvited() {
        return invited;
    }

    public LinearLayout getMenuLayout() {
        return menuLayout;
    }

    public TextView getAllText() {
        return allText;
    }

    // purpose:handle the result of the update request
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_UPDATE:
                    logger.debug("Start update application.");
                    break;
            }
        }
    }

    /**
     * Every view registered with this listener ends up here. The presenter tells views apart by
     * the View it receives. The controller field is null after releaseResources.
     */
    @Override
    public void onClick(View view) {
        controller.onClick(view);
    }

    @Override
    @SuppressLint("WrongViewCast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called for its effect only; the returned value is not used.
        SessionManager.getDataManager();
        // A new receiver each time the activity is created. It replaces the static one shared by
        // earlier instances.
        downloadCompleteReceiver = new CompleteReceiver();
        PageTracker.setLogEnabled(false);
        // Tracker logging is turned off before this activity is attached, and tracking is enabled
        // after.
        ActivityTracker.getInstance().attach(this);
        PageTracker.setEnabled(true);
        // Created before any view lookup. The views it later reaches through getters are bound
        // further down.
        controller = new MlMainPresenter(this);
        userPrefs = this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // If either the id or the name is missing, both are reloaded from preferences, which also
        // overwrites a value that was present.
        if (SessionManager.userId == null || SessionManager.userId.length() == 0 ||
                SessionManager.username == null || SessionManager.username.length() == 0) {
            logger.debug("SID and LOGIN_NAME is null.");
            SessionManager.userId = userPrefs.getString("userId",null);
            SessionManager.username = userPrefs.getString("username",null);
        }
        // If the session is still incomplete, the exit broadcast is sent and no view is bound. All
        // view fields then stay null for later callbacks.
        if (SessionManager.userId == null || SessionManager.userId.length() == 0 ||
                SessionManager.username == null || SessionManager.username.length() == 0) {
            logger.debug("SID and LOGIN_NAME is null again.");
            Intent intent = new Intent(BroadcastActions.ACTION_EXIT);
            this.sendBroadcast(intent);

        } else {
            mainLayout = (RelativeLayout)this.findViewById(R.id.rlMain);
            meButton = (ImageButton)this.findViewById(R.id.imgBtnMe);
            meButton.setOnClickListener(this);

            switchingButton = (ImageButton)this.findViewById(R.id.imgBtnSwitching);
            switchingButton.setOnClickListener(this);

            menuLayout = (LinearLayout)this.findViewById(R.id.llMenu);
            // Any touch on the open menu area closes the menu through the presenter. Returning
            // true consumes the touch, so views beneath it do not get it.
            menuLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent event) {
                    controller.closeMenu();
                    return true;
                }
            });
            invitedLayout = (LinearLayout)this.findViewById(R.id.llInvited);
            invitedLayout.setOnClickListener(this);
            // Starts disabled, while the invited flag starts as true.
            invitedLayout.setEnabled(false);
            appliedLayout = (LinearLayout)this.findViewById(R.id.llApplied);
            appliedLayout.setOnClickListener(this);

            allText = (TextView)this.findViewById(R.id.txtAll);
            unprocessedText = (TextView)this.findViewById(R.id.txtUnprocessed);
            switchingText = (TextView)this.findViewById(R.id.txtSwitching);
            switchingText.setOnClickListener(this);

            announcementLayout = (RelativeLayout)this.findViewById(R.id.rlAnnouncement);
            announcementLayout.setOnClickListener(this);
            announcementText = (AlwaysMarqueeTextView)this.findViewById(R.id.txtAnnouncement);
            closeLayout = (LinearLayout)this.findViewById(R.id.llClose);
            closeLayout.setOnClickListener(this);
            closeImage = (ImageView)this.findViewById(R.id.imgClose);
            closeImage.setOnClickListener(this);

            consultationListView = (PullToRefreshListView)this.findViewById(R.id.prsListView);
            // Pulling works only from the top. The labels read "pull down to load data", "loading
            // data..." and "release to refresh".
            consultationListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            com.handmark.pulltorefresh.library.LoadingLayoutProxy loadingLayout = consultationListView.getLoadingLayoutProxy(true, false);
            loadingLayout.setPullLabel("下拉加载数据");
            loadingLayout.setRefreshingLabel("正在加载数据...");
            loadingLayout.setReleaseLabel("松开刷新");

            // Holding the pull for two seconds activates a forced refresh.
            consultationListView.setOnHeaderPullingListener(new PullToRefreshBase.b() {
                // Trace: the first non-zero sample at time T only records T. A sample at T+2100 ms
                // sets forceRefresh, shows the "force refresh activated, release" label and sends
                // one handler message, and the flag blocks repeats. A zero distance clears the
                // time and the flag and restores the normal label.
                @Override
                public void a(int scrollY, int pulledDistance) {
                    if (pulledDistance != 0) {
                        if (firstPullTime == 0)
                            firstPullTime = System.currentTimeMillis();
                        else if (System.currentTimeMillis() - firstPullTime >= 2000 && !forceRefresh){
                            forceRefresh = true;
                            com.handmark.pulltorefresh.library.LoadingLayoutProxy loadingLayout = consultationListView.getLoadingLayoutProxy(true, false);
                            loadingLayout.setReleaseLabel("强力刷新已激活，请松手");
                            forceRefreshHandler.sendEmptyMessage(0);
                        }
                    } else {
                        firstPullTime = 0;
                        forceRefresh = false;
                        com.handmark.pulltorefresh.library.LoadingLayoutProxy loadingLayout = consultationListView.getLoadingLayoutProxy(true, false);
                        loadingLayout.setReleaseLabel("松开刷新");
                    }
                }
            });

            consultationListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                // Sets the last-updated label to the current date and time. It starts a request
                // only when none is running, logging a force or normal refresh event first.
                private void refreshData(PullToRefreshBase<ListView> pullToRefreshLayout) {
                    String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    pullToRefreshLayout.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    if (!refreshing) {
                        refreshing = true;
                        if (forceRefresh)
                            EventTracker.getInstance().trackEvent(getActivity(), "首页强力刷新");
                        else
                            EventTracker.getInstance().trackEvent(getActivity(), "首页刷新");
                        controller.requestListManually(true);
                    }
                    // Shown on the first pull only. The toast hints that holding for two seconds
                    // forces a refresh, and the flag is then saved as false with apply.
                    if (SessionManager.getSharedPrefs(MlMainActivity.this).getBoolean("FIRST_REFRESH",true)) {
                        Toast.makeText(MlMainActivity.this,"拖住两秒可进行强力刷新",Toast.LENGTH_SHORT).show();
                        SessionManager.getSharedPrefs(MlMainActivity.this).edit().putBoolean("FIRST_REFRESH",false).apply();
                    }
                }

                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshLayout) {
                    logger.debug("Pull down to refresh data.");
                    refreshData(pullToRefreshLayout);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshLayout) {
                    logger.debug("Pull up to refresh data.");
                    refreshData(pullToRefreshLayout);
                }
            });

            // The footer is built in code with the inner list's context: at least 100 px high,
            // grey background, and a label saying the bottom has been reached.
            footerLayout = new LinearLayout(consultationListView.getRefreshableView().getContext());
            footerLayout.setMinimumHeight(100);
            footerLayout.setGravity(Gravity.CENTER);
            footerLayout.setBackgroundColor(0xFFEEEEEE);
            footerLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView lable = new TextView(footerLayout.getContext());
            lable.setTextColor(0xFF999999);
            lable.setText("已经到底部了");
            footerLayout.addView(lable, footerParams);
            // The footer is added before setAdapter, which older Android list views require.
            // Passing false for isSelectable keeps the footer from being selectable.
            consultationListView.getRefreshableView().addFooterView(footerLayout, null, false);


            listAdapter = new ConsultationAdapter(this);
            consultationListView.setAdapter(listAdapter);

            // Positions are shifted down by one before reading the adapter, so a click at position
            // 3 reads consultation 2. A null result does nothing.
            consultationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    logger.debug("Item click.Position is {}.", position-1);
                    Ward consultation = listAdapter.getConsultation(position-1);
                    if (consultation != null) {
                        logger.debug("Consultation id is {}.", consultation.getConsultationId());
                        // Kept so getConsultationId returns the last clicked consultation.
                        consultationId = consultation.getConsultationId();
                        // Ongoing consultations without stored or pending state open the conversation directly.
                        boolean invitedState = consultation.isInProgress() &&
                                ("INVITED".equals(consultation.getRole()) ?
                                        (userPrefs.getString(consultation.getConversationId(), "").length() == 0 &&
                                                consultation.getDraft().length() == 0) :
                                        (!"FORWARD".equals(consultation.getStatus()) &&
                                                !"REJECTED".equals(consultation.getStatus()) &&
                                                !"UNANSWERD_AND_EXPIRED".equals(consultation.getStatus()) &&
                                                userPrefs.getString(consultation.getConversationId(), "").length() == 0 &&
                                                consultation.getDraft().length() == 0));
                        // For example, an in-progress APPLIED item with status REJECTED goes to
                        // details. An in-progress INVITED item with no stored string and an empty
                        // draft opens the conversation. Not in progress always goes to details.
                        if (invitedState) {
                            // Opening the conversation is left to the broadcast's receiver. This
                            // activity only packs id, targetId, hasPhone, title and patient into
                            // the "data" bundle.
                            Intent intent = new Intent(BroadcastActions.ACTION_INTO_CONVERSATION);
                            Bundle data = new Bundle();
                            data.putString("id", consultation.getConsultationId());
                            data.putString("targetId", consultation.getConversationId());
                            data.putBoolean("hasPhone", consultation.isCanCallPatient());
                            // The title is the applied doctor's name for "INVITED" and the invited
                            // doctor's name for "APPLIED", and is a fixed chat title otherwise. For those two kinds
                            // a null value leaves the "title" key unset.
                            if ("INVITED".equals(consultation.getRole())) {
                                if (consultation.getAppliedDoctorName() != null)
                                    data.putString("title", consultation.getAppliedDoctorName());
                            } else if ("APPLIED".equals(consultation.getRole())) {
                                if (consultation.getInvitedDoctorName() != null)
                                    data.putString("title", consultation.getInvitedDoctorName());
                            } else
                                data.putString("title", "协诊聊天");
                            // A null patient name, the literal text "null" and an empty string all
                            // count as absent. "patient" is then sent as an empty string, so the
                            // key is always present.
                            if (consultation.getPatientName() != null && !"null".equals(consultation.getPatientName()) && consultation.getPatientName().length() > 0)
                                data.putString("patient", consultation.getPatientName());
                            else
                                data.putString("patient", "");
                            // The extras travel as one bundle under the "data" key, the same key
                            // used for the details screen and the URL screen.
                            intent.putExtra("data", data);
                            MlMainActivity.this.sendBroadcast(intent);
                        } else {
                            // Tracking parameters: replied or not, read or not, the hint prefix,
                            // in-progress or other area, and a rank made from index and shifted
                            // position, for example "2-5" for index 2 clicked at position 6. A
                            // JSON error skips the event but still opens details.
                            JSONObject params = new JSONObject();
                            try {
                                params.put("协诊状态", consultation.isUnprocessed() ? "未回复" : "已回复");
                                params.put("已读状态", consultation.isRead() ? "已读" : "未读");
                                params.put("前缀", consultation.getHint());
                                params.put("所在区域", consultation.isInProgress() ? "进行中" : "其他");
                                params.put("位次", consultation.getIndex() + "-" + (position - 1));
                                params.put("协诊id", consultation.getConsultationId());
                                EventTracker.getInstance().trackEventWithParams(getActivity(), invited ? "邀请我的-协诊详情" : "我申请的-协诊详情", params);
                            } catch (JSONException e) {}

                            // The details screen receives only the consultation id.
                            Bundle data = new Bundle();
                            data.putString("id", consultation.getConsultationId());
                            Intent intent = new Intent(MlMainActivity.this, com.ralvilin.doctor.activity.consultation_info.view.ConsultationInfoActivity.class);
                            intent.putExtra("data", data);
                            MlMainActivity.this.startActivity(intent);
                        }
                    }
                }
            });

            // Bound here but not shown or hidden in this class.
            this.notHaveLayout = (LinearLayout)this.findViewById(R.id.llNotHave);
            this.notHaveText = (TextView)this.findViewById(R.id.txtNotHave);


            // The first load calls refreshData with false. onResume, which follows onCreate, calls
            // it again with true.
            controller.reloadList();
            controller.refreshData(invited, false);

            // Runs two seconds later, after the screen has been laid out.
            captureScreenshot();

            DicomDownloader.getInstance(this).checkFiles();
            DicomPreloader.getInstance(this).checkPreload();

            // Checks for updates only when the stored "UPDATE_INFO" differs from the current
            // version code. For example, code 57 against stored "56" checks, and a missing key
            // reads as "", which never equals a version code. Any exception skips the check.
            try {
                String current = "" + Utils2.getVersionCode((Context) this);
                String old = userPrefs.getString("UPDATE_INFO", "");
                if (!current.equals(old)) {
                    controller.checkUpdate(new Handler(), false);
                }
            } catch(Exception ee) {}

            // One event per launch, recording whether the network is Wi-Fi or mobile data.
            if (Utils2.isWifiConnected(this))
                UmengTracker.getInstance().onEvent(this, "main_network_status_wifi");
            else
                UmengTracker.getInstance().onEvent(this, "main_network_status_data");

            Map<String,String> map = new HashMap<String,String>();
            map.put("type", android.os.Build.MODEL);
            UmengTracker.getInstance().onEvent(this, "phone_type", map);

            Map<String,String> map2 = new HashMap<String,String>();
            // The SDK level and release are sent as one string, such as "33,13".
            map2.put("version", android.os.Build.VERSION.SDK_INT + "," + android.os.Build.VERSION.RELEASE);
            UmengTracker.getInstance().onEvent(this, "system_version", map2);

            // A launch bundle with a non-empty "url" is passed on whole to IndexUrlActivity. A
            // missing bundle or an empty url opens nothing.
            Bundle data = this.getIntent().getBundleExtra("data");
            if (data != null) {
                boolean isAutoLogin = data.getBoolean("isAutoLogin", false);
                String url = data.getString("url", "");
                if (url.length() > 0) {
                    Intent intent = new Intent(this, com.ralvilin.doctor.activity.IndexUrlActivity.class);
                    intent.putExtra("data", data);
                    this.startActivity(intent);
                }
            }
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the task to the background instead of finishing this activity, so the list
        // stays in memory. Other keys take the default path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to the screen, refreshing the list with true as
        // the second argument.
        super.onResume();
        controller.refreshData(invited, true);
        // The cached banner is shown first, through the handler queue, and then the presenter
        // loads new announcements.
        this.announcementHandler.sendEmptyMessage(0);
        controller.loadAnnouncement();
        controller.fetchIndexImage();
        // Only a toast is shown. The refresh calls above have already run when the network check
        // fails.
        if (!com.knowyou.ky_sdk.utils.KyUtils.networkStatusOK(this))
            Toast.makeText(this, getString(R.string.tips_network_error), Toast.LENGTH_LONG).show();
    }

    public TextView getUnprocessedText() {
        return unprocessedText;
    }

    public LinearLayout getAppliedLayout() {
        return appliedLayout;
    }

    public LinearLayout getInvitedLayout() {
        return invitedLayout;
    }

    public boolean isMenuClosing() {
        return menuClosing;
    }

    public LinearLayout getNotHaveLayout() {
        return notHaveLayout;
    }

    public TextView getNotHaveText() {
        return notHaveText;
    }

    public LinearLayout getFooterLayout() {
        return footerLayout;
    }

    public PullToRefreshListView getConsultationListView() {
        return consultationListView;
    }

    /**
     * The id of the last clicked consultation, "" until the first click.
     */
    public String getConsultationId() {
        return consultationId;
    }

    private String consultationId = "";

    /**
     * The announcement last read by announcementHandler. It is null before its first message or
     * when the cache had none.
     */
    public ScheduleItem getCurrentAnnouncement() {
        return currentAnnouncement;
    }

    /**
     * True only while a held pull has passed two seconds and has not yet returned to zero
     * distance.
     */
    public boolean isForceRefresh() {
        return forceRefresh;
    }
}
