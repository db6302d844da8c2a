/*
 * Shows one patient's details and follow-up records, and opens a chosen record in another screen.
 * onCreate binds the views first, then initData reads the patient passed in the starting intent
 * and fills the header from it at once. It then requests that patient's follow-up list. A response
 * that has "records" is turned into a PatientForm plus a record list, and updateScreen redraws the
 * header, the record list and the label chips from them. Tapping a record copies its reply id onto
 * the same patient object and passes that patient to the follow-up screen that matches the
 * record's status.
 */
package net.bratetra.heart_disease.activity.patient;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.patient.adapter.FormAdapter;
import net.bratetra.heart_disease.model.PatientForm;
import net.bratetra.heart_disease.model.PendingPatient;
import net.bratetra.heart_disease.model.Record;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.DateUtils;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.JsonUtils;
import net.bratetra.heart_disease.utils.Utils;
import net.bratetra.heart_disease.view.FlowLayout;

public class PatientDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageButton homeBtn;
	private TextView title;

	private TextView text_detail_name, text_detail_birthday, text_detail_operation, text_detail_disease,
			text_followup_time, text_impressionNote;
	private ListView listView_followUpRecords;

	/** 患者信息 */
	private PendingPatient mPatient;
	private FormAdapter formAdapter;
	private PatientForm patientForm;
	/**
	 * Records from the last successful response, empty until one arrives; updateScreen and
	 * onItemClick both use it, so list positions match adapter rows.
	 */
	List<Record> forms = new ArrayList<Record>();
	private FlowLayout flowLayout_doctorImpression;
	/**
	 * Set in initData and needed by displayLabel to inflate each chip.
	 */
	LayoutInflater inflater;

	/**
	 * Splits a comma-separated label string into one chip per part; for example "a,b" gives two
	 * chips. Null or empty input hides both the note and the chip layout.
	 */
	private void displayLabel(String label) {
		if (null == label || Utils.isEmpty(label)) {
			text_impressionNote.setVisibility(View.GONE);
			flowLayout_doctorImpression.setVisibility(View.GONE);

			return;
		}
		text_impressionNote.setVisibility(View.VISIBLE);
		flowLayout_doctorImpression.setVisibility(View.VISIBLE);
		String[] labelNames = label.split(",");
		// Clears old chips so that a repeated call does not add the same labels twice.
		flowLayout_doctorImpression.removeAllViews();
		// Sets 4dp of spacing in both directions, converted to pixels for the current screen.
		flowLayout_doctorImpression.setSpace(Utils.dip2px(context, 4), Utils.dip2px(context, 4));

		for (int i = 0; i < labelNames.length; i++) {
			TextView tv = (TextView) inflater.inflate(R.layout.layout_label, null);
			tv.setText(labelNames[i]);
			// 添加到流布局中
			flowLayout_doctorImpression.addView(tv);
		}
	}

	private void initData() {
		inflater = LayoutInflater.from(context);
		// The activity must be started with a Serializable "patient" extra, since the next lines
		// read it without a check.
		mPatient = (PendingPatient) getIntent().getSerializableExtra("patient");

		// Fills the header from the intent so it is not blank while the request runs; updateScreen
		// later overwrites these fields with server data.
		text_detail_name.setText(mPatient.getName());
		title.setText(mPatient.getName() + "的详细信息");
		text_detail_operation.setText(mPatient.getPhase());
		text_detail_disease.setText(mPatient.getDiseaseNames());

		String url = ApiUrl.getFollowupList() + "?patientId=" + mPatient.getPatientId();
		new HttpUtil(this).get(url, new HttpUtil.HttpCallBack() {

			@Override
			public void success(JsonObject rspJsonObj) throws Exception {
				// A response without "records" leaves the screen as filled from the intent. Every
				// key read below except labelNames is expected to be present.
				if (rspJsonObj.has("records")) {
					patientForm = new PatientForm();
					patientForm.setPatientId(rspJsonObj.get("patientId").getAsInt());
					patientForm.setName(rspJsonObj.get("name").getAsString());
					patientForm.setGender(rspJsonObj.get("gender").getAsString());
					patientForm.setBirthDate(rspJsonObj.get("birthDate").getAsString());
					patientForm.setOperationTime(rspJsonObj.get("operationTime").getAsString());
					patientForm.setDiagnoseDate(rspJsonObj.get("diagnoseDate").getAsString());
					patientForm.setPhase(rspJsonObj.get("phase").getAsString());
					patientForm.setDiseaseNames(rspJsonObj.get("diseaseNames").getAsString());
					if (rspJsonObj.has("labelNames")) { // 服务器可能不返回labelNames
						patientForm.setLabelNames(rspJsonObj.get("labelNames").getAsString());
					}
					JsonArray jArray = rspJsonObj.getAsJsonArray("records");
					List<Record> list = JsonUtils.toList(jArray, new TypeToken<List<Record>>() {
					}.getType());
					// A null parse result skips the redraw and keeps the previous records.
					if (list != null) {
						forms = list;
						updateScreen();
					}
				}
			}
		});
	}

	private void initView() {
		homeBtn = (ImageButton) findViewById(R.id.homeBtn);
		title = (TextView) findViewById(R.id.title);
		homeBtn.setOnClickListener(this);

		text_detail_name = (TextView) findViewById(R.id.text_detail_name);
		text_detail_birthday = (TextView) findViewById(R.id.text_detail_birthday);
		text_detail_operation = (TextView) findViewById(R.id.text_detail_operation);
		text_detail_disease = (TextView) findViewById(R.id.text_detail_disease);
		text_followup_time = (TextView) findViewById(R.id.text_followup_time);
		text_impressionNote = (TextView) findViewById(R.id.text_impressionNote);
		listView_followUpRecords = (ListView) findViewById(R.id.listView_followUpRecords);
		listView_followUpRecords.setOnItemClickListener(this);
		flowLayout_doctorImpression = (FlowLayout) findViewById(R.id.flowLayout_doctorImpression);
	}

	/**
	 * Null forms is replaced by an empty list before it is attached to patientForm, so the adapter
	 * and onItemClick never see null.
	 */
	private void updateScreen() {
		if (forms == null) {
			forms = new ArrayList<Record>();
		}
		patientForm.setFormList(forms);
		text_detail_name.setText(patientForm.getName());
		// Shows gender and the age that DateUtils derives from the birth date, joined by a space.
		text_detail_birthday.setText(
				patientForm.getGender() + " " + DateUtils.getAge(patientForm.getBirthDate()));
		// Combines the server's operation time with the phase from the intent, for example
		// operation time T and phase P give "T (目前P)".
		text_detail_operation
				.setText(patientForm.getOperationTime() + " (目前" + mPatient.getPhase() + ")");
		text_detail_disease.setText(patientForm.getDiseaseNames());
		text_followup_time.setText(patientForm.getDiagnoseDate());

		// A new adapter is built on each call and replaces the previous one.
		formAdapter = new FormAdapter(context, forms);
		listView_followUpRecords.setAdapter(formAdapter);

		displayLabel(patientForm.getLabelNames());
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
		setContentView(R.layout.activity_patient_detail);
		initView();
		initData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (forms == null || forms.size() == 0) { // 第一次的时候点击时listView是空的,所以要做这里做一次判断
			return;
		}
		// The next screen gets the record's reply id through the patient extra set below.
		mPatient.setReplyId(forms.get(position).getReplyId());
		Intent intent;
		// Status 0 opens the undisposed screen with "hideButton" set to true; any other status
		// opens the history screen.
		if (forms.get(position).getStatus() == 0) {
			intent = new Intent(context, UndisposedFollowupActivity.class);
			intent.putExtra("hideButton", true);
		} else {
			intent = new Intent(context, HistoryFollowupActivity.class);
		}
		intent.putExtra("patient", mPatient);
		String phase = mPatient.getName() + forms.get(position).getPhase();
		// The title is the patient's name, then the record's phase, then "随访".
		intent.putExtra("title", mPatient.getName() + forms.get(position).getPhase() + "随访");
		context.startActivity(intent);
	}
}
