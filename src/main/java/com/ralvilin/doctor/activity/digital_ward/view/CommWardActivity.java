/*
 * Fetches the in-ward patients when the activity is created and flattens the response into one
 * list of section titles and patients, which a single adapter draws. The own ward's patients come
 * first with no title above them; the common ward follows under its name only when it has
 * patients. A patient row's ward is found by looking upward for the nearest title. That ward, the
 * patient and the launch extras are passed on to PatientEMRActivity.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.WardApiService;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.PatientWrapper;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.RxSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The doctor's in-ward patients (远程病床): the patients of the doctor's own ward, then those of
 * the common ward under its name. A tap opens the patient's in-patient record.
 */
public class CommWardActivity extends BaseActivity {

    /**
     * Assigned in onCreate through findViewById.
     */
    RecyclerView mRvContent;

    /**
     * Ward type sent to getWardPatients and forwarded to the record screen; falls back to
     * Patient.TYPE_INPATIENT_WARD when the intent carries none or an empty one.
     */
    private String type;
    /**
     * Forwarded unchanged as "type_sensorsdata"; 1 when the intent has no such extra.
     */
    private int sensorsType;
    /** Rows: a String is a section title, a Patient a patient row. */
    private final List<Object> rows = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        // Title bar over one list, the same frame as the advice list.
        return R.layout.layout_show_all_advice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getStringExtra("type");
        if (TextUtils.isEmpty(type)) {
            type = Patient.TYPE_INPATIENT_WARD;
        }
        sensorsType = getIntent().getIntExtra("type_sensorsdata", 1);
        mRvContent = (RecyclerView) findViewById(R.id.show_all_advice_rv_content);
        setTitle2(getString(R.string.str_remote_bed));
        mRvContent.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter reads rows directly, so every change to rows must be followed by
        // notifyDataSetChanged, as onResult does.
        mRvContent.setAdapter(new RowAdapter());
        loadPatients();
    }

    private void loadPatients() {
        ApiClient.create(WardApiService.class).getWardPatients(type)
                .compose(RxSchedulers.<BaseResponse<PatientWrapper>>applySchedulers())
                .compose(this.<BaseResponse<PatientWrapper>>bindToLifecycle())
                .subscribe(new ResponseCallback<BaseResponse<PatientWrapper>>() {
                    @Override
                    protected void onResult(BaseResponse<PatientWrapper> response) {
                        // Cleared before refilling, so a second response replaces the rows instead
                        // of appending to them.
                        rows.clear();
                        PatientWrapper wrapper = response.data;
                        if (wrapper != null && wrapper.patients != null) {
                            rows.addAll(wrapper.patients);
                        }
                        if (wrapper != null && wrapper.commpatients != null && wrapper.commpatients.patients != null
                                && !wrapper.commpatients.patients.isEmpty()) {
                            // A null name becomes an empty title. The row still separates the
                            // sections, but the patients under it then fall back to their own
                            // deptName as their ward.
                            rows.add(wrapper.commpatients.name == null ? "" : wrapper.commpatients.name);
                            rows.addAll(wrapper.commpatients.patients);
                        }
                        if (rows.isEmpty()) {
                            // The placeholder is a String, so it is drawn as a title row with no
                            // click action.
                            rows.add("暂无在院患者");
                        }
                        mRvContent.getAdapter().notifyDataSetChanged();
                    }
                });
    }

    /**
     * typeName is always the remote-bed title string, whatever the type; show_connect_btn is
     * always set.
     */
    private void openRecord(Patient patient, String ward) {
        Intent intent = new Intent(this, PatientEMRActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("typeName", getString(R.string.str_remote_bed));
        intent.putExtra("second_type", ward);
        intent.putExtra("medicalTeamName", patient.deptName);
        intent.putExtra("type_sensorsdata", sensorsType);
        intent.putExtra("patient_bean", patient);
        intent.putExtra("show_connect_btn", true);
        startActivity(intent);
    }

    private class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // 1 means a patient row and 0 a title or the placeholder; onCreateViewHolder and
            // onBindViewHolder rely on these two values.
            return rows.get(position) instanceof Patient ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Sizes are dp converted to pixels. At density 2.0 the padding is 24 px, and a title
            // row gets 48 px on top to set it apart from the section above.
            float density = parent.getContext().getResources().getDisplayMetrics().density;
            int padding = (int) (12 * density);
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, viewType == 1 ? padding : padding * 2, padding, padding);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView first = new TextView(parent.getContext());
            first.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewType == 1 ? 16 : 14);
            first.setTextColor(viewType == 1 ? 0xFF333333 : 0xFF999999);
            row.addView(first);
            // Only patient rows get a second TextView. onBindViewHolder reads child 1 only after
            // confirming a Patient, so a title row is never asked for it.
            if (viewType == 1) {
                TextView second = new TextView(parent.getContext());
                second.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                second.setTextColor(0xFF666666);
                row.addView(second);
            }
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LinearLayout row = (LinearLayout) holder.itemView;
            Object item = rows.get(position);
            if (!(item instanceof Patient)) {
                ((TextView) row.getChildAt(0)).setText((String) item);
                // Clears a listener left over from when this recycled view showed a patient.
                row.setOnClickListener(null);
                return;
            }
            final Patient patient = (Patient) item;
            String ward = "";
            // Scans upward from this row for the nearest title. The own ward's patients sit above
            // every title, so they find none and keep "".
            for (int i = position; i >= 0; i--) {
                if (rows.get(i) instanceof String) {
                    ward = (String) rows.get(i);
                    break;
                }
            }
            // An empty ward, as for own-ward patients or an unnamed common ward, falls back to the
            // patient's department.
            final String secondType = TextUtils.isEmpty(ward) ? patient.deptName : ward;
            // Example: bed "12", name "Li", sex "F", age "40" gives "12 Li | F | 40"; a blank bed,
            // sex or age is left out together with its separator.
            StringBuilder title = new StringBuilder();
            if (!TextUtils.isEmpty(patient.patientBedNo)) {
                title.append(patient.patientBedNo).append(" ");
            }
            title.append(patient.patientName == null ? "" : patient.patientName);
            if (!TextUtils.isEmpty(patient.sex)) {
                title.append(" | ").append(patient.sex);
            }
            if (!TextUtils.isEmpty(patient.age)) {
                title.append(" | ").append(patient.age);
            }
            ((TextView) row.getChildAt(0)).setText(title.toString());
            ((TextView) row.getChildAt(1)).setText(patient.diagnosis == null ? "" : patient.diagnosis);
            // A new listener on each bind captures this row's patient and ward, so a recycled view
            // never opens the wrong record.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRecord(patient, secondType);
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
