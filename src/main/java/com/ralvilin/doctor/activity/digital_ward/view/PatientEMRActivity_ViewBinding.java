/*
 * The constructor runs with the activity's inflated root, fills nine of the activity's view fields
 * and routes two taps; unbind() nulls those fields again. The conversation and back views go
 * through findRequiredView and castView instead of one typed lookup, so the plain View can be kept
 * for unbind(). Both taps end in the same target.onViewClicked, which receives the tapped view.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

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
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.magicindicator.MagicIndicator;

/**
 * Binds PatientEMRActivity's views and its two click handlers (conversation and back).
 * Every lookup is required: a missing id or a wrong widget type throws while the activity starts.
 * The quoted field names only appear in that exception message.
 * Each view that gets a click listener is also kept in a field here, so unbind() can detach the
 * listener.
 */
public class PatientEMRActivity_ViewBinding implements Unbinder {
    private PatientEMRActivity target;

    private View viewPatientEmrTvConversation;
    private View viewPatientEmrIvBack;

    public PatientEMRActivity_ViewBinding(final PatientEMRActivity target, View source) {
        this.target = target;

        View view;
        target.mTvName = Utils.findRequiredViewAsType(source, R.id.patient_emr_tv_name, "field 'mTvName'", TextView.class);
        target.mTvPatientInfo = Utils.findRequiredViewAsType(source, R.id.patient_emr_tv_info, "field 'mTvPatientInfo'", TextView.class);
        view = Utils.findRequiredView(source, R.id.patient_emr_tv_conversation, "field 'mTvConversation' and method 'onViewClicked'");
        target.mTvConversation = Utils.castView(view, R.id.patient_emr_tv_conversation, "field 'mTvConversation'", TextView.class);
        viewPatientEmrTvConversation = view;
        // DebouncingOnClickListener drops taps that come in too quickly after a handled one, so a
        // quick double tap reaches onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.mViewpager = Utils.findRequiredViewAsType(source, R.id.patient_emr_viewpager, "field 'mViewpager'", ViewPager.class);
        target.mMagicIndicator = Utils.findRequiredViewAsType(source, R.id.patient_emr_magic_indicator, "field 'mMagicIndicator'", MagicIndicator.class);
        target.mRlPatientOut = Utils.findRequiredViewAsType(source, R.id.patient_emr_patient_out, "field 'mRlPatientOut'", RelativeLayout.class);
        target.mLlContent = Utils.findRequiredViewAsType(source, R.id.patient_emr_content, "field 'mLlContent'", LinearLayout.class);
        target.mIvWechatAvatar = Utils.findRequiredViewAsType(source, R.id.patient_emr_iv_wechat_avatar, "field 'mIvWechatAvatar'", CircleImageView.class);
        view = Utils.findRequiredView(source, R.id.patient_emr_iv_back, "field 'mBack' and method 'onViewClicked'");
        target.mBack = Utils.castView(view, R.id.patient_emr_iv_back, "field 'mBack'", ImageView.class);
        viewPatientEmrIvBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        PatientEMRActivity target = this.target;
        // A second unbind() throws here instead of reaching the listener fields below, which are
        // already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields, so the check above catches any later call.
        this.target = null;

        target.mTvName = null;
        target.mTvPatientInfo = null;
        target.mTvConversation = null;
        target.mViewpager = null;
        target.mMagicIndicator = null;
        target.mRlPatientOut = null;
        target.mLlContent = null;
        target.mIvWechatAvatar = null;
        target.mBack = null;

        // The listener refers to the activity, so it is detached as well as the fields are nulled;
        // otherwise the view would keep the activity reachable.
        viewPatientEmrTvConversation.setOnClickListener(null);
        viewPatientEmrTvConversation = null;
        viewPatientEmrIvBack.setOnClickListener(null);
        viewPatientEmrIvBack = null;
    }
}
