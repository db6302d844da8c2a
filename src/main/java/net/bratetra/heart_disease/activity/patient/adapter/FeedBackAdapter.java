/*
 * Shows question-and-answer pairs from a list of Question objects. Each row's first text view
 * receives the question's description and the second its content. The list given to the
 * constructor is used as is, and rows have no click handling.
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
import net.bratetra.heart_disease.model.Question;

public class FeedBackAdapter extends RecyclerView.Adapter<FeedBackAdapter.FeedBackViewHolder> {
    private Context context;
    private List<Question> list = new ArrayList<>();

    public FeedBackAdapter(Context context, List<Question> list) {
        this.context = context;
        // Stored by reference, so the row count follows the caller's list.
        this.list = list;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(FeedBackViewHolder holder, int position) {
        // Description is shown as the question and content as the answer, both taken from the same
        // Question at this position.
        holder.text_question.setText(list.get(position).getDescription());
        holder.text_answer.setText(list.get(position).getContent());
    }

    @Override
    public FeedBackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the feedback item layout.
        return new FeedBackViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_feedback, null));
    }

    public class FeedBackViewHolder extends RecyclerView.ViewHolder {
        private TextView text_question,
                text_answer;

        public FeedBackViewHolder(View view) {
            super(view);
            text_question = (TextView) view.findViewById(R.id.text_question);
            text_answer = (TextView) view.findViewById(R.id.text_answer);
        }
    }
}
