/*
 * Builds each row in code as a vertical LinearLayout holding three TextViews, which the ViewHolder
 * keeps. Binding fills those views from one MedicalRecord, with fallbacks for null or empty
 * fields. A tap assembles a MedicalRecord2 from the record and the patient and hands it to the
 * detail activity, together with the patient bean and its type fields.
 */
package com.ralvilin.doctor.activity.medical_book.medical_record;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.medical_book.medical_record.detail.MedicalRecord2;
import com.ralvilin.doctor.activity.medical_book.medical_record.detail.OutpatientMedicalRecordsDetailActivity;
import com.ralvilin.doctor.activity.medical_book.medical_record.model.Media;
import com.ralvilin.doctor.activity.medical_book.medical_record.model.MedicalRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A patient's outpatient records, one row each: visit date, hospital and department, diagnosis.
 * A tap opens the record's detail page with its images.
 */
public class MedicalRecordAdapter extends RecyclerView.Adapter<MedicalRecordAdapter.ViewHolder> {

    private final Context context;
    private final List<MedicalRecord> records;
    private final Patient patient;
    /**
     * Passed on unchanged to the detail page as the "type_sensorsdata" extra; nothing else in this
     * adapter reads it.
     */
    private final int sensorsType;

    public MedicalRecordAdapter(Context context, List<MedicalRecord> records, Patient patient, int sensorsType) {
        this.context = context;
        this.records = records;
        this.patient = patient;
        this.sensorsType = sensorsType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is a vertical LinearLayout holding the date, place and diagnosis TextViews in
        // that order, padded 12 dp on every side.
        Context ctx = parent.getContext();
        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (12 * density);
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView date = new TextView(ctx);
        date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        date.setTextColor(0xFF333333);
        TextView place = new TextView(ctx);
        place.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        place.setTextColor(0xFF666666);
        TextView diagnosis = new TextView(ctx);
        diagnosis.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        diagnosis.setTextColor(0xFF666666);
        row.addView(date);
        row.addView(place);
        row.addView(diagnosis);
        return new ViewHolder(row, date, place, diagnosis);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MedicalRecord record = records.get(position);
        // The visit date uses inspectDate and falls back to createDate when inspectDate is null or
        // empty. The same value goes to the detail page, and a null result shows as empty text.
        final String visitDate = TextUtils.isEmpty(record.inspectDate) ? record.createDate : record.inspectDate;
        holder.date.setText(visitDate == null ? "" : visitDate);
        // Hospital and department are joined with one space only when the department is non-empty.
        // "H" with "Cardiology" gives "H Cardiology", "H" with "" gives "H", and a null hospital
        // with "Cardiology" gives " Cardiology".
        holder.place.setText((record.hospitalName == null ? "" : record.hospitalName)
                + (TextUtils.isEmpty(record.deptName) ? "" : " " + record.deptName));
        holder.diagnosis.setText(record.diagnosis == null ? "" : record.diagnosis);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image urls are gathered when the row is tapped. Null media entries and empty
                // urls are skipped, so the detail page gets an empty list when the record has no
                // usable images.
                ArrayList<String> imgUrls = new ArrayList<>();
                if (record.enclosureMedias != null) {
                    for (Media media : record.enclosureMedias) {
                        if (media != null && !TextUtils.isEmpty(media.url)) {
                            imgUrls.add(media.url);
                        }
                    }
                }
                // patient must be non-null when a row is tapped, because its name, its type fields
                // and the bean itself are all read here.
                MedicalRecord2 detail = new MedicalRecord2(patient.patientName, record.hospitalName, visitDate,
                        record.diagnosis, imgUrls);
                Intent intent = new Intent(context, OutpatientMedicalRecordsDetailActivity.class);
                intent.putExtra("content", detail);
                intent.putExtra("patient_bean", patient);
                intent.putExtra("type", Patient.TYPE_PATIENT);
                intent.putExtra("first_type", patient.first_type);
                intent.putExtra("second_type", patient.second_type);
                intent.putExtra("type_sensorsdata", sensorsType);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return records == null ? 0 : records.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView date;
        final TextView place;
        final TextView diagnosis;

        /**
         * Keeps the three text views so that binding needs no view lookups.
         */
        ViewHolder(View itemView, TextView date, TextView place, TextView diagnosis) {
            super(itemView);
            this.date = date;
            this.place = place;
            this.diagnosis = diagnosis;
        }
    }
}
