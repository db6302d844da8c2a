/*
 * Shows a patient's medical records in a RecyclerView through MedicalRecordAdapter, or a
 * no-content view when the list is empty. initView reads the patient and sensorsType from the
 * arguments and shows the records cached under a per-patient key. It then calls detachPresenter to
 * request fresh ones. Each reply is stored back in the cache and, if it carries a list, replaces
 * medicalRecords and rebuilds the adapter via attachPresenter. setUserVisibleHint records a page
 * view each time the fragment becomes visible.
 */
package com.ralvilin.doctor.activity.medical_book.medical_record;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.medical_book.medical_record.model.MedicalRecord;
import com.ralvilin.doctor.activity.medical_book.medical_record.model.MedicalRecordWrapper;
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

public class MedicalRecordFragment extends BaseFragment {

    private Logger logger = LoggerFactory.getLogger(MedicalRecordFragment.class);
    @BindView(R.id.textNoData_medicalRecord)
    TextView textNoData_medicalRecord;
    @BindView(R.id.recyclerView_medicalRecord)
    RecyclerView recyclerView_medicalRecord;
    @BindView(R.id.layout_noContent)
    RelativeLayout layout_noContent;
    private Patient patient;
    private MedicalRecordAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Holds whichever list came last, the cached one or the fetched one.
     */
    List<MedicalRecord> medicalRecords = new ArrayList<>();
    /**
     * Handed to MedicalRecordAdapter and to DensityUtils.getTrackTypes; newInstance stores it in
     * the arguments under type_sensorsdata.
     */
    int sensorsType;

    public static MedicalRecordFragment newInstance(Patient patient, int sensorsType) {
        MedicalRecordFragment fragment = new MedicalRecordFragment();
        fragment.setArgs(patient, sensorsType);
        Bundle bundle = new Bundle();
        bundle.putSerializable("patient_bean", patient);
        // This key differs from the sensors_type key used by HealthDataFragment; initView and
        // setUserVisibleHint read it back under this same name.
        bundle.putInt("type_sensorsdata", sensorsType);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Loads the medical records from the server, caches them and refreshes the list
    private void detachPresenter() {
        // bindToLifecycle ties the request to the fragment's lifecycle, so a reply that comes
        // after that lifecycle ends is not handed to onResult.
        ApiClient.create(BindApiService.class).getMedicalRecords(patient.patientId).compose(RxSchedulers.observableIO2Main()).compose(this.bindToLifecycle()).subscribe(new ResponseCallback<BaseResponse<MedicalRecordWrapper>>() {
            @Override
            protected void onResult(BaseResponse<MedicalRecordWrapper> response) {
                MedicalRecordWrapper data = response.data;

                // Caching comes before the null check, so the data manager receives the wrapper
                // even when it or its list is null, while the shown list stays unchanged. The key
                // is the prefix plus the patient id, for example medical_book_list1024 for
                // patientId 1024.
                AppComponent.getAppComponent().getDataManager().insertOrUpdate("medical_book_list" + patient.patientId, data);

                if(data==null||data.courseDiseaseList==null){
                    return;
                }

                medicalRecords = data.courseDiseaseList;

                attachPresenter();

            }


            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
            }
        });

    }

    // Shows the list, or the empty view when there is nothing to show
    public void attachPresenter() {

        // Unlike the health data screen, only a list of size zero shows the no-content view here.
        if (medicalRecords.size() == 0) {
            layout_noContent.setVisibility(View.VISIBLE);
            recyclerView_medicalRecord.setVisibility(View.GONE);
            return;
        }

        layout_noContent.setVisibility(View.GONE);
        recyclerView_medicalRecord.setVisibility(View.VISIBLE);

        // A new adapter is built on each call and gets the patient and sensorsType along with the
        // records.
        adapter = new MedicalRecordAdapter(getContext(), medicalRecords, patient,sensorsType);
        recyclerView_medicalRecord.setAdapter(adapter);
    }

    public MedicalRecordFragment() { }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_medical_record_fragment;
    }

    @Override
    protected void initView(final View view) {
        Bundle bundle = getArguments();
        patient = (Patient) bundle.getSerializable("patient_bean");
        // getInt without a default gives 0 when the key is missing, replacing any value set by
        // setArgs.
        sensorsType=bundle.getInt("type_sensorsdata");

        // The no-data text stays hidden; an empty list is shown through layout_noContent instead.
        textNoData_medicalRecord.setVisibility(View.GONE);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView_medicalRecord.setLayoutManager(layoutManager);
        // Cached records are shown first so the list appears before the request returns;
        // detachPresenter runs either way.
        MedicalRecordWrapper get = (MedicalRecordWrapper) AppComponent.getAppComponent().getDataManager().get("medical_book_list" + patient.patientId, MedicalRecordWrapper.class);

        if (get!=null&&get.courseDiseaseList != null) {
            medicalRecords = get.courseDiseaseList;
            attachPresenter();
        }
        detachPresenter();
    }

    /**
     * Sets the fields directly; newInstance also puts the same values into the arguments.
     */
    public void setArgs(Patient patient, int sensorsType){

        this.patient=patient;
        this.sensorsType=sensorsType;
    }

    /**
     * Reads patient fields, taking them from the arguments when no patient has been set yet; bed
     * and ward are always sent empty.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            Bundle args = getArguments();
            if (patient == null && args != null) {
                patient = (Patient) args.getSerializable("patient_bean");
                sensorsType = args.getInt("type_sensorsdata", sensorsType);
            }
            String hid = patient.hid;
            String commHName = patient.commHName;
            String deptName = patient.deptName;
            String bedNo = "";
            String WardName = "";
            String patientNo = patient.patientId;
            String patientName = patient.patientName;
            // The page title sent with the track types is the str_patient_medical_record string.
            String[] type = DensityUtils.getTrackTypes(sensorsType);
            EventTracker.getInstance().trackPageView(type,
                    App.getInstance().getString(R.string.str_patient_medical_record), hid, commHName, deptName,
                    bedNo, WardName, patientNo, patientName);
        }
    }
}
