/*
 * Lists the filled-in follow-up forms as plain TextView rows built in code, one row per Followup.
 * A tap on a row opens that form's result page in the app's web view activity. The list and the
 * patient id are fixed at construction, and the patient id goes into every result link.
 */
package com.ralvilin.doctor.activity.medical_book.health_data;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;
import com.ralvilin.doctor.activity.medical_book.health_data.model.HealthData;
import com.ralvilin.doctor.utils.DateUtils;

import java.util.List;

/**
 * The filled-in follow-up forms of one template, one row each (date and title); a tap opens the
 * form's result page.
 */
public class FollowupAdapter extends RecyclerView.Adapter<FollowupAdapter.ViewHolder> {

    /**
     * The base of the result page; onBindViewHolder appends the form id and the patient id as
     * query parameters.
     */
    private static final String RESULT_PAGE = "https://api.chatapp.example/html5/pages/docthealth#/healthresult";

    private final Context context;
    private final List<HealthData.Followup> followups;
    private final String patientId;

    public FollowupAdapter(Context context, List<HealthData.Followup> followups, String patientId) {
        this.context = context;
        this.followups = followups;
        this.patientId = patientId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        float density = parent.getContext().getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        row.setTextColor(0xFF333333);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HealthData.Followup followup = followups.get(position);
        // The row text is the formatted createTime, then two spaces, then the form's name.
        holder.text.setText(DateUtils.formatDate(followup.createTime) + "  " + followup.name);
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CommonWebViewActivity.class);
                // For id "f1" and patientId "p9" the url ends in "?id=f1&patientId=p9". The form's
                // name travels as the "content" extra.
                intent.putExtra("url", RESULT_PAGE + "?id=" + followup.id + "&patientId=" + patientId);
                intent.putExtra("content", followup.name);
                // Android throws when an activity is started from a context that is not an
                // Activity unless FLAG_ACTIVITY_NEW_TASK is set.
                if (!(context instanceof android.app.Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return followups == null ? 0 : followups.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        /**
         * The row is the TextView itself, so text and itemView are the same view.
         */
        ViewHolder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}
