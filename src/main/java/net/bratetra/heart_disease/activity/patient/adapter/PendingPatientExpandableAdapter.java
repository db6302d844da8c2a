/*
 * Feeds an ExpandableListView in which each group is a SearchResult showing its date and each
 * child is a PendingPatient from that result's own list. Group and child rows reuse views through
 * holders stored as view tags, built once when convertView is null and refilled on every call.
 * Child rows show the name, the phase with disease names, the raw finish time and comma-separated
 * label chips in a FlowLayout. Tapping a child opens the patient detail screen with that patient
 * as the "patient" extra, through a listener on the row itself rather than the list's child click
 * callback.
 */
package net.bratetra.heart_disease.activity.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.patient.PatientDetailActivity;
import net.bratetra.heart_disease.model.PendingPatient;
import net.bratetra.heart_disease.model.SearchResult;
import net.bratetra.heart_disease.utils.Utils;
import net.bratetra.heart_disease.view.FlowLayout;

public class PendingPatientExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<SearchResult> list = new ArrayList<>();
    private LayoutInflater inflater;

    public PendingPatientExpandableAdapter(Context context, List<SearchResult> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Same chip rebuild as the recycler adapter but with a spacing of 2 instead of 12. Clearing
     * first stops a reused convertView from keeping the previous child's chips.
     */
    private void displayLabel(String labelNames, ChildViewHolder holder) {
        // clear labels left over from a reused row
        holder.flowLayout_feedbackOvertime_tag.removeAllViews();
        if (labelNames == null || Utils.isEmpty(labelNames))
            return;
        String[] labels = labelNames.split(",");
        holder.flowLayout_feedbackOvertime_tag.setSpace(Utils.dip2px(context, 2), Utils.dip2px(context, 2));
        TextView textView;
        for (int i = 0; i < labels.length; i++) {
            textView = (TextView) inflater.inflate(R.layout.layout_label, null);
            textView.setText(labels[i]);
            holder.flowLayout_feedbackOvertime_tag.addView(textView);
        }
    }

    private void jumpToPatientDetail(PendingPatient patient) {
        Intent intent = new Intent(context, PatientDetailActivity.class);
        intent.putExtra("patient", patient);
        context.startActivity(intent);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are read straight from the group's list field, so the group and child indices
        // must fall within the current SearchResult list and its nested list.
        return list.get(groupPosition).list.get(childPosition);
    }

    /**
     * Ids are plain positions and hasStableIds returns false, so the list does not rely on ids to
     * track rows across data changes.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder childHolder;
        // A null convertView means there is no row to reuse. The layout is inflated, its views are
        // looked up once and cached in a holder on the tag, so reused rows skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_feedback_overtime, null);
            childHolder = new ChildViewHolder();
            childHolder.text_feedbackOvertime_patientName = (TextView) convertView.findViewById(R.id.text_feedbackOvertime_patientName);
            childHolder.text_feedbackOvertime_patientInfo = (TextView) convertView.findViewById(R.id.text_feedbackOvertime_patientInfo);
            childHolder.text_feedbackOvertime_operateTime = (TextView) convertView.findViewById(R.id.text_feedbackOvertime_operateTime);
            childHolder.flowLayout_feedbackOvertime_tag = (FlowLayout) convertView.findViewById(R.id.flowLayout_feedbackOvertime_tag);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildViewHolder) convertView.getTag();
        }
        List<PendingPatient> child = list.get(groupPosition).list;
        childHolder.text_feedbackOvertime_patientInfo.setText(child.get(childPosition).getPhase() + "   " + child.get(childPosition).getDiseaseNames());
        childHolder.text_feedbackOvertime_patientName.setText(child.get(childPosition).getName());
        // The finish time is shown as stored, with no DateUtils formatting.
        childHolder.text_feedbackOvertime_operateTime.setText(child.get(childPosition).getFinishTime());

        String labelNames = list.get(groupPosition).list.get(childPosition).getLabelNames();
        displayLabel(labelNames, childHolder);

        // A new listener is set on every call because a reused row may now stand for another
        // child. It captures the final group and child positions passed to this call.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToPatientDetail(list.get(groupPosition).list.get(childPosition));
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return list.get(groupPosition).list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_search_patient_group_item, null);
            groupHolder = new GroupViewHolder();
            groupHolder.text_search_date = (TextView) convertView.findViewById(R.id.text_search_date);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupViewHolder) convertView.getTag();
        }
        groupHolder.text_search_date.setText(list.get(groupPosition).date);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable through the list itself; taps still arrive through the row's
        // own click listener set in getChildView.
        return false;
    }

    class ChildViewHolder {
        private TextView text_feedbackOvertime_patientName, text_feedbackOvertime_patientInfo, text_feedbackOvertime_operateTime;
        private FlowLayout flowLayout_feedbackOvertime_tag;
    }

    class GroupViewHolder {
        private TextView text_search_date;
    }
}
