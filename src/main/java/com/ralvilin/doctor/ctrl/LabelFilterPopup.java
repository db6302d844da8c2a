package com.ralvilin.doctor.ctrl;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.Tag;
import com.ralvilin.doctor.activity.digital_ward.view.WechatBindPatientActivity;
import com.ralvilin.doctor.utils.AppComponent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Drop-down below the patient list's filter bar listing "all tags" and every tag the stored
 * patients carry. Choosing one hands it to the activity's onTagSelected.
 */
public class LabelFilterPopup extends PopupWindow {

    private final WechatBindPatientActivity activity;
    private final LinearLayout listLayout;

    public LabelFilterPopup(WechatBindPatientActivity activity) {
        super(activity);
        this.activity = activity;
        ScrollView scrollView = new ScrollView(activity);
        listLayout = new LinearLayout(activity);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setBackgroundColor(Color.WHITE);
        scrollView.addView(listLayout);
        setContentView(scrollView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0x66000000));
        setOutsideTouchable(true);
        setFocusable(false);
        reload();
    }

    /**
     * Rebuilds the list from the patients in the store.
     */
    public void reload() {
        listLayout.removeAllViews();
        Tag all = new Tag();
        all.name = activity.getString(R.string.str_all_tags);
        addItem(all);

        Set<String> names = new LinkedHashSet<>();
        List<Patient> patients = AppComponent.getInstance().getPatientStore().loadPatients(true);
        if (patients == null) {
            patients = new ArrayList<>();
        }
        for (Patient patient : patients) {
            if (patient.labels == null) {
                continue;
            }
            for (Tag tag : patient.labels) {
                if (tag != null && tag.name != null && tag.name.length() > 0 && names.add(tag.name)) {
                    addItem(tag);
                }
            }
        }
    }

    private void addItem(final Tag tag) {
        float density = activity.getResources().getDisplayMetrics().density;
        TextView item = new TextView(activity);
        item.setText(tag.name);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        item.setTextColor(0xFF333333);
        item.setPadding((int) (16 * density), (int) (12 * density), (int) (16 * density), (int) (12 * density));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onTagSelected(tag);
            }
        });
        listLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the list right below the anchor.
     */
    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
