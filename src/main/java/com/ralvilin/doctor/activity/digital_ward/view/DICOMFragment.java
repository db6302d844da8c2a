/*
 * Supplies the imaging tab's request and list drawing to EmrTabFragment. request builds the call,
 * and show fills the list or the empty state with the result. newInstance packs type, patient and
 * sensorsType into the fragment's arguments through arguments().
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.WardApiService;
import com.ralvilin.doctor.activity.digital_ward.adapter.DICOMAdapter;
import com.ralvilin.doctor.activity.digital_ward.bean.MultiBean;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.image_viewer.ImagePagerSingleActivity;
import com.ralvilin.doctor.activity.image_viewer.bean.FileEntity;
import com.ralvilin.doctor.activity.image_viewer.bean.FilesEntity;
import com.ralvilin.doctor.net.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * 影像报告: the patient's imaging reports (name, findings, conclusion, date) with up to three
 * thumbnails; a tap on a report with uploaded images opens them in the image viewer.
 */
public class DICOMFragment extends EmrTabFragment<List<MultiBean>> {

    public static DICOMFragment newInstance(String type, Patient patient, int sensorsType) {
        DICOMFragment fragment = new DICOMFragment();
        fragment.setArguments(arguments(type, patient, sensorsType));
        return fragment;
    }

    @Override
    protected Observable<BaseResponse<List<MultiBean>>> request(WardApiService api) {
        // patientId and consultationId both come from the same patient, and hid() supplies the
        // remaining parameter.
        return api.getDicoms(type, patient.patientId, hid(), patient.consultationId);
    }

    @Override
    protected void show(final List<MultiBean> reports) {
        // A null result and an empty one are treated alike; any earlier adapter is left in place
        // behind the empty state.
        if (reports == null || reports.isEmpty()) {
            showEmpty(true);
            return;
        }
        showEmpty(false);
        // A new adapter on each call, so a reload replaces the list instead of adding to it.
        DICOMAdapter adapter = new DICOMAdapter(R.layout.item_dicom, reports);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Reads from the captured reports list, which is the adapter's own data, so the
                // position matches.
                MultiBean report = reports.get(position);
                // A tap on a report not marked as uploaded, or one without thumbnails, does
                // nothing.
                if (!report.isUpload || report.thumbnails == null || report.thumbnails.isEmpty()) {
                    return;
                }
                // FileEntity keeps the media type in url and local/remote in type, as
                // ImageDetailFragment reads them.
                List<FileEntity> files = new ArrayList<>();
                for (String url : report.thumbnails) {
                    // One entry per thumbnail URL, in the report's order.
                    files.add(new FileEntity().setType("remote").setPath(url).setUrl("image"));
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable("files", new FilesEntity().setFiles(files));
                // The viewer opens on the first image.
                bundle.putInt("idx", 0);
                Intent intent = new Intent(getActivity(), ImagePagerSingleActivity.class);
                // The viewer takes its arguments as one bundle under "data".
                intent.putExtra("data", bundle);
                startActivity(intent);
            }
        });
        list.setAdapter(adapter);
    }
}
