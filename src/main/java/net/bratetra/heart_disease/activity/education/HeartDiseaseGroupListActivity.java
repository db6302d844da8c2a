/*
 * Lists the patient-education groups whose num is positive. onCreate wires the views in initView
 * and then runs initData. initData saves the doctor name from the intent, may point the static
 * service URL at SERVICE_IP, and then either logs in through LoginUtils or fetches at once.
 * getData requests the education list, updateGroupList keeps the groups with a positive num, and
 * updateScreen builds a fresh GroupAdapter over them. onResume repeats the fetch once the views
 * are prepared.
 */
package net.bratetra.heart_disease.activity.education;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.activity.education.adapter.GroupAdapter;
import net.bratetra.heart_disease.model.Group;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.JsonUtils;
import net.bratetra.heart_disease.utils.LoginUtils;
import net.bratetra.heart_disease.utils.SharedApiUrl;
import net.bratetra.heart_disease.utils.Utils;

/**
 * 冠心病教育列表
 */

public class HeartDiseaseGroupListActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton homeBtn;
    private TextView title;

    private RecyclerView recyclerView_education;
    private GroupAdapter groupAdapter;

    private TextView text_subject;
    /**
     * Groups shown in the list, rebuilt as a new list on every load; null until the first usable
     * response arrives.
     */
    private List<Group> groupStatusList;
    /**
     * Subject text from the last response, shown in the header and passed to the adapter.
     */
    private String subject = "";

    private boolean visible;
    private boolean prepared;

    /**
     * Session id from the intent; it is compared with the stored uuid to decide whether to log in
     * again.
     */
    private String sessionId = "";
    /**
     * Stays true when the intent has no testService extra, which leaves
     * SharedApiUrl.SERVICE_APP_URL unchanged.
     */
    private boolean testService = true;

    private String doctorName = "";

    private LinearLayout dialog_home;
    private LinearLayout layout_pretreatment, layout_search_patients, layout_statistics, layout_uploadPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept so initView can look up child views on it; it is the same tree
        // that setContentView installs.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_heart_disease_group_list, null);
        setContentView(view);

        initView(view);
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // prepared is set at the end of initView, so this also runs on the first resume and starts
        // a second fetch right after the one begun from initData.
        if (prepared) {
            updateList();
        }
    }

    private void updateList() {
        getData();
    }

    private void initView(View view) {
        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        title = (TextView) findViewById(R.id.title);
        title.setText("患者教育");
        homeBtn.setOnClickListener(this);

        text_subject = (TextView) view.findViewById(R.id.text_subject);
        recyclerView_education = (RecyclerView) view.findViewById(R.id.recyclerView_education);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView_education.setLayoutManager(layoutManager);

        layout_pretreatment = (LinearLayout) view.findViewById(R.id.layout_pretreatment);
        layout_pretreatment.setOnClickListener(this);
        layout_search_patients = (LinearLayout) view.findViewById(R.id.layout_search_patients);
        layout_search_patients.setOnClickListener(this);
        layout_statistics = (LinearLayout) view.findViewById(R.id.layout_statistics);
        layout_statistics.setOnClickListener(this);

        // The statistics entry is hidden unless Utils.isDirector reports this user as a director.
        if(!Utils.isDirector(this)) {
            layout_statistics.setVisibility(View.GONE);
        }
        layout_uploadPhoto = (LinearLayout) view.findViewById(R.id.layout_uploadPhoto);
        layout_uploadPhoto.setOnClickListener(this);
        dialog_home = (LinearLayout) view.findViewById(R.id.dialog_home);
        dialog_home.setOnClickListener(this);

        prepared = true;
    }

    private void initData() {
        Intent intent = getIntent();
        doctorName = intent.getStringExtra("doctorName");
        // The doctor name is saved under chronic_doctor_name so the conversation screen can read
        // it back; commit writes it before the method goes on.
        SharedPreferences preferences = context.getSharedPreferences("user_info", MODE_PRIVATE);
        preferences.edit().putString("chronic_doctor_name", doctorName).commit();

        SharedPreferences pref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String uuid = pref.getString("uuid", "");

        sessionId = intent.getStringExtra("sessionId");
        testService = intent.getBooleanExtra("testService", true);
        // SERVICE_APP_URL is a static field, so this switch holds for every later request in the
        // process and is not undone here.
        if (!testService) {
            SharedApiUrl.SERVICE_APP_URL = SharedApiUrl.SERVICE_IP;
        }

        // A fresh login happens when there is no session token yet or the stored uuid differs from
        // the sessionId passed in. A missing sessionId extra is null, so equals fails and the
        // screen also logs in.
        if (HttpUtil.sessionTokenValue.isEmpty() || !uuid.equals(sessionId)) {
            Log.d("HeartDiseaseGroupList", "login");
            login();
        } else {
            getData();
        }
    }


    private void login() {
        LoginUtils loginUtils = new LoginUtils(context, sessionId, new LoginUtils.LoginCallBack() {
            @Override
            public void onSuccess() {
                getData();
            }

            @Override
            public void onFailure(int msg) {
                // Only failure code 200 is shown to the user, as a toast saying the education
                // feature is not open; other codes give no message.
                if (msg == 200) {
                    Toast.makeText(context, "您还没开放患者教育功能", Toast.LENGTH_SHORT).show();
                }
            }
        });

        loginUtils.uuidLogin(false);
    }


    private void getData() {
      Log.d("HeartDiseaseGroupList","getData");
        HttpUtil httpUtil = new HttpUtil(this);
        httpUtil.get(SharedApiUrl.getEducationList(), new HttpUtil.HttpCallBack() {
            @Override
            public void success(JsonObject jsonObject) throws Exception {
              Log.d("HeartDiseaseGroupList","jsonObject:"+jsonObject);
                // A response without subject leaves the screen as it was; when subject is present,
                // groups is read as a JSON array.
                if (jsonObject.has("subject")) {
                    subject = jsonObject.get("subject").getAsString();
                    List<Group> list = JsonUtils.toList(jsonObject.get("groups").getAsJsonArray(), new TypeToken<List<Group>>() {
                    }.getType());
                    updateGroupList(list);
                }
            }
        });
    }

    private void updateGroupList(List<Group> list) {
        // A null list from JsonUtils keeps the previous list on screen.
        if (list != null) {
            List<Group> statusList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                Group group = list.get(i);
                // Groups with num zero or below are dropped; for nums 3, 0 and 1 the first and
                // third groups are kept.
                if (group.getNum() > 0) {
                    statusList.add(group);
                }
            }
            groupStatusList = new ArrayList<>(statusList);
            updateScreen();
        }
    }

    private void updateScreen() {
        text_subject.setText(subject);
        // A new adapter and a new layout manager replace the previous ones on every load, rather
        // than notifying the old adapter.
        groupAdapter = new GroupAdapter(this, groupStatusList, subject);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView_education.setLayoutManager(layoutManager);
        recyclerView_education.setAdapter(groupAdapter);
    }

    @Override
    public void onClick(View v) {
        // The home button closes this screen.
        if (v.getId() == R.id.homeBtn) {
            finish();
        }
    }

}
