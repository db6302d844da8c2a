package com.ralvilin.doctor.activity.digital_ward.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvilin.doctor.R;

/**
 * Binds ChatGroupActivity's group list.
 * Every lookup is required: a missing id or a wrong widget type throws while the activity starts.
 * The quoted field names only appear in that exception message.
 */
public class ChatGroupActivity_ViewBinding implements Unbinder {
    private ChatGroupActivity target;

    public ChatGroupActivity_ViewBinding(ChatGroupActivity target, View source) {
        this.target = target;

        target.mChatGroupContent = Utils.findRequiredViewAsType(source, R.id.chat_group_content, "field 'mChatGroupContent'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        ChatGroupActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mChatGroupContent = null;
    }
}
