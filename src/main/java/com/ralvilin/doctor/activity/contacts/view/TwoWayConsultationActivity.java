/*
 * Shows a doctor's two-way consultations as a pull-to-refresh list with two tabs, one for
 * consultations the doctor was invited to and one for those the doctor applied for. The activity
 * builds the views and hands every tab, menu and switch click to a TwoWayConsultationPresenter.
 * The presenter fills the inner adapter through clearConsultations and addConsultation, which do
 * not redraw the list, so refreshList must follow to show the changes and end the pull animation.
 * The public getters let the presenter reach the menu, tab and empty-state views, and
 * messageHandler3 shows the result of a switch.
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.LoadingLayoutProxy;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.contacts.bean.ContactProfileBean;
import com.ralvilin.doctor.activity.contacts.consultation.TwoWayConsultationPresenter;
import com.ralvilin.doctor.listener.NoDoubleItemClickListener;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.TimeFormatter;
import com.ralvilin.doctor.utils.ToastUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Two way consultations in list.
public class TwoWayConsultationActivity extends BaseActivity implements View.OnClickListener {

	private static Logger logger = LoggerFactory.getLogger(TwoWayConsultationActivity.class);

	private RelativeLayout mainLayout;
	private RelativeLayout actionBar;
	private ImageButton switchButton;
	private LinearLayout menuLayout;
	private LinearLayout invitedLayout;
	private LinearLayout appliedLayout;

	private TextView allTextView;
	private TextView unprocessedTextView;
	private TextView switchingTextView;

	// UI List
	private PullToRefreshListView listView;
	/**
	 * Created in onCreate and owned by this activity, so every list change goes through
	 * addConsultation, clearConsultations and refreshList.
	 */
	private ConsultationAdapter adapter;
	/**
	 * Set when a pull starts a refresh and cleared only by refreshList, so a second pull is
	 * ignored until the first one's data has been shown.
	 */
	private boolean refreshing;
	private LinearLayout notHaveLayout;
	private TextView notHaveTextView;

	private LinearLayout footerLayout;

	/**
	 * Chooses the tab, invited (true) or applied (false). It is read by messageHandler3 for the
	 * switch label and by onResume, which passes it to the presenter.
	 */
	private boolean invited = true;
	private boolean menuClosing = false;

	private TwoWayConsultationPresenter presenter;

	// UI
	public Handler messageHandler3 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// A non-zero what is an error code and shows a toast. Whatever the code, the label
				// is then set from the current tab and patient name, the progress dialog is
				// dismissed and the list is redrawn.
				if (msg.what != 0) {
					ToastUtils.showErrorCode(TwoWayConsultationActivity.this, msg.what);
					switchingTextView.setText("");
				}

				// "Invited" menu
				if (isInvited()) {
					switchingTextView.setText(
							String.format(getString(R.string.txt_invited), patientName));
				} else
				// "Applied" menu
				{
					switchingTextView.setText(
							String.format(getString(R.string.txt_applied), patientName));
				}

				dismissProgressDialog();

				refreshList();
			} catch (Exception e) {
			}
		}
	};

	// UI
	@Override
	protected int getLayoutId() {
		return R.layout.ml_contact_two_way_consultation;
	}

	public void addConsultation(ContactProfileBean bean) {
		adapter.add(bean);
	}

	public void setInvited(boolean value) {
		invited = value;
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	public void setMenuClosing(boolean value) {
		menuClosing = value;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Release resources which allocate in this acitivity
	 * Clear UI resource
	 */
	@Override
	public void releaseResources() {
		logger.debug("Clear UI.");
		// Release variables allocated by presenter
		if (presenter != null) {
			presenter.release();
			presenter = null;
		}
		switchButton = null;

		// Remove component of Layout widget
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
		allTextView = null;
		unprocessedTextView = null;
		switchingTextView = null;
		if (listView != null) {
			listView.removeAllViews();
			listView = null;
		}
		// Clear adapter
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
		if (notHaveLayout != null) {
			notHaveLayout.removeAllViews();
			notHaveLayout = null;
		}
		notHaveTextView = null;
		if (footerLayout != null) {
			footerLayout.removeAllViews();
			footerLayout = null;
		}
		footerParams = null;
	}

	/**
	 * Shared layout for the text inside the list footer that onCreate builds. It is set to null in
	 * releaseResources.
	 */
	private LinearLayout.LayoutParams footerParams =
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * Time in milliseconds when the current header pull began, or 0 when no pull is in progress.
	 */
	private long pullStartTime = 0;
	/**
	 * Becomes true once one pull has lasted at least 2000 ms. It then chooses the forced refresh
	 * in updateLastUpdatedLabel and is cleared when the pull stops.
	 */
	private boolean refreshRequested = false;
	/**
	 * Receives the empty message sent when a long pull turns into a forced refresh request.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			listView.l();
		}
	};

	/**
	 * A null filter turns switching on: the label becomes clickable and the switch button is
	 * shown. Any non-null filter turns both off.
	 */
	public void updateSwitching(String stringFilter) {
		if (stringFilter == null) {
			switchingTextView.setOnClickListener(this);
			switchButton.setVisibility(View.VISIBLE);
		} else {
			switchingTextView.setOnClickListener(null);
			switchButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Redraws the rows from the adapter's current list and ends the pull animation. Clearing
	 * refreshing here lets the next pull start a refresh.
	 */
	public void refreshList() {
		logger.debug("Notify list adapter.");
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
		refreshing = false;
	}

	public void clearConsultations() {
		logger.debug("Clear consultations.");

		adapter.clear();
	}

	public TextView getSwitchingTextView() {
		return switchingTextView;
	}

	public boolean isInvited() {
		return invited;
	}

	public LinearLayout getMenuLayout() {
		return menuLayout;
	}

	public TextView getAllTextView() {
		return allTextView;
	}

	public TextView getUnprocessedTextView() {
		return unprocessedTextView;
	}

	public LinearLayout getInvitedLayout() {
		return invitedLayout;
	}

	/**
	 * Backs the list with its own ArrayList of ContactProfileBean. add and clear do not call
	 * notifyDataSetChanged, so the list only changes on screen after refreshList.
	 */
	private class ConsultationAdapter extends BaseAdapter {

		private ArrayList<ContactProfileBean> consultations = new ArrayList<ContactProfileBean>();
		private LayoutInflater inflater;

		private Context appContext;

		public ConsultationAdapter(Activity context) {
			inflater = context.getLayoutInflater();
			appContext = context.getApplicationContext();
		}

		/**
		 * Uses the application context, so a Glide request is not bound to this activity. Any
		 * thrown exception is logged and the row keeps its current image.
		 */
		private void loadIcon(final ImageView view, String url) {
			logger.debug("Load icon url is {}.", url);
			try {
				// A null or empty URL shows the bundled head drawable instead of a request. Both
				// listener methods return false, so Glide still handles the target itself after
				// logging.
				if (url != null && url.length() != 0) {
					Glide.with(appContext)
							.load(url)
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.listener(new RequestListener<String, GlideDrawable>() {

								@Override
								public boolean onResourceReady(GlideDrawable resource, String model,
										Target<GlideDrawable> target,
										boolean isFromMemoryCache, boolean isFirstResource) {
									logger.debug("Glide load success.");
									return false;
								}

								@Override
								public boolean onException(Exception e, String model,
										Target<GlideDrawable> target,
										boolean isFirstResource) {
									logger.error("Glide load error.", e);
									return false;
								}
							})
							.into(view);

				} else {
					view.setImageResource(R.drawable.head);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Exception", e);
			}
		}

		/**
		 * Throws IndexOutOfBoundsException for a position outside 0 to size minus 1. It never
		 * returns null for an index that is in range, unless null was added.
		 */
		public ContactProfileBean getConsultation(int position) {
			return consultations.get(position);
		}

		public void clear() {
			consultations.clear();
		}

		public void add(ContactProfileBean consultation) {
			consultations.add(consultation);
		}

		@Override
		public int getCount() {
			return consultations.size();
		}

		@Override
		public Object getItem(int position) {
			return consultations.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids are not stable across clear and add.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated only when no recycled view is given. Its child views are
			// cached in a ViewHolder tag so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ml_contact_two_way_consultation_item, null);
				viewHolder = new ViewHolder();
				viewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.doctor);

				viewHolder.titleView = (TextView) convertView.findViewById(R.id.txtTitle);
				viewHolder.processedView = (RelativeLayout) convertView.findViewById(R.id.rlProcessed);
				viewHolder.subTitle1View = (TextView) convertView.findViewById(R.id.txtSubTitle1);
				viewHolder.subTitle2View = (TextView) convertView.findViewById(R.id.txtSubTitle2);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.txtTime);
				viewHolder.unansweredView = (TextView) convertView.findViewById(R.id.txtUnAnswered);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ContactProfileBean bean = consultations.get(position);
			try {
				// getItemTitleList() holds a JSON array of display strings. Index 0 is the title
				// and index 1 is the first subtitle. An optional index 2 is shown only for APPLIED
				// rows. A parse error or a missing index is logged, and the row keeps what it
				// showed before.
				JSONArray arrayInfo = new JSONArray(bean.getItemTitleList());
				// INVITED rows show the applied doctor's name and icon, APPLIED rows the invited
				// doctor's.
				if ("INVITED".equals(bean.getType())) {
					viewHolder.avatar.setCustomName(bean.getAppliedDoctorName(), bean.getAppliedDoctorIcon());
					loadIcon(viewHolder.avatar, bean.getAppliedDoctorIcon());

					// Invited rows always hide the second subtitle and let the first one wrap to
					// two lines. Applied rows below reset it to one line, because a recycled view
					// may carry either setting.
					viewHolder.subTitle2View.setVisibility(View.GONE);
					viewHolder.titleView.setText(arrayInfo.getString(0));
					viewHolder.subTitle1View.setText(arrayInfo.getString(1));
					viewHolder.subTitle1View.setSingleLine(false);
					viewHolder.subTitle1View.setLines(2);
				} else if ("APPLIED".equals(bean.getType())) {
					viewHolder.avatar.setCustomName(bean.getInvitedDoctorName(), bean.getInvitedDoctorIcon());
					loadIcon(viewHolder.avatar, bean.getInvitedDoctorIcon());

					viewHolder.titleView.setText(arrayInfo.getString(0));
					viewHolder.subTitle1View.setText(arrayInfo.getString(1));
					viewHolder.subTitle1View.setSingleLine(true);
					viewHolder.subTitle1View.setLines(1);
					if (arrayInfo.length() >= 3) {
						viewHolder.subTitle2View.setText(arrayInfo.getString(2));
						viewHolder.subTitle2View.setVisibility(View.VISIBLE);
					} else {
						viewHolder.subTitle2View.setVisibility(View.GONE);
					}
				}
				// Types other than INVITED and APPLIED reach this point with the avatar and titles
				// left from the recycled view. Only the time and the status marks are updated.
				viewHolder.timeView.setText(TimeFormatter.formatRelativeDate(TwoWayConsultationActivity.this, bean.getCreationTime()));

				// 已处理标志
				// 已处理:ANSWERED :FINISHED
				if ("ANSWERED".equals(bean.getStatus()) || "FINISHED".equals(bean.getStatus())) {
					// Worked example: FINISHED shows the processed badge, greys the title and
					// hides the unanswered label. UNANSWERD_AND_EXPIRED shows no badge, a grey
					// title and the unanswered label. Any other status gets a black title and
					// neither mark.
					viewHolder.processedView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.processedView.setVisibility(View.GONE);
				}
				// 灰色字样
				// UNANSWERD_AND_EXPIRED :FINISHED
				if ("UNANSWERD_AND_EXPIRED".equals(bean.getStatus()) || "FINISHED".equals(bean.getStatus())) {
					viewHolder.titleView.setTextColor(0xFF939393);

					if ("UNANSWERD_AND_EXPIRED".equals(bean.getStatus())) {
						viewHolder.unansweredView.setVisibility(View.VISIBLE);
					} else {
						viewHolder.unansweredView.setVisibility(View.GONE);
					}
				} else {
					viewHolder.titleView.setTextColor(0xFF000000);
					viewHolder.unansweredView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				logger.error("Exception", e);
			}

			return convertView;
		}

		class ViewHolder {
			CircleImageView avatar;
			TextView titleView;
			TextView subTitle1View;
			TextView subTitle2View;
			TextView timeView;
			RelativeLayout processedView;
			TextView unansweredView;
		}
	}

	private String doctorId;
	private String patientName;
	private String hospitalId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initBackButton();
		presenter = new TwoWayConsultationPresenter(this);

		// The caller passes its values in a bundle under "data". If it is missing, the doctor id,
		// patient name and hospital id stay null for the presenter.
		Bundle extras = this.getIntent().getBundleExtra("data");
		if (extras != null) {
			doctorId = extras.getString("id");
			patientName = extras.getString("name");
			hospitalId = extras.getString("hospitalId");
		}

		mainLayout = (RelativeLayout) findViewById(R.id.rlMain);
		actionBar = (RelativeLayout) findViewById(R.id.rlActionBar);
		actionBar.setOnClickListener(new View.OnClickListener() {

			private int clickCount;
			private long firstClickTime;
			private long secondClickTime;

			@Override
			public void onClick(View view) {
				// Two clicks within 300 ms scroll the list to the top. Example: clicks at 0 ms and
				// 200 ms give a count of 2 and a gap of 200, so the list scrolls. A third click at
				// 250 ms only raises the count to 3. A click at 600 ms is over 300 ms after the
				// first, so the count resets and that click counts as a first click.
				if (firstClickTime != 0 && System.currentTimeMillis() - firstClickTime > 300) {
					clickCount = 0;
				}
				clickCount++;
				if (clickCount == 1) {
					firstClickTime = System.currentTimeMillis();
				} else if (clickCount == 2) {
					secondClickTime = System.currentTimeMillis();
					if (secondClickTime - firstClickTime < 300) {
						logger.debug("Double click top action bar.");

						// Scroll list
						if (adapter.getCount() > 0) {
							listView.getRefreshableView().smoothScrollToPosition(0);
						}
					}
				}
			}
		});
		switchButton = (ImageButton) findViewById(R.id.imgBtnSwitching);
		switchButton.setOnClickListener(this);

		menuLayout = (LinearLayout) findViewById(R.id.llMenu);
		menuLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the menu overlay closes the menu and consumes the event, so touches
				// do not reach the views underneath.
				presenter.closeMenu();
				return true;
			}
		});
		invitedLayout = (LinearLayout) findViewById(R.id.llInvited);
		invitedLayout.setOnClickListener(this);
		// Starts disabled to match the default invited tab. Any later enabling of the tabs is left
		// to the presenter's menu handling.
		invitedLayout.setEnabled(false);
		appliedLayout = (LinearLayout) findViewById(R.id.llApplied);
		appliedLayout.setOnClickListener(this);

		allTextView = (TextView) findViewById(R.id.txtAll);
		allTextView.setText(this.getString(R.string.menu_ta_invited));
		unprocessedTextView = (TextView) findViewById(R.id.txtUnprocessed);
		unprocessedTextView.setText(this.getString(R.string.menu_ta_applied));
		switchingTextView = (TextView) findViewById(R.id.txtSwitching);
		switchingTextView.setOnClickListener(this);

		listView = (PullToRefreshListView) findViewById(R.id.prsListView);
		listView.setMode(PullToRefreshBase.Mode.DISABLED);

		final LoadingLayoutProxy headerLayout = listView.getLoadingLayoutProxy(true, false);
		headerLayout.setPullLabel(getString(R.string.title_down_load_data));
		headerLayout.setRefreshingLabel(getString(R.string.load_tips_loading_data));
		headerLayout.setReleaseLabel(getString(R.string.title_take_refresh));

		listView.setOnHeaderPullingListener(new PullToRefreshBase.b() {

			LoadingLayoutProxy headerLayout;

			@Override
			public void a(int scrollY, int deltaY) {
				// A non-zero delta means the header is still being pulled. A zero delta ends the
				// pull, clears the start time and forced flag, and restores the normal release
				// label.
				if (deltaY != 0) {
					if (pullStartTime == 0) {
						// start pull
						pullStartTime = System.currentTimeMillis();
					} else {
						// check pull time
						if (System.currentTimeMillis() - pullStartTime >= 2000) {
							// The flag makes the label change and the handler message happen once
							// per pull, even though this callback keeps firing while the pull goes
							// on.
							if (!refreshRequested) {
								refreshRequested = true;

								headerLayout = listView.getLoadingLayoutProxy(true, false);
								headerLayout.setReleaseLabel(getString(R.string.title_have_to_refresh));
								refreshHandler.sendEmptyMessage(0);
							}
						}
					}
				} else {
					pullStartTime = 0;

					// stop pull refresh
					refreshRequested = false;

					headerLayout = listView.getLoadingLayoutProxy(true, false);
					headerLayout.setReleaseLabel(getString(R.string.title_take_refresh));
				}
			}
		});

		// Set a listener to be invoked when the list should be refreshed.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			// Update label and refresh list
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				logger.debug("Pull down to refresh data.");
				updateLastUpdatedLabel(refreshView);
			}

			// Update label and refresh list
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				logger.debug("Pull up to refresh data.");
				updateLastUpdatedLabel(refreshView);
			}

			private void updateLastUpdatedLabel(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(TwoWayConsultationActivity.this, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Both pull directions share this guard. A forced request calls
				// refreshListForced(true, true), anything else calls refreshList(true), and each
				// path logs a distinct tracking event first.
				if (!refreshing) {
					refreshing = true;
					if (refreshRequested) {
						// Report
						EventTracker.getInstance().trackEvent(TwoWayConsultationActivity.this.getActivity(), "首页强力刷新");

						presenter.refreshListForced(true, true);
					} else {
						// Report
						EventTracker.getInstance().trackEvent(TwoWayConsultationActivity.this.getActivity(), "首页刷新");

						presenter.refreshList(true);
					}
				}
			}
		});

		footerLayout = new LinearLayout(listView.getRefreshableView().getContext());
		footerLayout.setMinimumHeight(100);
		footerLayout.setGravity(Gravity.CENTER);
		footerLayout.setBackgroundColor(0xFFEEEEEE);
		footerLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView textView = new TextView(footerLayout.getContext());
		textView.setTextColor(0xFF999999);
		textView.setText(getString(R.string.txt_in_bottom));
		footerLayout.addView(textView, footerParams);
		// The footer is added as not selectable, so it shows the bottom text without acting as a
		// list item.
		listView.getRefreshableView().addFooterView(footerLayout, null, false);
		adapter = new ConsultationAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(
				new NoDoubleItemClickListener(2000) {

					@Override
					public void onNoDoubleItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						// Subtracts one from the list position to get the adapter index, which
						// assumes one header row before the items. getConsultation throws rather
						// than returning null for an index outside the list. For now a click only
						// shows a toast.
						logger.debug("Item click.Position is {}.", arg2 - 1);
						ContactProfileBean bean = adapter.getConsultation(arg2 - 1);
						if (bean != null) {
							logger.debug("Consultation id is {}.", bean.getConsultationId());
							Toast.makeText(TwoWayConsultationActivity.this, getString(R.string.tips_unOpen), Toast.LENGTH_SHORT).show();
						}
					}
				});
		notHaveLayout = (LinearLayout) findViewById(R.id.llNotHave);
		notHaveTextView = (TextView) findViewById(R.id.txtNotHave);
		// load data
		showProgressDialog(getString(R.string.load_tips_loading_data));

		presenter.loadListData();
	}

	@Override
	public void onClick(View view) {
		// All clicks registered with this activity go to the presenter, namely the switch button,
		// the switching label and both tab layouts, so it can tell them apart by the view.
		presenter.onMenuClick(view);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (presenter != null) {
			// Runs after onCreate as well, so the first resume asks the presenter again for the
			// current tab, right after loadListData. Later resumes do the same, after
			// releaseResources the null check skips the call.
			presenter.showConsultations(invited, true);
		}
	}

	public LinearLayout getAppliedLayout() {
		return appliedLayout;
	}

	public boolean isMenuClosing() {
		return menuClosing;
	}

	public LinearLayout getNotHaveLayout() {
		return notHaveLayout;
	}

	public TextView getNotHaveTextView() {
		return notHaveTextView;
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

	public String getPatientName() {
		return patientName;
	}

	public String getHospitalId() {
		return hospitalId;
	}
}
