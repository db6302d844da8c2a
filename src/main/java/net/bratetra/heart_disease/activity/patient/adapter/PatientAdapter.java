/*
 * Lists patients in recycler rows that show a name, an info line of operation time plus disease
 * type, and optionally the operation time on its own. Tapping a row reads its current adapter
 * position and starts the pretreatment detail screen with that patient passed as the "patient"
 * extra. Three private helpers build the same kind of intent for different target screens, each
 * taking the patient from the shared list at the given position.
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
import net.bratetra.heart_disease.activity.patient.PatientDetailActivity;
import net.bratetra.heart_disease.activity.patient.UndisposedFollowupActivity;
import net.bratetra.heart_disease.activity.pretreatment.PretreatmentDetailActivity;
import net.bratetra.heart_disease.model.Patient;

public class PatientAdapter extends RecyclerView.Adapter<PatientAdapter.PatientViewHolder> {

    private Context context;
    private List<Patient> list = new ArrayList<>();
    /**
     * Set only by the three-argument constructor; the two-argument constructor leaves it false, so
     * the separate time view is hidden.
     */
    private boolean showTime = false;

    public PatientAdapter(Context context, List<Patient> list) {
        this.context = context;
        this.list = list;
    }

    public PatientAdapter(Context context, List<Patient> list, boolean showTime) {
        this.context = context;
        this.list = list;
        this.showTime = showTime;
    }

    /**
     * Each jump helper puts the Patient object under the "patient" key, which compiles only
     * because Patient is Parcelable or Serializable, and starts the target activity from the
     * adapter's context.
     */
    private void jumpToPatientDetail(int position) {
        Intent intent = new Intent(context, PatientDetailActivity.class);
        intent.putExtra("patient", list.get(position));
        context.startActivity(intent);
    }

    private void jumpToPatientInfo(int position) {
        Intent intent = new Intent(context, UndisposedFollowupActivity.class);
        intent.putExtra("patient", list.get(position));
        context.startActivity(intent);
    }

    private void jumpToPretreatmentDetailActivity(int position) {
        Intent intent = new Intent(context, PretreatmentDetailActivity.class);
        intent.putExtra("patient", list.get(position));
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(PatientViewHolder holder, int position) {
        // The info text is the operation time, three spaces, then the disease type, exactly as the
        // getters return them.
        holder.text_feedbackOvertime_patientInfo.setText(list.get(position).getOperationTime() + "   " + list.get(position).getDiseaseType());
        holder.text_feedbackOvertime_patientName.setText(list.get(position).getName());
        // When showTime is set, the operation time appears both here and inside the info line
        // above.
        if (showTime)
            holder.text_feedbackOvertime_operateTime.setText(list.get(position).getOperationTime());
        else {
            holder.text_feedbackOvertime_operateTime.setVisibility(View.GONE);
        }
    }

    @Override
    public PatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PatientViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_feedback_overtime, null));
    }


    class PatientViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView text_feedbackOvertime_patientName, text_feedbackOvertime_patientInfo, text_feedbackOvertime_operateTime;

        public PatientViewHolder(View itemView) {
            super(itemView);
            text_feedbackOvertime_patientName = (TextView) itemView.findViewById(R.id.text_feedbackOvertime_patientName);
            text_feedbackOvertime_patientInfo = (TextView) itemView.findViewById(R.id.text_feedbackOvertime_patientInfo);
            text_feedbackOvertime_operateTime = (TextView) itemView.findViewById(R.id.text_feedbackOvertime_operateTime);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position in the adapter's current data, not the
            // position it had when bound, so the patient opened matches what the list now holds.
            int position = getAdapterPosition();
            jumpToPretreatmentDetailActivity(position);
        }
    }
}
