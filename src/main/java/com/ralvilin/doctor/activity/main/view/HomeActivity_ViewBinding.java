/*
 * Connects HomeActivity's layout to its fields and clicks. The constructor looks up each required
 * view in source and stores it on the activity. It routes taps on the more container and the start
 * consultation button to the activity's onViewClicked through debouncing listeners. unbind clears
 * those fields and listeners; it may be called once, since a second call finds target null and
 * throws.
 */
package com.ralvilin.doctor.activity.main.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.ctrl.CustomViewPager;
import com.ralvilin.doctor.ctrl.MyRadioGroup;

public class HomeActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled by unbind, which relies on it to detect a repeated unbind.
     */
    private HomeActivity target;

    /**
     * Kept only so unbind can remove the click listener installed on this view.
     */
    private View moreContainerView;
    private View startConsultationView;

    public HomeActivity_ViewBinding(final HomeActivity target, View source) {
        this.target = target;
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", CustomViewPager.class);
        target.mRadioGroup = Utils.findRequiredViewAsType(source, R.id.tab_rg_menu, "field 'mRadioGroup'", MyRadioGroup.class);
        target.mMainPoint = Utils.findRequiredViewAsType(source, R.id.main_home_point, "field 'mMainPoint'", TextView.class);
        target.mContactPoint = Utils.findRequiredViewAsType(source, R.id.main_contact_point, "field 'mContactPoint'", TextView.class);
        target.mDiscoverPoint = Utils.findRequiredViewAsType(source, R.id.main_discover_point, "field 'mDiscoverPoint'", TextView.class);
        target.mMePoint = Utils.findRequiredViewAsType(source, R.id.main_me_point, "field 'mMePoint'", TextView.class);
        View view;
        // findRequiredView fails with the quoted description if the id is absent from source, so
        // the layout must contain every id bound here.
        view = Utils.findRequiredView(source, R.id.home_more_container, "field 'mMoreContainer' and method 'onViewClicked'");
        target.mMoreContainer = Utils.castView(view, R.id.home_more_container, "field 'mMoreContainer'", RelativeLayout.class);
        moreContainerView = view;
        // The debouncing listener ignores further clicks until the current one has been
        // dispatched, so a quick double tap calls onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.home_start_consultation, "field 'mStartConsultation' and method 'onViewClicked'");
        target.mStartConsultation = Utils.castView(view, R.id.home_start_consultation, "field 'mStartConsultation'", ImageView.class);
        startConsultationView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        HomeActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mViewPager = null;
        target.mRadioGroup = null;
        target.mMainPoint = null;
        target.mContactPoint = null;
        target.mDiscoverPoint = null;
        target.mMePoint = null;
        target.mMoreContainer = null;
        target.mStartConsultation = null;

        // Listeners are detached so these views no longer reference the activity after unbinding.
        moreContainerView.setOnClickListener(null);
        moreContainerView = null;
        startConsultationView.setOnClickListener(null);
        startConsultationView = null;
    }
}
