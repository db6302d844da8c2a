/*
 * Shows one category's follow-up questions as rows, and writes fill-in answers back into the
 * shared category model. Each row is a one-blank fill-in, a two-blank decimal fill-in, or a nested
 * option list handled by FollowUpQuestionItemAdapter. A row collapses to GONE unless its question
 * and its top question are both shown. Typed answers go straight into FollowUpCategoryAdapter.list
 * at categoryIndex, using the row's position as the question index, so list must line up by index
 * with that category's questions. Every bind detaches the holder's previous TextWatchers before
 * attaching new ones, which keeps a recycled row from writing into an earlier question's answer.
 */
package net.bratetra.heart_disease.activity.patient.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.model.FollowUpCategory;
import net.bratetra.heart_disease.model.FollowUpQuestion;
import net.bratetra.heart_disease.model.SecondaryQuestion;
import net.bratetra.heart_disease.utils.InputTypeConst;
import net.bratetra.heart_disease.utils.Utils;

/**
 * 患者模块
 * 随访进度等级问题适配器
 */
public class FollowUpQuestionAdapter extends RecyclerView.Adapter<FollowUpQuestionAdapter.Holder> {

    /**
     * Used to inflate rows, convert dp to px and build each choice row's option adapter.
     */
    private Context context;

    /**
     * One question per row; a row's position also indexes category.getQuestions() when answers are
     * saved.
     */
    private List<FollowUpQuestion> list = new ArrayList<>();

    //缺口的答案
    private String answerOne = "";
    /**
     * answerOne and answerTwo are shared by all rows but are reread from both EditTexts on every
     * edit, so they carry no state from one edit to the next.
     */
    private String answerTwo = "";
    /**
     * Handed unchanged to every nested option adapter.
     */
    private List<SecondaryQuestion> secondaryQuestionList = new ArrayList<>();
    //所有问题（一级问题 + 二级问题）
    private List<FollowUpQuestion> totalList = new ArrayList<>();
    /**
     * Stays -1 unless the four-argument constructor or setList sets it; option adapters use it to
     * look up the category in FollowUpCategoryAdapter.list.
     */
    private int categoryIndex = -1;
    /**
     * Category entry that receives fill-in answers; only the four-argument constructor sets it,
     * and setList leaves it as it was.
     */
    private FollowUpCategory category;


    /**
     * Leaves category unset and categoryIndex at -1, both of which the fill-in and option-list
     * paths read.
     */
    public FollowUpQuestionAdapter(Context context, List<FollowUpQuestion> list) {
        this.context = context;
        this.list = list;
    }


    /**
     * index selects the category in the static FollowUpCategoryAdapter.list; the answer typed into
     * row i is stored on that category's question i.
     */
    public FollowUpQuestionAdapter(Context context, List<FollowUpQuestion> list, List<SecondaryQuestion> secondaryQuestionList,int index){
        this.context = context;
        this.list = list;
        this.secondaryQuestionList = secondaryQuestionList;
        this.categoryIndex = index;
        category = FollowUpCategoryAdapter.list.get(index);
    }

    @Override
    public int getItemCount() {
        // Hidden questions still count as rows; they are bound as GONE views.
        return list.size();
    }

    /**
     * Resets the holder's watchers, then picks visibility, indent, title and one of three layouts
     * by question type, wiring each so edits land in category.getQuestions().get(position).
     */
    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final FollowUpQuestion question = list.get(position);
        // A recycled holder still carries the watcher bound to its previous position; left
        // attached, typing here would overwrite that earlier question's answer.
        if(holder.oneGapWatcher != null) {
            holder.edit_category_one_gap_content.removeTextChangedListener(holder.oneGapWatcher);
            holder.oneGapWatcher = null;
        }
        if(holder.secondGapWatcher != null) {
            holder.edit_category_second_gap_content.removeTextChangedListener(holder.secondGapWatcher);
            holder.secondGapWatcher = null;
        }
        // Both flags must be set; if either is false the row collapses below.
        if(question.isShow() && question.isTopQuestionShow()) {
            holder.layout_question.setVisibility(View.VISIBLE);
            holder.recyclerView_questionItems.setVisibility(View.VISIBLE);
            holder.layout_test.setVisibility(View.VISIBLE);
            // Nested questions are indented 20 dp per level, so level 3 gives 60 dp of left
            // padding. Levels 0 and 1 get back the padding from the layout.
            if(question.getLevel() > 1) {
                holder.layout_test.setPadding(Utils.dip2px(context, question.getLevel() * 20), 0, 0, 0);
            }else{
                holder.layout_test.setPadding(holder.defaultPaddingLeft, holder.defaultPaddingTop, holder.defaultPaddingRight, holder.defaultPaddingBottom);
            }
            // Title is the order number, a dot, then the description, e.g. "3.Blood pressure".
            holder.text_questionTitle.setText(question.getOrderNumber()+"."+question.getDescription());

            // Single blank: the option list and every second-blank view are hidden.
            if (question.getType() == InputTypeConst.ONE_FILLING) {
                holder.recyclerView_questionItems.setVisibility(View.GONE);
                holder.edit_category_one_gap_content.setVisibility(View.VISIBLE);
                //数字
                if(question.getInputType() == 2) {
                    // Input type 2 means whole numbers and 3 means decimals; any other value
                    // leaves the EditText's current input type unchanged.
                    holder.edit_category_one_gap_content.setInputType(InputType.TYPE_CLASS_NUMBER);
                }else if(question.getInputType() == 3){
                    //小数点
                    holder.edit_category_one_gap_content.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                holder.edit_category_second_gap_content.setVisibility(View.GONE);
                holder.text_category_one_gap_unit.setVisibility(View.VISIBLE);
                holder.text_category_second_gap_unit.setVisibility(View.GONE);
                holder.text_category_gap.setVisibility(View.GONE);

                //填空提示
                if(question.getTip() != null && question.getTip().length() > 0){
                    // The hint is only replaced when a tip is present; otherwise the EditText
                    // keeps the hint it already had.
                    holder.edit_category_one_gap_content.setHint(question.getTip());
                }

                holder.text_category_one_gap_unit.setText(question.getUnit());

                // Saves the answer on every text change, so nothing waits for focus loss. With
                // questionId 12 and text "80" the answer becomes "12, ,80"; text that is blank
                // after trimming clears the answer to "".
                holder.oneGapWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if(s.toString().trim().isEmpty()){
                            // Uses the position captured at bind time, which stays valid because
                            // the watcher is removed at the next bind of this holder.
                            category.getQuestions().get(position).setAnswer("");
                        }else{
                            //填空题的答案格式：　questionId　，　，　答案
                            category.getQuestions().get(position).setAnswer(question.getQuestionId()+", ,"+s.toString());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                holder.edit_category_one_gap_content.addTextChangedListener(holder.oneGapWatcher);
            }else if(question.getType() == InputTypeConst.TWO_FILLING){
                holder.recyclerView_questionItems.setVisibility(View.GONE);
                holder.edit_category_one_gap_content.setVisibility(View.VISIBLE);
                holder.edit_category_second_gap_content.setVisibility(View.VISIBLE);
                holder.text_category_one_gap_unit.setVisibility(View.VISIBLE);
                holder.text_category_second_gap_unit.setVisibility(View.VISIBLE);
                holder.text_category_gap.setVisibility(View.VISIBLE);

                //填空提示
                if(question.getTip() != null && question.getTip().length() > 0){
                    holder.edit_category_second_gap_content.setHint(question.getTip());
                }
                holder.text_category_second_gap_unit.setText(question.getUnit());
                holder.edit_category_one_gap_content.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                holder.edit_category_second_gap_content.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Each blank's watcher rebuilds the answer from both fields, so either edit gives
                // the full pair. With questionId 12 and blanks "120" and "80" the answer is "12,
                // ,120 80"; it clears to "" only when both are blank after trimming.
                holder.oneGapWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        answerOne = s.toString();
                        answerTwo = holder.edit_category_second_gap_content.getText().toString();
                        if(answerOne.trim().isEmpty() && answerTwo.trim().isEmpty()){
                            category.getQuestions().get(position).setAnswer("");
                        }else{
                            //填空题的答案格式：　questionId　，　，　答案
                            category.getQuestions().get(position).setAnswer(question.getQuestionId()+", ,"+answerOne+" "+answerTwo);
                        }
                        FollowUpCategoryAdapter.list.size();
                    }
                };
                holder.edit_category_one_gap_content.addTextChangedListener(holder.oneGapWatcher);
                // Mirror of the first watcher, reading its own text and the first blank's current
                // text.
                holder.secondGapWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        answerTwo = s.toString();
                        answerOne = holder.edit_category_one_gap_content.getText().toString();
                        if(answerOne.trim().isEmpty() && answerTwo.trim().isEmpty()){
                            category.getQuestions().get(position).setAnswer("");
                        }else{
                            //填空题的答案格式：　questionId　，　，　答案
                            category.getQuestions().get(position).setAnswer(question.getQuestionId()+", ,"+answerOne+" "+answerTwo);
                        }
                        FollowUpCategoryAdapter.list.size();
                    }
                };
                holder.edit_category_second_gap_content.addTextChangedListener(holder.secondGapWatcher);
            }else{

                // Choice question: all blanks hide and the option list shows.
                holder.edit_category_one_gap_content.setVisibility(View.GONE);
                holder.edit_category_second_gap_content.setVisibility(View.GONE);
                holder.text_category_one_gap_unit.setVisibility(View.GONE);
                holder.text_category_second_gap_unit.setVisibility(View.GONE);
                holder.text_category_gap.setVisibility(View.GONE);
                holder.recyclerView_questionItems.setVisibility(View.VISIBLE);

                // A new option adapter is built on every bind, with the row position as its
                // question index, so it reads and writes category question `position` in the
                // shared model.
                FollowUpQuestionItemAdapter adapter = new FollowUpQuestionItemAdapter(context,question.getItems(),question,secondaryQuestionList,categoryIndex,position);
                holder.recyclerView_questionItems.setAdapter(adapter);
            }
        }else{
            // Hidden question: title, options and the whole indented block collapse to GONE.
            holder.layout_question.setVisibility(View.GONE);
            holder.recyclerView_questionItems.setVisibility(View.GONE);
            holder.layout_test.setVisibility(View.GONE);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout's root layout parameters are not resolved against
        // the RecyclerView.
        Holder holder = new Holder( LayoutInflater.from(context).inflate(R.layout.list_item_followup_question,null));
        return holder;
    }

    /**
     * Replaces the questions, secondary list and category index but not category, and calls no
     * notify method, so the caller must refresh the list itself.
     */
    public void setList(List<FollowUpQuestion> list,List<SecondaryQuestion> secondaryQuestionList,int categoryIndex){
        this.list = list;
        this.secondaryQuestionList = secondaryQuestionList;
        this.categoryIndex = categoryIndex;
    }


    /**
     * Caches the row's views, the watchers now attached to its blanks, and the padding the layout
     * was inflated with.
     */
    class Holder extends RecyclerView.ViewHolder{

        private TextView text_questionTitle;
        private RecyclerView recyclerView_questionItems;
        //填空1
        private EditText edit_category_one_gap_content;
        //填空1的单位
        private TextView text_category_one_gap_unit;
        //填空2
        private EditText edit_category_second_gap_content;
        //填空2的单位
        private TextView text_category_second_gap_unit;
        //取消选中时将问题设问Gone
        private LinearLayout layout_question;
        //缝隙
        private TextView text_category_gap;
        //整个题目的布局
        private LinearLayout layout_test;
        private TextWatcher oneGapWatcher;
        private TextWatcher secondGapWatcher;
        /**
         * Read in the constructor before any indent is applied, so levels 0 and 1 can return to
         * the inflated padding.
         */
        private int defaultPaddingLeft;
        private int defaultPaddingTop;
        private int defaultPaddingRight;
        private int defaultPaddingBottom;

        public Holder(View itemView) {
            super(itemView);
            text_questionTitle = (TextView) itemView.findViewById(R.id.text_questionTitle);
            recyclerView_questionItems = (RecyclerView) itemView.findViewById(R.id.recyclerView_questionItems);
            // Set once per holder; each bind only swaps in a new option adapter.
            recyclerView_questionItems.setLayoutManager(new LinearLayoutManager(context, OrientationHelper.VERTICAL, false));
            edit_category_one_gap_content = (EditText) itemView.findViewById(R.id.edit_category_one_gap_content);
            text_category_one_gap_unit = (TextView) itemView.findViewById(R.id.text_category_one_gap_unit);
            edit_category_second_gap_content = (EditText) itemView.findViewById(R.id.edit_category_second_gap_content);
            text_category_second_gap_unit = (TextView) itemView.findViewById(R.id.text_category_second_gap_unit);
            layout_question = (LinearLayout) itemView.findViewById(R.id.layout_question);
            text_category_gap = (TextView) itemView.findViewById(R.id.text_category_gap);
            layout_test = (LinearLayout) itemView.findViewById(R.id.layout_test);
            defaultPaddingLeft = layout_test.getPaddingLeft();
            defaultPaddingTop = layout_test.getPaddingTop();
            defaultPaddingRight = layout_test.getPaddingRight();
            defaultPaddingBottom = layout_test.getPaddingBottom();
        }
    }

    /**
     * Registers the callback that takes a question index and its new checked state.
     */
    public void setSecondaryQuestionChangedListener(SecondaryQuestionChanged secondaryQuestionChanged){
        this.secondaryQuestionChanged = secondaryQuestionChanged;
    }

    private SecondaryQuestionChanged secondaryQuestionChanged;
    public interface SecondaryQuestionChanged{
        void onShowStatusChanged(int questionIndex,boolean isChecked);
    }
}
