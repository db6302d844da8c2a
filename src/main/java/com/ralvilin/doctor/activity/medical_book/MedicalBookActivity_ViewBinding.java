/*
 * Connects MedicalBookActivity's annotated view fields to views under a given root, and routes
 * clicks on the back image, the conversation text and the tag/remark entry area to onViewClicked.
 * The constructor looks up each id with the required-view helpers, which fail at once if a view is
 * missing or has the wrong type. unbind undoes this by nulling every field and removing the three
 * click listeners, and it may run only once per binding.
 */
package com.ralvilin.doctor.activity.medical_book;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.ctrl.FlowLayout;
import com.ralvilin.doctor.magicindicator.MagicIndicator;

public class MedicalBookActivity_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and cleared in unbind; a null value marks a binding that was already
     * undone.
     */
    private MedicalBookActivity target;

    /**
     * These three views are kept separately because unbind nulls the target's fields before it
     * removes their listeners.
     */
    private View viewImageBack;
    private View viewTextConversation;
    private View viewSetTagAndRemark;

    public MedicalBookActivity_ViewBinding(final MedicalBookActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.imageBack_MedicalBook, "field 'imageBack_MedicalBook' and method 'onViewClicked'");
        target.imageBack_MedicalBook = Utils.castView(view, R.id.imageBack_MedicalBook, "field 'imageBack_MedicalBook'", ImageView.class);
        viewImageBack = view;
        // A DebouncingOnClickListener drops a click that comes while an earlier one is still being
        // handled, before passing it to onViewClicked.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });

        target.textPatientName_MedicalBook = Utils.findRequiredViewAsType(source, R.id.textPatientName_MedicalBook, "field 'textPatientName_MedicalBook'", TextView.class);
        target.textPatientInfo_MedicalBook = Utils.findRequiredViewAsType(source, R.id.textPatientInfo_MedicalBook, "field 'textPatientInfo_MedicalBook'", TextView.class);
        target.layoutContent_MedicalBook = Utils.findRequiredViewAsType(source, R.id.layoutContent_MedicalBook, "field 'layoutContent_MedicalBook'", LinearLayout.class);

        target.indicator_MedicalBook = Utils.findRequiredViewAsType(source, R.id.indicator_MedicalBook, "field 'indicator_MedicalBook'", MagicIndicator.class);
        target.viewpager_MedicalBook = Utils.findRequiredViewAsType(source, R.id.viewpager_MedicalBook, "field 'viewpager_MedicalBook'", ViewPager.class);
        view =  Utils.findRequiredView(source, R.id.textConversation_MedicalBook, "field 'textConversation_MedicalBook' and method 'onViewClicked'");
        target.textConversation_MedicalBook = Utils.castView(view, R.id.textConversation_MedicalBook, "field 'textConversation_MedicalBook'", TextView.class);
        viewTextConversation = view;
        // This debouncing comes on top of the 500 ms disable that onViewClicked applies to the
        // conversation button.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });

        view = Utils.findRequiredView(source, R.id.layout_setTagAndRemark, "field 'layout_setTagAndRemark' and method 'onViewClicked'");
        target.layout_setTagAndRemark = Utils.castView(view, R.id.layout_setTagAndRemark, "field 'layout_setTagAndRemark'", RelativeLayout.class);
        viewSetTagAndRemark = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });

        target.layout_showTagAndRemark = Utils.findRequiredViewAsType(source, R.id.layout_showTagAndRemark, "field 'layout_showTagAndRemark'", LinearLayout.class);

        target.flowLayout_patientTag = Utils.findRequiredViewAsType(source, R.id.flowLayout_patientTag, "field 'flowLayout_patientTag'", FlowLayout.class);
        target.text_remarkDetail = Utils.findRequiredViewAsType(source, R.id.text_remarkDetail, "field 'text_remarkDetail'", TextView.class);
        target.text_ellipsize = Utils.findRequiredViewAsType(source, R.id.text_ellipsize, "field 'text_ellipsize'", TextView.class);
        target.tv_tagNote = Utils.findRequiredViewAsType(source, R.id.tv_tagNote, "field 'tv_tagNote'", TextView.class);
    }

    @Override
    public void unbind() {
        MedicalBookActivity target = this.target;
        // A second call throws because target was already set to null by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imageBack_MedicalBook = null;
        target.textPatientName_MedicalBook = null;
        target.textPatientInfo_MedicalBook = null;
        target.layoutContent_MedicalBook = null;

        target.indicator_MedicalBook = null;
        target.viewpager_MedicalBook = null;
        target.textConversation_MedicalBook = null;
        target.layout_setTagAndRemark = null;
        target.layout_showTagAndRemark = null;
        target.flowLayout_patientTag = null;
        target.text_remarkDetail = null;
        target.text_ellipsize = null;
        target.tv_tagNote = null;

        // Removing the listeners means the views no longer hold the activity through the anonymous
        // listener classes.
        viewImageBack.setOnClickListener(null);
        viewImageBack = null;
        viewTextConversation.setOnClickListener(null);
        viewTextConversation = null;
        viewSetTagAndRemark.setOnClickListener(null);
        viewSetTagAndRemark = null;
    }
}
