/*
 * Shows the pending patients in a vertical list. onCreate runs initView, which sets the title, the
 * home button, the pull-to-refresh styling and listener, and the layout manager. It then runs
 * initData, which requests the pending-patient list once. When the response code equals
 * CODE_SUCCESS, the "patients" array is parsed into PendingPatient objects and shown through a new
 * adapter. A pull-to-refresh calls getData, which only stops the refresh indicator and sends no
 * new request.
 */
package net.bratetra.heart_disease.activity.patient;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.patient.adapter.PendingPatientAdapter;
import net.bratetra.heart_disease.model.PendingPatient;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.ErrorTip;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.JsonUtils;

/**
 * 待处理患者列表
 */
public class PendingPatientActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton homeBtn;
	private TextView title;

	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * The adapter gets a list parsed inside initData, not this one, and nothing in this class adds
	 * to this field.
	 */
	private List<PendingPatient> patientList = new ArrayList<>();
	private PendingPatientAdapter mPatientAdapter;

	/**
	 * Posts setRefreshing(false) to the layout's queue, so the spinner that the swipe started is
	 * stopped on the UI thread after the current pass.
	 */
	private void getData() {
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	private void initData() {
		new HttpUtil(this).get(ApiUrl.getPendingPatientList(), new HttpUtil.HttpCallBack() {

			@Override
			public void success(JsonObject rspJsonObj) throws Exception {
				// The response must carry "code". Any code other than success leaves the list
				// without an adapter, so nothing is shown.
				if (rspJsonObj.get("code").getAsInt() == ErrorTip.CODE_SUCCESS) {
					JsonArray jArray = rspJsonObj.getAsJsonArray("patients");
					List<PendingPatient> patientList = JsonUtils.toList(jArray,
							new TypeToken<List<PendingPatient>>() {
							}.getType());
					// Each successful response builds a new adapter and replaces the previous one.
					mPatientAdapter = new PendingPatientAdapter(context, patientList);
					recyclerView.setAdapter(mPatientAdapter);
				}
			}
		});
	}

	private void initView() {
		homeBtn = (ImageButton) findViewById(R.id.homeBtn);
		title = (TextView) findViewById(R.id.title);
		title.setText("待处理患者");
		homeBtn.setOnClickListener(this);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

		swipeRefreshLayout.setColorSchemeResources(R.color.white);
		swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.blue);
		swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getData();
			}
		});

		// The RecyclerView shows no items until it has a layout manager; false keeps the normal
		// top-to-bottom order.
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(mLayoutManager);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.homeBtn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending_patient);
		initView();
		// initView must run first, because the response callback uses recyclerView.
		initData();
	}

}
