package com.ralvilin.doctor.activity.main.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStep2StatusActivity;
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepTwoActivity;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.main.adapter.ConsultationAdapter;
import com.ralvilin.doctor.activity.main.bean.ScheduleItem;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.activity.main.presenter.AnnouncementCache;
import com.ralvilin.doctor.activity.main.presenter.ConsultationPresenter;
import com.ralvilin.doctor.activity.main.presenter.ConsultationSync;
import com.ralvilin.doctor.listener.NoDoubleItemClickListener;
import com.ralvilin.doctor.ctrl.AlwaysMarqueeTextView;
import com.ralvilin.doctor.task.blur.BlurBitmapHolder;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ToastUtils;
import com.ralvilin.doctor.utils.Utils2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The screen lists consultations for two sides, invited and applied, with pull-to-refresh, red
 * points, a message header and a top announcement. Clicks and loading are delegated to
 * ConsultationPresenter.
 */
public class ConsultationActivity extends BaseActivity implements View.OnClickListener {

    private static Logger           logger                = LoggerFactory.getLogger(ConsultationActivity.class);
    /**
     * These static flags are shared by all instances. sCreated is set at the end of onCreate and
     * cleared in onDestroy, and sResumed tracks the resume/pause state.
     */
    public static boolean           sCreated              = false;
    public static boolean           sResumed              = false;
    public static boolean           sReturnAnimation      = true;

    private RelativeLayout          rlMain;
    private RelativeLayout          rlActionBar;
    private LinearLayout            llMenu;
    private LinearLayout            llInvited;
    private LinearLayout            llApplied;
    private TextView                txtPoint;
    private TextView                txtInvitedPoint;
    private TextView                txtAppliedPoint;
    private TextView                txtSwitching;
    private TextView                txtAll;
    private TextView                txtUnprocessed;

    private ImageButton             imgBtnSwitching;
    private LinearLayout            llClose;
    private ImageView               imgClose;

    private boolean                 invited               = true;

    private boolean                 menuClosing           = false;

    private String                  selectedConsultationId = "";


    /**
     * This only stores the tab flag. Callers must refresh views and data themselves.
     */
    public void setInvited(boolean invited) {
        this.invited = invited;

    }

    public void setMenuClosing(boolean menuClosing) {
        this.menuClosing = menuClosing;
    }

    private RelativeLayout          rlAnnouncement;
    private AlwaysMarqueeTextView   txtAnnouncement;
    private ScheduleItem            announcement;

    private SharedPreferences       userPrefs;

    private ConsultationAdapter     consultationAdapter;

    private ConsultationPresenter   consultationLoader;

    private PullToRefreshListView   prsListView;
    private LinearLayout            llFooter;
    private boolean                 refreshing;
    private TextView                txtMsgNotify;

    private LinearLayout            llNotHave;
    private TextView                txtNotHave;


    @Override
    protected int getLayoutId() {
        return R.layout.ml_my_consultations;
    }

    public void addConsultation(Ward consultation) {
        logger.debug("Add consultation.");
        consultationAdapter.add(consultation);
    }

    public void updateConsultation(String consultationId, int value) {
        consultationAdapter.updateUploadProgress(consultationId, value);
    }

    /**
     * The presenter is released first so it stops driving views that are about to be cleared.
     * After this, methods that use the list, adapter or presenter must not be called.
     */
    @Override
    public void releaseResources() {
        logger.debug("Clear UI.");
        if (consultationLoader != null) {
            consultationLoader.unregisterReceivers();
            consultationLoader = null;
        }
        imgBtnSwitching = null;
        if (rlMain != null) {
            rlMain.removeAllViews();
            rlMain = null;
        }
        if (llMenu != null) {
            llMenu.removeAllViews();
            llMenu = null;
        }
        if (llInvited != null) {
            llInvited.removeAllViews();
            llInvited = null;
        }
        if (llApplied != null) {
            llApplied.removeAllViews();
            llApplied = null;
        }

        txtAnnouncement = null;
        imgClose = null;
        if (rlAnnouncement != null) {
            rlAnnouncement.removeAllViews();
            rlAnnouncement = null;
        }

        txtAll = null;
        txtUnprocessed = null;
        txtSwitching = null;

        if (prsListView != null) {
            prsListView.removeAllViews();
            prsListView = null;
        }
        if (consultationAdapter != null) {
            consultationAdapter.clear();
            consultationAdapter = null;
        }
        if (llNotHave != null) {
            llNotHave.removeAllViews();
            llNotHave = null;
        }
        txtNotHave = null;
        if (llFooter != null) {
            llFooter.removeAllViews();
            llFooter = null;
        }
       
        itemLayoutParams = null;

        if (userPrefs != null) {
            userPrefs = null;

        }
    }

    /**
     * A null state enables switching: the label becomes clickable and the arrow shows. Any
     * non-null state disables both.
     */
    public void setTopMenuState(String menuState) {
        logger.debug("Operation main top menu.");
        if (menuState == null) {
            txtSwitching.setOnClickListener(this);
            imgBtnSwitching.setVisibility(View.VISIBLE);
        }
        else {
            txtSwitching.setOnClickListener(null);
            imgBtnSwitching.setVisibility(View.GONE);
        }
    }

    /**
     * invited picks the send object, "INVITED" when true. Each time there is at least
     * one notification it also broadcasts "new_message_notify".
     */
    public void showNewMessages() {
        logger.debug("Show new messages.");
        List<PushNotify> msgNotifys = SessionManager.getDataManager().getPushNotifyDao()
                .findBySendObject(invited ? "INVITED" : "APPLIED");
        if (txtMsgNotify != null && msgNotifys.size() > 0) {
            txtMsgNotify.setText(String.format(getString(R.string.title_message_count), msgNotifys.size()) + " > ");
            txtMsgNotify.setVisibility(View.VISIBLE);
            sendBroadcast(new Intent("new_message_notify"));
        } else {
            txtMsgNotify.setText("");
            txtMsgNotify.setVisibility(View.GONE);
        }
    }

    public void showRedPoints() {
        logger.debug("Show red point.");
        // Handlers built with the no-argument constructor bind to the calling thread's Looper.
        // This method must therefore be called on the main thread, which owns these views. The
        // queries run on a new thread and post 0 to show a point or 1 to hide it.
        final Handler allHandler = new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                if (msg.what == 0) {
                    txtPoint.setVisibility(View.VISIBLE);
                } else {
                    txtPoint.setVisibility(View.GONE);
                }
            }
        };
        final Handler invitedHandler = new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                if (msg.what == 0) {
                    txtInvitedPoint.setVisibility(View.VISIBLE);
                } else {
                    txtInvitedPoint.setVisibility(View.GONE);
                }
            }
        };
        final Handler appliedHandler = new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                if (msg.what == 0) {
                    txtAppliedPoint.setVisibility(View.VISIBLE);
                } else {
                    txtAppliedPoint.setVisibility(View.GONE);
                }
            }
        };
        Runnable showRedPointRunnable = new Runnable() {

            @Override
            public void run() {
                List<Ward> invitedAllItems = SessionManager.getDataManager().getConsultationDao()
                        .findByReadFlag("INVITED", 0);

                List<Ward> invitedUnAnswerData = SessionManager.getDataManager().getConsultationDao()
                        .findByStatus("INVITED", "UNANSWERED");

                List<Ward> invitedAnswerData = SessionManager.getDataManager().getConsultationDao()
                        .findByStatus("INVITED", "ANSWERED");

                logger.debug("Invited unAnswerData length is {}.", invitedUnAnswerData.size());

                logger.debug("Invited answerData length is {}.", invitedAnswerData.size());

                List<Ward> invitedItems = new ArrayList<Ward>();
                invitedItems.addAll(invitedUnAnswerData);
                invitedItems.addAll(invitedAnswerData);

                // A side counts as having a new chat message when any of its unanswered or
                // answered consultations has at least one unread message. The loop stops at the
                // first one found.
                boolean hasInvitedChatNewMessage = false;

                for (Ward ward : invitedItems) {
                    int unreadCount = ChatMessageManager.getInstance().getUnreadCount(ward.getConversationId());

                    if (unreadCount > 0) {
                        hasInvitedChatNewMessage = true;
                        break;
                    }
                }

                List<Ward> appliedAllItems = SessionManager.getDataManager().getConsultationDao()
                        .findByReadFlag("APPLIED", 0);
                List<Ward> appliedUnAnswerData = SessionManager.getDataManager().getConsultationDao()
                        .findByStatus("APPLIED", "UNANSWERED");

                List<Ward> appliedAnswerData = SessionManager.getDataManager().getConsultationDao()
                        .findByStatus("APPLIED", "ANSWERED");

                logger.debug("Applied unAnswerData length is {}.", appliedUnAnswerData.size());
                logger.debug("Applied answerData length is {}.", appliedAnswerData.size());

                List<Ward> appliedItems = new ArrayList<Ward>();
                appliedItems.addAll(appliedUnAnswerData);
                appliedItems.addAll(appliedAnswerData);

                boolean hasAppliedChatNewMessage = false;

                for (Ward ward : appliedItems) {
                    int unreadCount = ChatMessageManager.getInstance().getUnreadCount(ward.getConversationId());

                    if (unreadCount > 0) {
                        hasAppliedChatNewMessage = true;
                        break;
                    }
                }

                List<PushNotify> invitedMsgNotifys = SessionManager.getDataManager().getPushNotifyDao().findBySendObject("INVITED");
                List<PushNotify> appliedMsgNotifys = SessionManager.getDataManager().getPushNotifyDao().findBySendObject("APPLIED");

                // txtPoint reflects only the side chosen by invited. The invited and applied
                // points below are computed whatever the current tab is.
                if (invited && (appliedAllItems.size() > 0 || appliedMsgNotifys.size() > 0 || hasAppliedChatNewMessage)) {
                    allHandler.sendEmptyMessage(0);
                } else if (!invited && (invitedAllItems.size() > 0 || invitedMsgNotifys.size() > 0 || hasInvitedChatNewMessage)) {
                    allHandler.sendEmptyMessage(0);
                } else {
                    allHandler.sendEmptyMessage(1);
                }

                // A point is hidden only when all three sources are empty: no items with read flag
                // 0, no push notifications and no unread chat.
                if (invitedAllItems.size() <= 0 && invitedMsgNotifys.size() <= 0 && !hasInvitedChatNewMessage) {
                    invitedHandler.sendEmptyMessage(1);
                } else {
                    invitedHandler.sendEmptyMessage(0);
                }

                if (appliedAllItems.size() <= 0 && appliedMsgNotifys.size() <= 0 && !hasAppliedChatNewMessage) {
                    appliedHandler.sendEmptyMessage(1);
                } else {
                    appliedHandler.sendEmptyMessage(0);
                }
            }
        };
        new Thread(showRedPointRunnable).start();

    }

    /**
     * Capture.
     */
    public void captureScreenshot() {
        // The 2000 ms delay gives the decor view time to be laid out and drawn before it is
        // copied.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    View view = ConsultationActivity.this.getWindow().getDecorView();
                    // Bitmap.createBitmap throws for a zero width or height, so nothing is
                    // captured before layout, and the previous bitmap is kept.
                    if (view.getWidth() != 0 && view.getHeight() != 0) {
                        // The shared bitmap is recycled before it is replaced, so any holder of
                        // the old reference must not draw it afterwards.
                        if (BlurBitmapHolder.bitmap != null) {
                            BlurBitmapHolder.bitmap.recycle();
                        }
                        // ARGB_4444 uses 2 bytes per pixel, so a 1080x1920 window takes about 4
                        // MB.
                        BlurBitmapHolder.bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                                Bitmap.Config.ARGB_4444);

                        Canvas canvas = new Canvas(BlurBitmapHolder.bitmap);
                        view.draw(canvas);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("Exception", e);
                }
            }
        }, 2000L);
    }

    /**
     * This ends the refreshing state that handlePull sets, so a later pull can start a new
     * request.
     */
    public void refreshList() {
        logger.debug("Notify list adapter.");
        consultationAdapter.notifyDataSetChanged();
        prsListView.onRefreshComplete();
        refreshing = false;
    }

    public void clearConsultations() {
        logger.debug("Clear consultations.");
        consultationAdapter.clear();
    }

    public TextView getTxtSwitching() {
        return txtSwitching;
    }

    public boolean isInvited() {
        return invited;
    }

    public LinearLayout getMenuLayout() {
        return llMenu;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        consultationLoader.handleClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        consultationLoader = new ConsultationPresenter(this);
        userPrefs = getSharedPreferences("user_info", Context.MODE_PRIVATE);

        rlMain = (RelativeLayout) findViewById(R.id.rlMain);

        // 导航栏
        rlActionBar = (RelativeLayout) findViewById(R.id.rlActionBar);
        // This detects a double tap that scrolls the list to the top. A second click within 300 ms
        // of the first (0 and 250 ms) scrolls. A click more than 300 ms after the first resets the
        // count, so that click becomes the new first one. Third and later clicks inside the window
        // do nothing.
        rlActionBar.setOnClickListener(new View.OnClickListener() {
            private long   firstClickTime  = 0L;
            private long   secondClickTime = 0L;
            private int    clickCount      = 0;

            @Override
            public void onClick(View v) {
                if (firstClickTime != 0l && System.currentTimeMillis() - firstClickTime > 300L) {
                    clickCount = 0;
                }
                clickCount++;
                if (clickCount == 1) {
                    firstClickTime = System.currentTimeMillis();
                }
                else if (clickCount == 2) {
                    secondClickTime = System.currentTimeMillis();
                    if (secondClickTime - firstClickTime < 300L) {
                        logger.debug("Double click top action bar.");
                        // Scrolling is skipped when the adapter has no consultations.
                        if (consultationAdapter.getCount() > 0) {
                            prsListView.getRefreshableView().smoothScrollToPosition(0);
                        }
                    }
                }
            }
        });

        ImageButton imgBtnBack = (ImageButton) findViewById(R.id.imgBtnBack);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back does not finish this activity. It brings MainFragmentActivity forward with
                // REORDER_TO_FRONT, so this instance stays in the task.
                sReturnAnimation = true;
                Intent intent = new Intent(ConsultationActivity.this, MainFragmentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        imgBtnSwitching = (ImageButton) findViewById(R.id.imgBtnSwitching);
        imgBtnSwitching.setOnClickListener(this);

        llMenu = (LinearLayout) findViewById(R.id.llMenu);

        // 顶部菜单
        llMenu.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                consultationLoader.closeMenu();
                return true;
            }
        });

        llInvited = (LinearLayout) findViewById(R.id.llInvited);
        llInvited.setOnClickListener(this);
        // The invited tab starts disabled. Only the applied tab takes clicks at first.
        llInvited.setEnabled(false);

        llApplied = (LinearLayout) findViewById(R.id.llApplied);
        llApplied.setOnClickListener(this);

        txtPoint = (TextView) findViewById(R.id.txtPoint);
        txtInvitedPoint = (TextView) findViewById(R.id.txtInvitedPoint);
        txtAppliedPoint = (TextView) findViewById(R.id.txtAppliedPoint);

        txtAll = (TextView) findViewById(R.id.txtAll);
        txtUnprocessed = (TextView) findViewById(R.id.txtUnprocessed);

        txtSwitching = (TextView) findViewById(R.id.txtSwitching);
        txtSwitching.setOnClickListener(this);

        rlAnnouncement = (RelativeLayout) findViewById(R.id.rlAnnouncement);
        rlAnnouncement.setOnClickListener(this);

        txtAnnouncement = (AlwaysMarqueeTextView) findViewById(R.id.txtAnnouncement);
        llClose = (LinearLayout) findViewById(R.id.llClose);
        llClose.setOnClickListener(this);

        imgClose = (ImageView) findViewById(R.id.imgClose);
        imgClose.setOnClickListener(this);

        prsListView = (PullToRefreshListView) findViewById(R.id.prsListView);
        // In PULL_FROM_START mode only pulls from the start are allowed, so the labels are set on
        // the start layout only.
        prsListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        ILoadingLayout startLabels = prsListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getString(R.string.title_down_load_data));
        startLabels.setRefreshingLabel(getString(R.string.load_tips_loading_data));
        startLabels.setReleaseLabel(getString(R.string.title_take_refresh));

        // Each pull is timed from the first call with a nonzero pulled distance. Once 2000 ms
        // have passed (first call at t=0, a later one at t=2100), pullLabelReleased is set, the
        // release label changes and pullHandler is posted. The flag stops a second post within
        // the same pull. A distance of 0 clears the timer and the flag, so the next pull counts
        // from zero.
        prsListView.setOnHeaderPullingListener(new PullToRefreshBase.b() {

            /** 下拉开始时间 **/
            private long firstPullTime = 0;

            @Override
            public void a(int scrollY, int pulledDistance) {
                ILoadingLayout startLabels;
                if (pulledDistance != 0) {
                    if (firstPullTime == 0) {
                        firstPullTime = System.currentTimeMillis();
                    }
                    else {
                        long diffTime = System.currentTimeMillis() - firstPullTime;

                        if (diffTime >= 2000L && !pullLabelReleased) {
                            pullLabelReleased = true;
                            startLabels = prsListView.getLoadingLayoutProxy(true, false);
                            startLabels.setReleaseLabel(getString(R.string.title_have_to_refresh));
                            pullHandler.sendEmptyMessage(0);
                        }
                    }
                }
                else {
                    firstPullTime = 0;
                    pullLabelReleased = false;
                    startLabels = prsListView.getLoadingLayoutProxy(true, false);
                    startLabels.setReleaseLabel(getString(R.string.title_take_refresh));
                }
            }
        });

        // Set a listener to be invoked when the list should be refreshed.
        prsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            // Both pull directions share this handler. The refreshing flag blocks a new request
            // until refreshList or the 500 ms runnable clears it. A pull made while the flag is
            // set only updates the last-updated label.
            private void handlePull(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(ConsultationActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                if (!refreshing) {
                    refreshing = true;

                    // pullLabelReleased is set only after a pull held for 2000 ms. A long pull
                    // forces a full refresh and a short pull does a normal refresh.
                    if (pullLabelReleased) {

                        // The forced refresh is skipped only when the sync is both fetching ids
                        // and querying data. In that case the list just leaves its refreshing
                        // state after 500 ms without loading. If only one of the two is busy, the
                        // forced refresh still runs.
                        if (ConsultationSync.getInstance().isFetchingIds() && ConsultationSync.getInstance().isQueryingData()) {
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    refreshing = false;
                                    prsListView.onRefreshComplete();
                                }
                            }, 500);
                        } else {
                            EventTracker.getInstance().trackEvent(getActivity(), "首页强力刷新");
                            consultationLoader.forceRefreshListData(true, true);
                            ChatMessageManager.getInstance().resetAllFlags();
                        }
                    }
                    else {
                        EventTracker.getInstance().trackEvent(getActivity(), "首页刷新");
                        consultationLoader.requestListData(true);
                    }
                }

                if (SessionManager.getSharedPrefs(ConsultationActivity.this).getBoolean("FIRST_REFRESH", true)) {
                    Toast.makeText(ConsultationActivity.this, getString(R.string.tips_two_second_refresh), Toast.LENGTH_SHORT).show();
                    SessionManager.getSharedPrefs(ConsultationActivity.this).edit().putBoolean("FIRST_REFRESH", false).apply();
                }
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                logger.debug("Pull down to  data.");
                handlePull(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                logger.debug("Pull up to refresh data.");
                handlePull(refreshView);
            }
        });

        llFooter = new LinearLayout(prsListView.getRefreshableView().getContext());
        llFooter.setMinimumHeight(100);
        llFooter.setGravity(Gravity.CENTER);
        llFooter.setBackgroundColor(0xffeeeeee);
        llFooter.setOrientation(LinearLayout.HORIZONTAL);

        TextView txtFootTip = new TextView(llFooter.getContext());
        txtFootTip.setTextColor(0xff535353);
        txtFootTip.setTextSize(12);
        txtFootTip.setText(getString(R.string.txt_in_bottom));

        // itemLayoutParams is a field initialized at construction, before onCreate runs, so it is
        // non-null here even though it is declared further down. releaseResources sets it to null.
        llFooter.addView(txtFootTip, itemLayoutParams);

        prsListView.getRefreshableView().addFooterView(llFooter, null, false);

        // Header and footer rows are added before the adapter is set, and they are not selectable.
        // The item-click offset depends on these header rows.
        View headerView = this.getLayoutInflater().inflate(R.layout.ml_main_message_notify, null);

        prsListView.getRefreshableView().addHeaderView(headerView, null, false);

        txtMsgNotify = (TextView) findViewById(R.id.txtMsgNotify);
        txtMsgNotify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logger.debug("On click new message notify.");
                Bundle data = new Bundle();
                data.putString("type", "CONSULTATION");
                data.putString("SEND_OBJECT", invited ? "INVITED" : "APPLIED");
                Intent intent = new Intent(ConsultationActivity.this, MessageNotifyActivity.class);
                intent.putExtra("data", data);
                startActivity(intent);

            }
        });

        consultationAdapter = new ConsultationAdapter(this);

        // Until this line consultationAdapter is null, so the double-tap listener above relies on
        // it being set before any click arrives.
        prsListView.setAdapter(consultationAdapter);

        prsListView.setOnItemClickListener(new NoDoubleItemClickListener(2000L) {

            @Override
            public void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the header rows ahead of the first consultation, so 2 is
                // subtracted. Position 2 maps to consultation 0, and the same offset is logged and
                // tracked as the rank.
                logger.debug("Item click.Position is {}.", position - 2);
                Ward consultationItem = consultationAdapter.getConsultation(position - 2);
                if (consultationItem != null) {
                    logger.debug("Consultation id is {}.", consultationItem.getConsultationId());
                    selectedConsultationId = consultationItem.getConsultationId();

                    // Local draft items open the draft flow: the step-two screen when the upload
                    // status is "status_draft", otherwise the status screen. The consultation id
                    // is passed as the id in both cases.
                    if (consultationItem.isLocalDraft()) {
                        logger.debug("Add consultation draft.Status is {}.", consultationItem.getUploadStatus());

                        Bundle data = new Bundle();
                        data.putString("id", consultationItem.getConsultationId());
                        Intent intent = null;
                        if ("status_draft".equals(consultationItem.getUploadStatus())) {
                            intent = new Intent(ConsultationActivity.this, AddConsultationStepTwoActivity.class);
                        } else {
                            intent = new Intent(ConsultationActivity.this, AddConsultationStep2StatusActivity.class);
                        }
                        intent.putExtra("data", data);
                        startActivity(intent);
                    } else {
                        logger.debug("Into consultation information.");
                        JSONObject jsonObject = new JSONObject();
                        // A failure to build the analytics properties is ignored, so navigation to
                        // the chat info still happens.
                        try {
                            jsonObject.put("协诊状态", consultationItem.isUnprocessed() ? "未回复" : "已回复");
                            jsonObject.put("已读状态", consultationItem.isRead() ? "已读" : "未读");
                            jsonObject.put("前缀", consultationItem.getHint());
                            jsonObject.put("所在区域", consultationItem.isInProgress() ? "进行中" : "其他");
                            jsonObject.put("位次", (position -2) + "");
                            jsonObject.put("协诊id", consultationItem.getConsultationId());
                            EventTracker.getInstance().trackEventWithParams(getActivity(), invited ? "邀请我的-协诊详情" : "我申请的-协诊详情", jsonObject);
                        } catch (JSONException e) {
                        }

                        Bundle data = new Bundle();
                        data.putString("id", consultationItem.getConsultationId());


                        Intent intent = new Intent(ConsultationActivity.this, ConsultationChatInfoActivity.class);
                        intent.putExtra("data", data);
                        startActivity(intent);
                    }
                }
            }
        });

        llNotHave = (LinearLayout) findViewById(R.id.llNotHave);
        txtNotHave = (TextView) findViewById(R.id.txtNotHave);
        // The key joins the user id and the app version code. For example, user 42 on version 130
        // gives "42_REFRESH_130". A full load from time 0 therefore runs once per user per
        // installed version, and loadHandler later dismisses the progress dialog shown here.
        if (SessionManager.getSharedPrefs(this).getBoolean(
                new StringBuilder().append(SessionManager.userId).append("_REFRESH_")
                        .append(Utils2.getVersionCode((Context) this)).toString(), true)) {
            consultationLoader.saveUpdateTime(0L);

            showProgressDialog(getString(R.string.load_tips_loading_data));

            SessionManager.getSharedPrefs(this)
                    .edit()
                    .putBoolean(
                            new StringBuilder().append(SessionManager.userId).append("_REFRESH_")
                                    .append(Utils2.getVersionCode((Context) this)).toString(), false).apply();
        }

        // IS_APPLIED defaults to true when the bundle lacks it, and invited keeps its initial
        // true when there is no bundle.
        Bundle extras = getIntent().getBundleExtra("data");

        if (extras != null) {
            invited = extras.getBoolean("IS_APPLIED", true);
        }

        // The two tabs load differently. The invited side loads local data, while the other side
        // starts a refresh.
        if (invited) {
            consultationLoader.refreshListData();
            consultationLoader.refreshData(true, false);
        } else {
            consultationLoader.requestListData(true);
            consultationLoader.refreshData(false, true);
        }

        captureScreenshot();

        sCreated = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sCreated = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rst = true;
        // The back key is consumed (returns true) and behaves like the back button. Other keys go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sReturnAnimation = true;
            Intent intent = new Intent(ConsultationActivity.this, MainFragmentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            rst = super.onKeyDown(keyCode, event);
        }
        return rst;
    }

    @Override
    public void onPause() {
        super.onPause();
        sResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainFragmentActivity.pendingSlideTransition = true;

        // The slide transition plays once on the next resume after a back action sets the flag.
        // The flag is static, so it is shared by all instances.
        if (sReturnAnimation) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            sReturnAnimation = false;
        }

        sResumed = true;
        // sCreated is static and set at the end of onCreate, so the tab choice is re-read from the
        // intent only when no instance has finished onCreate. Another instance's onDestroy also
        // clears it.
        if (!sCreated) {
            Bundle extras = getIntent().getBundleExtra("data");

            if (extras != null) {
                invited = extras.getBoolean("IS_APPLIED", true);
            }
        }
        if (consultationLoader != null) {
            consultationLoader.checkAddConsultationStatus();
            consultationLoader.fetchAnnouncement();
            consultationLoader.fetchPushNotices("ALL");
            showNewMessages();
        }

        announcementHandler.sendEmptyMessage(0);
    }

    public TextView getTxtAll() {
        return txtAll;
    }

    public TextView getTxtUnprocessed() {
        return txtUnprocessed;
    }


    public LinearLayout getAppliedLayout() {
        return llApplied;
    }

    public LinearLayout getInvitedLayout() {
        return llInvited;
    }

    public boolean isMenuClosing() {
        return menuClosing;
    }

    public LinearLayout getNotHaveLayout() {
        return llNotHave;
    }

    public TextView getTxtNotHave() {
        return txtNotHave;
    }

    @Override
    protected Activity getActivity() {
        return ConsultationActivity.this;
    }

    public LinearLayout getFooterLayout() {
        return llFooter;
    }

    public PullToRefreshListView getListView() {
        return prsListView;
    }

    public ScheduleItem getAnnouncement() {
        return announcement;
    }

    private LinearLayout.LayoutParams itemLayoutParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * The announcement is shown only when it is not closed and its end time is still in the
     * future. With no announcement the banner visibility is left unchanged, and once
     * releaseResources has run nothing is shown.
     */
    public Handler      announcementHandler      = new Handler() {

                                                     @Override
                                                     public void handleMessage(Message msg) {
                                                         super.handleMessage(msg);
                                                         if (rlAnnouncement != null) {
                                                             announcement = AnnouncementCache.getInstance().getTopAnnouncement();
                                                             if (announcement != null) {
                                                             	logger.debug("Show announcement id is {}.",announcement.getId());
                                                                 if (!announcement.isClosed()
                                                                         && announcement.getToTime() > System.currentTimeMillis()) {
                                                                     rlAnnouncement.setVisibility(View.VISIBLE);
                                                                     txtAnnouncement.setText(announcement.getContent());
                                                                     // The listener removes itself on the first layout
                                                                     // and sets the content again after layout.
                                                                     // removeOnGlobalLayoutListener needs API 16, hence
                                                                     // the TargetApi mark.
                                                                     rlAnnouncement.getViewTreeObserver()
                                                                             .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                                                                 @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                                                                 @Override
                                                                                 public void onGlobalLayout() {
                                                                                     rlAnnouncement.getViewTreeObserver()
                                                                                             .removeOnGlobalLayoutListener(this);
                                                                                     txtAnnouncement.setText(announcement.getContent());
                                                                                 }
                                                                             });

                                                                     // The close control is shown only for announcements
                                                                     // marked closeable.
                                                                     if (announcement.isCloseable()) {
                                                                         llClose.setVisibility(View.VISIBLE);
                                                                     } else {
                                                                         llClose.setVisibility(View.GONE);
                                                                     }
                                                                 } else {
                                                                     rlAnnouncement.setVisibility(View.GONE);
                                                                 }
                                                             }
                                                         }
                                                     }

                                                 };

    /**
     * A nonzero what is an error code shown by toast. The switching label is then set from the
     * current tab anyway. Every reply dismisses the dialog and ends the refreshing state through
     * refreshList.
     */
    public Handler      loadHandler              = new Handler() {

                                                     @Override
                                                     public void handleMessage(Message msg) {
                                                         super.handleMessage(msg);
                                                         try {
                                                             consultationLoader.setLoadingState(false);
                                                             if (msg.what != 0) {
                                                                 ToastUtils.showErrorCode(ConsultationActivity.this,
                                                                         msg.what);
                                                                 txtSwitching.setText("");
                                                             }

                                                             if (isInvited()) {
                                                                 txtSwitching.setText(getString(R.string.title_invited_me));
                                                             } else {
                                                                 txtSwitching.setText(getString(R.string.title_applied_me));
                                                             }

                                                             dismissProgressDialog();
                                                             refreshList();
                                                         } catch (Exception e) {
                                                         }

                                                     }

                                                 };

    /**
     * The null check covers messages that arrive after releaseResources has cleared the presenter.
     */
    public Handler      presenterHandler         = new Handler() {

                                                     @Override
                                                     public void handleMessage(Message msg) {
                                                         super.handleMessage(msg);
                                                         if (consultationLoader != null) {
                                                             consultationLoader.refreshViews();
                                                         }
                                                     }

                                                 };

    private boolean     pullLabelReleased;
    private Handler     pullHandler      = new Handler() {

                                             @Override
                                             public void handleMessage(Message msg) {
                                                 super.handleMessage(msg);
                                                 prsListView.l();
                                             }

                                         };

}
