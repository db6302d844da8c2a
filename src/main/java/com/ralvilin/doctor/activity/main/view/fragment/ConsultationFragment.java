/*
 * Shows the main consultation list and keeps it in step with a ConsultationPresenter2 that owns
 * the loading and click logic. onCreateView builds the view tree once and wires every control,
 * sending plain clicks through onClick to the presenter. The presenter calls back into the public
 * methods and the getters, and posts to the handler fields so UI work runs on the handler thread.
 * invitedMode chooses between the "INVITED" and "APPLIED" data sets for queries, titles and
 * message notices. Pull-to-refresh does a normal refresh, or a forced one once the header has been
 * held for two seconds.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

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
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStep2StatusActivity;
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepTwoActivity;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.main.adapter.ConsultationAdapter;
import com.ralvilin.doctor.activity.main.bean.ScheduleItem;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.activity.main.presenter.AnnouncementCache;
import com.ralvilin.doctor.activity.main.presenter.ConsultationPresenter2;
import com.ralvilin.doctor.activity.main.presenter.ConsultationSync;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.activity.main.view.MessageNotifyActivity;
import com.ralvilin.doctor.ctrl.AlwaysMarqueeTextView;
import com.ralvilin.doctor.listener.NoDoubleItemClickListener;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.task.blur.BlurBitmapHolder;
import com.ralvilin.doctor.task.event.UmengTracker;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.ToastUtils;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.cache.CacheCleaner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the click listener of most header controls, so those clicks share one entry point
 * that forwards the tapped view to the presenter.
 */
public class ConsultationFragment extends Fragment implements View.OnClickListener {

	static Logger logger = LoggerFactory.getLogger(ConsultationFragment.class);

	private View rootView;

	/**
	 * Created once in onCreateView and set to null by clearViews, which is why the lifecycle
	 * callbacks check it before use.
	 */
	ConsultationPresenter2 presenter;

	private SharedPreferences preferences;

	private RelativeLayout mainLayout;
	private RelativeLayout actionBar;
	private ImageButton meButton;

	private ImageButton addButton;
	private LinearLayout menuLayout;
	private LinearLayout invitedLayout;
	private TextView invitedPointText;
	private LinearLayout appliedLayout;
	private TextView appliedPointText;

	private TextView pointText;

	private TextView allText;
	private TextView unprocessedText;

	private TextView switchingText;
	private ImageButton switchingButton;

	private RelativeLayout announcementLayout;
	private AlwaysMarqueeTextView announcementText;
	ConsultationAdapter adapter;
	PullToRefreshListView listView;
	private LinearLayout closeLayout;
	private ImageView closeImage;

	/**
	 * 没有协诊时底部显示的提示布局
	 */
	private LinearLayout notHaveLayout;
	private TextView notHaveText;
	/**
	 * 新消息提醒TextView
	 */
	private TextView msgNotifyText;

	/**
	 * The top announcement last read from AnnouncementCache by announcementHandler;
	 * getAnnouncement returns it to callers.
	 */
	private ScheduleItem announcement;

	/**
	 * Any message shows the re-login toast and broadcasts ACTION_EXIT; the message content is
	 * ignored, and the fragment must be attached because getActivity is dereferenced.
	 */
	public Handler reLoginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(getActivity(), getString(R.string.tips_reLogin), Toast.LENGTH_SHORT).show();
			getActivity().sendBroadcast(new Intent(BroadcastActions.ACTION_EXIT));
		}
	};

	/**
	 * Handles the end of a presenter load: it clears the IM status flag, resets the mode title,
	 * hides the host's progress dialog and redraws the list, so the host must be a
	 * MainFragmentActivity.
	 */
	public Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				presenter.setImStatus(false);
				// A nonzero what is passed to ToastUtils.showErrorCode as an error code; zero
				// skips the error toast.
				if (msg.what != 0) {
					ToastUtils.showErrorCode(getActivity(), msg.what);
					switchingText.setText("");
				}
				// The title always ends up matching the current mode, so any earlier value of
				// switchingText is replaced.
				if (isInvitedMode()) {
					switchingText.setText(getString(R.string.title_invited_me));
				} else {
					switchingText.setText(getString(R.string.title_applied_me));
				}
				((MainFragmentActivity) getActivity()).hideProgressDialog();
				refreshList();
			}
			catch (Exception e) {
				logger.error("Exception", e);
				try {
					((MainFragmentActivity) getActivity()).hideProgressDialog();
					refreshList();
				}
				catch (Exception e1) {
					logger.error("Exception", e1);
				}
			}
		}
	};

	/**
	 * Reads the cached top announcement whatever message arrives; it does nothing once clearViews
	 * has set announcementLayout to null.
	 */
	public Handler announcementHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (announcementLayout != null) {
				announcement = AnnouncementCache.getInstance().getTopAnnouncement();
				if (announcement != null) {
					logger.debug("Show announcement id is {}.", announcement.getId());
					// Shown only when not closed and the end time is still in the future;
					// otherwise hidden. With no cached announcement, visibility stays as it was.
					if (!announcement.isClosed() && announcement.getToTime() > System.currentTimeMillis()) {
						announcementLayout.setVisibility(View.VISIBLE);
						announcementText.setText(announcement.getContent());
						// A one-shot layout listener sets the content again after layout, then
						// removes itself. removeOnGlobalLayoutListener needs API 16, hence
						// @TargetApi(16).
						announcementLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							@TargetApi(16)
							public void onGlobalLayout() {
								announcementLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								announcementText.setText(announcement.getContent());
							}
						});
						// The close control is visible only for closeable announcements.
						if (announcement.isCloseable()) {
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
	 * Lets other code ask the presenter to redraw its views from the message queue; it is skipped
	 * once the presenter has been cleared.
	 */
	public Handler presenterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (presenter != null) {
				presenter.refreshViews();
			}
		}
	};

	/**
	 * Becomes true the first time setUserVisibleHint reports the fragment as visible.
	 */
	private boolean visibleHintShown = false;

	/**
	 * Stops overlapping pull refreshes: refreshData sets it, and refreshList or the 500 ms
	 * busy-sync runnable clears it.
	 */
	boolean refreshing;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.debug("On create.");
		// The view tree is built only while rootView is null; later calls return the same tree, so
		// no listener or presenter is created twice.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.ml_main, container, false);
			if (presenter == null) {
				presenter = new ConsultationPresenter2(this);
			}
			preferences = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);
			mainLayout = rootView.findViewById(R.id.rlMain);
			actionBar = rootView.findViewById(R.id.rlActionBar);
			// Double-tapping the action bar scrolls the list back to the first row.
			actionBar.setOnClickListener(new View.OnClickListener() {

				private long firstClickTime;
				private long secondClickTime;
				private int clickCount;

				@Override
				public void onClick(View v) {
					// Two taps must fall within 300 ms. For example, taps at 0 and 200 ms make the
					// second tap scroll. With taps at 0 and 500 ms, the count resets at 500 and
					// that tap becomes a new first tap.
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
							// Scrolling is skipped for an empty adapter.
							if (adapter.getCount() > 0) {
								listView.getRefreshableView().smoothScrollToPosition(0);
							}
						}
					}
				}
			});
			meButton = rootView.findViewById(R.id.imgBtnMe);
			meButton.setOnClickListener(this);
			switchingButton = rootView.findViewById(R.id.imgBtnSwitching);
			switchingButton.setOnClickListener(this);
			menuLayout = rootView.findViewById(R.id.llMenu);
			// Returning true consumes every touch on the menu overlay, and each touch asks the
			// presenter to close the menu.
			menuLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					presenter.closeMenu();
					return true;
				}
			});
			addButton = rootView.findViewById(R.id.imgAddConsultation);
			addButton.setOnClickListener(this);
			invitedLayout = rootView.findViewById(R.id.llInvited);
			invitedLayout.setOnClickListener(this);
			// Only the invited entry starts disabled, and invitedMode also starts true.
			invitedLayout.setEnabled(false);
			appliedLayout = rootView.findViewById(R.id.llApplied);
			appliedLayout.setOnClickListener(this);
			pointText = rootView.findViewById(R.id.txtPoint);
			invitedPointText = rootView.findViewById(R.id.txtInvitedPoint);
			appliedPointText = rootView.findViewById(R.id.txtAppliedPoint);
			allText = rootView.findViewById(R.id.txtAll);
			unprocessedText = rootView.findViewById(R.id.txtUnprocessed);
			switchingText = rootView.findViewById(R.id.txtSwitching);
			switchingText.setOnClickListener(this);

			announcementLayout = rootView.findViewById(R.id.rlAnnouncement);
			announcementLayout.setOnClickListener(this);
			announcementText = rootView.findViewById(R.id.txtAnnouncement);
			closeLayout = rootView.findViewById(R.id.llClose);
			closeLayout.setOnClickListener(this);
			closeImage = rootView.findViewById(R.id.imgClose);
			closeImage.setOnClickListener(this);

			listView = rootView.findViewById(R.id.prsListView);
			// Only the header pull is enabled, so refreshes start by pulling down from the top of
			// the list.
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			// The (true, false) proxy changes the header labels only, not the footer labels.
			ILoadingLayout loadingLayout = listView.getLoadingLayoutProxy(true, false);
			loadingLayout.setPullLabel(getString(R.string.title_down_load_data));
			loadingLayout.setRefreshingLabel(getString(R.string.load_tips_loading_data));
			loadingLayout.setReleaseLabel(getString(R.string.title_take_refresh));
			// Tracks how long the header has been pulled. A nonzero pulled distance means a pull is
			// in progress; 0 clears the timer and restores the normal release label.
			listView.setOnHeaderPullingListener(new PullToRefreshBase.b() {
				ILoadingLayout loadingLayout;

				@Override
				public void a(int scrollY, int pulledDistance) {
					if (pulledDistance != 0) {
						// The first callback with a nonzero distance stamps the start of this
						// pull.
						if (firstPullTime == 0) {
							firstPullTime = System.currentTimeMillis();
						} else {
							// Example: a pull starts at 0 ms, and a callback at 2100 ms still has
							// a nonzero distance. releaseReady is then set, the release label
							// changes and listRefreshHandler is signalled. Because releaseReady
							// stays true, this happens only once per pull.
							if (System.currentTimeMillis() - firstPullTime >= 2000 && !releaseReady) {
								releaseReady = true;
								loadingLayout = listView.getLoadingLayoutProxy(true, false);
								loadingLayout.setReleaseLabel(getString(R.string.title_have_to_refresh));
								listRefreshHandler.sendEmptyMessage(0);
							}
						}
					} else {
						// When the header returns to zero distance, the timer and the
						// forced-refresh flag reset for the next pull.
						firstPullTime = 0;
						releaseReady = false;
						loadingLayout = listView.getLoadingLayoutProxy(true, false);
						loadingLayout.setReleaseLabel(getString(R.string.title_take_refresh));
					}
				}
			});
			listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					logger.debug("Pull down to refresh data.");
					refreshData(refreshView);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					logger.debug("Pull up to refresh data.");
					refreshData(refreshView);
				}

				// Stamps the header's last-updated label with the current date and time, then
				// starts a forced or normal refresh unless one is already running.
				private void refreshData(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// While a refresh is running, no new request is made, but the label and the
					// first-refresh tip are still handled.
					if (!refreshing) {
						refreshing = true;
						// releaseReady means the header was held for at least 2000 ms during this
						// pull.
						if (releaseReady) {
							// If the sync is both fetching ids and querying data, no forced
							// refresh starts; after 500 ms the flag is cleared and the spinner
							// ends.
							if (ConsultationSync.getInstance().isFetchingIds() && ConsultationSync.getInstance().isQueryingData()) {
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										refreshing = false;
										listView.onRefreshComplete();
									}
								}, 500);
							} else {
								EventTracker.getInstance().trackEvent(getActivity(), "首页强力刷新");
								// A forced refresh also resets all flags in ChatMessageManager.
								presenter.refreshListDataForced(true, true);
								ChatMessageManager.getInstance().resetAllFlags();
							}
						} else {
							EventTracker.getInstance().trackEvent(getActivity(), "首页刷新");
							// A normal refresh leaves refreshing set until the presenter's result
							// leads to refreshList.
							presenter.refreshListData(true);
						}
					}
					// FIRST_REFRESH defaults to true and is written false after the first pull, so
					// the two-second tip toast shows only once for that preference store.
					if (SessionManager.getSharedPrefs(getActivity()).getBoolean("FIRST_REFRESH", true)) {
						Toast.makeText(getActivity(), getString(R.string.tips_two_second_refresh), Toast.LENGTH_SHORT).show();
						SessionManager.getSharedPrefs(getActivity()).edit().putBoolean("FIRST_REFRESH", false).apply();
					}
				}
			});
			// The footer is built in code with a minimum height of 100 px and a grey background.
			// It is added with isSelectable false, so it never acts as a list item.
			footerLayout = new LinearLayout(listView.getRefreshableView().getContext());
			footerLayout.setMinimumHeight(100);
			footerLayout.setGravity(Gravity.CENTER);
			footerLayout.setBackgroundColor(0xffeeeeee);
			footerLayout.setOrientation(LinearLayout.HORIZONTAL);

			TextView footerText = new TextView(footerLayout.getContext());
			footerText.setTextColor(0xff999999);
			footerText.setTextSize(12f);
			footerText.setText(getString(R.string.txt_in_bottom));
			// itemLayoutParams is set at its declaration, so it is already non-null when this
			// runs.
			footerLayout.addView(footerText, itemLayoutParams);

			listView.getRefreshableView().addFooterView(footerLayout, null, false);

			// This header is also added as non-selectable. The item listener subtracts 2 from each
			// position so that the rows before the data are skipped.
			View headerLayout = getActivity().getLayoutInflater().inflate(R.layout.ml_main_message_notify, null);
			listView.getRefreshableView().addHeaderView(headerLayout, null, false);
			msgNotifyText = rootView.findViewById(R.id.txtMsgNotify);
			msgNotifyText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logger.debug("On click new message notify.");
					Bundle data = new Bundle();
					data.putString("type", "CONSULTATION");
					// SEND_OBJECT uses the same INVITED or APPLIED value that showNewMessages
					// queries, so the opened screen lists the counted messages.
					data.putString("SEND_OBJECT", invitedMode ? "INVITED" : "APPLIED");
					Intent intent = new Intent(getActivity(), MessageNotifyActivity.class);
					intent.putExtra("data", data);
					getActivity().startActivity(intent);
				}
			});

			adapter = new ConsultationAdapter(getActivity());
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new NoDoubleItemClickListener(2000) {

				@Override
				public void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {
					logger.debug("Item click.Position is {}.", position - 2);
					// Example: position 2 maps to adapter index 0. A null result, such as for a
					// non-data row, is ignored.
					Ward consultation = adapter.getConsultation(position - 2);
					if (consultation != null) {
						logger.debug("Consultation id is {}.", consultation.getConsultationId());
						// Stored in the package-visible field before the next screen opens.
						selectedConsultationId = consultation.getConsultationId();
						// Local draft items reopen the add flow. A "status_draft" upload status
						// resumes at step two; any other status goes to the status step. Both
						// receive the id from getConsultationId().
						if (consultation.isLocalDraft()) {
							logger.debug("Add consultation draft.Status is {}.", consultation.getUploadStatus());
							Bundle data = new Bundle();
							data.putString("id", consultation.getConsultationId());
							Intent intent;
							if ("status_draft".equals(consultation.getUploadStatus())) {
								intent = new Intent(getActivity(), AddConsultationStepTwoActivity.class);
							} else {
								intent = new Intent(getActivity(), AddConsultationStep2StatusActivity.class);
							}
							intent.putExtra("data", data);
							startActivity(intent);
						} else {
							logger.debug("Into consultation information.");
							// Analytics parameters are best-effort; a JSONException is swallowed
							// so the detail screen still opens.
							JSONObject json = new JSONObject();
							try {
								json.put("协诊状态", consultation.isUnprocessed() ? "未回复" : "已回复");
								json.put("已读状态", consultation.isRead() ? "已读" : "未读");
								json.put("前缀", consultation.getHint());
								json.put("所在区域", consultation.isInProgress() ? "进行中" : "其他");
								json.put("位次", "" + (position - 2));
								json.put("协诊id", consultation.getConsultationId());
								EventTracker.getInstance().trackEventWithParams(getActivity(), invitedMode ? "邀请我的-协诊详情" : "我申请的-协诊详情", json);
							}
							catch (JSONException e) {
							}
							Bundle data = new Bundle();
							data.putString("id", consultation.getConsultationId());
							Intent intent = new Intent(getActivity(), ConsultationChatInfoActivity.class);
							intent.putExtra("data", data);
							startActivity(intent);
						}
					}
				}
			});
			notHaveLayout = rootView.findViewById(R.id.llNotHave);
			notHaveText = rootView.findViewById(R.id.txtNotHave);

			// The key is per user and per app version: for userId 42 and version code 7 it is
			// "42_REFRESH_7". On the first open for that pair, the saved update time is reset to 0
			// and a progress dialog shows until messageHandler hides it.
			if (SessionManager.getSharedPrefs(getActivity()).getBoolean(SessionManager.userId + "_REFRESH_" + Utils2.getVersionCode(getActivity()), true)) {
				presenter.saveUpdateTime(0L);
				((MainFragmentActivity) getActivity()).showProgressDialog(getString(R.string.load_tips_loading_data));
				SessionManager.getSharedPrefs(getActivity()).edit().putBoolean(SessionManager.userId + "_REFRESH_" + Utils2.getVersionCode(getActivity()), false).apply();
			}
			// Startup order: reset the add status, start a non-forced data refresh, load the list,
			// then schedule the blur screenshot.
			presenter.resetAddConsultationStatus();
			presenter.refreshData(invitedMode, false);
			presenter.getListData();
			captureScreenshot();
			try {
				// Update-check failures are ignored so the rest of the startup still runs.
				presenter.checkUpdate(new Handler(), false);
			}
			catch (Exception e) {
			}
			CacheCleaner.getInstance(getActivity()).cleanCache();
			CacheCleaner.getInstance(getActivity()).cleanFiles();
			// Records whether the app started on Wi-Fi or on mobile data, then the device model
			// and the OS version.
			if (Utils2.isWifiConnected(getActivity())) {
				UmengTracker.getInstance().onEvent(getActivity(), "main_network_status_wifi");
			} else {
				UmengTracker.getInstance().onEvent(getActivity(), "main_network_status_data");
			}
			Map<String, String> map = new HashMap<>();
			map.put("type", android.os.Build.MODEL);
			UmengTracker.getInstance().onEvent(getActivity(), "phone_type", map);
			Map<String, String> map1 = new HashMap<>();
			map1.put("version", String.valueOf(Build.VERSION.SDK_INT) + "," + Build.VERSION.RELEASE);
			UmengTracker.getInstance().onEvent(getActivity(), "system_version", map1);
			EventTracker.getInstance().reportLogin(getActivity());
		}
		return this.rootView;
	}

	/**
	 * Counts stored push notices for the current mode. Example: 3 notices show the formatted count
	 * followed by " > ", make the label visible and broadcast "new_message_notify"; 0 notices
	 * clear and hide it.
	 */
	public void showNewMessages() {
		logger.debug("Show new messages.");
		List<PushNotify> msgs = SessionManager.getDataManager().getPushNotifyDao().queryBySendObject(invitedMode ? "INVITED" : "APPLIED");
		if (msgNotifyText != null && msgs.size() > 0) {
			msgNotifyText.setText(String.format(getString(R.string.title_message_count), msgs.size()) + " > ");
			msgNotifyText.setVisibility(View.VISIBLE);
			getActivity().sendBroadcast(new Intent("new_message_notify"));
		} else if (msgNotifyText != null) {
			msgNotifyText.setText("");
			msgNotifyText.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds the item to the adapter; refreshList is the method here that calls
	 * notifyDataSetChanged.
	 */
	public void addConsultation(Ward consultation) {
		logger.debug("Add consultation.");
		adapter.add(consultation);
	}

	/**
	 * A null status restores the title's click listener and the switch button; any non-null status
	 * removes both.
	 */
	public void updateTopMenu(String status) {
		logger.debug("Operation main top menu.");
		if (status == null) {
			switchingText.setOnClickListener(this);
			switchingButton.setVisibility(View.VISIBLE);
		} else {
			switchingText.setOnClickListener(null);
			switchingButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Passes upload progress to the adapter row matching consultationId.
	 */
	public void updateItem(String consultationId, int progress) {
		adapter.updateUploadProgress(consultationId, progress);
	}

	/**
	 * Every view registered with this listener lands here, and the presenter tells them apart by
	 * the view.
	 */
	@Override
	public void onClick(View v) {
		presenter.onViewClick(v);
	}

	/**
	 * true selects the INVITED data and false selects APPLIED. setInvitedMode only stores the
	 * value and triggers no refresh.
	 */
	boolean invitedMode = true;

	public void setInvitedMode(boolean invitedMode) {
		this.invitedMode = invitedMode;
	}

	/**
	 * The three handlers are created on the calling thread, which needs a Looper. A worker thread
	 * runs the DAO queries and posts what 0 to show a dot or 1 to hide it.
	 */
	public void showRedPoint() {
		logger.debug("Show red point.");
		final Handler handler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				if (msg.what == 0) {
					pointText.setVisibility(View.VISIBLE);
				} else {
					pointText.setVisibility(View.GONE);
				}
			}
		};
		final Handler invitedHandler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				if (msg.what == 0) {
					invitedPointText.setVisibility(View.VISIBLE);
				} else {
					invitedPointText.setVisibility(View.GONE);
				}
			}
		};
		final Handler appliedHandler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				if (msg.what == 0) {
					appliedPointText.setVisibility(View.VISIBLE);
				} else {
					appliedPointText.setVisibility(View.GONE);
				}
			}
		};
		Runnable task = new Runnable() {

			@Override
			public void run() {
				List<Ward> invitedData = SessionManager.getDataManager().getConsultationDao().queryByReadState("INVITED", 0);
				List<Ward> unanswerData = SessionManager.getDataManager().getConsultationDao().queryByStatus("INVITED", "UNANSWERED");
				List<Ward> answerData = SessionManager.getDataManager().getConsultationDao().queryByStatus("INVITED", "ANSWERED");
				logger.debug("Invited unAnswerData length is {}.", unanswerData.size());
				logger.debug("Invited answerData length is {}.", answerData.size());
				List<Ward> newInvitedData = new ArrayList<>();
				newInvitedData.addAll(unanswerData);
				newInvitedData.addAll(answerData);
				// Set when any unanswered or answered invited consultation has unread chat
				// messages; the loop stops at the first one found.
				boolean invitedHasRoom = false;
				for (Ward consultation : newInvitedData) {
					if (ChatMessageManager.getInstance().getUnreadCount(consultation.getConversationId()) > 0) {
						invitedHasRoom = true;
						break;
					}
				}
				List<Ward> appliedData = SessionManager.getDataManager().getConsultationDao().queryByReadState("APPLIED", 0);
				List<Ward> applyUnanswerData = SessionManager.getDataManager().getConsultationDao().queryByStatus("APPLIED", "UNANSWERED");
				List<Ward> applyAnswerData = SessionManager.getDataManager().getConsultationDao().queryByStatus("APPLIED", "ANSWERED");
				logger.debug("Applied unAnswerData length is {}.", applyUnanswerData.size());
				logger.debug("Applied answerData length is {}.", applyAnswerData.size());
				List<Ward> newAppliedData = new ArrayList<>();
				newAppliedData.addAll(applyUnanswerData);
				newAppliedData.addAll(applyAnswerData);
				boolean appliedHasRoom = false;
				for (Ward consultation : newAppliedData) {
					if (ChatMessageManager.getInstance().getUnreadCount(consultation.getConversationId()) > 0) {
						appliedHasRoom = true;
						break;
					}
				}
				List<PushNotify> invitedMsgs = SessionManager.getDataManager().getPushNotifyDao().queryBySendObject("INVITED");
				List<PushNotify> appliedMsgs = SessionManager.getDataManager().getPushNotifyDao().queryBySendObject("APPLIED");
				// pointText reflects the other tab. Example: in invited mode with one applied push
				// notice, it is shown even if the invited side has nothing new.
				if (invitedMode && (appliedData.size() > 0 || appliedMsgs.size() > 0 || appliedHasRoom)) {
					handler.sendEmptyMessage(0);
				} else if (!invitedMode && (invitedData.size() > 0 || invitedMsgs.size() > 0 || invitedHasRoom)) {
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(1);
				}
				// The per-tab dots do not depend on the mode; each reflects only its own side.
				if (invitedData.size() > 0 || invitedMsgs.size() > 0 || invitedHasRoom) {
					invitedHandler.sendEmptyMessage(0);
				} else {
					invitedHandler.sendEmptyMessage(1);
				}
				if (appliedData.size() > 0 || appliedMsgs.size() > 0 || appliedHasRoom) {
					appliedHandler.sendEmptyMessage(0);
				} else {
					appliedHandler.sendEmptyMessage(1);
				}
			}
		};
		// The queries and unread counts run off the main thread, and the views are changed only
		// through the handlers.
		new Thread(task).start();
	}

	public void setMenuClosing(boolean menuClosing) {
		this.menuClosing = menuClosing;
	}

	private boolean menuClosing = false;

	String selectedConsultationId = "";

	/**
	 * After 2000 ms, draws the window's decor view into a new ARGB_4444 bitmap held in the static
	 * BlurBitmapHolder.bitmap; any previous bitmap is recycled first.
	 */
	public void captureScreenshot() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					View decor = getActivity().getWindow().getDecorView();
					// A zero-sized decor has not been laid out yet, so the previous bitmap is
					// kept.
					if (decor.getWidth() == 0 || decor.getHeight() == 0) {
						return;
					}
					if (BlurBitmapHolder.bitmap != null) {
						BlurBitmapHolder.bitmap.recycle();
					}
					BlurBitmapHolder.bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_4444);
					Canvas canvas = new Canvas(BlurBitmapHolder.bitmap);
					decor.draw(canvas);
				}
				catch (Exception e) {
					e.printStackTrace();
					logger.error("Exception", e);
				}
			}
		}, 2000);
	}

	/**
	 * Redraws the rows, ends the pull spinner and releases the refreshing flag so the next pull
	 * can start a request.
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

	/**
	 * Unregisters the presenter's receiver and drops view references. rootView stays set, so a
	 * later onCreateView returns the old tree unchanged. Methods that use these fields without
	 * null checks, such as refreshList and updateTopMenu, must not run after this.
	 */
	public void clearViews() {
		logger.debug("Clear UI.");
		meButton = null;
		if (presenter != null) {
			presenter.unregisterActionReceiver();
			presenter = null;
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
			invitedLayout = null;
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
		if (listView != null) {
			listView.removeAllViews();
			listView = null;
		}
		if (adapter != null) {
			adapter.clear();
			adapter = null;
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
		itemLayoutParams = null;
		if (preferences != null) {
			preferences = null;
		}
	}

	public TextView getSwitchingText() {
		return switchingText;
	}

	public boolean isInvitedMode() {
		return this.invitedMode;
	}

	public LinearLayout getMenuLayout() {
		return this.menuLayout;
	}

	public TextView getAllText() {
		return allText;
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

	/**
	 * Refreshes data, draft status, the announcement and notices on every resume, then
	 * re-evaluates the announcement banner even without a presenter.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (presenter != null) {
			presenter.refreshData(invitedMode, true);
			presenter.checkDraftStatus();
			presenter.getAnnouncement();
			presenter.getNotifyMessages("ALL");
			presenter.refreshViews();
		}
		announcementHandler.sendEmptyMessage(0);
	}

	public boolean isMenuClosing() {
		return menuClosing;
	}

	public LinearLayout getNotHaveLayout() {
		return notHaveLayout;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
    }

	public TextView getNotHaveText() {
		return notHaveText;
	}

	public LinearLayout getFooterLayout() {
		return footerLayout;
	}

	public PullToRefreshListView getListView() {
		return listView;
	}

	public ScheduleItem getAnnouncement() {
		return announcement;
	}

	/**
	 * 开始下拉的时间，持续下拉两秒后执行强力刷新
	 */
	long firstPullTime;
	/**
	 * Set once the header has been held for 2000 ms and read by refreshData to choose a forced
	 * refresh; it is cleared when the pull distance returns to 0.
	 */
	boolean releaseReady;
	/**
	 * Signalled once per long pull from the header listener, so the call on listView runs from the
	 * message queue.
	 */
	Handler listRefreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			listView.l();
		}
	};
	/**
	 * 列表底部的提示布局
	 */
	private LinearLayout footerLayout;
	/**
	 * Wrap-content parameters for the footer text; clearViews sets them to null.
	 */
	private LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	/**
	 * On becoming visible, repeats the onResume refresh sequence and also updates the new-message
	 * label, then records the first visibility in visibleHintShown.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			logger.debug("User visible hint.");
			if (presenter != null) {
				presenter.refreshData(invitedMode, true);
				presenter.checkDraftStatus();
				presenter.getAnnouncement();
				presenter.getNotifyMessages("ALL");
				presenter.refreshViews();
				showNewMessages();
			}
			announcementHandler.sendEmptyMessage(0);
			if (visibleHintShown) {
				return;
			}
			visibleHintShown = true;
		}
		boolean shown = visibleHintShown;
	}
}
