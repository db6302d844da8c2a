/*
 * Shows the signed-in doctor's questions or replies in a two-tab list, filling it from the local
 * question and answer DAOs and refreshing those tables from the server. onCreate and the tab
 * clicks first call refreshData to rebuild the adapter from the database, then call loadQuestions,
 * which requests a type on a background thread. parseQuestions stores the response through the
 * DAOs and posts to refreshHandler so the list is rebuilt on the main thread. On the first
 * non-empty response, typeSwitchHandler requests the other type once, so both tabs get synced.
 * isQuestionMode is shared by the adapter, the click handlers and the request code to choose which
 * view of the data is used.
 */
package com.ralvilin.doctor.activity.me.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.activity.discovery.model.Answer2;
import com.ralvilin.doctor.activity.discovery.model.Question2;
import com.ralvilin.doctor.activity.discovery.view.ExpertVideosActivity;
import com.ralvilin.doctor.activity.discovery.view.QuestionListActivity;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.TimeFormatter;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 我的问题界面
 *
 */
public class MyQuestionsActivity extends BaseActivity implements View.OnClickListener {

    private static Logger logger = LoggerFactory
            .getLogger(MyQuestionsActivity.class);

    /**
     * True while the questions tab is selected; read by getView, the item click handler,
     * refreshData and the request thread, and only changed by changeButtonStatus.
     */
    private boolean isQuestionMode = true;

    private Button questionsButton;

    private Button answersButton;

    private ListView listView;

    private QuestionAdapter adapter;

    /**
     * Remembered so refreshHandler can repeat the kind of refresh started by the last tab click or
     * by onCreate; an initiative refresh keeps the current tab instead of choosing one from the
     * stored data.
     */
    private boolean isInitiativeRefresh = false;

    /**
     * refreshData sets this to false before it rebuilds the list; onResume checks it to decide
     * whether to reload from the database.
     */
    private boolean isDataLoaded = true;

    /**
     * Lets the opposite-type request in parseQuestions fire only once per activity instance, on
     * the first response that carries a QandA array.
     */
    private boolean needsTypeSwitch = true;

    /**
     * Created on the main thread, so the message that parseQuestions sends from the network thread
     * runs refreshData there, where the adapter and ListView may be touched.
     */
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reuses the flag from the last refresh, so a server update after a tab click does not
            // switch tabs again.
            refreshData(isInitiativeRefresh);
        }
    };

    // 交换请求参数后重新请求数据
    private Handler typeSwitchHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The bundle holds the type opposite to the one just answered; loadQuestions starts a
            // new thread for it, so this handler only hands the request off.
            Bundle bundle = msg.getData();
            if (bundle != null) {
                loadQuestions(bundle.getString("type"));
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.ml_me_questions;
    }

    @Override
    // 释放内存
    protected void releaseResources() {
        // Drops view and profile references; adapter.clear empties the row list before the
        // reference goes, so the backing list is not kept alive by the adapter.
        questionsButton = null;
        answersButton = null;
        listView = null;
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        tipsText = null;
        goText = null;
        doctorProfile = null;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Both tab buttons share one path: restyle the tabs, rebuild from the database, scroll to the
     * top, then fetch fresh data for the newly selected type.
     */
    @Override
    public void onClick(View view) {

        boolean isRefreshList = false;
        switch (view.getId()) {
            case R.id.btnMyQuestions:
                changeButtonStatus(true);
                isRefreshList = true;
                break;

            case R.id.btnMyAnswers:
                changeButtonStatus(false);
                isRefreshList = true;
                break;

            // Opens the expert videos screen and closes this one; the link is only visible on the
            // questions tab, where changeButtonStatus shows it.
            case R.id.txtGO:
                logger.debug("Jump discovery.");
                startActivity(new Intent(this, ExpertVideosActivity.class));
                finish();
                break;

        }

        if (isRefreshList) {
            // Set before the refresh so that a later server-driven refresh via refreshHandler also
            // keeps the tab the user just picked.
            isInitiativeRefresh = true;
            refreshData(true);

            // 滚动列表到顶端
            try {
                // Any exception from the scroll is logged and does not stop the data load that
                // follows.
                listView.setSelection(0);
            } catch (Exception e) {
                logger.error("Exception", e);
            }

            // A null type makes the request thread read isQuestionMode, which changeButtonStatus
            // has already updated, so the tab just chosen is requested.
            loadQuestions(null);
        }
    }

    /**
     * Holds the rows shown in the list; row order is the order of add and addFirst calls made by
     * refreshData, which clears it first.
     */
    private final class QuestionAdapter extends BaseAdapter {

        private ArrayList<Question2> questions = new ArrayList<Question2>();
        private LayoutInflater inflater = getLayoutInflater();

        public Question2 getQuestion(int location) {
            return questions.get(location);
        }

        public void clear() {
            questions.clear();
        }

        public void add(Question2 question) {
            questions.add(question);
        }

        /**
         * Inserts at index 0, so rows added one after another this way appear in reverse order.
         */
        public void addFirst(Question2 question) {
            questions.add(0, question);
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Object getItem(int i) {
            return questions.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id, so ids are only stable until the next clear and reload.
            return i;
        }

        /**
         * Reuses the recycled row and its ViewHolder when one is passed in, and only inflates and
         * looks up the child views for a new row.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.ml_me_question_item, null);
                holder = new ViewHolder();
                holder.layout = (RelativeLayout) view.findViewById(R.id.rlItem);
                holder.questionText = (TextView) view
                        .findViewById(R.id.txtQuestion);
                holder.contentText = (TextView) view
                        .findViewById(R.id.txtContent);
                holder.infoText = (TextView) view.findViewById(R.id.txtInfo);
                holder.timeLengthText = (TextView) view
                        .findViewById(R.id.txtTimeLength);
                holder.voiceLayout = (LinearLayout) view
                        .findViewById(R.id.llVoiceLength);
                // The holder stored as the tag lets later calls skip the findViewById lookups for
                // this row.
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Question2 question = questions.get(i);
            holder.questionText.setText(question.getContent());

            List<Answer2> answers = question.getAnswers();

            // The questions tab shows only the question text and a count-plus-time line; the
            // replies tab also shows the first stored answer as text or as a voice bar.
            if (isQuestionMode) {

                holder.contentText.setText("");
                holder.contentText.setVisibility(View.GONE);
                holder.voiceLayout.setVisibility(View.GONE);

                // 我的提问
                int answerCount = question.getSubCount();
                // With 3 replies the line reads 3, the reply label, a middle dot, then the
                // relative creation time of the question; with 0 only the time is shown.
                if (answerCount > 0) {
                    holder.infoText.setText(answerCount + getString(R.string.txt_reply) + "·"
                            + TimeFormatter.formatRelativeDate(MyQuestionsActivity.this,
                            String.valueOf(question.getCreationTime())));
                } else {
                    holder.infoText.setText(TimeFormatter.formatRelativeDate(
                            MyQuestionsActivity.this, String.valueOf(question.getCreationTime())));
                }

            } else {
                // 我的回复
                if (answers.size() > 0) {
                    // Only the first answer of the group is shown; refreshData fills the answers
                    // of each row before it is added.
                    Answer2 answer = answers.get(0);
                    if ("TEXT".equals(answer.getMediaType())) {
                        holder.contentText.setText(answer.getContent());
                        holder.voiceLayout.setVisibility(View.GONE);
                        holder.contentText.setVisibility(View.VISIBLE);
                    } else if ("AUDIO".equals(answer.getMediaType())) {
                        holder.voiceLayout.setVisibility(View.VISIBLE);
                        holder.contentText.setVisibility(View.GONE);
                        // For audio answers the content holds the length in seconds, shown with a
                        // double-quote mark after it.
                        holder.timeLengthText.setText(answer.getContent() + "''");

                        ViewGroup.LayoutParams para = holder.voiceLayout
                                .getLayoutParams();

                        // 语音条宽度随时长增长
                        int temWidth = Integer.parseInt(answer.getContent());
                        // The bar width in dip grows in steps that meet at the edges, 70 at 5
                        // seconds, 120 at 10 and 170 at 20: for example 8 seconds gives 70 + 3*10
                        // = 100, 15 gives 120 + 5*5 = 145 and 30 gives 170 + 10*2 = 190.
                        if (temWidth <= 5) {
                            temWidth = 70;
                        } else if (temWidth > 5 && temWidth <= 10) {
                            temWidth = 70 + (temWidth - 5) * 10;
                        } else if (temWidth > 10 && temWidth <= 20) {
                            temWidth = 120 + (temWidth - 10) * 5;
                        } else if (temWidth > 20) {
                            temWidth = 170 + (temWidth - 20) * 2;
                        }
                        // Converts the dip width to pixels for the current screen density before
                        // it is set on the voice bar.
                        para.width = DensityUtils.dipToPx(
                                MyQuestionsActivity.this, temWidth);
                        holder.voiceLayout.setLayoutParams(para);
                    }

                    // The count comes from the question but the time comes from the first answer,
                    // so the replies tab shows when the reply was made.
                    int answerCount = question.getSubCount();
                    if (answerCount > 0) {
                        holder.infoText.setText(answerCount + getString(R.string.txt_reply) + "·"
                                + TimeFormatter.formatRelativeDate(MyQuestionsActivity.this,
                                String.valueOf(answer.getCreationTime())));
                    } else {
                        holder.infoText
                                .setText(TimeFormatter.formatRelativeDate(
                                        MyQuestionsActivity.this, String.valueOf(answer.getCreationTime())));
                    }
                }

            }
            return view;
        }

    }

    /**
     * Caches the child views of one row so getView does not search the layout again when a row is
     * recycled.
     */
    private static class ViewHolder {
        RelativeLayout layout;
        TextView questionText;
        TextView contentText;
        TextView infoText;
        LinearLayout voiceLayout;
        TextView timeLengthText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();

        super.setActionBarTitle(getString(R.string.title_my_question));

        questionsButton = (Button) findViewById(R.id.btnMyQuestions);
        questionsButton.setOnClickListener(this);

        answersButton = (Button) findViewById(R.id.btnMyAnswers);
        answersButton.setOnClickListener(this);

        adapter = new QuestionAdapter();

        listView = (ListView) findViewById(R.id.lstItem);
        listView.setAdapter(adapter);
        // The empty view is shown whenever the adapter has no rows; its tip text is set by
        // changeButtonStatus for the current tab.
        listView.setEmptyView(findViewById(R.id.me_question_list_view));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                logger.debug("Click position is {}.", position);

                // Passes the stored row ids to the question detail screen; in the replies tab the
                // current doctor's id is added, while the questions tab sends an empty string.
                Question2 question = adapter.getQuestion(position);
                if (question != null) {
                    logger.debug("Question id is {}.", question.getId());

                    Bundle data = new Bundle();
                    data.putString("rsid", question.getRsId());
                    data.putString("questionId", question.getId());
                    data.putString("questionPersonId", question.getDoctorAndHospitalId());
                    if (isQuestionMode) {
                        data.putString("doctorAndHospitalId", "");
                    } else {
                        data.putString("doctorAndHospitalId",
                                doctorProfile.getDoctorId());
                    }
                    data.putBoolean("isJumpVideo", true);

                    Intent intent = new Intent(MyQuestionsActivity.this,
                            QuestionListActivity.class);
                    intent.putExtra("data", data);
                    startActivity(intent);
                }
            }

        });

        tipsText = (TextView) findViewById(R.id.txtTips);

        goText = (TextView) findViewById(R.id.txtGO);
        goText.setOnClickListener(this);

        // The profile must be loaded before refreshData and the request, which both use its doctor
        // id.
        doctorProfile = SessionManager.getUserProfile(this);

        // The first load is not an initiative refresh, so refreshData picks the tab from whether
        // any questions are stored.
        isInitiativeRefresh = false;
        refreshData(false);

        // Starts the first server sync; the stored data shown above stays on screen until
        // refreshHandler rebuilds the list.
        loadQuestions(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads from the database when returning to the screen, keeping the current tab, since
        // the detail screen may have changed stored rows.
        if (!isDataLoaded) {
            refreshData(true);
        }
    }

    /**
     * Rebuilds the adapter from the local DAOs only; any exception is logged and leaves the list
     * in whatever state it reached.
     */
    private void refreshData(boolean initiative) {

        logger.debug("Refresh data.Initiative status is {}.", initiative);

        try {
            isDataLoaded = false;

            adapter.clear();

            // Stored questions for the current doctor; in an automatic refresh this list also
            // decides which tab opens.
            List<Question2> list = SessionManager.getDataManager().getQuestionDao()
                    .getQuestionsByDoctorAndHospitalId(doctorProfile.getDoctorId());

            if (!initiative) {
                logger.debug("Auto refresh data.Length is {}.", list.size());

                // With at least one stored question the questions tab is kept, otherwise the
                // replies tab is selected before the rows are built.
                if (list.size() > 0) {
                    changeButtonStatus(true);
                } else {
                    changeButtonStatus(false);
                }
            }

            if (isQuestionMode) {
                // 我的提问
                if (list.size() > 0) {
                    // Each question gets its stored answers attached so getView can read the reply
                    // data.
                    for (Question2 question2 : list) {
                        List<Answer2> answer2List = SessionManager.getDataManager().getAnswerDao()
                                .queryByQuestionId(question2.getId());
                        question2.setAnswers(answer2List);
                        adapter.add(question2);
                    }
                }
            } else {
                // 我的回复
                List<Answer2> answers = SessionManager.getDataManager().getAnswerDao()
                        .queryByDoctorAndHospitalId(doctorProfile.getDoctorId());
                // Groups this doctor's answers by question id; the linked map keeps the order in
                // which each question id first appears.
                Map<String, List<Answer2>> answerMap = new LinkedHashMap<String, List<Answer2>>();
                for (Answer2 answer2 : answers) {
                    if (answerMap.containsKey(answer2.getQuestionId())) {
                        answerMap.get(answer2.getQuestionId()).add(answer2);
                    } else {
                        List<Answer2> ansLst = new ArrayList<Answer2>();
                        ansLst.add(answer2);
                        answerMap.put(answer2.getQuestionId(), ansLst);
                    }
                }
                Set<String> keySet = answerMap.keySet();
                // Each grouped question id is looked up once; ids with no stored question are
                // skipped.
                for (String string : keySet) {
                    List<Question2> question2List = SessionManager.getDataManager().getQuestionDao()
                            .queryById(string);
                    if (question2List.size() > 0) {
                        Question2 questionSingle = question2List.get(0);
                        // A question is left out when its asker id equals the id on the first
                        // grouped answer; because addFirst is used, answers for questions A, B, A
                        // end up listed as B then A.
                        if (!questionSingle.getDoctorAndHospitalId()
                                .equals(answerMap.get(string).get(0).getDoctorAndHospitalId())) {
                            questionSingle.setAnswers(answerMap.get(string));
                            adapter.addFirst(questionSingle);
                        }
                    }
                }
            }
            // Called once after all rows are added, so the list redraws a single time per rebuild.
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            logger.error("Exception", e);
        }

    }

    private TextView tipsText;

    private TextView goText;

    private DoctorInfo doctorProfile;

    /**
     * Restyles the two tab buttons, sets the empty-list tip and shows or hides the go link; if the
     * requested tab is already selected nothing is changed.
     */
    private void changeButtonStatus(boolean isQuestion) {
        logger.debug("Change button status.Check question status is {}.",
                isQuestion);

        if (isQuestion == isQuestionMode) {
            return;
        }

        try {
            if (isQuestion) {
                questionsButton
                        .setBackgroundResource(R.drawable.tl_bl_ffffff_shape);
                questionsButton.setTextColor(0xff53affe);
                answersButton
                        .setBackgroundResource(R.drawable.tr_br_53affe_shape);
                answersButton.setTextColor(0xffffffff);

                tipsText.setText(getString(R.string.txt_not_questions));
                goText.setVisibility(View.VISIBLE);
            } else {
                answersButton
                        .setBackgroundResource(R.drawable.tr_br_ffffff_shape);
                answersButton.setTextColor(0xff53affe);
                questionsButton
                        .setBackgroundResource(R.drawable.tl_bl_53affe_shape);
                questionsButton.setTextColor(0xffffffff);
                tipsText.setText(getString(R.string.txt_not_reply_questions));
                goText.setVisibility(View.GONE);
            }

            // The mode is updated only after every view call has succeeded, so an exception leaves
            // the old mode in place.
            isQuestionMode = isQuestion;

        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Runs on the network thread: turns the QandA array into Question2 objects with their Answer2
     * lists, saves them, then posts a rebuild to the main thread; a null body or missing array
     * does nothing.
     */
    private void parseQuestions(JSONObject body, String type) {
        logger.debug("Parse data.");

        if (body != null) {

            List<Question2> questions = new ArrayList<Question2>();

            JSONArray jsonQandA = body.optJSONArray("QandA");
            if (jsonQandA != null) {

                // Cleared before posting, so the response to the opposite-type request cannot
                // start a third request.
                if (needsTypeSwitch) {
                    needsTypeSwitch = false;

                    // 交换请求参数，同步新数据
                    Bundle data = new Bundle();
                    // This flips the type that was actually sent with the request.
                    data.putString("type", "QUESTION".equals(type) ? "ANSWER"
                            : "QUESTION");
                    // The message goes to a main-thread handler, which starts that request on its
                    // own new thread.
                    Message msg = new Message();
                    msg.setData(data);
                    typeSwitchHandler.sendMessage(msg);
                }

                for (int i = 0; i < jsonQandA.length(); i++) {

                    JSONObject jsonQandASingle = jsonQandA.optJSONObject(i);
                    if (jsonQandASingle != null) {
                        JSONObject jsonQuestion = jsonQandASingle.optJSONObject("question");
                        JSONArray jsonAnswers = jsonQandASingle.optJSONArray("answers");

                        // A question object is added for every non-null entry, even when its
                        // question object is absent, in which case its fields stay unset.
                        Question2 question = new Question2();

                        if (jsonQuestion != null) {

                            JSONObject jsonDoctor = jsonQuestion.optJSONObject("doctor");
                            // The hospital object sits inside the doctor object of the question,
                            // and both supply fields of the stored row.
                            JSONObject jsonHospital = jsonDoctor.optJSONObject("hospital");

                            question.setId(jsonQuestion.optString("id"))
                                    .setContent(jsonQuestion.optString("content"))
                                    .setDoctorId(jsonDoctor.optString("id"))
                                    .setDoctorName(jsonDoctor.optString("name"))
                                    .setIconUrl(jsonDoctor.optString("iconurl"))
                                    .setInfo(jsonDoctor.optString("info"))
                                    .setTitle(jsonDoctor.optString("title"))
                                    .setHospitalId(jsonHospital.optString("id"))
                                    .setHospitalName(jsonHospital.optString("name"))
                                    .setDoctorAndHospitalId(jsonDoctor.optString("doctorAndHospitalId"))
                                    .setCreationTime(jsonQuestion.optLong("creationTime"))
                                    .setMediaType(jsonQuestion.optString("mediaType"))
                                    .setSubCount(jsonQuestion.optInt("subCount"));
                        }
                        // Each answer takes the question id parsed just above, which links it to
                        // its question in the answer table.
                        if (jsonAnswers != null) {

                            List<Answer2> answers = new ArrayList<Answer2>();

                            for (int j = 0; j < jsonAnswers.length(); j++) {
                                JSONObject jsonAnswer = jsonAnswers.optJSONObject(j);
                                if (jsonAnswer != null) {
                                    JSONObject jsonDoctor = jsonAnswer.optJSONObject("doctor");
                                    JSONObject jsonHospital = jsonDoctor.optJSONObject("hospital");

                                    Answer2 answer = new Answer2();
                                    answer.setId(jsonAnswer.optString("id"))
                                            .setQuestionId(question.getId())
                                            .setContent(jsonAnswer.optString("content"))
                                            .setDoctorId(jsonDoctor.optString("id"))
                                            .setDoctorName(jsonDoctor.optString("name"))
                                            .setIconUrl(jsonDoctor.optString("iconurl"))
                                            .setInfo(jsonDoctor.optString("info"))
                                            .setTitle(jsonDoctor.optString("title"))
                                            .setHospitalId(jsonHospital.optString("id"))
                                            .setHospitalName(jsonHospital.optString("name"))
                                            .setDoctorAndHospitalId(jsonDoctor.optString("doctorAndHospitalId"))
                                            .setCreationTime(jsonAnswer.optLong("creationTime"))
                                            .setMediaType(jsonAnswer.optString("mediaType"))
                                            .setMediaUrl(jsonAnswer.optString("mediaUrl"))
                                            .setSubCount(jsonAnswer.optInt("subCount"));
                                    answers.add(answer);
                                }
                            }
                            question.setAnswers(answers);
                        }

                        questions.add(question);
                    }
                }


                // Answers are saved before their question; each row is inserted if its id is new,
                // otherwise updated.
                for (Question2 question : questions) {
                    List<Answer2> answers = question.getAnswers();
                    if (answers != null) {
                        for (Answer2 answer : answers) {
                            List<Answer2> answerLst = SessionManager.getDataManager().getAnswerDao()
                                    .queryById(answer.getId());
                            if (answerLst.size() == 0) {
                                SessionManager.getDataManager()
                                        .getAnswerDao().insert(answer);
                            } else {
                                // Keeps the stored local status on update so the server copy does
                                // not overwrite that local-only field.
                                answer.setLocalStatus(answerLst.get(0).getLocalStatus());
                                SessionManager.getDataManager()
                                        .getAnswerDao().update(answer);
                            }
                        }
                    }

                    List<Question2> question2List = SessionManager.getDataManager().getQuestionDao()
                            .queryById(question.getId());
                    if (question2List.size() == 0) {
                        SessionManager.getDataManager().getQuestionDao().insert(question);
                    } else {
                        // Along with the local status, the stored rsId is carried over, since the
                        // item click handler sends it to the detail screen.
                        question.setLocalStatus(question2List.get(0).getLocalStatus());
                        question.setRsId(question2List.get(0).getRsId());
                        SessionManager.getDataManager().getQuestionDao().update(question);
                    }
                }
                // Asks the main thread to rebuild the list only after every row has been written.
                refreshHandler.sendEmptyMessage(0);
            }
        }

    }

    /**
     * Requests one type of question-and-answer data on a new thread; a null type means the type of
     * the tab selected when the thread runs.
     */
    private void loadQuestions(final String type) {

        logger.debug("Get questions information.");

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                String url = "https://api.example/app/resource/qanda/doctor-question";
                String method = "get";

                Map<String, String> data = new HashMap<String, String>();

                // A null type maps to QUESTION in the questions tab and ANSWER in the replies tab.
                if (type == null) {
                    String typeValue = "QUESTION";
                    if (!isQuestionMode) {
                        typeValue = "ANSWER";
                    }

                    data.put("type", typeValue);
                } else {
                    data.put("type", type);
                }

                // Blocks this background thread until the request returns; a null body skips
                // parsing.
                JSONObject body = HttpRequester.requestJson(
                        MyQuestionsActivity.this, method, url, data, messageHandler);
                if (body != null) {
                    try {
                        // getInt throws if the code field is missing, which the catch below logs;
                        // only code 0 leads to parsing.
                        int resultCode = body.getInt("code");

                        logger.debug("Get information result code is {}.",
                                resultCode);

                        if (resultCode == 0) {
                            // Passes the type that was sent, so parseQuestions can request the
                            // other one.
                            parseQuestions(body.optJSONObject("data"), data.get("type"));
                        }
                    } catch (Exception e) {
                        logger.error("Get information JSON error.", e);
                    }
                }
            }
        };

        // A new thread is started for each call, so overlapping calls can run at the same time.
        Thread thread = new Thread(runnable);
        thread.start();
    }

}
