/*
 * Shows issues as recycler rows that reuse the follow-up answer row layout. The question view gets
 * the order number, a dot and the description, and the answer view gets the issue content. There
 * is no completed state here, so both views are set on every bind and the answer view's visibility
 * is left as inflated.
 */
package net.bratetra.heart_disease.activity.patient.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.model.Issue;

public class IssueAdapter extends RecyclerView.Adapter<IssueAdapter.IssueHolder> {

    private Context context;
    private List<Issue> list = new ArrayList<>();

    public IssueAdapter(Context context, List<Issue> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(IssueHolder holder, int position) {

        Issue issue = list.get(position);
        // Order 2 with description "Chest pain" gives "2.Chest pain"; the number and the dot are
        // joined by string concatenation.
        holder.text_question.setText(issue.getOrderNumber() + "." + issue.getDescription());
        holder.text_answer.setText(issue.getContent());

    }

    @Override
    public IssueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IssueHolder(LayoutInflater.from(context).inflate(R.layout.list_item_followup_answer, null));
    }

    class IssueHolder extends RecyclerView.ViewHolder {

        private TextView text_question, text_answer;

        public IssueHolder(View itemView) {
            super(itemView);
            text_question = (TextView) itemView.findViewById(R.id.text_question);
            text_answer = (TextView) itemView.findViewById(R.id.text_answer);

        }
    }
}
