/*
 * Renders follow-up categories as an outer list. Each row shows the category description, an
 * optional three-column grid of images built from the category's comma-separated path, and an
 * inner FollowUpQuestionAdapter for its questions. Every bind creates a fresh inner adapter and
 * records it in questionAdapters under the category position. changeList posts work to the handler
 * that matches secondary questions against one category's questions and updates their show flags.
 * It then passes the new data to that category's recorded inner adapter and sends
 * MSG_UPDATE_SCREEN, so only the rows whose questions matched are refreshed.
 */
package net.bratetra.heart_disease.activity.patient.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.patient.UndisposedFollowupActivity;
import net.bratetra.heart_disease.model.FollowUpCategory;
import net.bratetra.heart_disease.model.FollowUpQuestion;
import net.bratetra.heart_disease.model.SecondaryQuestion;

/**
 * 随访大分类列表适配器
 * <p/>
 * 有对多个内层布局适配器进行嵌套
 */
public class FollowUpCategoryAdapter extends RecyclerView.Adapter<FollowUpCategoryAdapter.FollowUpQuestionHolder> {

    private static final int MSG_UPDATE_SCREEN = 1;
    /**
     * Static, so each constructor call replaces the list that every instance of this adapter
     * reads.
     */
    public static List<FollowUpCategory> list = new ArrayList<>();
    /**
     * Holds the image adapter created by the most recent bind that had a non-empty path.
     */
    AttachmentImageAdapter mAttachmentAdapter;
    /**
     * Reassigned on every bind that has questions, so it always points at the most recently bound
     * category's inner adapter.
     */
    FollowUpQuestionAdapter questionAdapter;
    /** The inner adapter bound last for each category position; changeList updates that one. */
    private SparseArray<FollowUpQuestionAdapter> questionAdapters = new SparseArray<>();
    private Context context;
    /**
     * Starts empty and is passed to each inner adapter created at bind. changeList replaces it, so
     * categories bound afterwards receive the latest secondary questions.
     */
    private List<SecondaryQuestion> secondaryQuestionList = new ArrayList<>();
    /**
     * Created without a Looper, so messages and posted runnables run on the thread that
     * constructed the adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //更新屏幕界面
                case MSG_UPDATE_SCREEN:
                    // Drops only queued copies of this message's index list, so every other update
                    // is still applied.
                    handler.removeMessages(MSG_UPDATE_SCREEN, msg.obj);
                    // Only changeList sends this message, always with obj holding the changed
                    // question indices and arg1 holding the category position.
                    List<Integer> changedIndex = (List<Integer>) msg.obj;
                    for (int position : changedIndex) {
                        // changeList sends the message only when an inner adapter exists for arg1,
                        // so the lookup has an entry at that point.
                        questionAdapters.get(msg.arg1).notifyItemChanged(position);
                    }
                    break;
            }
        }
    };

    public FollowUpCategoryAdapter(Context context, List<FollowUpCategory> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * 调用此函数更新小问题单
     *
     * @param secondaryQuestionList2 小问题单
     * @param position               小问题所属大问题位置（大问题可看作一个大分类）
     */
    public void changeList(final List<SecondaryQuestion> secondaryQuestionList2, final int position) {
        // Matching runs on the handler's thread. The changed indices reach the view only through the
        // handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stored before matching, so any category bound after this call gets the same list
                // passed to its inner adapter.
                setSecondaryQuestionList(secondaryQuestionList2);
                List<FollowUpQuestion> questions = list.get(position).getQuestions();

                List<Integer> changedIndex = new ArrayList<Integer>();

                // A question matches a secondary entry when the category ids are equal and the
                // entry's followQuestionIds contain this question's id as a string. Each question
                // is checked against every entry, and its index is recorded once however many
                // entries match.
                for (int i = 0; i < questions.size(); i++) {
                    FollowUpQuestion question = questions.get(i);

                    // numQ counts matches for the current question only, because it is reset for
                    // each question.
                    int numQ = 0;

                    for (int j = 0; j < secondaryQuestionList2.size(); j++) {
                        if ((secondaryQuestionList2.get(j).getCategoryId().equals(question.getCategoryId()))
                                && UndisposedFollowupActivity.containsId(secondaryQuestionList2.get(j).getFollowQuestionIds(), question.getQuestionId() + "")) {
                            if (!changedIndex.contains(i)) {
                                changedIndex.add(i);
                            }
                            // A level-2 question takes the flag of each match in turn, so the last
                            // matching entry wins. Entries with isShow true and then false leave
                            // it hidden.
                            if (questions.get(i).getLevel() == 2) {
                                questions.get(i).setShow(secondaryQuestionList2.get(j).isShow());
                            } else if (questions.get(i).getLevel() == 3) {
                                numQ++;
                                // For a level-3 question, the first match sets the top-question
                                // flag and the second sets its own show flag. For example, matches
                                // at entries 1 and 4 give topQuestionShow from entry 1 and show
                                // from entry 4, and any third match is ignored.
                                if (numQ == 1) {
                                    questions.get(i).setTopQuestionShow(secondaryQuestionList2.get(j).isShow());
                                } else if (numQ == 2) {
                                    questions.get(i).setShow(secondaryQuestionList2.get(j).isShow());
                                }
                            }
                        }
                    }
                }
                // Only this category's own inner adapter is updated. A category not bound yet reads the
                // changed questions when it is bound.
                if (questionAdapters.get(position) != null) {
                    questionAdapters.get(position).setList(list.get(position).getQuestions(), secondaryQuestionList2, position);
                    Message msg = Message.obtain(handler);
                    msg.what = MSG_UPDATE_SCREEN;
                    msg.arg1 = position;
                    // Indices are in ascending order with no duplicates, for example [0, 3]. The
                    // handler calls notifyItemChanged for each of them.
                    msg.obj = changedIndex;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public List<SecondaryQuestion> getSecondaryQuestionList() {
        return secondaryQuestionList;
    }

    @Override
    public void onBindViewHolder(FollowUpQuestionHolder holder, int position) {

        FollowUpCategory followUpCategory = list.get(position);
        String title = followUpCategory.getDescription();
        // A category with no non-empty path and no questions shows only its title. Its question
        // adapter is cleared so that a recycled row does not keep showing the previous category's
        // questions.
        if ((followUpCategory.getPath() == null || (followUpCategory.getPath() != null && followUpCategory.getPath().isEmpty())) &&
                (followUpCategory.getQuestions() == null || (followUpCategory.getQuestions() != null && followUpCategory.getQuestions().size() == 0))) {
            holder.text_categoryName.setText(title);
            holder.recyclerView_category_image.setVisibility(View.GONE);
            holder.recyclerView_category_question.setAdapter(null);
        } else {
            //图片显示
            holder.text_categoryName.setText(title);
            if (followUpCategory.getPath() != null && !followUpCategory.getPath().isEmpty()) {
                holder.recyclerView_category_image.setVisibility(View.VISIBLE);
                // A new image adapter is built on every bind. It splits the category's path string
                // into grid cells.
                mAttachmentAdapter = new AttachmentImageAdapter(context, followUpCategory.getPath());
                holder.recyclerView_category_image.setAdapter(mAttachmentAdapter);
            } else {
                holder.recyclerView_category_image.setVisibility(View.GONE);
            }
            //大分类底下有多个不同种类的问题
            if (followUpCategory.getQuestions() != null && followUpCategory.getQuestions().size() > 0) {
                // Each bind replaces the entry for this position, so changeList always targets the
                // inner adapter that is currently attached to the row.
                questionAdapter = new FollowUpQuestionAdapter(context, list.get(position).getQuestions(), secondaryQuestionList, position);
                questionAdapters.put(position, questionAdapter);
                holder.recyclerView_category_question.setAdapter(questionAdapter);
            } else {
                // Cleared explicitly so that a recycled holder drops the question list of a
                // category it showed before.
                holder.recyclerView_category_question.setAdapter(null);
            }
        }
    }

    @Override
    public FollowUpQuestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every category row uses the same category item layout.
        return new FollowUpQuestionHolder(LayoutInflater.from(context).inflate(R.layout.list_item_category, null));
    }

    public void setSecondaryQuestionList(List<SecondaryQuestion> secondaryQuestionList) {
        // Called from changeList before matching, so inner adapters created at later binds receive
        // this list.
        this.secondaryQuestionList = secondaryQuestionList;
    }

    /**
     * 外层布局ViewHolder
     */
    class FollowUpQuestionHolder extends RecyclerView.ViewHolder {

        private TextView text_categoryName; //随访分类描述
        private RecyclerView recyclerView_category_image, //图片视图
                recyclerView_category_question;//随访问题视图
        private LinearLayout layout_title; //标题布局

        public FollowUpQuestionHolder(View itemView) {
            super(itemView);
            text_categoryName = (TextView) itemView.findViewById(R.id.text_categoryName);
            recyclerView_category_image = (RecyclerView) itemView.findViewById(R.id.recyclerView_category_image);
            // Layout managers are set once per holder and survive recycling. Images fill a
            // vertical grid of three columns.
            recyclerView_category_image.setLayoutManager(new GridLayoutManager(context, 3, LinearLayoutManager.VERTICAL, false));
            recyclerView_category_question = (RecyclerView) itemView.findViewById(R.id.recyclerView_category_question);
            // The questions stack in a vertical linear list inside the category row.
            recyclerView_category_question.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            layout_title = (LinearLayout) itemView.findViewById(R.id.layout_title);
        }
    }
}
