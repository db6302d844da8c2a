/*
 * Binds each service notice to a row: the title and content are written as given, a null or empty
 * text is shown blank, and the time goes through DateUtils' friendly format.
 */
package com.ralvilin.doctor.activity.main.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.utils.DateUtils;

import java.util.List;

/**
 * Rows of the service-notice screen (ServerNotifyActivity): each system notice's title, content and
 * time, as HomeFragmentAdapter shows a message row.
 */
public class ServerNotifyAdapter extends BaseQuickAdapter<PushNotify, BaseViewHolder> {

    public ServerNotifyAdapter(int layoutResId, List<PushNotify> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, PushNotify notify) {
        helper.setText(R.id.item_server_notify_title, TextUtils.isEmpty(notify.title) ? "" : notify.title);
        helper.setText(R.id.item_server_notify_content, TextUtils.isEmpty(notify.content) ? "" : notify.content);
        // The time field is turned into text with String.valueOf before DateUtils formats it, and
        // the row view's context is passed for that formatting.
        helper.setText(R.id.item_server_notify_time, DateUtils.getFriendlyTime(helper.itemView.getContext(), String.valueOf(notify.time)));
    }
}
