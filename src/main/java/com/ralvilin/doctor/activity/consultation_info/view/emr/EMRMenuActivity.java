/*
 * Shows one patient's medical-record menu. The list holds standing and stat order rows, then EMR
 * documents, then inspection reports, and tapping a row opens EMRActivity. onCreate reads the
 * consultation and patient ids from the "data" bundle and may mark new EMRs as read on the server.
 * It then starts a background fetch and fills the list from the locally cached JSON while it
 * waits. The fetch result rebuilds the list through populateItems on the UI thread and replaces
 * the cache. When isCircle is set, the fetch uses the circle endpoint with a shareId and the
 * read-marking call is skipped.
 */
package com.ralvilin.doctor.activity.consultation_info.view.emr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.consultation_info.bean.detail.ExamStatus;
import com.ralvilin.doctor.activity.consultation_info.view.emr.model.EmrLabel;
import com.ralvilin.doctor.activity.main.bean.Patient2;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMRMenuActivity extends BaseActivity {
	private static Logger logger = LoggerFactory.getLogger(EMRMenuActivity.class);

	private String consultationId;
	private String patientId;
	private String patientName;
	private Ward consultation;

	/**
	 * The entry in the stored consultation whose patient id matches patientId. It stays null when
	 * there is no bundle, no stored consultation or no matching patient.
	 */
	private Patient2 currentItem;

	private ListView listView;
	private ContentListAdapter adapter;
	/**
	 * Id of the row clicked most recently. It is sent to EMRActivity as "id".
	 */
	private String selectedItemId;

	/**
	 * Both flags are overwritten by every populateItems call. They decide which order rows
	 * addOrderItems adds, and they are passed on as HAS_STAND and HAS_STAT.
	 */
	private boolean hasStandingOrder;
	private boolean hasStatOrder;//临时医嘱

	/**
	 * When true, consultationId is sent as "shareId" to the circle endpoint and clearReadPoint
	 * does nothing.
	 */
	private boolean isCircle = false;

	@Override
	protected int getLayoutId() {
		return R.layout.ml_emr_menu;
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected void releaseResources() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setActionBarTitle(getString(R.string.title_emr));
		super.initBackButton();

		Bundle bundle = getIntent().getBundleExtra("data");
		if (bundle != null) {
			patientName = bundle.getString("name");
			super.setActionBarTitle(String.format(getString(R.string.title_patient_emr), patientName));
			consultationId = bundle.getString("consultationId");
			patientId = bundle.getString("patientId");
			isCircle = bundle.getBoolean("IS_CIRCLE", false);

			// Only the first stored consultation with this id is used. An empty result leaves
			// consultation null, so the patient lookup and the read-point call are skipped.
			List<Ward> results = SessionManager.getDataManager().getConsultationDao().findByConsultationId(consultationId);
			if (results.size() > 0) {
				consultation = results.get(0);
			}
			if (consultation != null) {
				for (Patient2 item : consultation.getPatients()) {
					if (item.getPatientId().equals(patientId)) {
						currentItem = item;
						break;
					}
				}
				// set Read
				if (currentItem != null && currentItem.isHasNewEmr()) {
					// Runs only when the stored patient is flagged with new EMRs, so no server
					// call is made for patients already read.
					clearReadPoint();
				}
			}
		}

		// The adapter must exist before fetchPatientInfo starts, because the fetch result fills it
		// through populateItems.
		adapter = new ContentListAdapter();
		listView = (ListView) findViewById(R.id.lstItem);
		listView.setAdapter(adapter);
		fetchPatientInfo();
		// 取本地缓存
		List<EmrLabel> labels = SessionManager.getDataManager().getEmrLabelDao().getByPatient(consultationId, patientId);
		// Only the first cached label is used. When nothing is cached, the list stays empty until
		// the fetch returns. A cache entry that fails to parse is printed and ignored.
		if (labels.size() > 0) {
			EmrLabel label = labels.get(0);
			try {
				populateItems(new JSONObject(label.getJson()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps rows in insertion order. clear and addItem do not notify the ListView, so
	 * populateItems refreshes it through handler once every row is added.
	 */
	private class ContentListAdapter extends BaseAdapter {
		private ArrayList<ExamStatus> items = new ArrayList<>();
		private LayoutInflater inflater;

		public ContentListAdapter() {
			inflater = getLayoutInflater();
		}

		public void clear() {
			items.clear();
		}

		public void addItem(ExamStatus status) {
			items.add(status);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// A new row view is inflated only when there is none to recycle. Its child views are
			// cached in a ViewHolder stored as the view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ml_emr_menu_item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.txtItemTitle);
				holder.nameView = (TextView) convertView.findViewById(R.id.txtItemName);
				holder.errorIcon = (ImageView) convertView.findViewById(R.id.imgEmrError);
				holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.llItem);
				holder.timeView = (TextView) convertView.findViewById(R.id.txtItemTime);
				holder.checkLayout = (LinearLayout) convertView.findViewById(R.id.llChkItem);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ExamStatus status = items.get(position);
			holder.nameView.setText(status.getName());
			if (status.isHasException()) {
				holder.errorIcon.setVisibility(View.VISIBLE);
			} else {
				holder.errorIcon.setVisibility(View.GONE);
			}

			if (status.isShowGroupTitle()) {
				holder.contentLayout.setVisibility(View.VISIBLE);

				// Type 1 is an EMR document, 2 is an inspection report, and 3 and 4 are
				// standing and stat orders. Order rows hide the time.
				if (status.getType() == 1) {
					holder.titleView.setText(getString(R.string.txt_sub_emr));
					holder.timeView.setVisibility(View.VISIBLE);
				} else if (status.getType() == 2) {
					holder.titleView.setText(getString(R.string.txt_sub_report));
					holder.timeView.setVisibility(View.VISIBLE);
				} else if (status.getType() == 3 || status.getType() == 4) {
					holder.titleView.setText(getString(R.string.txt_sub_order));
					holder.timeView.setVisibility(View.GONE);
				}

			} else {
				// The time visibility is set again here because a recycled view may still carry
				// the visibility set for a row of another type.
				holder.contentLayout.setVisibility(View.GONE);
				if (status.getType() == 1) {
					holder.timeView.setVisibility(View.VISIBLE);
				} else if (status.getType() == 2) {
					holder.timeView.setVisibility(View.VISIBLE);
				} else if (status.getType() == 3 || status.getType() == 4) {
					holder.timeView.setVisibility(View.GONE);
				}
			}

			// The leading part of the formatted record time, up to the first "-", is compared with
			// the same part of the current time. When they match, only the text after that "-" is
			// shown. A recordTime of 0, which optLong gives for a missing value, shows the unknown
			// text.
			if (status.getRecordTime() > 0) {
				String formatDate = Utils2.formatDate(status.getRecordTime());
				String formatData2 = Utils2.formatDate(System.currentTimeMillis());
				if(formatDate.substring(0,formatDate.indexOf("-")).equals(formatData2.substring(0,formatData2.indexOf("-")))){
					holder.timeView.setText(formatDate.substring(formatDate.indexOf("-") + 1));
				}else{
					holder.timeView.setText(formatDate);
				}
			}else{
				holder.timeView.setText(getString(R.string.txt_unKnow));
			}

			// A listener is set on every bind, replacing the old one, so a recycled view always
			// opens the row it now shows.
			holder.checkLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedItemId = status.getId();
					logger.debug("Click emr type is {} and id is {}.", status.getType(), selectedItemId);

					ArrayList<String> lstEMRName = new ArrayList<>();
					ArrayList<String> lstReportName = new ArrayList<>();
					ArrayList<String> lstNameValue = new ArrayList<>();
					// The lists follow adapter order. LST_NAME interleaves the EMR and report
					// names in that same order, and order rows are left out.
					for (ExamStatus item : items) {
						if (1 == item.getType()) {
							lstEMRName.add(item.getId());
							lstNameValue.add(item.getName());
						} else if (2 == item.getType()) {
							lstReportName.add(item.getId());
							lstNameValue.add(item.getName());
						}
					}

					Bundle data = new Bundle();
					data.putString("consultationId", consultationId);
					data.putString("patientId", patientId);
					data.putString("name", patientName);
					data.putString("id", selectedItemId);
					data.putStringArrayList("LST_EMR", lstEMRName);
					data.putStringArrayList("LST_REPORT", lstReportName);
					data.putStringArrayList("LST_NAME", lstNameValue);
					data.putBoolean("HAS_STAND", hasStandingOrder);
					data.putBoolean("HAS_STAT", hasStatOrder);
					data.putString("item_name", status.getName());
					data.putBoolean("IS_CIRCLE", isCircle);

					Intent intent = new Intent(EMRMenuActivity.this, EMRActivity.class);

					// The type sent to EMRActivity equals the row's type, from 1 to 4.
					if (status.getType() == 1) {
						data.putInt("type", 1);
					} else if (status.getType() == 2) {
						data.putInt("type", 2);
					} else if (status.getType() == 3) {
						data.putInt("type", 3);
					} else if (status.getType() == 4) {
						data.putInt("type", 4);
					}

					intent.putExtra("data", data);
					startActivity(intent);
				}
			});

			return convertView;
		}
	}

	/**
	 * Child views of one row, found once at inflation so that rebinding skips findViewById.
	 */
	static class ViewHolder {
		TextView titleView;
		TextView nameView;
		ImageView errorIcon;
		LinearLayout contentLayout;
		TextView timeView;
		LinearLayout checkLayout;
	}

	// 更新界面
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message just refreshes the list from the adapter's current rows.
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Runs twice per screen on the UI thread, once from the local cache and once with the fetch
	 * result, which the worker thread posts here so the adapter list only changes where getView
	 * reads it.
	 */
	private synchronized void populateItems(JSONObject data) throws Exception {

		JSONArray reports = data.optJSONArray("emrs");
		JSONArray examinations = data.optJSONArray("inspections");
		// A missing flag reads as false, so its order row is left out.
		hasStandingOrder = data.optBoolean("hasStandingOrder");//长期医嘱
		hasStatOrder = data.optBoolean("hasStatOrder");

		// Clearing first makes the fetch result replace the cached rows instead of adding to them.
		adapter.clear();
		// The row order is fixed: order rows first, then the EMR documents (type 1), then the
		// inspections (type 2).
		addOrderItems();

		// 先插入病历文书
		for (int i = 0; i < reports.length(); i++) {
			JSONObject object = reports.getJSONObject(i);

			ExamStatus status = new ExamStatus();
			// Missing fields become an empty id or name and a record time of 0.
			status.setId(object.optString("id")).setName(object.optString("name")).setType(1).setRecordTime(object.optLong("recordTime"));
			// Only the first row of each group gets showGroupTitle, which makes getView show the
			// group title above it.
			if (i == 0) {
				// 第一项显示分组标题
				status.setShowGroupTitle(true);
			}
			adapter.addItem(status);
		}

		// 再插入其他检查项
		for (int i = 0; i < examinations.length(); i++) {
			JSONObject object = examinations.getJSONObject(i);

			ExamStatus status = new ExamStatus();

			// hasException makes the error icon in getView mark inspections with exceptions.
			status.setId(object.optString("id")).setName(object.optString("name")).setType(2).setHasException(object.optBoolean("hasException")).setRecordTime(object.optLong("recordTime"));
			if (i == 0) {
				// 第一项显示分组标题
				status.setShowGroupTitle(true);
			}
			adapter.addItem(status);
		}

		// notifyDataSetChanged runs only after the full list is rebuilt.
		handler.sendEmptyMessage(0);
		dismissProgressDialog();
	}

	/**
	 * Posts a read-medias call with type EMR on a worker thread. On code 0 it clears hasNewEmr for
	 * the matching patient in the stored consultation and saves it. A null response or a non-zero
	 * code leaves the stored flags unchanged.
	 */
	private void clearReadPoint() {
		logger.debug("Clear read point.");

		if (!isCircle) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<>();
					params.put("consultationId", consultationId);
					params.put("patientId", patientId);
					params.put("type", "EMR");

					JSONObject data = HttpRequester.requestJson(EMRMenuActivity.this, "post", "https://api.consult.example/app/consultation/read-medias", params, messageHandler);

					if (data != null) {
						try {
							int resultCode = data.getInt("code");
							logger.debug("Clear read point result code is {}.", resultCode);

							if (resultCode == 0) {
								for (Patient2 item : consultation.getPatients()) {
									if (item.getPatientId().equals(patientId)) {
										item.setHasNewEmr(false);
									}
								}
								// The edited patient list is set back on the consultation before
								// the DAO update writes it.
								consultation.setPatients(consultation.getPatients());
								// update data
								SessionManager.getDataManager().getConsultationDao().update(consultation);
							}
						} catch (JSONException e) {
							logger.error("Clear read point JSON error.", e);
						}
					}
				}
			};
			new Thread(runnable).start();
		}
	}

	/**
	 * Shows the loading dialog and then requests the patient's record lists on a new thread. A
	 * non-zero code sends message 2007 to messageHandler, and a JSON error sends 1002.
	 */
	private void fetchPatientInfo() {
		showProgressDialog(getString(R.string.load_tips_loading));

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<>();
				String server = "";

				params.put("patientId", patientId);
				if (isCircle) {
					params.put("shareId", consultationId);
					server = "https://api.consult.example/app/consultation-circle/patient-infos";
				} else {
					params.put("consultationId", consultationId);
					server = "https://api.consult.example/app/consultation/patient-infos";
				}

				JSONObject data = HttpRequester.requestJson(EMRMenuActivity.this, "get", server, params, messageHandler);

				if (data != null) {
					try {
						int resultCode = data.getInt("code");
						logger.debug("Get data result code is {}.", resultCode);

						if (resultCode == 0) {
							final JSONObject fetched = data.getJSONObject("data");
							// The list update is posted to the UI thread first, and the cache is
							// rewritten afterwards on this worker thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										populateItems(fetched);
									} catch (Exception e) {
										logger.error("Exception", e);
									}
								}
							});
							EmrLabel label = new EmrLabel();
							label.setConsultationId(consultationId).setPatientId(patientId).setJson(data.getJSONObject("data").toString());
							// Deleting before inserting keeps a single cached label per
							// consultation and patient, which is the one onCreate reads back.
							SessionManager.getDataManager().getEmrLabelDao().delete(consultationId, patientId);
							SessionManager.getDataManager().getEmrLabelDao().insert(label);
						} else {
							messageHandler.sendEmptyMessage(2007);
						}
					} catch (JSONException e) {
						messageHandler.sendEmptyMessage(1002);
					} catch (Exception e) {
						logger.error("Exception", e);
					}
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Adds at most two order rows, and together they share one group title. With both flags set,
	 * the standing row (type 3) carries the title and the stat row (type 4) does not. With only
	 * hasStatOrder set, the stat row carries the title.
	 */
	private void addOrderItems() {
		if (hasStandingOrder) {
			ExamStatus standingOrder = new ExamStatus();
			// The fixed ids "-1" and "-2" stand in for server ids and are sent as "id" when the
			// row is clicked.
			standingOrder.setId("-1").setName(getString(R.string.txt_standing_order)).setShowGroupTitle(true).setType(3);
			adapter.addItem(standingOrder);
		}

		if (hasStatOrder) {
			ExamStatus statOrder = new ExamStatus();
			statOrder.setId("-2").setName(getString(R.string.txt_stat_order)).setShowGroupTitle(hasStandingOrder ? false : true).setType(4);
			adapter.addItem(statOrder);
		}
	}
}
