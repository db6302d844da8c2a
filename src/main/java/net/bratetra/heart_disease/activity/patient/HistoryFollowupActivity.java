/*
 * Shows a finished follow-up for one patient: measurements, reported issues, question answers,
 * attachments and the evaluation with its doctor. onCreate binds the views and their layout
 * managers first. initData then requests the record by the patient's replyId. The success callback
 * copies the JSON into patientDetail and calls updateScreen, which fills the texts and creates the
 * list adapters from that object. The views must therefore be bound before the request is made.
 */
package net.bratetra.heart_disease.activity.patient;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.patient.adapter.AttachmentImageAdapter;
import net.bratetra.heart_disease.activity.patient.adapter.HistoryFollowupAnswerAdapter;
import net.bratetra.heart_disease.activity.patient.adapter.IssueAdapter;
import net.bratetra.heart_disease.model.Answer;
import net.bratetra.heart_disease.model.HistoryFollowUpQuestion;
import net.bratetra.heart_disease.model.HistoryFollowupDetail;
import net.bratetra.heart_disease.model.Issue;
import net.bratetra.heart_disease.model.PendingPatient;
import net.bratetra.heart_disease.model.QuestionAnswer;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.JsonUtils;

public class HistoryFollowupActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton homeBtn;
    private TextView title;

    private TextView text_height;
    private TextView text_weight;
    private TextView text_evaluate_summary;
    private TextView text_evaluate_content;
    private TextView text_evaluate_doctor;
    private RecyclerView recyclerView_feedback;
    private RecyclerView recyclerView_history_followup;
    private RecyclerView attachmentRecyclerView;
    private IssueAdapter issueAdapter;
    private HistoryFollowupAnswerAdapter historyFollowupAnswerAdapter;
    private AttachmentImageAdapter mAttachmentAdapter;

    private PendingPatient mPatient;
    private LinearLayout layout_attachment;

    /**
     * Filled only by the response callback, and updateScreen reads its data from nowhere else.
     */
    HistoryFollowupDetail patientDetail = new HistoryFollowupDetail();
    List<HistoryFollowUpQuestion> questions = new ArrayList<>();
    List<Answer> answersList = new ArrayList<>();
    private String titleString = "";


    private void initData() {

        titleString = getIntent().getStringExtra("title");
        // The "patient" extra is required; without it mPatient is null and building the URL on the
        // next line throws.
        mPatient = (PendingPatient) getIntent().getSerializableExtra("patient");
        String url = ApiUrl.getFollowupDisposed() + "?replyId=" + mPatient.getReplyId();
        new HttpUtil(this).get(url, new HttpUtil.HttpCallBack() {
            @Override
            public void success(JsonObject jsonObject) throws Exception {
                // A response without "questions" is ignored entirely, and the screen keeps its
                // layout defaults.
                if (jsonObject.has("questions")) {
                    //处理问题跟答案
                    patientDetail.setWeight(jsonObject.get("weight").getAsFloat());
                    patientDetail.setHeight(jsonObject.get("height").getAsFloat());
                    // Gson needs the anonymous TypeToken subclass to keep the element type,
                    // because a plain List class literal cannot carry it.
                    List<Issue> issueList = JsonUtils.toList(
                            jsonObject.getAsJsonArray("issues"), new TypeToken<List<Issue>>() {}.getType());
                    patientDetail.setIssueList(issueList);
                    List<QuestionAnswer> questions = JsonUtils.toList(jsonObject.getAsJsonArray("questions"),
                            new TypeToken<List<QuestionAnswer>>() {}.getType());
                    patientDetail.setQuestions(questions);
                    patientDetail.setEvaluation(jsonObject.get("evaluation").getAsString());
                    patientDetail.setDoctorName(jsonObject.get("doctorName").getAsString());
                    // path and suggestion are optional and are left unset on patientDetail when
                    // they are absent.
                    if (jsonObject.has("path")) {
                        patientDetail.setPath(jsonObject.get("path").getAsString());
                    }
                    if (jsonObject.has("suggestion")) {
                        patientDetail.setSuggestion(jsonObject.get("suggestion").getAsString());
                    }
                    updateScreen();
                }
            }
        });
    }

    private void initView() {
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        title = (TextView) findViewById(R.id.title);
        homeBtn.setOnClickListener(this);

        text_height = (TextView) findViewById(R.id.text_height);
        text_weight = (TextView) findViewById(R.id.text_weight);
        text_evaluate_content = (TextView) findViewById(R.id.text_evaluate_content);
        text_evaluate_doctor = (TextView) findViewById(R.id.text_evaluate_doctor);
        text_evaluate_summary = (TextView) findViewById(R.id.text_evaluate_summary);
        recyclerView_feedback = (RecyclerView) findViewById(R.id.recyclerView_feedback);
        recyclerView_feedback.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        attachmentRecyclerView = (RecyclerView) findViewById(R.id.attachmentRecyclerView);
        // Lays out three attachment thumbnails per row, scrolling vertically.
        GridLayoutManager attchmentGrid = new GridLayoutManager(this, 3, LinearLayoutManager.VERTICAL, false);
        attachmentRecyclerView.setLayoutManager(attchmentGrid);
        recyclerView_history_followup = (RecyclerView) findViewById(R.id.recyclerView_history_followup);
        recyclerView_history_followup.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        layout_attachment = (LinearLayout) findViewById(R.id.layout_attachment);

    }

    //更新屏幕
    private void updateScreen() {
        title.setText(titleString);
        // A float is concatenated with its decimal part, so a height of 78 shows as "78.0cm".
        text_height.setText(patientDetail.getHeight()+"cm");
        text_weight.setText(patientDetail.getWeight()+"kg");
        text_evaluate_summary.setText(patientDetail.getEvaluation());
        text_evaluate_content.setText("给予评价:" + patientDetail.getSuggestion());
        text_evaluate_doctor.setText("反馈医生:" + patientDetail.getDoctorName());
        // A null or empty path hides the whole attachment section; otherwise the adapter gets the
        // raw path string.
        if (patientDetail.getPath() != null && !patientDetail.getPath().isEmpty()) {
            mAttachmentAdapter = new AttachmentImageAdapter(context, patientDetail.getPath());
            attachmentRecyclerView.setAdapter(mAttachmentAdapter);
        }else {
            layout_attachment.setVisibility(View.GONE);
        }
        // Adapters are rebuilt from patientDetail on each call, so a repeated response replaces
        // the lists instead of adding to them.
        issueAdapter = new IssueAdapter(context, patientDetail.getIssueList());
        recyclerView_feedback.setAdapter(issueAdapter);
        historyFollowupAnswerAdapter = new HistoryFollowupAnswerAdapter(context, patientDetail.getQuestions());
        recyclerView_history_followup.setAdapter(historyFollowupAnswerAdapter);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.homeBtn:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_followup);
        initView();
        initData();
    }
}
