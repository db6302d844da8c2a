/*
 * Shows one patient's pending follow-up: the patient comes from the intent, and details, feedback
 * issues and question categories are fetched by replyId. After the fetch, updateScreen fills the
 * header and hands the categories to initFollowUpData on a worker thread. That method works out
 * which questions are conditional follow-ups, marks their level and visibility, stores the
 * categories in the static FollowUpCategoryAdapter.list, and sends MSG_FIRST_DISPLAY_FOLLOWUP so
 * handler builds the adapter. Answer events from EventBus toggle SecondaryQuestion visibility
 * through the same handler. Tapping an evaluation counts visible unanswered questions, warns
 * through a dialog if any remain, then opens EventuateActivity-free EvaluateActivity with the
 * answers as JSON.
 */
package net.bratetra.heart_disease.activity.patient;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.patient.adapter.FollowUpCategoryAdapter;
import net.bratetra.heart_disease.activity.patient.adapter.IssueAdapter;
import net.bratetra.heart_disease.model.Answer;
import net.bratetra.heart_disease.model.FollowUpCategory;
import net.bratetra.heart_disease.model.FollowUpQuestion;
import net.bratetra.heart_disease.model.FollowUpQuestionItemAnswer;
import net.bratetra.heart_disease.model.Issue;
import net.bratetra.heart_disease.model.PatientDetailInfo;
import net.bratetra.heart_disease.model.PendingPatient;
import net.bratetra.heart_disease.model.SecondaryQuestion;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.DateUtils;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UndisposedFollowupActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes for handler: MSG_UPDATE_SCREEN re-applies a changed SecondaryQuestion list to
     * one category, and MSG_FIRST_DISPLAY_FOLLOWUP builds and attaches the follow-up adapter once
     * initFollowUpData has finished.
     */
    private final static int MSG_UPDATE_SCREEN = 6;
    private static final int MSG_FIRST_DISPLAY_FOLLOWUP = 8;

    private TextView title;
    private ImageButton homeBtn;
    private TextView text_patient_status_patientName;
    private TextView text_patient_status_diseaseName;
    private TextView text_patient_status_patientAge;
    private TextView text_height;
    private TextView text_weight;

    private TextView text_patientDetail;
    private TextView text_goodEvaluation;
    private TextView text_poorEvaluation;
    private RecyclerView recyclerView_feedback;// 患者反馈
    private RecyclerView recyclerView_followup;
    private LinearLayout layout_followup_table;
    private LinearLayout layout_evaluate;
    private Dialog dialog;

    private IssueAdapter mIssueAdapter;
    FollowUpCategoryAdapter followUpAdapter;
    private PendingPatient mPatient;
    //记录已经答案信息
    List<Answer> answersList = new ArrayList<>();

    /**
     * Set from the "hideButton" intent extra in initData; when true, the patient-detail link is
     * hidden.
     */
    private boolean hideButton = false;

    /**
     * answerIsValid both counts the gaps and rebuilds answersList, so it must run before
     * jumpToEvaluateActivity. A positive count only opens the dialog; the jump then waits for the
     * dialog's sure button.
     */
    private void commitAnswer() {
        int surplusNum = answerIsValid();
        if (surplusNum > 0) {
            ((TextView) dialog.findViewById(R.id.dialog_content)).setText("您还有" + surplusNum + "道题没有完成，确定提交吗?");
            dialog.show();
        } else {
            jumpToEvaluateActivity(evaluate);
        }
    }

    /**
     * Returns how many visible questions have no answer and refills answersList from the ones that
     * do. With no details or no categories yet, it returns 1 so commitAnswer treats the form as
     * unfinished.
     */
    private int answerIsValid() {
        answersList.clear();
        //判断所有的问题是否都回答了
        if (patientDetail == null || patientDetail.getCategorys() == null) {
            return 1;//随便设了一个非0的数字
        } else {
            // Once the adapter is built, reads back its static list so visibility changed in the
            // UI is what gets counted.
            if (followUpAdapter != null) {
                patientDetail.setCategorys(FollowUpCategoryAdapter.list);
            }
            int categorySize = patientDetail.getCategorys().size();
            int questionNum = 0;
            int answeredNum = 0;
            for (int i = 0; i < categorySize; i++) {
                List<FollowUpQuestion> questions = patientDetail.getCategorys().get(i).getQuestions();
                if (questions != null && questions.size() > 0) {
                    for (int j = 0; j < questions.size(); j++) {
                        if (questions.get(j).isShow() && questions.get(j).isTopQuestionShow()) {//只把显示的问题计算在内
                            questionNum++;
                            String an = questions.get(j).getAnswer();
                            // A blank answer is not added to answersList, so it counts as
                            // unanswered. getAnswer() must not be null for any counted question,
                            // since trim() is called on it.
                            if (an.trim().isEmpty()) {
                                continue;
                            }
                            // An answer is stored as "id,value" or "id,value,extra", and the first
                            // part must parse as an int. For example, "12,A" becomes Answer(12,
                            // "A", "") and "12,A,note" becomes Answer(12, "A", "note").
                            String ans[] = an.split(",");
                            //更改答案的格式
                            if (ans.length == 2) {
                                Answer answer = new Answer(Integer.parseInt(ans[0]), ans[1], "");
                                answersList.add(answer);
                            } else {
                                Answer answer = new Answer(Integer.parseInt(ans[0]), ans[1], ans[2]);
                                answersList.add(answer);
                            }
                        }
                    }
                }
            }
            answeredNum = answersList.size();
            // Worked example: 5 visible questions, 3 with non-blank answers, gives 5 - 3 = 2,
            // which the dialog shows as the remaining count.
            return questionNum - answeredNum;
        }
    }

    private void jumpToPatientDetail() {
        Intent intent = new Intent(this, PatientDetailActivity.class);
        intent.putExtra("patient", mPatient);
        startActivity(intent);

    }

    /**
     * Sends the answers collected by the last answerIsValid call as a JSON array string, along
     * with the reply id, the chosen evaluation text and the patient name.
     */
    private void jumpToEvaluateActivity(String evaluation) {
        String answers = JsonUtils.toJsonArray(answersList).toString();
        Intent intent = new Intent(UndisposedFollowupActivity.this, EvaluateActivity.class);
        intent.putExtra("replyId", mPatient.getReplyId());
        intent.putExtra("evaluation", evaluation);
        intent.putExtra("answers", answers);
        intent.putExtra("name", mPatient.getName());
        startActivity(intent);
    }

    /**
     * Stays null until the HTTP success callback in initData builds it; answerIsValid treats null
     * as unfinished.
     */
    PatientDetailInfo patientDetail;

    /**
     * Runs from the HTTP success callback. The evaluation buttons are shown even when there are no
     * categories; in that case the follow-up table stays hidden and initFollowUpData never runs.
     */
    private void updateScreen() {
        text_height.setText(patientDetail.getHeight() + "cm");
        text_weight.setText(patientDetail.getWeight() + "kg");
        mIssueAdapter = new IssueAdapter(context, patientDetail.getIssues());
        recyclerView_feedback.setAdapter(mIssueAdapter);
        layout_evaluate.setVisibility(View.VISIBLE);
        if (patientDetail.getCategorys() == null || patientDetail.getCategorys().size() <= 0) {
            return;
        } else {
            layout_followup_table.setVisibility(View.VISIBLE);
            // initFollowUpData changes the category objects and then reports back through handler,
            // so the adapter is created only when the handler message arrives.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    initFollowUpData(patientDetail.getCategorys());
                }
            }).start();
        }
    }

    /**
     * Holds the text of the evaluation button tapped last. The dialog's sure button reuses it, so
     * it must be set before commitAnswer.
     */
    String evaluate = "";

    /**
     * The dialog's sure and cancel views also route here, because initDialog registers this
     * activity as their listener.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.homeBtn) {
            finish();
        } else if (v.getId() == R.id.text_patientDetail) {
            jumpToPatientDetail();
        } else if (v.getId() == R.id.text_poorEvaluation) {
            evaluate = text_poorEvaluation.getText().toString();
            commitAnswer();
        } else if (v.getId() == R.id.text_goodEvaluation) {
            evaluate = text_goodEvaluation.getText().toString();
            commitAnswer();
        } else if (v.getId() == R.id.cancel) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } else if (v.getId() == R.id.sure) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // answersList was already filled by answerIsValid during the evaluation tap that
            // opened the dialog.
            jumpToEvaluateActivity(evaluate);
        }
    }

    private void initView() {
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        title = (TextView) findViewById(R.id.title);
        homeBtn.setOnClickListener(this);

        text_patient_status_patientName = (TextView) findViewById(R.id.text_patient_status_patientName);
        text_patient_status_diseaseName = (TextView) findViewById(R.id.text_patient_status_diseaseName);
        text_patient_status_patientAge = (TextView) findViewById(R.id.text_patient_status_patientAge);

        text_height = (TextView) findViewById(R.id.text_height);
        text_weight = (TextView) findViewById(R.id.text_weight);

        text_patientDetail = (TextView) findViewById(R.id.text_patientDetail);
        text_patientDetail.setOnClickListener(this);
        text_goodEvaluation = (TextView) findViewById(R.id.text_goodEvaluation);
        text_goodEvaluation.setOnClickListener(this);
        text_poorEvaluation = (TextView) findViewById(R.id.text_poorEvaluation);
        text_poorEvaluation.setOnClickListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView_feedback = (RecyclerView) findViewById(R.id.recyclerView_feedback);
        recyclerView_feedback.setLayoutManager(linearLayoutManager);

        recyclerView_followup = (RecyclerView) findViewById(R.id.recyclerView_followup);
        // A new layout manager is needed, because a LinearLayoutManager can be attached to only
        // one RecyclerView.
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView_followup.setLayoutManager(linearLayoutManager);

        layout_followup_table = (LinearLayout) findViewById(R.id.layout_followup_table);
        layout_evaluate = (LinearLayout) findViewById(R.id.layout_evaluate);

        // The dialog must exist before any evaluation tap, because commitAnswer writes into its
        // content view.
        initDialog();
    }

    /**
     * The content text set here is replaced by commitAnswer with the real remaining count before
     * each show.
     */
    private void initDialog() {
        dialog = new Dialog(this, R.style.dialogTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_commit_advice, null);
        ((TextView) view.findViewById(R.id.text_dialogTitle)).setText("提示");
        ((TextView) view.findViewById(R.id.dialog_content)).setText("您还有道题没有完成，确定提交吗?");
        dialog.setContentView(view);
        view.findViewById(R.id.sure).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        dialog.setCancelable(true);
    }

    private void initData() {
        // The adapter list is static and outlives earlier instances of this screen. Clearing it
        // stops answerIsValid from reading categories left from another patient.
        FollowUpCategoryAdapter.list.clear();
        Intent intent = this.getIntent();
        mPatient = (PendingPatient) intent.getSerializableExtra("patient");
        hideButton = this.getIntent().getBooleanExtra("hideButton", false);
        if (hideButton) {
            text_patientDetail.setVisibility(View.GONE);
        }
        String url = ApiUrl.getFollowupUnDisposed() + "?replyId=" + mPatient.getReplyId();
        new HttpUtil(this).get(url, new HttpUtil.HttpCallBack() {
            @Override
            public void success(JsonObject rootObj) throws Exception {
                // A response without patientId ends the load quietly, so patientDetail stays null
                // and the screen shows only the header from the intent.
                if (!rootObj.has("patientId")) {
                    return;
                }
                patientDetail = new PatientDetailInfo();
                patientDetail.setPatientId(rootObj.get("patientId").getAsInt());
                patientDetail.setName(rootObj.get("name").getAsString());
                patientDetail.setGender(rootObj.get("gender").getAsString());
                patientDetail.setBirthDate(rootObj.get("birthDate").getAsString());
                patientDetail.setPhase(rootObj.get("phase").getAsString());
                patientDetail.setDiseaseNames(rootObj.get("diseaseNames").getAsString());
                patientDetail.setWeight(rootObj.get("weight").getAsFloat());
                patientDetail.setHeight(rootObj.get("height").getAsFloat());

                JsonArray issusesArray = rootObj.getAsJsonArray("issues");
                List<Issue> issues = JsonUtils.toList(issusesArray, new TypeToken<List<Issue>>() {
                }.getType());
                JsonArray categorysArray = rootObj.getAsJsonArray("categorys");
                List<FollowUpCategory> categorys = JsonUtils.toList(categorysArray, new TypeToken<List<FollowUpCategory>>() {
                }.getType());

                patientDetail.setIssues(issues);
                patientDetail.setCategorys(categorys);
                // Called only after both lists are set, because updateScreen reads issues and
                // categories from patientDetail.
                updateScreen();
            }
        });
    }

    private void initScreen() {
        title.setText(mPatient.getName() + "的状态信息");
        text_patient_status_patientName.setText(mPatient.getName());
        text_patient_status_diseaseName.setText(mPatient.getDiseaseNames() + "    " + mPatient.getPhase());
        text_patient_status_patientAge.setText("  " + mPatient.getGender() + "   " + DateUtils.getAge(mPatient.getBirthDate()));
    }

    /**
     * Order matters: initView must run before initData, which hides text_patientDetail, and
     * initData must run before initScreen, which reads mPatient.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_info);
        initView();
        initData();
        initScreen();
        registerEventBus();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CLOSE_ACTIVITY");
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
        // Undoes both registrations made in onCreate, so no event or broadcast reaches a finished
        // activity.
        unregisterReceiver(mReceiver);
    }

    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    // 收到关闭广播时结束activity
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Any component that sends the "ACTION_CLOSE_ACTIVITY" broadcast closes this screen.
            if (intent.getAction().equals("ACTION_CLOSE_ACTIVITY")) {
                UndisposedFollowupActivity.this.finish();
            }
        }
    };

    /**
     * Without a threadMode, EventBus delivers on the posting thread. The work is posted to the
     * main thread through handler, and results return through handler.
     */
    @Subscribe
    public void onEventMainThread(final FollowUpQuestionItemAnswer answer) {
        notifyListUpdate(answer);
    }

    /**
     * Needs followUpAdapter, which exists only after MSG_FIRST_DISPLAY_FOLLOWUP has been handled,
     * because the search runs over the adapter's secondary-question list.
     */
    private void notifyListUpdate(final FollowUpQuestionItemAnswer answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int questionId = answer.getAnswer().getQuestionId();
                List<SecondaryQuestion> list = followUpAdapter.getSecondaryQuestionList();
                for (int i = 0; i < list.size(); i++) {
                    SecondaryQuestion sques = list.get(i);
                    // Only an entry whose visibility actually changes triggers a redraw; an answer
                    // that repeats the current state sends no message.
                    if (sques.getQuestionId() == questionId && sques.isShow() != answer.isShow()) {
                        sques.setShow(answer.isShow());
                        sques.setClicked(true);
                        Message message = Message.obtain(handler);
                        message.what = MSG_UPDATE_SCREEN;
                        message.arg1 = answer.getCategoryIndex();
                        message.obj = list;
                        handler.sendMessage(message);
                        // Only the first matching entry is updated. The whole list goes in
                        // message.obj, and arg1 says which category changeList should refresh.
                        break;
                    }
                }
            }
        });
    }

    /**
     * Handles messages on the thread this activity was created on, so both adapter creation and
     * list changes touch RecyclerView from there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_SCREEN:
                    List<SecondaryQuestion> list = (List<SecondaryQuestion>) msg.obj;
                    followUpAdapter.changeList(list, msg.arg1);
                    break;
                case MSG_FIRST_DISPLAY_FOLLOWUP:
                    // Drops any further queued first-display messages so the adapter is built only
                    // once per pending batch.
                    handler.removeMessages(MSG_FIRST_DISPLAY_FOLLOWUP);
                    List<SecondaryQuestion> slist = new ArrayList<>();
                    List<SecondaryQuestion> secondaryList = (List<SecondaryQuestion>) msg.obj;
                    followUpAdapter = new FollowUpCategoryAdapter(context, patientDetail.getCategorys());
                    followUpAdapter.setSecondaryQuestionList(secondaryList);
                    recyclerView_followup.setAdapter(followUpAdapter);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Collects a SecondaryQuestion for every answer item that has follow-up ids, per category. Any
     * question whose id occurs in a same-category entry is hidden and raised one level. Ids are
     * matched as whole entries of the comma list.
     */
    private void initFollowUpData(List<FollowUpCategory> categorys) {
        // One entry per answer item that has follow-up ids. Entries for the same category can
        // later gain ids from deeper follow-ups.
        List<SecondaryQuestion> fslist = new ArrayList<>();
        for (int i = 0; i < categorys.size(); i++) {
            List<FollowUpQuestion> questions = categorys.get(i).getQuestions();
            String categoryId = categorys.get(i).getCategoryId();
            // Per-category collection of ids that are follow-ups of follow-ups. It always ends
            // with a trailing comma, which split ignores.
            String followQuestionIds = "";
            for (int j = 0; j < questions.size(); j++) {
                FollowUpQuestion question = questions.get(j);
                question.setCategoryId(categoryId);
                if (question.getItems() != null) {
                    //把所有下级问题找出来
                    for (int k = 0; k < question.getItems().size(); k++) {
                        String followIds = question.getItems().get(k).getFollowQuestionIds();
                        if (followIds != null && !followIds.isEmpty()) {
                            SecondaryQuestion sques = new SecondaryQuestion(categoryId, question.getQuestionId(), followIds);
                            fslist.add(sques);
                            // Scans all entries, including the one just added. If the current
                            // question is itself some entry's follow-up, its follow-up ids are
                            // appended to that entry and to followQuestionIds. Example: Q1 follows
                            // "2" and Q2 follows "3", so entry Q1 becomes "2,3" and
                            // followQuestionIds becomes "3,".
                            for (int l = 0; l < fslist.size(); l++) {
                                if (fslist.get(l).getCategoryId().equals(question.getCategoryId()) && containsId(fslist.get(l).getFollowQuestionIds(), "" + question.getQuestionId())) {
                                    followQuestionIds = followQuestionIds + sques.getFollowQuestionIds() + ",";
                                    fslist.get(l).setFollowQuestionIds(fslist.get(l).getFollowQuestionIds() + "," + sques.getFollowQuestionIds());
                                }
                            }
                        }
                    }
                }
                //检测该问题是否为二级问题
                for (int k = 0; k < fslist.size(); k++) {
                    // The level rises once for each matching entry. Continuing the example, Q2
                    // matches entry Q1 "2,3", so its level goes up by 1. Q3 matches "2,3" and "3",
                    // so it rises twice, is also in followQuestionIds, and ends at level 3 with
                    // topQuestionShow false.
                    if (fslist.get(k).getCategoryId().equals(question.getCategoryId()) && containsId(fslist.get(k).getFollowQuestionIds(), "" + question.getQuestionId())) {
                        categorys.get(i).getQuestions().get(j).setLevel(categorys.get(i).getQuestions().get(j).getLevel() + 1);
                        categorys.get(i).getQuestions().get(j).setShow(false);
                        if (containsId(followQuestionIds, "" + categorys.get(i).getQuestions().get(j).getQuestionId())) {
                            categorys.get(i).getQuestions().get(j).setLevel(3);
                            categorys.get(i).getQuestions().get(j).setTopQuestionShow(false);
                        }
                    }
                }
            }
        }
        // Publishes the marked categories through the static field that answerIsValid and the
        // adapter both read.
        FollowUpCategoryAdapter.list = categorys;
        /*
        更新界面
         */
        Message message = Message.obtain(handler, MSG_FIRST_DISPLAY_FOLLOWUP);
        message.what = MSG_FIRST_DISPLAY_FOLLOWUP;
        message.obj = fslist;
        handler.sendMessage(message);
    }

    /**
     * Splits on commas and trims each part, so only whole ids match. For example, containsId("2,
     * 13", "13") is true, while containsId("2,13", "1") is false.
     */
    public static boolean containsId(String ids, String id) {
        for (String s : ids.split(",")) {
            if (s.trim().equals(id)) {
                return true;
            }
        }
        return false;
    }
}
