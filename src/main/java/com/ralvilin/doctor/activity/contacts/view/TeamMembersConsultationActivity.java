/*
 * Shows a doctor's team consultation list in one of two modes, invitations or applications, with a
 * switch menu, pull-to-refresh, and a double tap on the action bar that scrolls back to the top.
 * onCreate wires the views and creates TeamMembersConsultationPresenter with this activity. The
 * activity exposes its views and the intent values through public getters, and takes rows through
 * addItem and clearConsultations. messageHandler2 rewrites the header text, closes the progress
 * dialog and calls notifyListChanged to redraw. The loading flag, shared by the refresh listener
 * and notifyListChanged, lets only one refresh run at a time. The inner ConsultationAdapter draws
 * each DoctorProfileBuilder row from its type, its JSON title list and its status.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.contacts.bean.DoctorProfileBuilder;
import com.ralvilin.doctor.activity.contacts.consultation.TeamMembersConsultationPresenter;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.listener.NoDoubleItemClickListener;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.TimeFormatter;
import com.ralvilin.doctor.utils.ToastUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 团队成员会诊列表
 */
public class TeamMembersConsultationActivity extends BaseActivity implements View.OnClickListener {

    /** 已处理标识 */
    private static final String PROCESSED = "ANSWERED";
    /** 已完成标识 */
    private static final String FINISHED = "FINISHED";
    /** 已过期未作处理标识 */
    private static final String UNANSWERED_AND_EXPIRED = "UNANSWERD_AND_EXPIRED";
    /** 会诊（邀请）标识 */
    private static final String INVITED = "INVITED";
    /** 申请标识 */
    private static final String APPLIED = "APPLIED";
    /** 下拉持续该时长（ms）后触发强力刷新 */
    private static final long INTERVAL = 2000;

    /**
     * Shared by every instance and handed out through the getLogger override.
     */
    private static Logger logger = LoggerFactory.getLogger(TeamMembersConsultationActivity.class);

    /**
     * View references looked up in onCreate; releaseResources empties and nulls them.
     */
    private RelativeLayout mainLayout;
    private RelativeLayout actionBar;
    private ImageButton switchButton;
    private LinearLayout menuLayout;
    private LinearLayout invitedLayout;
    private LinearLayout appliedLayout;
    private TextView invitedLabel;
    private TextView appliedLabel;
    private TextView switchingText;
    private PullToRefreshListView listView;
    private ConsultationAdapter adapter;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private LinearLayout footerLayout;

    /**
     * Created in onCreate with this activity, then released and set to null in releaseResources,
     * which also stops onResume from reloading.
     */
    private TeamMembersConsultationPresenter presenter;

    /**
     * Read from the "data" bundle extra in onCreate and left null when that extra is absent;
     * messageHandler2 puts doctorName into the header text.
     */
    private String doctorId;
    private String doctorName;
    private String hospitalId;
    /** 是否邀请*/
    private boolean invited = true;
    /** 列表是否正在加载数据 */
    private boolean loading;
    /**
     * Only stored by setMenuClosing and returned by isMenuClosing; nothing in this class reads it
     * for its own logic.
     */
    private boolean menuClosing = false;

    /**
     * Wrap-content parameters used to add the footer label.
     */
    private LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Start time of the current header pull in milliseconds; 0 means no pull is being timed, and
     * the header listener sets it back to 0 when the pull value returns to zero.
     */
    private long firstPullTime = 0;
    /**
     * Set once per pull when it has lasted INTERVAL; refreshData reads it to choose the forced
     * refresh over the normal one.
     */
    private boolean pullTimeoutReached = false;
    /**
     * Built with the no-argument Handler constructor while the activity is created, so it is bound
     * to the main thread; the header listener's empty message makes listView.l() run there after
     * the current callback returns.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            listView.l();
        }
    };
    /**
     * Finishes each load on the main thread: shows any error, rewrites the header text for the
     * current mode, closes the dialog and redraws the list. Any exception, for example after
     * releaseResources has nulled the views, is caught and dropped.
     */
    public Handler messageHandler2 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // A non-zero what is handed to ToastUtils as an error code; zero counts as
                // success.
                if(msg.what!=0){
                    ToastUtils.showErrorCode(TeamMembersConsultationActivity.this, msg.what);
                    switchingText.setText("");
                }
                // The header text is set from the current mode and doctorName on every message,
                // whether or not there was an error.
                if(isInvited()){
                    switchingText.setText(String.format(getString(R.string.txt_invited),doctorName));
                }else{
                    switchingText.setText(String.format(getString(R.string.txt_applied),doctorName));
                }
                // notifyListChanged also clears loading, which lets the next pull start a new
                // load.
                TeamMembersConsultationActivity.this.dismissProgressDialog();
                TeamMembersConsultationActivity.this.notifyListChanged();
            }catch (Exception e) {
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.ml_contact_team_members_consultation;
    }

    /**
     * Only appends to the adapter's list; the row appears after notifyListChanged redraws.
     */
    public void addItem(DoctorProfileBuilder consultation) {
        adapter.add(consultation);
    }

    /**
     * Only stores the mode; nothing here refreshes the rows or the header text.
     */
    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    public void setMenuClosing(boolean menuClosing) {
        this.menuClosing = menuClosing;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Tears down the presenter first, then the views and the adapter. Afterwards presenter is
     * null, so onResume skips reloading. Methods that touch views, such as notifyListChanged and
     * setSwitchingState, need to be called before this.
     */
    @Override
    public void releaseResources() {
        logger.debug("Clear UI.");

        if (presenter != null) {
            presenter.release();
            presenter = null;
        }

        switchButton = null;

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
            invitedLayout = null;
        }
        if (appliedLayout != null) {
            appliedLayout.removeAllViews();
            appliedLayout = null;
        }

        invitedLabel = null;
        appliedLabel = null;
        switchingText = null;

        if (listView != null) {
            listView.removeAllViews();
            listView = null;
        }

        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        if (emptyLayout != null) {
            emptyLayout.removeAllViews();
            emptyLayout = null;
        }

        emptyText = null;

        if (footerLayout!=null) {
            footerLayout.removeAllViews();
            footerLayout = null;
        }

        itemLayoutParams = null;
    }

    /**
     * A non-null state detaches the header text's click listener and hides the switch button, so
     * neither can reach onClick. Passing null restores both.
     */
    public void setSwitchingState(String state) {
        if (state == null) {
            switchingText.setOnClickListener(this);
            switchButton.setVisibility(View.VISIBLE);
        } else {
            switchingText.setOnClickListener(null);
            switchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the rows, ends the pull-to-refresh indicator and clears loading. Until this runs,
     * refreshData ignores new pulls.
     */
    public void notifyListChanged() {
        logger.debug("Notify list adapter.");

        adapter.notifyDataSetChanged();
        listView.onRefreshComplete();
        loading = false;
    }

    /**
     * Empties the backing list without redrawing, so pair it with notifyListChanged.
     */
    public void clearConsultations() {
        logger.debug("Clear consultations.");

        adapter.clear();
    }

    public TextView getSwitchingText() {
        return switchingText;
    }

    public boolean isInvited() {
        return invited;
    }

    public LinearLayout getMenuLayout() {
        return menuLayout;
    }

    public TextView getInvitedLabel() {
        return invitedLabel;
    }

    public TextView getAppliedLabel() {
        return appliedLabel;
    }

    public LinearLayout getInvitedLayout() {
        return invitedLayout;
    }

    /**
     * The switch button, both menu entries and the header text all register this method, and each
     * click is passed to the presenter with the clicked view.
     */
    @Override
    public void onClick(View v) {
        presenter.onMenuClick(v);
    }

    /**
     * Order matters here. The presenter is created before any listener can fire, and the adapter
     * is set before the item click listener reads it. The progress dialog shown at the end is the
     * one messageHandler2 dismisses.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();

        presenter = new TeamMembersConsultationPresenter(this);

        // When the "data" extra is missing, doctorId, doctorName and hospitalId stay null.
        Bundle data = getIntent().getBundleExtra("data");

        if (data != null) {
            doctorId = data.getString("id");
            doctorName = data.getString("name");
            hospitalId = data.getString("hospitalId");
        }

        mainLayout = (RelativeLayout) findViewById(R.id.rlMain);
        actionBar = (RelativeLayout) findViewById(R.id.rlActionBar);
        // Detects two taps within 300 ms on the action bar and scrolls the list to its first row.
        actionBar.setOnClickListener(new View.OnClickListener() {
            private int clickCount;
            private long firstClickTime;
            private long secondClickTime;
            @Override
            public void onClick(View v) {
                // A tap more than 300 ms after the first tap restarts the count. Example: taps at
                // 1000 and 1200 give count 2 and a gap of 200 ms, so the list scrolls. A tap at
                // 1250 makes count 3 and does nothing. A tap at 1400 is 400 ms after 1000, so the
                // count resets and it becomes a new first tap.
                if(firstClickTime != 0 && System.currentTimeMillis() - firstClickTime > 300){
                    clickCount = 0;
                }
                clickCount++;
                if(clickCount == 1){
                    firstClickTime = System.currentTimeMillis();
                }else if(clickCount == 2){
                    secondClickTime = System.currentTimeMillis();
                    if(secondClickTime - firstClickTime < 300){
                        logger.debug("Double click top action bar.");
                        // An empty adapter skips the scroll.
                        if(adapter.getCount() > 0){
                            listView.getRefreshableView().smoothScrollToPosition(0);
                        }
                    }
                }
            }
        });

        switchButton = (ImageButton) findViewById(R.id.imgBtnSwitching);
        switchButton.setOnClickListener(this);
        menuLayout = (LinearLayout) findViewById(R.id.llMenu);
        // Any touch on the menu layout closes the menu and returns true, so the touch is consumed
        // there.
        menuLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                presenter.closeMenu();
                return true;
            }
        });
        invitedLayout = (LinearLayout) findViewById(R.id.llInvited);
        invitedLayout.setOnClickListener(this);
        // Starts disabled to match the default invited mode, so the entry that is already active
        // cannot be chosen again.
        invitedLayout.setEnabled(false);
        appliedLayout = (LinearLayout) findViewById(R.id.llApplied);
        appliedLayout.setOnClickListener(this);
        // The labels are set from string resources, whatever the view ids suggest.
        invitedLabel = (TextView) findViewById(R.id.txtAll);
        invitedLabel.setText(getString(R.string.menu_ta_invited));
        appliedLabel = (TextView) findViewById(R.id.txtUnprocessed);
        appliedLabel.setText(getString(R.string.menu_ta_applied));
        switchingText = (TextView) findViewById(R.id.txtSwitching);
        switchingText.setOnClickListener(this);

        listView = (PullToRefreshListView) findViewById(R.id.prsListView);
        // Only pulling from the top is enabled, and getLoadingLayoutProxy(true, false) changes
        // only the start labels.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        ILoadingLayout proxy = listView
                .getLoadingLayoutProxy(true, false);
        proxy.setPullLabel(getString(R.string.title_down_load_data));
        proxy.setRefreshingLabel(getString(R.string.load_tips_loading_data));
        proxy.setReleaseLabel(getString(R.string.title_take_refresh));

        // Times how long the header stays pulled so that a long pull can turn into a forced
        // refresh.
        listView.setOnHeaderPullingListener(new PullToRefreshBase.b() {

            ILoadingLayout layout;

            @Override
            public void a(int scrollValue, int pullValue) {
                // Example: a pull first reported at 10000 ms stores that time. A callback at 12000
                // ms is 2000 >= INTERVAL, so it sets the flag, switches the release label and
                // messages refreshHandler. Later callbacks in the same pull do nothing because the
                // flag is already set.
                if (pullValue != 0) {
                    if (firstPullTime == 0) {
                        firstPullTime = System.currentTimeMillis();
                    } else if ((System.currentTimeMillis() - firstPullTime) >= INTERVAL && !pullTimeoutReached) {
                        pullTimeoutReached = true;

                        layout = listView.getLoadingLayoutProxy(true, false);
                        layout.setReleaseLabel(getString(R.string.title_have_to_refresh));

                        refreshHandler.sendEmptyMessage(0);
                    }
                } else {
                    // A zero pull value ends the timing: the start time, the flag and the normal
                    // release label are all restored for the next pull.
                    firstPullTime = 0;
                    pullTimeoutReached = false;

                    layout = listView.getLoadingLayoutProxy(true, false);
                    layout.setReleaseLabel(getString(R.string.title_take_refresh));
                }
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            // Stamps the header with the current abbreviated date and time, then starts a load
            // only if none is running. Otherwise the pull is ignored and the indicator waits for
            // notifyListChanged.
            private void refreshData(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(
                        TeamMembersConsultationActivity.this,
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);

                // 如果列表不在加载数据中，则重新加载数据
                if (!loading) {
                    loading = true;

                    // A pull held for INTERVAL or longer takes the forced path and logs a
                    // different analytics event.
                    if (pullTimeoutReached) {
                        EventTracker.getInstance().trackEvent(getActivity(), "首页强力刷新");

                        presenter.refreshListForced(
                                true,
                                true);
                    } else {
                        EventTracker.getInstance().trackEvent(getActivity(), "首页刷新");
                        presenter.refreshList(true);
                    }
                }
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                logger.debug("Pull down to refresh data.");
                refreshData(refreshView);
            }

            // Both pull directions share refreshData.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                logger.debug("Pull up to refresh data.");
                refreshData(refreshView);
            }
        });

        // A fixed bottom banner: at least 100 pixels tall, light gray, with a centered gray label
        // from txt_in_bottom.
        footerLayout = new LinearLayout(listView.getRefreshableView().getContext());
        footerLayout.setMinimumHeight(100);
        footerLayout.setGravity(Gravity.CENTER);
        footerLayout.setBackgroundColor(0xffeeeeee);
        footerLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView label = new TextView(footerLayout.getContext());
        label.setTextColor(0xff999999);
        label.setText(getString(R.string.txt_in_bottom));
        footerLayout.addView(label, itemLayoutParams);

        // Added as not selectable, so tapping the banner is not delivered as an item click.
        listView.getRefreshableView().addFooterView(footerLayout, null, false);

        adapter = new ConsultationAdapter(this);
        listView.setAdapter(adapter);

        // Taps within the 2000 ms window given to NoDoubleItemClickListener are filtered out. The
        // list position is shifted down by one before indexing the adapter, so position 1 maps to
        // item 0. A matched row only logs its id and shows the not-open toast.
        listView.setOnItemClickListener(new NoDoubleItemClickListener(2000) {
            @Override
            public void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {
                logger.debug("Item click.Position is {}.", position - 1);

                DoctorProfileBuilder consultation = adapter.getConsultation(position - 1);

                if (consultation != null) {
                    logger.debug("Consultation id is {}.", consultation.getConsultationId());
                    Toast.makeText(TeamMembersConsultationActivity.this,getString(R.string.tips_unOpen),Toast.LENGTH_SHORT).show();
                }
            }
        });

        emptyLayout = (LinearLayout) findViewById(R.id.llNotHave);
        emptyText = (TextView) findViewById(R.id.txtNotHave);

        // Shown before the first load, and dismissed later by messageHandler2.
        showProgressDialog(getString(R.string.load_tips_loading_data));
        presenter.loadListData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Also runs right after onCreate, so a fresh start asks for both loadListData and
     * showConsultations with the current mode. The null check covers a resume after
     * releaseResources.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (presenter != null) {
            presenter.showConsultations(invited, true);
        }
    }

    public LinearLayout getAppliedLayout() {
        return this.appliedLayout;
    }

    public boolean isMenuClosing() {
        return menuClosing;
    }

    public LinearLayout getEmptyLayout() {
        return emptyLayout;
    }

    public TextView getEmptyText() {
        return emptyText;
    }

    public LinearLayout getFooterLayout() {
        return footerLayout;
    }

    public PullToRefreshListView getListView() {
        return listView;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    /**
     * Keeps rows in an ArrayList filled only through add and cleared through clear. Views are
     * recycled through a ViewHolder tag, so getView must set every field a previous row may have
     * changed.
     */
    private class ConsultationAdapter extends BaseAdapter {
        private ArrayList<DoctorProfileBuilder> items = new ArrayList<DoctorProfileBuilder>();
        private LayoutInflater inflater;
        /**
         * The application context ties Glide requests to the application rather than to this
         * activity.
         */
        private Context context;

        public ConsultationAdapter(Activity activity) {
            this.inflater = activity.getLayoutInflater();
            this.context = activity.getApplicationContext();
        }

        class ViewHolder {
            CircleImageView avatarView;
            TextView titleView;
            TextView subtitleView1;
            TextView subtitleView2;
            TextView timeView;
            RelativeLayout processedLayout;
            TextView unansweredView;
        }

        /**
         * Puts the row avatar into the view, falling back to the default head drawable when there
         * is no URL. Failures are only logged.
         */
        private void loadIcon(ImageView imageView, String url) {
            logger.debug("Load icon url is {}.", url);

            try {
                // A null or empty URL never starts a Glide request.
                if (url == null || url.length() == 0) {
                    imageView.setImageResource(R.drawable.head);
                } else {
                    // Both listener callbacks return false, so Glide still updates the view itself
                    // and the listener only logs. Loaded images are kept in the disk cache under
                    // DiskCacheStrategy.ALL.
                    Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            logger.debug("Glide load success.");
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            logger.error("Glide load error.", e);
                            return false;
                        }
                    }).into(imageView);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Exception", e);
            }
        }

        public DoctorProfileBuilder getConsultation(int position) {
            return items.get(position);
        }

        public void clear() {
            items.clear();
        }

        public void add(DoctorProfileBuilder consultation) {
            items.add(consultation);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Positions double as ids, so an id names a different row after clear and reload.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row view is inflated and its children are looked up once; recycled views take
            // the ViewHolder back from their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ml_contact_members_consultation_item, null);

                holder = new ViewHolder();

                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.doctor);
                holder.titleView = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.processedLayout = (RelativeLayout) convertView.findViewById(R.id.rlProcessed);
                holder.subtitleView1 = (TextView) convertView.findViewById(R.id.txtSubTitle1);
                holder.subtitleView2 = (TextView) convertView.findViewById(R.id.txtSubTitle2);
                holder.timeView = (TextView) convertView.findViewById(R.id.txtTime);
                holder.unansweredView = (TextView) convertView.findViewById(R.id.txtUnAnswered);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DoctorProfileBuilder consultation = items.get(position);

            try {
                // itemTitleList holds a JSON array: index 0 is the title, 1 the first subtitle, and
                // 2 an optional second subtitle for applied rows. Bad JSON is read as an empty
                // array, and missing entries show as empty text, so time and status are still
                // updated.
                JSONArray array;
                try {
                    array = new JSONArray(consultation.getItemTitleList());
                } catch (Exception e) {
                    array = new JSONArray();
                }
                // A type other than INVITED or APPLIED leaves the avatar, title and subtitles as
                // the recycled view had them.
                if (INVITED.equals(consultation.getType())) {
                    // Invited rows show the applied doctor's avatar, and applied rows the invited
                    // doctor's. Both branches set singleLine and the line count, so a recycled row
                    // never keeps the other mode.
                    holder.avatarView.setCustomName(consultation.getAppliedDoctorName(), consultation.getAppliedDoctorIcon());
                    loadIcon(holder.avatarView, consultation.getAppliedDoctorIcon());
                    holder.subtitleView2.setVisibility(View.GONE);
                    holder.titleView.setText(array.optString(0));
                    holder.subtitleView1.setText(array.optString(1));
                    holder.subtitleView1.setSingleLine(false);
                    holder.subtitleView1.setLines(2);
                } else if (APPLIED.equals(consultation.getType())){
                    holder.avatarView.setCustomName(consultation.getInvitedDoctorName(), consultation.getInvitedDoctorIcon());
                    loadIcon(holder.avatarView, consultation.getInvitedDoctorIcon());
                    holder.titleView.setText(array.optString(0));
                    holder.subtitleView1.setText(array.optString(1));
                    holder.subtitleView1.setSingleLine(true);
                    holder.subtitleView1.setLines(1);
                    if(array.length() >= 3) {
                        holder.subtitleView2.setText(array.getString(2));
                        holder.subtitleView2.setVisibility(View.VISIBLE);
                    } else {
                        holder.subtitleView2.setVisibility(View.GONE);
                    }
                }
                // Every row, whatever its type, gets a relative date built from its creation time.
                holder.timeView.setText(TimeFormatter.formatRelativeDate(TeamMembersConsultationActivity.this,consultation.getCreationTime()));

                // Example: ANSWERED shows the processed badge with a black title. FINISHED shows
                // the badge with a gray title. UNANSWERD_AND_EXPIRED hides the badge, grays the
                // title and shows the unanswered label. Any other status gets a black title and no
                // badge or label.
                if (PROCESSED.equals(consultation.getStatus()) || FINISHED.equals(consultation.getStatus())) {
                    holder.processedLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.processedLayout.setVisibility(View.GONE);
                }

                // Both color branches also set unansweredView, so a recycled row never keeps a
                // stale label.
                if (UNANSWERED_AND_EXPIRED.equals(consultation.getStatus()) || FINISHED.equals(consultation.getStatus())) {
                    holder.titleView.setTextColor(0xff939393);

                    if(UNANSWERED_AND_EXPIRED.equals(consultation.getStatus())) {
                        holder.unansweredView.setVisibility(View.VISIBLE);
                    } else {
                        holder.unansweredView.setVisibility(View.GONE);
                    }
                } else {
                    holder.titleView.setTextColor(0xff000000);
                    holder.unansweredView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                logger.error("Exception", e);
            }

            return convertView;
        }
    }
}
