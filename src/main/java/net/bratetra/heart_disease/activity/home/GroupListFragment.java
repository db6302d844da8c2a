/*
 * Home tab for patient education: it fetches a subject and a list of groups, shows the subject as
 * a heading, and lists the groups through a GroupAdapter. It also holds the same pop-up menu as
 * the other home tab, linking to pretreatment, patient search, statistics and photo capture.
 * initData sends the GET, and its callback stores subject and groupStatusList in fields that
 * updateScreen then reads. getData stops the swipe spinner and calls initData. Swipe-to-refresh,
 * onResume and onHiddenChanged all trigger it, but the last two only after initView has set
 * prepared.
 */
package net.bratetra.heart_disease.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.capture.CaptureActivity;
import net.bratetra.heart_disease.activity.education.adapter.GroupAdapter;
import net.bratetra.heart_disease.activity.patient.SearchPatientActivity;
import net.bratetra.heart_disease.activity.pretreatment.PretreatmentActivity;
import net.bratetra.heart_disease.activity.statistics.StatisticsActivity;
import net.bratetra.heart_disease.model.Group;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.JsonUtils;
import net.bratetra.heart_disease.utils.Utils;

public class GroupListFragment extends Fragment implements View.OnClickListener{
    private ImageButton button_homeMenu, homeBtn;
    private TextView text_subject, title;
    private RecyclerView recyclerView_education;
    private GroupAdapter groupAdapter;
    private SwipeRefreshLayout swipeRefreshLayout_education;
    private LinearLayout layout_pretreatment, layout_uploadPhoto, dialog_home, layout_statistics, layout_search_patients;
    private List<Group> groupStatusList;
    /**
     * Starts as an empty string and is overwritten by every response that has a "subject" key,
     * even when the group list in that response is empty.
     */
    private String subject = "";
    private boolean prepared;
    private boolean visible;

    private void getData() {
        // The spinner is turned off by a task queued on the view, before the request is sent, so
        // it does not stay visible while the request runs.
        swipeRefreshLayout_education.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout_education.setRefreshing(false);
            }
        });

        initData();
    }

    private void initData() {
        HttpUtil httpUtil = new HttpUtil(getContext());
        httpUtil.get(ApiUrl.getEducationList(),
                new HttpUtil.HttpCallBack() {
                    @Override
                    public void success(JsonObject jsonObject) throws Exception {
                        // A response without a "subject" key is ignored completely, even if it has
                        // groups.
                        if (jsonObject.has("subject")) {
                            subject = jsonObject.get("subject").getAsString();
                            groupStatusList = JsonUtils.toList(
                                    jsonObject.get("groups").getAsJsonArray(),
                                    new TypeToken<List<Group>>() {
                                    }.getType());
                            // An empty or null group list leaves the previous heading and adapter
                            // on screen. The subject field has still been updated at this point.
                            if (groupStatusList != null && groupStatusList.size() > 0) {
                                updateScreen();
                            }
                        }
                    }
                });
    }

    private void initView(View view) {
        title = (TextView) view.findViewById(R.id.title);
        title.setText("患者教育");

        text_subject = (TextView) view.findViewById(R.id.text_subject);

        button_homeMenu = (ImageButton) view.findViewById(R.id.button_homeMenu);
        button_homeMenu.setOnClickListener(this);

        swipeRefreshLayout_education = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_education);
        recyclerView_education = (RecyclerView) view.findViewById(R.id.recyclerView_education);
        swipeRefreshLayout_education.setColorSchemeResources(R.color.white);
        swipeRefreshLayout_education.setProgressBackgroundColorSchemeResource(R.color.blue);
        swipeRefreshLayout_education.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefreshLayout_education
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getData();
                    }
                });
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView_education.setLayoutManager(mLayoutManager);

        layout_pretreatment = (LinearLayout) view.findViewById(R.id.layout_pretreatment);
        layout_pretreatment.setOnClickListener(this);
        layout_search_patients = (LinearLayout) view.findViewById(R.id.layout_search_patients);
        layout_search_patients.setOnClickListener(this);
        layout_statistics = (LinearLayout) view.findViewById(R.id.layout_statistics);
        layout_statistics.setOnClickListener(this);
        if (!Utils.isDirector(getContext()))
            layout_statistics.setVisibility(View.GONE);
        layout_uploadPhoto = (LinearLayout) view.findViewById(R.id.layout_uploadPhoto);
        layout_uploadPhoto.setOnClickListener(this);
        dialog_home = (LinearLayout) view.findViewById(R.id.dialog_home);
        dialog_home.setOnClickListener(this);

        // The refreshes in onResume and onHiddenChanged check this flag, so it must be set only
        // after every view above has been assigned.
        prepared = true;
    }

    private void toggleDialog(){
        // isShown is also false when an ancestor is hidden, so in that case the call makes the
        // menu visible rather than hiding it.
        if(dialog_home.isShown()){
            dialog_home.setVisibility(View.GONE);
        }else{
            dialog_home.setVisibility(View.VISIBLE);
            dialog_home.setClickable(true);
        }
    }

    private void updateScreen(){

        text_subject.setText(subject);

        // A new adapter is built for each update from the freshly parsed list, and the subject is
        // passed along with it.
        groupAdapter = new GroupAdapter(getContext(), groupStatusList, subject);
        recyclerView_education.setAdapter(groupAdapter);
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.button_homeMenu:
            case R.id.dialog_home:
                toggleDialog();
                break;
            case R.id.layout_pretreatment:
                startActivity(new Intent(getContext(), PretreatmentActivity.class));
                break;
            case R.id.layout_search_patients:
                startActivity(new Intent(getContext(), SearchPatientActivity.class));
                break;
            case R.id.layout_statistics:
                startActivity(new Intent(getContext(), StatisticsActivity.class));
                break;
            case R.id.layout_uploadPhoto:
                startActivity(new Intent(getContext(), CaptureActivity.class));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(
                R.layout.fragment_group_list, container,
                false);
        initView(view);
        // This calls initData directly rather than getData, so the first load does not queue a
        // spinner reset.
        initData();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        visible = !hidden;
        // Only becoming visible after setup triggers a reload. Hiding the tab triggers nothing.
        if (!hidden && prepared)
            getData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initView has already set prepared by the time the first onResume runs. So a newly
        // created fragment sends a second request here, on top of the one from onCreateView, and
        // every later resume reloads the list.
        if (prepared) {
            getData();
        }
    }
}
