/*
 * Lists the options of one choice question, laid out as single or multiple choice by the question
 * type read at construction. The question object is fetched from FollowUpCategoryAdapter.list by
 * category and question index, so answers written here land in the same shared model
 * FollowUpQuestionAdapter fills. For single choice the answer string has the form
 * "questionId,itemId,text": setSelectedIndex restores the selection and fill-in text from it, and
 * a click or typing into the selected option's blank rewrites it. Once an option with follow-up
 * questions has been bound, each click also posts a FollowUpQuestionItemAnswer on EventBus.
 * Multiple choice keeps checked state in memory only, by position.
 */
package net.bratetra.heart_disease.activity.patient.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.model.Answer;
import net.bratetra.heart_disease.model.FollowUpQuestion;
import net.bratetra.heart_disease.model.FollowUpQuestionItem;
import net.bratetra.heart_disease.model.FollowUpQuestionItemAnswer;
import net.bratetra.heart_disease.model.SecondaryQuestion;
import net.bratetra.heart_disease.utils.InputTypeConst;
import net.bratetra.heart_disease.utils.Utils;

import org.greenrobot.eventbus.EventBus;

/**
 * 病人模块
 * 问题选项的适配器
 */
public class FollowUpQuestionItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<FollowUpQuestionItem> list = new ArrayList<>();
    /**
     * Read from the passed question; it fixes the holder layout and binding for the whole adapter.
     */
    private int type = -1;
    /**
     * -1 means nothing selected; set from the stored answer in setSelectedIndex and from each
     * click.
     */
    private int selectedIndex = -1;
    /**
     * Taken from FollowUpCategoryAdapter.list rather than the constructor argument, so answers
     * written here change the shared model.
     */
    private FollowUpQuestion question;
    /**
     * Fill-in text used in the answer string. It starts as one space, so a click before typing
     * gives e.g. "12,5, ", which still splits into three fields.
     */
    private String answerOne = " ";
    private List<SecondaryQuestion> secondaryQuestionList = new ArrayList<>();
    /**
     * Becomes true once any bound option has follow-up ids and is not reset afterwards; it gates
     * the EventBus post on click.
     */
    private boolean hasChildQuestion = false;
    /**
     * questionIndex and categoryIndex locate the question in FollowUpCategoryAdapter.list and are
     * sent with the click event.
     */
    private int questionIndex;
    private int categoryIndex;
    // The checked options of a multiple-choice question, by position, so a reused holder shows
    // its new option's state.
    private SparseBooleanArray checkedItems = new SparseBooleanArray();


    public FollowUpQuestionItemAdapter(Context context, List<FollowUpQuestionItem> list, FollowUpQuestion question,
                                       List<SecondaryQuestion> secondaryQuestionList,int categoryIndex,int questionIndex) {
        this.context = context;
        this.list = list;
        type = question.getType();
        // FollowUpCategoryAdapter.list must already hold the category at categoryIndex with a
        // question at questionIndex.
        this.question = FollowUpCategoryAdapter.list.get(categoryIndex).getQuestions().get(questionIndex);
        this.secondaryQuestionList = secondaryQuestionList;
        hasChildQuestion = false;
        this.categoryIndex = categoryIndex;
        this.questionIndex = questionIndex;
        // Must follow the assignment of question, since it parses that question's answer.
        setSelectedIndex();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Types other than single and multiple choice bind nothing.
        switch (type) {
            case InputTypeConst.SINGLE_CHOICE:
                //单选
                bindOneChoiceHolder(holder, position);
                break;
            case InputTypeConst.MORE_CHOICE:
                //多选
                bindTwoChoiceHolder(holder, position);
                break;
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (type == InputTypeConst.SINGLE_CHOICE) {
            OneChoiceHolder holder = new OneChoiceHolder(LayoutInflater.from(context).inflate(R.layout.list_item_category_question_one_choice, null));
            return holder;
        }
        MultipleChoiceHolder holder = new MultipleChoiceHolder(LayoutInflater.from(context).inflate(R.layout.list_item_category_question_multiple_choice, null));

        return holder;
    }

    /**
     * 绑定单选按钮
     */
    private void bindOneChoiceHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Sets text and tags, shows an optional fill-in blank restored from the answer, draws the
        // selected state, and wires click and touch handling.
        final OneChoiceHolder holder = (OneChoiceHolder) viewHolder;
        holder.text_category_one_select.setText(list.get(position).getContent());
        // Two tags on the same view: the keyed tag holds the option's item id and the default tag
        // holds its position; the click handler reads both.
        holder.layout_single_select.setTag(R.id.layout_single_select, list.get(position).getItemId());
        holder.layout_single_select.setTag(position);
        holder.itemId = list.get(position).getItemId();
        final FollowUpQuestionItem questionItem = list.get(position);
        //如果此问题的选项有二级问题
        if(!questionItem.getFollowQuestionIds().isEmpty()){
            hasChildQuestion = true;
        }
        // An input type above 0 shows a blank on this option: 1 is text, 2 whole numbers, 3
        // decimals.
        if(questionItem.getInputType() > 0){
            //显示填空框
            holder.edit_one_choice_content.setVisibility(View.VISIBLE);
            if(!Utils.isEmpty(questionItem.getTip())){
                holder.edit_one_choice_content.setHint(questionItem.getTip());
            }
            if(!Utils.isEmpty(questionItem.getUnit())){
                holder.text_one_choice_unit.setVisibility(View.VISIBLE);
                holder.text_one_choice_unit.setText(questionItem.getUnit());
            }
            if(questionItem.getInputType() == 1){
                //文本输入
                holder.edit_one_choice_content.setInputType(InputType.TYPE_CLASS_TEXT);
            }else if(questionItem.getInputType() == 2){
                //数字输入
                holder.edit_one_choice_content.setInputType(InputType.TYPE_CLASS_NUMBER);
            }else if(questionItem.getInputType() == 3){
                //小数输入
                holder.edit_one_choice_content.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            holder.edit_one_choice_content.setTag(holder.itemId);

            //设置所选内容
            if(!Utils.isEmpty(question.getAnswer())){
                // With answer "12,5,80" and this option's item id 5, the blank shows "80". split
                // drops trailing empty fields, so "12,5," has two fields and is skipped, as is any
                // text with a comma, which gives more than three.
                String[] temps = question.getAnswer().split(",");
                if(temps.length == 3 && Integer.parseInt(temps[1]) == holder.itemId && !Utils.isEmpty(temps[2])){
                    holder.edit_one_choice_content.setText(temps[2]);
                }
            }

            holder.edit_one_choice_content.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Shared across all options. Text typed into the selected option is saved at
                    // once; other text is saved when an option is clicked.
                    answerOne = s.toString();
                    // getAdapterPosition is read at typing time, so the check follows the holder's
                    // current position.
                    if(holder.getAdapterPosition() == selectedIndex){
                        question.setAnswer(question.getQuestionId()+","+holder.itemId+","+answerOne);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }else{
            holder.edit_one_choice_content.setVisibility(View.GONE);
            holder.text_one_choice_unit.setVisibility(View.GONE);
        }

        // The selected option is drawn with the checked icon and blue text, the others unchecked
        // and gray.
        if (position == selectedIndex) {
            holder.image_category_one_select.setImageResource(R.drawable.one_checked);
            holder.text_category_one_select.setTextColor(context.getResources().getColor(R.color.blue));
        } else {
            holder.image_category_one_select.setImageResource(R.drawable.one_nochecked);
            holder.text_category_one_select.setTextColor(context.getResources().getColor(R.color.gray_666666));
        }

        // On click the selection moves to this option, the answer is rewritten with the current
        // answerOne, an event is posted if enabled, and both the old and new rows are redrawn.
        holder.layout_single_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int lastIndex = selectedIndex;
                selectedIndex = (int) v.getTag();
                int itemId = (int) v.getTag(R.id.layout_single_select);
                // The clicked option's follow-up ids decide the event's flag that tells whether
                // follow-up questions apply.
                String followingQuestionIds = question.getItems().get(position).getFollowQuestionIds();
                question.setAnswer(question.getQuestionId()+","+itemId+","+answerOne);
                if(hasChildQuestion){
                    EventBus.getDefault().post(new FollowUpQuestionItemAnswer(new Answer(question.getQuestionId(),itemId+"",""),!followingQuestionIds.isEmpty(),question.getCategoryId(),categoryIndex));
                }
                notifyItemChanged(lastIndex);
                notifyItemChanged(selectedIndex);
            }
        });

        // Returns true so the row consumes every touch, and fires the click itself on ACTION_UP.
        holder.layout_single_select.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){

                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    v.performClick();
                }
                return true;
            }
        });
    }

    /**
     * 绑定复选按钮
     */
    private void bindTwoChoiceHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Draws each option's checked state from checkedItems and toggles it on click;
        // checkedItems.get returns false for any position never toggled.
        final MultipleChoiceHolder holder = (MultipleChoiceHolder) viewHolder;
        holder.text_category_more_select.setText(list.get(position).getContent());
        // The holder is stored as the tag once, so the click handler toggles that holder's own
        // flag, which follows its option's entry in checkedItems.
        if (holder.layout_more_select.getTag() == null) {
            // Stored only once, since a holder keeps the same row view for its whole life.
            holder.layout_more_select.setTag(holder);
        }
        holder.flag = checkedItems.get(position);
        holder.image_category_more_select.setImageResource(holder.flag ? R.drawable.more_selected : R.drawable.more_unchecked);
        holder.text_category_more_select.setTextColor(context.getResources().getColor(holder.flag ? R.color.blue : R.color.gray_666666));
        holder.layout_more_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultipleChoiceHolder multipleChoiceHolder = (MultipleChoiceHolder) v.getTag();
                // The checked state is kept per option in checkedItems. Nothing is written to the
                // question's answer.
                multipleChoiceHolder.flag = !multipleChoiceHolder.flag;
                // Keyed by the holder's current adapter position, so the state follows the option,
                // not the view.
                checkedItems.put(multipleChoiceHolder.getAdapterPosition(), multipleChoiceHolder.flag);
                if (multipleChoiceHolder.flag) {
                    multipleChoiceHolder.image_category_more_select.setImageResource(R.drawable.more_selected);
                    multipleChoiceHolder.text_category_more_select.setTextColor(context.getResources().getColor(R.color.blue));
                } else {
                    multipleChoiceHolder.image_category_more_select.setImageResource(R.drawable.more_unchecked);
                    multipleChoiceHolder.text_category_more_select.setTextColor(context.getResources().getColor(R.color.gray_666666));
                }
                v.setTag(multipleChoiceHolder);
            }
        });

    }


    /**
     * itemId caches the bound option's id for the blank's text watcher and the answer string.
     */
    class OneChoiceHolder extends RecyclerView.ViewHolder {
        //单选图标
        private ImageView image_category_one_select;
        //选项text
        private TextView text_category_one_select;
        //点击区域
        private LinearLayout layout_single_select;
        //填空1
        private EditText edit_one_choice_content;
        //填空2
        private EditText edit_two_choice_content;
        //填空1的单位
        private TextView text_one_choice_unit;
        //填空2的单位
        private TextView text_two_choice_unit;
        //gap
        private TextView text_one_choice_gap;

        /**
         * -1 until the holder is first bound.
         */
        private int itemId = -1;
        private boolean flag = false;

        public OneChoiceHolder(View itemView) {
            super(itemView);
            image_category_one_select = (ImageView) itemView.findViewById(R.id.image_category_one_select);
            text_category_one_select = (TextView) itemView.findViewById(R.id.text_category_one_select);
            layout_single_select = (LinearLayout) itemView.findViewById(R.id.layout_single_select);
            edit_one_choice_content = (EditText) itemView.findViewById(R.id.edit_one_choice_content);
            edit_two_choice_content = (EditText) itemView.findViewById(R.id.edit_two_choice_content);
            text_one_choice_unit = (TextView) itemView.findViewById(R.id.text_one_choice_unit);
            text_two_choice_unit = (TextView) itemView.findViewById(R.id.text_two_choice_unit);
            text_one_choice_gap = (TextView) itemView.findViewById(R.id.text_one_choice_gap);
        }
    }


    class MultipleChoiceHolder extends RecyclerView.ViewHolder {
        //多选图标
        private ImageView image_category_more_select;
        //选项text
        private TextView text_category_more_select;
        //点击区域
        private LinearLayout layout_more_select;
        /**
         * Copy of the checked state for the option now bound, reloaded from checkedItems on each
         * bind.
         */
        private boolean flag = false;

        public MultipleChoiceHolder(View itemView) {
            super(itemView);
            image_category_more_select = (ImageView) itemView.findViewById(R.id.image_category_more_select);
            text_category_more_select = (TextView) itemView.findViewById(R.id.text_category_more_select);
            layout_more_select = (LinearLayout) itemView.findViewById(R.id.layout_more_select);
        }
    }



    /**
     * Restores the selection from an answer like "12,5,80": answerOne becomes "80" and
     * selectedIndex becomes the index of the item with id 5, staying -1 if no item matches.
     * Splitting with limit -1 keeps a trailing empty field, so "12,5," gives answerOne "". A blank
     * answer leaves both fields as they were.
     */
    private void setSelectedIndex() {
        String answer = question.getAnswer();
        if (!answer.trim().isEmpty()) {
            //保留末尾的空内容，答案格式：questionId,itemId,填空内容
            String[] temp = answer.split(",", -1);
            answerOne = temp[2];
            int itemId = Integer.parseInt(temp[1]);
            for (int i = 0; i < question.getItems().size(); i++) {
                if (question.getItems().get(i).getItemId() == itemId) {
                    selectedIndex = i;
                    break;
                }
            }
        }
    }

}
