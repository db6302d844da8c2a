package com.ralvilin.doctor.activity.main.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

/**
 * Binds ServerNotifyActivity's notice list.
 * Every lookup is required: a missing id or a wrong widget type throws while the activity starts.
 * The quoted field names only appear in that exception message.
 */
public class ServerNotifyActivity_ViewBinding implements Unbinder {
    private ServerNotifyActivity target;

    public ServerNotifyActivity_ViewBinding(ServerNotifyActivity target, View source) {
        this.target = target;

        target.mContent = Utils.findRequiredViewAsType(source, R.id.server_notify_content, "field 'mContent'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        ServerNotifyActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mContent = null;
    }
}
