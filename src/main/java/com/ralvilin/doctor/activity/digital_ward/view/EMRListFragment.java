/*
 * Asks the ward service for the patient's record documents through request(), and the base class
 * passes the reply, or a cached copy of an earlier one, to show(). show() switches to the no-data
 * text for a null or empty list; otherwise it puts a fresh adapter on the list. Rows are built in
 * code, with a title line over a text line, and each row starts folded to three lines every time
 * it is bound.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.activity.digital_ward.WardApiService;
import com.ralvilin.doctor.activity.digital_ward.bean.MultiBean;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.utils.DateUtils;

import java.util.List;

import io.reactivex.Observable;

/**
 * 病历文书: the patient's record documents, newest first, each with its title, date and text;
 * a tap opens or folds the full text.
 */
public class EMRListFragment extends EmrTabFragment<List<MultiBean>> {

    /**
     * Use this instead of the constructor: onCreate in the base class reads type, patient and
     * sensorsType back from these arguments, and a fragment without arguments fails there.
     */
    public static EMRListFragment newInstance(String type, Patient patient, int sensorsType) {
        EMRListFragment fragment = new EMRListFragment();
        fragment.setArguments(arguments(type, patient, sensorsType));
        return fragment;
    }

    @Override
    protected Observable<BaseResponse<List<MultiBean>>> request(WardApiService api) {
        return api.getEmrList(type, patient.patientId, hid(), patient.consultationId);
    }

    @Override
    protected void show(final List<MultiBean> documents) {
        if (documents == null || documents.isEmpty()) {
            showEmpty(true);
            return;
        }
        showEmpty(false);
        // A new adapter on each call, so the server's reply simply replaces whatever the cached
        // copy put up.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                float density = parent.getContext().getResources().getDisplayMetrics().density;
                LinearLayout row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.VERTICAL);
                // 12 dp in pixels; at density 3.0 that is 36 px.
                int padding = (int) (12 * density);
                row.setPadding(padding, padding, padding, padding);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView title = new TextView(parent.getContext());
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                title.setTextColor(0xFF333333);
                TextView text = new TextView(parent.getContext());
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                text.setTextColor(0xFF666666);
                // The order matters: onBindViewHolder finds the title as child 0 and the text as
                // child 1.
                row.addView(title);
                row.addView(text);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                MultiBean document = documents.get(position);
                LinearLayout row = (LinearLayout) holder.itemView;
                TextView title = (TextView) row.getChildAt(0);
                final TextView text = (TextView) row.getChildAt(1);
                // A time of 0 or less counts as no date, so such a title is the name followed by
                // two spaces.
                String date = document.checkingTime > 0 ? DateUtils.formatDate(document.checkingTime) : "";
                title.setText((TextUtils.isEmpty(document.name) ? "" : document.name) + "  " + date);
                text.setText(document.result == null ? "" : document.result);
                // Rows are recycled, so every bind resets the text to three folded lines, whatever
                // state the row had for an earlier document.
                text.setMaxLines(3);
                text.setEllipsize(TextUtils.TruncateAt.END);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Three lines means folded and any other count means open, so one tap
                        // shows the whole text and the next folds it again.
                        boolean folded = text.getMaxLines() == 3;
                        text.setMaxLines(folded ? Integer.MAX_VALUE : 3);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return documents.size();
            }
        });
    }
}
