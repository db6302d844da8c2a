package com.ralvilin.doctor.activity.me.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

/**
 * Binds MyWalletNewActivity's title bar and income list.
 * Every lookup is required: a missing id or a wrong widget type throws while the activity starts.
 * The quoted field names only appear in that exception message.
 */
public class MyWalletNewActivity_ViewBinding implements Unbinder {
    private MyWalletNewActivity target;

    public MyWalletNewActivity_ViewBinding(MyWalletNewActivity target, View source) {
        this.target = target;

        target.imgBtnBack = Utils.findRequiredViewAsType(source, R.id.imgBtnBack, "field 'imgBtnBack'", ImageButton.class);
        target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
        target.rv_income_breakdown = Utils.findRequiredViewAsType(source, R.id.rv_income_breakdown, "field 'rv_income_breakdown'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        MyWalletNewActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgBtnBack = null;
        target.txtTitle = null;
        target.rv_income_breakdown = null;
    }
}
