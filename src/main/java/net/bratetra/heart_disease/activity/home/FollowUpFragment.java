/*
 * Home tab that lists pending patients from the server and holds a pop-up menu linking to
 * pretreatment, patient search, statistics and photo capture. onCreateView finds the views and
 * then loads data. Each later refresh, whether from a swipe or from being shown again, goes
 * through getData: it stops the swipe spinner and sends a new GET. A successful response builds a
 * fresh PendingPatientAdapter and installs it. The prepared flag is set only at the end of
 * initView, so no refresh is started before the views exist.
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
import net.bratetra.heart_disease.activity.patient.SearchPatientActivity;
import net.bratetra.heart_disease.activity.patient.adapter.PendingPatientAdapter;
import net.bratetra.heart_disease.activity.pretreatment.PretreatmentActivity;
import net.bratetra.heart_disease.activity.statistics.StatisticsActivity;
import net.bratetra.heart_disease.model.PendingPatient;
import net.bratetra.heart_disease.utils.ApiUrl;
import net.bratetra.heart_disease.utils.ErrorTip;
import net.bratetra.heart_disease.utils.HttpUtil;
import net.bratetra.heart_disease.utils.JsonUtils;
import net.bratetra.heart_disease.utils.Utils;

public class FollowUpFragment extends Fragment implements View.OnClickListener{


    private RecyclerView recyclerView;
    private PendingPatientAdapter mPatientAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView title;
    private LinearLayout layout_pretreatment, layout_uploadPhoto, layout_search_patients, layout_statistics, dialog_home;
    private ImageButton button_homeMenu;
    private boolean prepared;
    private boolean visible;

    private void getData() {
        // The spinner is turned off by a task queued on the view, before the request is sent
        // rather than when the reply arrives, so the spinner never shows for the length of the
        // request.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        initData();
    }

    private void initData() {
        HttpUtil httpUtil = new HttpUtil(getContext());
        httpUtil.get(ApiUrl.getPendingPatientList(),
                new HttpUtil.HttpCallBack() {
                    @Override
                    public void success(JsonObject jsonObject) throws Exception {
                        // Only CODE_SUCCESS updates the list. Any other code, or a failed request,
                        // leaves the current adapter in place.
                        int code = jsonObject.get("code").getAsInt();
                        if (code == ErrorTip.CODE_SUCCESS) {
                            List<PendingPatient> list = JsonUtils.toList(
                                    jsonObject.get("patients").getAsJsonArray(), new TypeToken<List<PendingPatient>>() {
                                    }.getType());
                            // Each successful response replaces the adapter with a new one instead
                            // of updating the old one's data.
                            mPatientAdapter = new PendingPatientAdapter(getContext(), list);
                            recyclerView.setAdapter(mPatientAdapter);
                        }
                    }
                });
    }

    private void initView(View view) {
        title = (TextView) view.findViewById(R.id.title);
        title.setText("待处理患者");

        button_homeMenu = (ImageButton) view.findViewById(R.id.button_homeMenu);
        button_homeMenu.setOnClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        swipeRefreshLayout.setColorSchemeResources(R.color.white);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.blue);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getData();
                    }
                });
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        layout_pretreatment = (LinearLayout) view.findViewById(R.id.layout_pretreatment);
        layout_pretreatment.setOnClickListener(this);
        layout_search_patients = (LinearLayout) view.findViewById(R.id.layout_search_patients);
        layout_search_patients.setOnClickListener(this);
        layout_statistics = (LinearLayout) view.findViewById(R.id.layout_statistics);
        layout_statistics.setOnClickListener(this);
        // The statistics entry stays clickable in code, but is hidden unless Utils.isDirector says
        // the user is a director.
        if (!Utils.isDirector(getContext()))
            layout_statistics.setVisibility(View.GONE);
        layout_uploadPhoto = (LinearLayout) view.findViewById(R.id.layout_uploadPhoto);
        layout_uploadPhoto.setOnClickListener(this);
        dialog_home = (LinearLayout) view.findViewById(R.id.dialog_home);
        dialog_home.setOnClickListener(this);

        // This must stay last so onHiddenChanged only refreshes once every view above has been
        // found.
        prepared = true;
    }

    private void toggleDialog() {
        // isShown is also false when an ancestor is hidden, so in that case the call makes the
        // menu visible rather than hiding it.
        if (dialog_home.isShown()) {
            dialog_home.setVisibility(View.GONE);
        } else {
            dialog_home.setVisibility(View.VISIBLE);
            dialog_home.setClickable(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_homeMenu:
            // The overlay handles its own clicks, so tapping it closes it just as the menu button
            // does.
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
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_followup, container,
                false);
        initView(view);
        getData();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // visible is written here, but nothing in this class reads it.
        visible = !hidden;
        // Showing a fragment that was hidden, for example when switching tabs, reloads the list.
        // Hiding it does nothing.
        if (!hidden && prepared)
            getData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
