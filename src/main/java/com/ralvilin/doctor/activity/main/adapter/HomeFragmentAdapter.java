package com.ralvilin.doctor.activity.main.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.AppComponent;
import com.ralvilin.doctor.utils.DateUtils;
import com.ralvilin.doctor.utils.glide.ImageLoader;

import java.util.List;

public class HomeFragmentAdapter extends BaseQuickAdapter {

    public HomeFragmentAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    protected void bindNotify(BaseViewHolder holder, PushNotify notify) {
        Context context = holder.itemView.getContext();
        int count = 0;
        // Both badges are hidden first because holders are recycled. In this library setGone(id,
        // true) shows the view and false hides it.
        holder.setGone(R.id.item_home_fragment_red_number, false);
        holder.setGone(R.id.item_home_fragment_red_point, false);
        // The sending icon shows only when sendingStatus is not 0.
        holder.setGone(R.id.item_home_iv_sending, notify.sendingStatus != 0);
        String tabId = notify.conversationId;
        holder.setText(R.id.item_home_fragment_title, TextUtils.isEmpty(notify.title) ? "" : notify.title.toString());
        holder.setText(R.id.item_home_fragment_content, TextUtils.isEmpty(notify.content) ? "" : notify.content.toString());
        try {
            String strDate = DateUtils.getFriendlyTime(context, String.valueOf(notify.time));
            holder.setText(R.id.item_home_fragment_time, strDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // a missing message type falls through to the default branch
        switch (notify.messageType == null ? "" : notify.messageType) {
            case "NOTICE":
                // The NOTICE badge counts every unread NOTICE, not just this conversation.
                List<PushNotify> notices = AppComponent.getInstance().getNotifyDao().getUnreadByType("NOTICE");
                if (notices.size() > 0) {
                    holder.setGone(R.id.item_home_fragment_red_number, true);
                    // Counts above 99 are shown as "99".
                    String countText = (notices.size() > 99) ? "99" : notices.size() + "";
                    holder.setText(R.id.item_home_fragment_red_number, countText);
                }
                break;
            case "PATIENT_GROUP":
            case "COMMON_BED":
                // Group and bed rows count unread messages in this conversation only.
                count = AppComponent.getInstance().getNotifyDao().getUnreadByConversation(tabId).size();
                if (count > 0) {
                    holder.setGone(R.id.item_home_fragment_red_number, true);
                    String countText = (count > 99) ? "99" : count + "";
                    holder.setText(R.id.item_home_fragment_red_number, countText);
                }
                break;
            default:
                // Other types show only a dot, and only while the item is not read locally.
                if (!notify.localRead) {
                    holder.setGone(R.id.item_home_fragment_red_point, true);
                }
                break;
        }
        CircleImageView iv_avatar = holder.getView(R.id.item_home_fragment_avatar);
        if ("COMMON_BED".equals(notify.messageType)) {
            // For COMMON_BED the title is split on spaces. With two or more parts, the first is
            // passed as label text and the second as the tag. With one part, the label text is
            // empty and the whole title is the tag.
            String[] strs = notify.title.split(" ");

            String tag = strs.length > 1 ? strs[1] : notify.title;
            ImageLoader.loadLabelAvatar(context, strs.length > 1 ? strs[0] : "", "病床", tag,
                    "http://static.example/assistant/icon_default1.png", iv_avatar, null);
        } else {
            String[] strs = notify.title.split(" ");

            // The avatar name is the first word of a title with spaces, otherwise the whole title.
            String name = strs.length > 1 ? strs[0] : notify.title;
            ImageLoader.loadAvatar(context, name, notify.imageUrl, iv_avatar);
        }

    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindNotify(helper, (PushNotify) item);
    }
}
