/*
 * Lists check-up patients, one row each. A row shows the name, the phase followed by the disease
 * names, and the operation time, which appears only when showTime was set at construction. Each
 * row's holder registers itself as the click listener on the whole item view. On a click it
 * resolves its current adapter position and starts PretreatmentDetailActivity, passing that
 * CheckUpPatient under the "patient" extra, so CheckUpPatient must be Serializable or Parcelable
 * for putExtra to accept it.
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
import net.bratetra.heart_disease.activity.pretreatment.PretreatmentDetailActivity;
import net.bratetra.heart_disease.model.CheckUpPatient;

/**
 * 构造函数中的 showTime 控制是否显示操作时间
 * <p/>
 * 跳转到 PretreatmentDetailActivity 后传递检查单患者信息
 */
public class CheckUpPatientAdapter extends RecyclerView.Adapter<CheckUpPatientAdapter.PatientViewHolder> {

    private Context context;
    private List<CheckUpPatient> list = new ArrayList<>();
    /**
     * 控制 RecyclerViewItem 上时间的显示，默认为 false，表示不显示
     */
    private boolean showTime = false;

    /**
     * 检查单列表构造器
     *
     * @param context 上下文
     * @param list    检查单列表
     */
    public CheckUpPatientAdapter(Context context, List<CheckUpPatient> list) {
        this.context = context;
        // The list is kept by reference, and clicks read from it at click time, so the object sent
        // is whatever sits at that index then.
        this.list = list;
    }

    /**
     * 检查单列表构造器，showTime 用于控制 RecyclerViewItem 上时间的显示
     *
     * @param context  上下文
     * @param list     检查单列表
     * @param showTime 是否显示检查单操作时间
     */
    public CheckUpPatientAdapter(Context context, List<CheckUpPatient> list, boolean showTime) {
        this.context = context;
        this.list = list;
        this.showTime = showTime;
    }

    /**
     * 跳转到 PretreatmentDetailActivity,同时传输检查单患者信息
     *
     * @param position 点击item的位置
     */
    private void jumpToPretreatmentDetailActivity(int position) {
        Intent intent = new Intent(context, PretreatmentDetailActivity.class);
        // The position comes from getAdapterPosition in the holder, so it reflects the row's place
        // after applied data changes rather than the position given at bind time.
        intent.putExtra("patient", list.get(position));
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(PatientViewHolder holder, int position) {
        // Phase and disease names are joined with three spaces. For example, phase "A" and
        // diseases "B" show as "A   B", and a null part appears as the text "null".
        holder.text_feedbackOvertime_patientInfo.setText(list.get(position).getPhase()
                + "   " + list.get(position).getDiseaseNames());
        holder.text_feedbackOvertime_patientName.setText(list.get(position).getName());
        if (showTime) {//判断是否显示时间值
            holder.text_feedbackOvertime_operateTime.setText(list.get(position).getOperationTime());
        } else {
            // GONE rather than INVISIBLE, so the row collapses the space the time would have
            // taken.
            holder.text_feedbackOvertime_operateTime.setVisibility(View.GONE);
        }
    }

    @Override
    public PatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows share the feedback_overtime item layout regardless of view type.
        return new PatientViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_feedback_overtime, null));
    }

    /**
     * 患者视图
     */
    class PatientViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView text_feedbackOvertime_patientName,//患者名字
                text_feedbackOvertime_patientInfo,//患者阶段和种类信息
                text_feedbackOvertime_operateTime;//操作时间

        public PatientViewHolder(View view) {
            super(view);
            text_feedbackOvertime_patientName = (TextView) view.findViewById(R.id.text_feedbackOvertime_patientName);
            text_feedbackOvertime_patientInfo = (TextView) view.findViewById(R.id.text_feedbackOvertime_patientInfo);
            text_feedbackOvertime_operateTime = (TextView) view.findViewById(R.id.text_feedbackOvertime_operateTime);
            // The holder itself is the listener and is attached to the root view, so a tap
            // anywhere on the row opens the detail screen.
            view.setOnClickListener(this);
        }

        /**
         * 单击点击事件
         */
        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();//获得点击item的位置
            jumpToPretreatmentDetailActivity(position);//跳转到PretreatmentDetailActivity
        }
    }
}
