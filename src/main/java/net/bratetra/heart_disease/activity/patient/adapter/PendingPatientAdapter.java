/*
 * Shows pending patients in recycler rows with a name, the phase joined with the disease names, a
 * finish time formatted by DateUtils, and a row of label chips. Labels arrive as one
 * comma-separated string that is split and inflated into a FlowLayout, one TextView per label.
 * Tapping a row opens the undisposed follow-up screen for the patient at the row's current adapter
 * position, passed as the "patient" extra.
 */
package net.bratetra.heart_disease.activity.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.patient.UndisposedFollowupActivity;
import net.bratetra.heart_disease.model.PendingPatient;
import net.bratetra.heart_disease.utils.DateUtils;
import net.bratetra.heart_disease.utils.Utils;
import net.bratetra.heart_disease.view.FlowLayout;

public class PendingPatientAdapter extends RecyclerView.Adapter<PendingPatientAdapter.PatientViewHolder> {

    private Context context;
    private List<PendingPatient> list = new ArrayList<>();
    /**
     * A single inflater, built from the context in the constructor, serves both row inflation and
     * label chips.
     */
    LayoutInflater inflater;

    public PendingPatientAdapter(Context context, List<PendingPatient> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Rebuilds the label chips for a row. Removing all views first keeps a recycled row from
     * showing another patient's labels, and this runs before the empty check so a patient without
     * labels ends up with none.
     */
    private void displayLabel(String labelNames, PatientViewHolder holder) {
        // clear labels left over from a recycled row
        holder.flowLayout_feedbackOvertime_tag.removeAllViews();
        if (labelNames == null || Utils.isEmpty(labelNames))
            return;
        // "a,b,c" gives three chips. split drops trailing empty strings, so "a,b," gives two,
        // while "a,,b" still yields an empty chip between them.
        String[] labels = labelNames.split(",");
        holder.flowLayout_feedbackOvertime_tag.setSpace(Utils.dip2px(context, 12), Utils.dip2px(context, 12));
        TextView textView;
        for (int i = 0; i < labels.length; i++) {
            textView = (TextView) inflater.inflate(R.layout.layout_label, null);
            textView.setText(labels[i]);
            holder.flowLayout_feedbackOvertime_tag.addView(textView);
        }
    }

    private void jumpToPatientInfo(int position) {
        Intent intent = new Intent(context, UndisposedFollowupActivity.class);
        intent.putExtra("patient", list.get(position));
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(PatientViewHolder holder, int position) {
        holder.text_feedbackOvertime_patientInfo.setText(list.get(position).getPhase() + "   " + list.get(position).getDiseaseNames());
        holder.text_feedbackOvertime_patientName.setText(list.get(position).getName());
        // The finish time is formatted by DateUtils before display; the expandable adapter shows
        // the raw value instead.
        String finishTime = DateUtils.getTimeOfPendingPatientActivity(list.get(position).getFinishTime());
        holder.text_feedbackOvertime_operateTime.setText(finishTime);
        String labelNames = list.get(position).getLabelNames();
        displayLabel(labelNames,holder);
    }

    @Override
    public PatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new PatientViewHolder(inflater.inflate(R.layout.list_item_feedback_overtime, null));
    }

    class PatientViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView text_feedbackOvertime_patientName, text_feedbackOvertime_patientInfo, text_feedbackOvertime_operateTime;
        private FlowLayout flowLayout_feedbackOvertime_tag;

        public PatientViewHolder(View itemView) {
            super(itemView);
            text_feedbackOvertime_patientName = (TextView) itemView.findViewById(R.id.text_feedbackOvertime_patientName);
            text_feedbackOvertime_patientInfo = (TextView) itemView.findViewById(R.id.text_feedbackOvertime_patientInfo);
            text_feedbackOvertime_operateTime = (TextView) itemView.findViewById(R.id.text_feedbackOvertime_operateTime);
            flowLayout_feedbackOvertime_tag = (FlowLayout) itemView.findViewById(R.id.flowLayout_feedbackOvertime_tag);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time from the adapter, so after inserts or removals
            // the click still maps to the patient now shown in that row.
            int position = getAdapterPosition();
            jumpToPatientInfo(position);
        }
    }
}
