/*
 * The result list arrives through the base class as for the other tabs; what this tab adds is the
 * tap. The Chinese and English names of a tapped item go to a second call for its earlier results,
 * and that reply is shown in a dialog with its own list. The comparison reply is not cached, so
 * each tap asks the server again.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.WardApiService;
import com.ralvilin.doctor.activity.digital_ward.adapter.InspectionComparisonAdapter;
import com.ralvilin.doctor.activity.digital_ward.adapter.InspectionDetailAdapter;
import com.ralvilin.doctor.activity.digital_ward.bean.MultiBean;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.net.ApiClient;
import com.ralvilin.doctor.net.BaseResponse;
import com.ralvilin.doctor.net.ResponseCallback;
import com.ralvilin.doctor.utils.RxSchedulers;

import java.util.List;

import io.reactivex.Observable;

/**
 * 检验报告: the patient's lab results, one row per item (value, reference range, high or low
 * mark). An item that has earlier results is blue; a tap on it lists its earlier results.
 */
public class InspectionReportFragment extends EmrTabFragment<List<MultiBean>> {

    /**
     * The arguments are read back by EmrTabFragment.onCreate.
     */
    public static InspectionReportFragment newInstance(String type, Patient patient, int sensorsType) {
        InspectionReportFragment fragment = new InspectionReportFragment();
        fragment.setArguments(arguments(type, patient, sensorsType));
        return fragment;
    }

    @Override
    protected Observable<BaseResponse<List<MultiBean>>> request(WardApiService api) {
        return api.getInspections(type, patient.patientId, hid(), patient.consultationId);
    }

    @Override
    protected void show(List<MultiBean> results) {
        if (results == null || results.isEmpty()) {
            showEmpty(true);
            return;
        }
        showEmpty(false);
        // The detail adapter gets the whole list; the position passed to the click callback is not
        // used here.
        InspectionDetailAdapter adapter = new InspectionDetailAdapter(getContext(), R.layout.item_inspection_detail, results);
        adapter.setItemClickListener(new InspectionDetailAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int postion, MultiBean item) {
                showComparison(item);
            }
        });
        list.setAdapter(adapter);
    }

    private void showComparison(final MultiBean item) {
        ApiClient.create(WardApiService.class)
                .getInspectionComparison(type, patient.patientId, hid(), item.chineseName, item.englishName)
                .compose(RxSchedulers.<BaseResponse<List<MultiBean>>>applySchedulers())
                .subscribe(new ResponseCallback<BaseResponse<List<MultiBean>>>() {
                    @Override
                    protected void onResult(BaseResponse<List<MultiBean>> response) {
                        // No dialog when the fragment lost its activity before the reply or the
                        // server sent no data; an empty list still opens a dialog with no rows.
                        if (getActivity() == null || response.data == null) {
                            return;
                        }
                        RecyclerView comparison = new RecyclerView(getActivity());
                        comparison.setLayoutManager(new LinearLayoutManager(getActivity()));
                        comparison.setAdapter(new InspectionComparisonAdapter(R.layout.item_inspection_detail, response.data));
                        // The title falls back to the English name when the Chinese one is null or
                        // empty.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(TextUtils.isEmpty(item.chineseName) ? item.englishName : item.chineseName)
                                .setView(comparison)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                });
    }
}
