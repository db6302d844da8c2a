/*
 * Shows a patient's health data groups in a RecyclerView, or a no-content view when there is
 * nothing to list. On creation, initView reads the patient from the arguments and at once shows
 * any copy cached under a per-patient key. It then calls detachPresenter to fetch fresh data. A
 * good reply replaces healthDataList, is stored back in the cache and redraws the list through
 * attachPresenter. setUserVisibleHint records a page view for the patient each time the fragment
 * becomes visible to the user.
 */
package com.ralvilin.doctor.activity.medical_book.health_data;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.medical_book.health_data.model.HealthData;
import com.ralvilin.doctor.activity.medical_book.health_data.model.HealthDataWrapper;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.base.BaseFragment;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BindApiService;
import com.ralvilin.doctor.utils.RxSchedulers;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.task.analytics2.EventTracker;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthDataFragment extends BaseFragment {

    private Logger logger = LoggerFactory.getLogger(HealthDataFragment.class);
    @BindView(R.id.textNoData_healthData)
    TextView textNoData_healthData;
    @BindView(R.id.recyclerView_healthData)
    RecyclerView recyclerView_healthData;
    @BindView(R.id.layout_noContent)
    RelativeLayout layout_noContent;
    Patient patient;
    LinearLayoutManager layoutManager;
    /**
     * Holds whichever list came last, the cached one or the fetched one; it is assigned whole
     * rather than filled in place.
     */
    List<HealthData> healthDataList = new ArrayList<>();
    HealDataAdapter adapter;
    /**
     * Passed to DensityUtils.getTrackTypes when a page view is tracked; newInstance stores it in
     * the arguments under sensors_type.
     */
    int sensorsType;
    String url;

    /**
     * The patient and sensorsType go into the arguments as well as the fields set by setArgs.
     */
    public static HealthDataFragment newInstance(Patient patient, int sensorsType) {
        HealthDataFragment fragment = new HealthDataFragment();
        fragment.setArgs(patient, sensorsType);
        Bundle bundle = new Bundle();
        bundle.putSerializable("patient_bean", patient);
        bundle.putInt("sensors_type", sensorsType);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Loads the health data from the server, caches it and refreshes the list
    private void detachPresenter() {
        // bindToLifecycle ties the request to the fragment's lifecycle, so a reply that comes
        // after that lifecycle ends is not handed to onResult.
        ApiClient.create(BindApiService.class).getHealthData(patient.patientId).compose(RxSchedulers.observableIO2Main()).compose(this.bindToLifecycle()).subscribe(new ResponseCallback<BaseResponse<HealthDataWrapper>>() {
            @Override
            protected void onResult(BaseResponse<HealthDataWrapper> response) {
                HealthDataWrapper data = response.data;

                // A reply without data or without a list leaves both the list on screen and the
                // cache as they were.
                if (data == null || data.healthDataList == null) {
                    return;
                }

                healthDataList = data.healthDataList;

                // The key is a fixed prefix plus the patient id; for example, patientId 1024 gives
                // health_data_list1024, the same key initView reads from.
                AppComponent.getAppComponent().getDataManager().insertOrUpdate("health_data_list" + patient.patientId, data);

                attachPresenter();
            }


            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
            }
        });
    }

    // Shows the list, or the empty view when there is nothing to show
    private void attachPresenter() {

        // The list also counts as empty when it has exactly one group whose temlpateList is null
        // or empty. Two or more groups are always listed even if none has templates, and each row
        // then shows only its name.
        if (healthDataList.size() == 0||(healthDataList.size()==1&&(healthDataList.get(0).temlpateList == null||healthDataList.get(0).temlpateList.size()==0))) {
            layout_noContent.setVisibility(View.VISIBLE);
            recyclerView_healthData.setVisibility(View.GONE);
            return;
        }

        layout_noContent.setVisibility(View.GONE);
        recyclerView_healthData.setVisibility(View.VISIBLE);

        // A new adapter is made on every call, so the one built from the fetched result replaces
        // the one built from the cache.
        adapter = new HealDataAdapter(R.layout.layout_health_data_item, healthDataList);
        adapter.bindToRecyclerView(recyclerView_healthData);
        adapter.setPatient(patient);
    }

    public HealthDataFragment() { }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_health_data_fragment;
    }

    @Override
    protected void initView(final View view) {

        Bundle bundle = getArguments();
        url = bundle.getString("url");
        patient = (Patient) bundle.getSerializable("patient_bean");
        // The value already set by setArgs is the fallback when the arguments hold no
        // sensors_type.
        sensorsType = bundle.getInt("sensors_type", sensorsType);


        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView_healthData.setLayoutManager(layoutManager);

        // The cached copy is shown before the request so the list appears at once; detachPresenter
        // runs whether or not a cache entry was found.
        HealthDataWrapper get = (HealthDataWrapper) AppComponent.getAppComponent().getDataManager().get("health_data_list" + patient.patientId, HealthDataWrapper.class);

        if (get != null && get.healthDataList != null) {
            healthDataList = get.healthDataList;
            attachPresenter();
        }

        detachPresenter();
    }

    /**
     * Sets the fields directly; newInstance also copies the same values into the arguments, which
     * initView reads.
     */
    public void setArgs(Patient patient, int sensorsType){

        this.patient=patient;
        this.sensorsType=sensorsType;
    }

    /**
     * Reads the patient and sensorsType fields, taking them from the arguments when no patient
     * has been set yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            Bundle args = getArguments();
            if (patient == null && args != null) {
                patient = (Patient) args.getSerializable("patient_bean");
                sensorsType = args.getInt("sensors_type", sensorsType);
            }
            String hid = patient.hid;
            String commHName = patient.commHName;
            String deptName = patient.deptName;
            // Bed number and ward name always go out empty, and the page title is the
            // str_health_data string.
            String bedNo = "";
            String WardName = "";
            String patientNo = patient.patientId;
            String patientName = patient.patientName;
            String[] type = DensityUtils.getTrackTypes(sensorsType);
            EventTracker.getInstance().trackPageView(type,
                    App.getInstance().getString(R.string.str_health_data), hid, commHName, deptName,
                    bedNo, WardName, patientNo, patientName);
        }
    }

}
