/*
 * Lists a set of medical-advice items: onCreate takes the title from the "item_name" extra and the
 * items from the serializable "data" extra, then shows them in a vertical RecyclerView through
 * MedicalAdviceAdapter with a divider background.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.BindView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.adapter.MedicalAdviceAdapter;
import com.ralvilin.doctor.base.BaseActivity;
import com.ralvilin.doctor.ctrl.DividerDrawable;

import java.util.List;

public class ShowAllAdviceActivity extends BaseActivity {

    @BindView(R.id.show_all_advice_rv_content)
    RecyclerView mRvContent;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_show_all_advice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initBackButton();
        super.setTitle2(getIntent().getStringExtra("item_name"));
        // A raw List cast, so whatever element type the caller serialized reaches the adapter
        // without a check.
        List data = (List) getIntent().getSerializableExtra("data");
        mRvContent.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        MedicalAdviceAdapter adapter = new MedicalAdviceAdapter(R.layout.item_medical_advice, data);
        mRvContent.setAdapter(adapter);
        mRvContent.setBackground(new DividerDrawable(getActivity2()));
    }
}
