/*
 * Connects HealthDataFragment's three view fields to views in the inflated layout and clears them
 * again on unbind.
 */
package com.ralvilin.doctor.activity.medical_book.health_data;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

public class HealthDataFragment_ViewBinding implements Unbinder {
  private HealthDataFragment target;

  /**
   * Each view is looked up by id under source with findRequiredViewAsType. That call throws if the
   * view is absent or of another type, and the quoted field name is used in its error message.
   */
  public HealthDataFragment_ViewBinding(HealthDataFragment target, View source) {
    this.target = target;

    target.textNoData_healthData = Utils.findRequiredViewAsType(source, R.id.textNoData_healthData, "field 'textNoData_healthData'", TextView.class);
    target.recyclerView_healthData = Utils.findRequiredViewAsType(source, R.id.recyclerView_healthData, "field 'recyclerView_healthData'", RecyclerView.class);
    target.layout_noContent = Utils.findRequiredViewAsType(source, R.id.layout_noContent, "field 'layout_noContent'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    HealthDataFragment target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textNoData_healthData = null;
    target.recyclerView_healthData = null;
    target.layout_noContent = null;
  }
}
