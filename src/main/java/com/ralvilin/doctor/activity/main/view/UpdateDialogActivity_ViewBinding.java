/*
 * Connects UpdateDialogActivity's layout to its fields and sends clicks on close, cancel and ok to
 * the one onViewClicked method, which must tell them apart by the clicked view. The listeners are
 * debounced: after one click, a further click on any debounced view is ignored until the main
 * thread reaches its next message. unbind clears every field and listener and may run only once.
 */
package com.ralvilin.doctor.activity.main.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.ctrl.BottomScrollView;

/**
 * Binds UpdateDialogActivity's views and its ok, cancel and close handlers.
 * Every lookup is required: a missing id or a wrong widget type throws while the activity starts.
 * The quoted field names only appear in that exception message.
 * Each view that gets a click listener is also kept in a field here, so unbind() can detach the
 * listener.
 */
public class UpdateDialogActivity_ViewBinding implements Unbinder {
    private UpdateDialogActivity target;

    private View viewDialogUpdateClose;
    private View viewDialogUpdateCancel;
    private View viewDialogUpdateOk;

    /**
     * target is final so that the anonymous listeners can call it.
     */
    public UpdateDialogActivity_ViewBinding(final UpdateDialogActivity target, View source) {
        this.target = target;

        View view;
        // mClose takes the found view as a plain View with no cast, so any widget type passes for
        // this id.
        view = Utils.findRequiredView(source, R.id.dialog_update_close, "field 'mClose' and method 'onViewClicked'");
        target.mClose = view;
        viewDialogUpdateClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.dialog_update_cancel, "field 'mCancel' and method 'onViewClicked'");
        // castView checks that the view found just above is a Button; a mismatch throws before the
        // listener is set.
        target.mCancel = Utils.castView(view, R.id.dialog_update_cancel, "field 'mCancel'", Button.class);
        viewDialogUpdateCancel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // mInfo and mCodeName must be TextViews and mInfoContainer the project's BottomScrollView,
        // or the lookup throws.
        target.mInfo = Utils.findRequiredViewAsType(source, R.id.dialog_update_info, "field 'mInfo'", TextView.class);
        target.mInfoContainer = Utils.findRequiredViewAsType(source, R.id.dialog_update_info_container, "field 'mInfoContainer'", BottomScrollView.class);
        // mInfoBg is also kept as a plain View.
        target.mInfoBg = Utils.findRequiredView(source, R.id.dialog_update_info_bg, "field 'mInfoBg'");
        target.mCodeName = Utils.findRequiredViewAsType(source, R.id.dialog_update_code_name, "field 'mCodeName'", TextView.class);
        view = Utils.findRequiredView(source, R.id.dialog_update_ok, "field 'mOk' and method 'onViewClicked'");
        target.mOk = Utils.castView(view, R.id.dialog_update_ok, "field 'mOk'", Button.class);
        viewDialogUpdateOk = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        UpdateDialogActivity target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mClose = null;
        target.mCancel = null;
        target.mInfo = null;
        target.mInfoContainer = null;
        target.mInfoBg = null;
        target.mCodeName = null;
        target.mOk = null;

        // The listeners are removed through the kept views because the target's fields were nulled
        // just above.
        viewDialogUpdateClose.setOnClickListener(null);
        viewDialogUpdateClose = null;
        viewDialogUpdateCancel.setOnClickListener(null);
        viewDialogUpdateCancel = null;
        viewDialogUpdateOk.setOnClickListener(null);
        viewDialogUpdateOk = null;
    }
}
