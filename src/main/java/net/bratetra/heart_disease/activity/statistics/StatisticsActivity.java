/*
 * Fetches a summary of patient statistics each time the screen resumes and shows totals plus three
 * bar lists. Two tabs switch between this hospital's list and the lists from other hospitals.
 * initView looks up views and sets layout managers once in onCreate. initData requests
 * ApiUrl.getSummary() through HttpUtil and, when the response has a total, parses it into a
 * Summary and calls updateScreen. updateScreen writes the numbers, rebuilds all three adapters and
 * sets the empty-data labels. onClick flips myHospitalSelected, and toggleDisplayHospitalData then
 * recolors the tabs and shows one of the two layouts.
 */
package net.bratetra.heart_disease.activity.statistics;

import android.os.Bundle;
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
import net.bratetra.heart_disease.model.PatientNumber;
import net.bratetra.heart_disease.model.Summary;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.JsonUtils;

/**
 * 统计信息
 */
public class StatisticsActivity extends BaseActivity implements View.OnClickListener {

    private TextView title;
    private ImageButton homeBtn;
    // 总入组人数
    private TextView text_allCountry;
    // 本区域入组人数
    private TextView text_enterGroupNumber;
    // 本区域管控人数
    private TextView text_controlledPatientNumber;
    //  失访人数
    private TextView text_loseVisitNumber;
    //  失访率
    private TextView text_loseVisitRateNumber;

    // 自己医院的统计信息
    private RecyclerView recyclerView_patient_number_my_hospital;
    // 其他医院的统计信息
    private RecyclerView recyclerView_patient_number_other_hospital;
    // 转到本区域的统计信息
    private RecyclerView recyclerView_patient_number_in_group;
    /**
     * All three are rebuilt in updateScreen on every successful load, so each adapter's bar
     * maximum matches the latest data.
     */
    private PatientNumberAdapter myHospitalAdapter;
    private PatientNumberAdapter otherHospitalAdapter;
    private PatientNumberAdapter enterGroupAdapter;
    // 本医院是否无数据的显示数据
    private TextView text_my_hospital_noDate;
    // 外区域转入本区域没有数据
    private TextView text_other_hospital_enterGroupNoDate;
    // 外区域的患者未分区没有数据
    private TextView text_other_hospital_noDate;
    /**
     * These start empty and are replaced by the Summary's lists in updateScreen, so switching tabs
     * before the first response shows the no-data labels.
     */
    private List<PatientNumber> myHospitalList = new ArrayList<>();
    private List<PatientNumber> enterGroupList = new ArrayList<>();
    private List<PatientNumber> otherHospitalList = new ArrayList<>();
    /**
     * Holds the latest parsed response and is replaced on each successful load.
     */
    private Summary summaryData;
    private TextView text_owner_hospital;
    private TextView text_other_hospital;
    /**
     * Starts true, so tapping the own-hospital tab does nothing until the other tab has been
     * chosen once.
     */
    private boolean myHospitalSelected = true;
    private LinearLayout layout_my_hospital;
    private LinearLayout layout_other_hospital;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        initView();
    }

    /**
     * Loading here rather than in onCreate refreshes the statistics every time the user returns to
     * this screen, at the cost of one request per resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    //初始化数据
    private void initData() {
        HttpUtil int_http = new HttpUtil(this);
        int_http.get(ApiUrl.getSummary(), new HttpUtil.HttpCallBack() {
            @Override
            public void success(JsonObject response) throws Exception {
                // A response without total is ignored, and the screen keeps its previous values.
                // The other keys are read without has() checks, so a missing one makes get()
                // return null and the call throws out of success().
                if (response.has("total")) {
                    summaryData = new Summary();
                    summaryData.setTotal(response.get("total").getAsInt());

                    // Gson needs the TypeToken subclass to keep the generic List<PatientNumber>
                    // type, which a plain class literal would lose.
                    List<PatientNumber> outerInputList = JsonUtils.toList(response.get("outerInput").getAsJsonArray(), new TypeToken<List<PatientNumber>>() {
                    }.getType());
                    summaryData.setOuterInput(outerInputList);

                    List<PatientNumber> outerDisposalList = JsonUtils.toList(response.get("outerDisposal").getAsJsonArray(), new TypeToken<List<PatientNumber>>() {
                    }.getType());
                    summaryData.setOuterDisposal(outerDisposalList);

                    // In updateScreen, nativeInput fills the entered-group text, nativeDisposal
                    // the controlled text, nativeRetain the lost-visit text and nativeRetainRate
                    // the loss-rate text.
                    summaryData.setNativeInput(response.get("nativeInput").getAsInt());
                    summaryData.setNativeRetain(response.get("nativeRetain").getAsInt());
                    summaryData.setNativeDisposal(response.get("nativeDisposal").getAsInt());
                    summaryData.setNativeRetainRate(response.get("nativeRetainRate").getAsFloat());

                    List<PatientNumber> nativeDisposalDetailList = JsonUtils.toList(response.get("nativeDisposalDetail").getAsJsonArray(), new TypeToken<List<PatientNumber>>() {
                    }.getType());
                    summaryData.setNativeDisposalDetail(nativeDisposalDetailList);

                    // updateScreen changes views, which Android allows only on the main thread, so
                    // this callback has to arrive there.
                    updateScreen();
                }
            }
        });
    }

    /**
     * Called once from onCreate before any data arrives. Every RecyclerView gets a vertical
     * LinearLayoutManager here, so updateScreen only has to attach adapters.
     */
    private void initView() {
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        title = (TextView) findViewById(R.id.title);
        title.setText("统计概览");
        homeBtn.setOnClickListener(this);

        text_my_hospital_noDate = (TextView) findViewById(R.id.text_my_hospital_noDate);
        text_other_hospital_noDate = (TextView) findViewById(R.id.text_other_hospital_noDate);
        text_other_hospital_enterGroupNoDate = (TextView) findViewById(R.id.text_other_hospital_enterGroupNoDate);
        text_owner_hospital = (TextView) findViewById(R.id.text_owner_hospital);
        text_other_hospital = (TextView) findViewById(R.id.text_other_hospital);
        text_owner_hospital.setOnClickListener(this);
        text_other_hospital.setOnClickListener(this);

        layout_my_hospital = (LinearLayout) findViewById(R.id.layout_my_hospital);
        layout_other_hospital = (LinearLayout) findViewById(R.id.layout_other_hospital);

        text_allCountry = (TextView) findViewById(R.id.text_allCountry);
        text_enterGroupNumber = (TextView) findViewById(R.id.text_enterGroupNumber);
        text_controlledPatientNumber = (TextView) findViewById(R.id.text_controlledPatientNumber);
        text_loseVisitNumber = (TextView) findViewById(R.id.text_loseVisitNumber);
        text_loseVisitRateNumber = (TextView) findViewById(R.id.text_loseVisitRateNumber);
        recyclerView_patient_number_my_hospital = (RecyclerView) findViewById(R.id.recyclerView_patient_number_my_hospital);
        recyclerView_patient_number_my_hospital.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView_patient_number_other_hospital = (RecyclerView) findViewById(R.id.recyclerView_patient_number_other_hospital);
        recyclerView_patient_number_other_hospital.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView_patient_number_in_group = (RecyclerView) findViewById(R.id.recyclerView_patient_number_in_group);
        recyclerView_patient_number_in_group.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    // 切换本院和和他院的数据显示
    private void toggleDisplayHospitalData() {
        if (myHospitalSelected) {
            text_owner_hospital.setTextColor(getResources().getColor(R.color.white));
            text_owner_hospital.setBackgroundColor(getResources().getColor(R.color.blue));
            text_other_hospital.setTextColor(getResources().getColor(R.color.blue));
            text_other_hospital.setBackgroundColor(getResources().getColor(R.color.white));
            layout_my_hospital.setVisibility(View.VISIBLE);
            layout_other_hospital.setVisibility(View.GONE);
        } else {
            text_owner_hospital.setTextColor(getResources().getColor(R.color.blue));
            text_owner_hospital.setBackgroundColor(getResources().getColor(R.color.white));
            text_other_hospital.setTextColor(getResources().getColor(R.color.white));
            text_other_hospital.setBackgroundColor(getResources().getColor(R.color.blue));
            layout_my_hospital.setVisibility(View.GONE);
            layout_other_hospital.setVisibility(View.VISIBLE);
            // This repeats the empty-data visibility that updateScreen sets, so the other-hospital
            // layout is right even before any data has loaded.
            if (enterGroupList == null || enterGroupList.size() == 0) {
                text_other_hospital_enterGroupNoDate.setVisibility(View.VISIBLE);
                recyclerView_patient_number_in_group.setVisibility(View.GONE);
            } else {
                text_other_hospital_enterGroupNoDate.setVisibility(View.GONE);
                recyclerView_patient_number_in_group.setVisibility(View.VISIBLE);
            }

            // For this list only the label is toggled; its RecyclerView stays visible and simply
            // shows no rows.
            if (otherHospitalList == null || otherHospitalList.size() == 0) {
                text_other_hospital_noDate.setVisibility(View.VISIBLE);
            } else {
                text_other_hospital_noDate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after each successful parse and rewrites every figure and list from summaryData, so
     * nothing from an earlier load remains.
     */
    private void updateScreen() {
        text_allCountry.setText(summaryData.getTotal() + "");
        text_enterGroupNumber.setText(summaryData.getNativeInput() + "");
        text_controlledPatientNumber.setText(summaryData.getNativeDisposal() + "");
        text_loseVisitNumber.setText(summaryData.getNativeRetain() + "");
        // The rate float is shown as Java prints it, so 0.125 appears as 0.125, with no rounding
        // or percent sign.
        text_loseVisitRateNumber.setText(summaryData.getNativeRetainRate() + "");

        // nativeDisposalDetail fills the own-hospital list, outerInput the transferred-in list and
        // outerDisposal the other-hospital list.
        myHospitalList = summaryData.getNativeDisposalDetail();
        enterGroupList = summaryData.getOuterInput();
        otherHospitalList = summaryData.getOuterDisposal();

        // Creating new adapters instead of updating the old ones makes each one rescan its list
        // for the maximum bar value.
        myHospitalAdapter = new PatientNumberAdapter(this, myHospitalList);
        recyclerView_patient_number_my_hospital.setAdapter(myHospitalAdapter);

        enterGroupAdapter = new PatientNumberAdapter(this, enterGroupList);
        recyclerView_patient_number_in_group.setAdapter(enterGroupAdapter);

        otherHospitalAdapter = new PatientNumberAdapter(context, otherHospitalList);
        recyclerView_patient_number_other_hospital.setAdapter(otherHospitalAdapter);

        // As with the other-hospital list, only the label changes here and the RecyclerView is
        // left visible.
        if (myHospitalList == null || myHospitalList.size() == 0) {
            text_my_hospital_noDate.setVisibility(View.VISIBLE);
        } else {
            text_my_hospital_noDate.setVisibility(View.GONE);
        }

        if (enterGroupList == null || enterGroupList.size() == 0) {
            text_other_hospital_enterGroupNoDate.setVisibility(View.VISIBLE);
            recyclerView_patient_number_in_group.setVisibility(View.GONE);
        } else {
            text_other_hospital_enterGroupNoDate.setVisibility(View.GONE);
            recyclerView_patient_number_in_group.setVisibility(View.VISIBLE);
        }

        if (otherHospitalList == null || otherHospitalList.size() == 0) {
            text_other_hospital_noDate.setVisibility(View.VISIBLE);
        } else {
            text_other_hospital_noDate.setVisibility(View.GONE);
        }
    }

    /**
     * Taps on the tab that is already active are ignored, so toggleDisplayHospitalData runs only
     * when the selection really changes.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.homeBtn) {
            // The home button only finishes this activity and starts no other screen.
            finish();
        } else if (view.getId() == R.id.text_owner_hospital) { // 本院
            if (!myHospitalSelected) {
                myHospitalSelected = true;
                toggleDisplayHospitalData();
            }
        } else if (view.getId() == R.id.text_other_hospital) { // 他院
            if (myHospitalSelected) {
                myHospitalSelected = false;
                toggleDisplayHospitalData();
            }
        }
    }
}
