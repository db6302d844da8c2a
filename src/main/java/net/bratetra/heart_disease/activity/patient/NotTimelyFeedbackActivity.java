/*
 * Shows a titled list of patients who have not given timely feedback, with pull-to-refresh.
 * initView binds the title, the two remind buttons, the refresh layout and a vertical list.
 * initData then builds six Patient records in code and hands them to a PatientAdapter. A refresh
 * gesture calls getData, which only ends the spinner, so the list keeps the same six entries.
 */
package net.bratetra.heart_disease.activity.patient;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.patient.adapter.PatientAdapter;
import net.bratetra.heart_disease.model.Patient;

public class NotTimelyFeedbackActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton homeBtn;
    private TextView title;
    private TextView text_remindFeedback;
    private TextView text_remindFollowUp;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Owned by this activity and passed to the adapter; all entries are added before the adapter
     * is created.
     */
    private  List<Patient> patientList = new ArrayList<>();
    private PatientAdapter mPatientAdapter;
    /**
     * 下拉刷新回调，结束刷新状态
     */
    private void getData() {
        // post queues the change on the view's message queue, so it runs on the UI thread after
        // the current refresh callback returns rather than inside it.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
    private void initData(){
        // Every field is stored as display text with its unit already attached, such as weight
        // "23.1kg" and height "78cm", not as a number.
        Patient patient = new Patient();
        patient.setName("张小明");
        patient.setGender("女");
        patient.setAge("一岁五个月");
        patient.setDiseaseType("室间隔缺损");
        patient.setOperationTime("术后六个月");
        patient.setWeight("23.1kg");
        patient.setHeight("78cm");
        patient.setAttachment("量表，照片");
        patientList.add(patient);
        Patient patient1 = new Patient();
        patient1.setName("王小红");
        patient1.setGender("女");
        patient1.setAge("两岁五个月");
        patient1.setDiseaseType("室间隔缺损");
        patient1.setOperationTime("术后五个月");
        patient1.setWeight("13.1kg");
        patient1.setHeight("56cm");
        patient1.setAttachment("量表");
        patientList.add(patient1);
        Patient patient2 = new Patient();
        patient2.setName("赵小刚");
        patient2.setGender("男");
        patient2.setAge("三岁五个月");
        patient2.setDiseaseType("室间隔");
        patient2.setOperationTime("术后四个月");
        patient2.setWeight("33.1kg");
        patient2.setHeight("96cm");
        patient2.setAttachment("量表");
        patientList.add(patient2);
        Patient patient3 = new Patient();
        patient3.setName("黄蓉");
        patient3.setGender("女");
        patient3.setAge("五岁五个月");
        patient3.setDiseaseType("室间隔");
        patient3.setOperationTime("术后三个月");
        patient3.setWeight("19.1kg");
        patient3.setHeight("75cm");
        patient3.setAttachment("量表，照片");
        patientList.add(patient3);
        Patient patient4 = new Patient();
        patient4.setName("霍青桐");
        patient4.setGender("女");
        patient4.setAge("一岁八个月");
        patient4.setDiseaseType("室间隔");
        patient4.setOperationTime("术后七个月");
        patient4.setWeight("30.1kg");
        patient4.setHeight("98cm");
        patient4.setAttachment("量表，照片");
        patientList.add(patient4);
        Patient patient5 = new Patient();
        patient5.setName("狄仁杰");
        patient5.setGender("男");
        patient5.setAge("九岁八个月");
        patient5.setDiseaseType("室间隔");
        patient5.setOperationTime("术后一年个月");
        patient5.setWeight("41.6kg");
        patient5.setHeight("123cm");
        patient5.setAttachment("量表");
        patientList.add(patient5);
        // Needs recyclerView and its layout manager from initView.
        mPatientAdapter = new PatientAdapter(this, patientList);
        recyclerView.setAdapter(mPatientAdapter);
    }
    private void initView() {
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        title = (TextView) findViewById(R.id.title);
        title.setText("未及时反馈患者");
        homeBtn.setOnClickListener(this);
        text_remindFeedback = (TextView) findViewById(R.id.text_remindFeedback);
        text_remindFeedback.setOnClickListener(this);
        text_remindFollowUp = (TextView) findViewById(R.id.text_remindFollowUp);
        text_remindFollowUp.setOnClickListener(this);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Draws a white progress arrow on a blue circle.
        swipeRefreshLayout.setColorSchemeResources(R.color.white);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.blue);
        // 大小
        swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        // Pulling down calls getData, which clears the refreshing state without reloading
        // patientList.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_timely_feedback);
        // Order matters here: initData sets the adapter on recyclerView, which stays null until
        // initView has run.
        initView();
        initData();
    }
}
