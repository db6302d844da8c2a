/*
 * Binds PatientNumber entries to rows showing a name, a count and a bar whose width is scaled
 * against the largest count. The constructor scans the list once for the maximum sum.
 * onBindViewHolder divides each sum by that maximum, so the largest entry gets the full 220dp bar
 * and the others get a proportional share. The maximum is computed only at construction, so later
 * changes to the list do not update it.
 */
package net.bratetra.heart_disease.activity.statistics;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.model.PatientNumber;
import net.bratetra.heart_disease.utils.Utils;

public class PatientNumberAdapter extends RecyclerView.Adapter<PatientNumberAdapter.PatientNumberViewHolder> {

    private Context context;
    private List<PatientNumber> list = new ArrayList<>();
    /**
     * The largest sum in the list; it stays 0 for an empty list or when no sum is above 0.
     */
    private int maxNumber = 0;

    /**
     * Keeps a reference to the caller's list and computes the maximum right away, so bars are
     * scaled against the contents at this moment.
     */
    public PatientNumberAdapter(Context context, List<PatientNumber> list) {
        this.context = context;
        this.list = list;
        getMaxNumber();
    }

    /**
     * 获取最大的人数
     */
    private void getMaxNumber() {
        for (int i = 0; i < list.size(); i++) {
            int patientNumber = list.get(i).sum;
            if (maxNumber < patientNumber) {
                maxNumber = patientNumber;
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(PatientNumberViewHolder viewHolder, int position) {
        viewHolder.text_patientName.setText(list.get(position).name);
        viewHolder.text_PatientNumber.setText(list.get(position).sum + "");
        ViewGroup.LayoutParams layoutParams = viewHolder.view_patient_number.getLayoutParams();
        // This is the full bar width in pixels. For example, with sums 5 and 10 and 660px here,
        // the rows get 5*660/10 = 330px and 660px. Multiplying before dividing keeps 5/10 from
        // truncating to 0 in integer math.
        int maxLenght = Utils.dip2px(context, 220.0F);
        // 所有人数都为0时没有可按比例计算的宽度
        layoutParams.width = maxNumber == 0 ? 0 : list.get(position).sum * maxLenght / maxNumber;
    }

    @Override
    public PatientNumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new PatientNumberViewHolder((LayoutInflater.from(context).inflate(R.layout.list_item_patient_number, null)));
    }

    /**
     * Caches the three row views once per inflated row, so binding does not search the view tree
     * again.
     */
    class PatientNumberViewHolder extends RecyclerView.ViewHolder {

        private TextView text_patientName;
        private TextView text_PatientNumber;
        private View view_patient_number;

        public PatientNumberViewHolder(View view) {
            super(view);
            text_patientName = (TextView) view.findViewById(R.id.text_patientName);
            text_PatientNumber = (TextView) view.findViewById(R.id.text_PatientNumber);
            view_patient_number = view.findViewById(R.id.view_patient_number);
        }
    }
}
