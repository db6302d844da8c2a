/*
 * Binds follow-up question and answer pairs into recycler rows, each row showing a numbered
 * question and, when the item was completed, its answer below it. A completed value of 1 shows the
 * answer text. Any other value hides the answer view and appends a fixed suffix to the question,
 * coloured red by a span. The list is held by reference, so callers change it and then notify the
 * adapter.
 */
package net.bratetra.heart_disease.activity.patient.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.model.QuestionAnswer;

public class HistoryFollowupAnswerAdapter extends RecyclerView.Adapter<HistoryFollowupAnswerAdapter.Holder> {

    private Context context;
    private List<QuestionAnswer> list = new ArrayList<>();

    public HistoryFollowupAnswerAdapter(Context context, List<QuestionAnswer> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        QuestionAnswer answer = list.get(position);
        // The question label is the order number, a dot and the description with no space, so
        // order 3 with description "Pulse" gives "3.Pulse".
        String questionStr = answer.getOrderNumber() + "." + answer.getDescription();
        // Both branches set the answer view's visibility, so a recycled row that was hidden for an
        // incomplete item is shown again for a completed one.
        if (answer.getCompleted() == 1) {
            holder.text_question.setText(questionStr);
            holder.text_answer.setText(list.get(position).getContent());
            holder.text_answer.setVisibility(View.VISIBLE);
        } else {
            String text = questionStr + " (未做该检查项)";
            SpannableString spanString = new SpannableString(text);
            // The red span runs from the start of the suffix to the end of the text, so only the
            // suffix is coloured; with "3.Pulse" it starts at index 7.
            int start = text.indexOf(" (未做该检查项)");
            ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
            spanString.setSpan(span, start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.text_question.setText(spanString);
            holder.text_answer.setVisibility(View.GONE);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new Holder(LayoutInflater.from(context).inflate(R.layout.list_item_followup_answer, null));
    }

    class Holder extends RecyclerView.ViewHolder {

        private TextView text_question, text_answer;

        public Holder(View itemView) {
            super(itemView);
            text_question = (TextView) itemView.findViewById(R.id.text_question);
            text_answer = (TextView) itemView.findViewById(R.id.text_answer);

        }
    }
}
