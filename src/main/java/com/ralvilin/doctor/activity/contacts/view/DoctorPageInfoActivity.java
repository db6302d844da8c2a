/*
 * Shows a doctor's information text passed in the launching intent, under a title chosen from the
 * name passed with it.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoctorPageInfoActivity extends BaseActivity {
    private static Logger logger = LoggerFactory.getLogger(DoctorPageInfoActivity.class);

    @Override
    protected int getLayoutId() {
        return R.layout.ml_contact_doctor_page_info;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void releaseResources() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();

        Bundle bundle = getIntent().getBundleExtra("data");
        // Without a "data" bundle, neither the title nor the text is set, so the layout's defaults
        // remain.
        if (bundle != null) {
            String name = bundle.getString("name");
            String doctor_info = bundle.getString("doctor_info");

            // The name "MEC_SELF" selects the plain self-info title. Any other name is put in
            // front of that title; a null name is concatenated as the text "null" followed by the
            // title.
            if ("MEC_SELF".equals(name)) {
                super.setActionBarTitle(getString(R.string.title_self_info));
            } else {
                super.setActionBarTitle(name + getString(R.string.title_self_info));
            }

            ((TextView) findViewById(R.id.txtInfo)).setText(doctor_info);
        }
    }

}
