/*
 * Lists patients due back tomorrow in a RecyclerView inside a pull-to-refresh layout. initView
 * sets up the title, back button, refresh styling and layout manager, and initData then fills
 * patientList with six fixed Patient records and binds them through PatientAdapter. A pull to
 * refresh only ends the spinner; the list itself is not reloaded.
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

public class VisitTomorrowActivity extends BaseActivity implements View.OnClickListener {

    private TextView title;
    private ImageButton homeBtn;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    private LinearLayoutManager linearLayoutManager;
    private PatientAdapter mPatientAdapter;

    /**
     * Filled only by initData and handed to PatientAdapter. It is not rebuilt on refresh.
     */
    private List<Patient> patientList = new ArrayList<>();

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.homeBtn) {
            finish();
        }
    }

    /**
     * Clears the refreshing state through post, so the indicator stops after the layout has
     * processed the pull. No patient data is fetched here.
     */
    private void getData() {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Must run before initData, because initData attaches the adapter to the recyclerView found
     * here.
     */
    private void initView() {
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);

        title = (TextView) findViewById(R.id.title);
        title.setText("明日复诊患者");

        homeBtn.setOnClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        //设置进度条的颜色主题
        swipeRefreshLayout.setColorSchemeResources(R.color.white);
        // White spinner on a blue background at large size; these are set together because each
        // covers a different part of the indicator.
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.blue);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
        // The layout manager has to be in place before initData sets the adapter, so rows can be
        // laid out.
        linearLayoutManager = new LinearLayoutManager(VisitTomorrowActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Each record gets name, gender, age, diagnosis, time since operation, weight, height and
     * attachment labels as display strings, in a fixed order.
     */
    private void initData() {
        Patient patient = new Patient();
        patient.setName("王小禾");
        patient.setGender("女");
        patient.setAge("一岁五个月");
        patient.setDiseaseType("室间隔缺损");
        patient.setOperationTime("术后六个月");
        patient.setWeight("23.1kg");
        patient.setHeight("78cm");
        patient.setAttachment("量表，照片");
        patientList.add(patient);

        patient = new Patient();
        patient.setName("陈悦悦");
        patient.setGender("女");
        patient.setAge("两岁五个月");
        patient.setDiseaseType("室间隔缺损");
        patient.setOperationTime("术后五个月");
        patient.setWeight("13.1kg");
        patient.setHeight("56cm");
        patient.setAttachment("量表");
        patientList.add(patient);

        patient = new Patient();
        patient.setName("赵明远");
        patient.setGender("男");
        patient.setAge("三岁五个月");
        patient.setDiseaseType("室间隔");
        patient.setOperationTime("术后四个月");
        patient.setWeight("33.1kg");
        patient.setHeight("96cm");
        patient.setAttachment("量表");
        patientList.add(patient);

        patient = new Patient();
        patient.setName("黄蓉");
        patient.setGender("女");
        patient.setAge("五岁五个月");
        patient.setDiseaseType("室间隔");
        patient.setOperationTime("术后三个月");
        patient.setWeight("19.1kg");
        patient.setHeight("75cm");
        patient.setAttachment("量表，照片");
        patientList.add(patient);

        patient = new Patient();
        patient.setName("霍青桐");
        patient.setGender("女");
        patient.setAge("一岁八个月");
        patient.setDiseaseType("室间隔");
        patient.setOperationTime("术后七个月");
        patient.setWeight("30.1kg");
        patient.setHeight("98cm");
        patient.setAttachment("量表，照片");
        patientList.add(patient);

        patient = new Patient();
        patient.setName("狄仁杰");
        patient.setGender("男");
        patient.setAge("九岁八个月");
        patient.setDiseaseType("室间隔");
        patient.setOperationTime("术后一年个月");
        patient.setWeight("41.6kg");
        patient.setHeight("123cm");
        patient.setAttachment("量表");
        patientList.add(patient);

        // The adapter is created once with the filled list; any later change to patientList would
        // need the adapter to be notified.
        mPatientAdapter = new PatientAdapter(VisitTomorrowActivity.this, patientList);
        recyclerView.setAdapter(mPatientAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_tomorrow);
        initView();
        initData();
    }
}
