package com.ralvilin.doctor.activity.digital_ward.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

/**
 * Binds ShowAllAdviceActivity's advice list.
 * Every lookup is required: a missing id or a wrong widget type throws while the activity starts.
 * The quoted field names only appear in that exception message.
 */
public class ShowAllAdviceActivity_ViewBinding implements Unbinder {
    private ShowAllAdviceActivity target;

    public ShowAllAdviceActivity_ViewBinding(ShowAllAdviceActivity target, View source) {
        this.target = target;

        target.mRvContent = Utils.findRequiredViewAsType(source, R.id.show_all_advice_rv_content, "field 'mRvContent'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        ShowAllAdviceActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRvContent = null;
    }
}
