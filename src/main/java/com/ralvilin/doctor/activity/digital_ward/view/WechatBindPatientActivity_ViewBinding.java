/*
 * Binds the activity's views and click handlers by id from a source view, and undoes that in
 * unbind. Three ids get both a field and a DebouncingOnClickListener that forwards to
 * onViewClicked; the rest only fill fields. unbind clears every field and listener it set, and a
 * second call throws IllegalStateException.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.ctrl.CustomCoordinatorLayout;

public class WechatBindPatientActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private WechatBindPatientActivity target;

  /**
   * The clickable views are kept so unbind can remove their listeners after the fields are
   * cleared.
   */
  private View backView;

  private View myGroupView;

  private View filterView;

  /**
   * findRequiredView and findRequiredViewAsType throw when an id is missing or the view has the
   * wrong type. The description strings name the field and method in that error.
   */
  public WechatBindPatientActivity_ViewBinding(final WechatBindPatientActivity target,
      View source) {
    this.target = target;

    View view;
    target.mPatientRv = Utils.findRequiredViewAsType(source, R.id.wechat_bind_patient_rv, "field 'mPatientRv'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.wechat_bind_iv_back, "field 'mIvBack' and method 'onViewClicked'");
    target.mIvBack = Utils.castView(view, R.id.wechat_bind_iv_back, "field 'mIvBack'", ImageView.class);
    backView = view;
    // The debouncing listener ignores a click that arrives while an earlier one is still being
    // handled, so a fast double tap does not run onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.wechat_bind_iv_my_group, "field 'mIvMyGroup' and method 'onViewClicked'");
    target.mIvMyGroup = Utils.castView(view, R.id.wechat_bind_iv_my_group, "field 'mIvMyGroup'", TextView.class);
    myGroupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.app_bar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'app_bar'", AppBarLayout.class);
    target.toolbar_layout = Utils.findRequiredViewAsType(source, R.id.toolbar_layout, "field 'toolbar_layout'", CollapsingToolbarLayout.class);
    target.mRlLabelSelection = Utils.findRequiredViewAsType(source, R.id.rl_label_selection, "field 'mRlLabelSelection'", RelativeLayout.class);
    target.mEnrollmentTimeSorting = Utils.findRequiredViewAsType(source, R.id.cb_enrollment_time_sorting, "field 'mEnrollmentTimeSorting'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.tv_filter, "field 'mFilter' and method 'onViewClicked'");
    target.mFilter = Utils.castView(view, R.id.tv_filter, "field 'mFilter'", TextView.class);
    filterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.mPatientsEmpty = Utils.findRequiredViewAsType(source, R.id.tv_patients_empty, "field 'mPatientsEmpty'", TextView.class);
    target.mCcllayout = Utils.findRequiredViewAsType(source, R.id.ccl_layout, "field 'mCcllayout'", CustomCoordinatorLayout.class);
  }

  /**
   * Clears the target first, then nulls each field and detaches the three click listeners so the
   * views no longer reference the activity.
   */
  @Override
  public void unbind() {
    WechatBindPatientActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPatientRv = null;
    target.mIvBack = null;
    target.mIvMyGroup = null;
    target.app_bar = null;
    target.toolbar_layout = null;
    target.mRlLabelSelection = null;
    target.mEnrollmentTimeSorting = null;
    target.mFilter = null;
    target.mPatientsEmpty = null;
    target.mCcllayout = null;

    backView.setOnClickListener(null);
    backView = null;
    myGroupView.setOnClickListener(null);
    myGroupView = null;
    filterView.setOnClickListener(null);
    filterView = null;
  }
}
