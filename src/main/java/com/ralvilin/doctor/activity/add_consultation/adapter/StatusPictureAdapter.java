/*
 * Binds the read-only attachment thumbnails shown on the consultation status screen. Every item is
 * drawn as a thumbnail; there is no "+" row and no delete action. Tapping a thumbnail collects the
 * URLs from the three adapters owned by the status activity, computes the picture's index in that
 * combined list from the item's own type, and opens the pager viewer with deletion turned off.
 */
package com.ralvilin.doctor.activity.add_consultation.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.add_consultation.bean.CaseAttachment;
import com.ralvilin.doctor.activity.add_consultation.image_view.ImagePagerSingleActivity;
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStep2StatusActivity;
import com.ralvilin.doctor.activity.check_picture.image_view.AsyncImageLoader;
import com.ralvilin.doctor.listener.NoDoubleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 显示协诊状态下的影像、化验、病历图片类
 *
 */
public class StatusPictureAdapter extends BaseAdapter {
    private static Logger LOG = LoggerFactory.getLogger(StatusPictureAdapter.class);
    private Activity activity;
    private List<CaseAttachment> items;
    private LayoutInflater inflater;

    public StatusPictureAdapter(Activity activity) {
        this.activity = activity;
        items = new ArrayList<>();
        inflater = this.activity.getLayoutInflater();
    }

    public List<CaseAttachment> getItems() {
        return items;
    }

    /**
     * Like clear, this edits the list without notifying the view, so callers refresh it
     * afterwards.
     */
    public void addItem(CaseAttachment item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable if items move.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StatusPictureViewHolder viewHolder;
        // Rows are inflated once and recycled through the holder in the view tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ml_add_consultation_emr_item, null);
            viewHolder = new StatusPictureViewHolder();
            viewHolder.addView = (ImageView) convertView.findViewById(R.id.imgAdd);
            viewHolder.thumbnailView = (ImageView) convertView.findViewById(R.id.imgThumbnail);
            viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.imgDel);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (StatusPictureViewHolder) convertView.getTag();
        }

        final CaseAttachment item = getItems().get(position);
        // Every item is loaded as a thumbnail; this adapter never changes the visibility of the
        // add and delete views, so they keep whatever state the layout gives them.
        AsyncImageLoader.getInstance().displayImage(item.getUrl(), viewHolder.thumbnailView);
        // The listener is rebound on each getView so that it captures this row's item and
        // position.
        viewHolder.thumbnailView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                LOG.debug("Search picture information.Position is {}.", position);
                // URLs from the three adapters are concatenated in a fixed order, skipping null or
                // empty ones, so the viewer can page across all pictures of the case.
                ArrayList<String> list = new ArrayList<>();
                // The cast requires the host to be AddConsultationStep2StatusActivity, or the tap
                // throws ClassCastException.
                for (CaseAttachment attachment : ((AddConsultationStep2StatusActivity) activity).getEmrAdapter().getItems()) {
                    if (attachment.getUrl() == null || attachment.getUrl().length() <= 0) {
                        continue;
                    }
                    list.add(attachment.getUrl());
                }

                for (CaseAttachment attachment : ((AddConsultationStep2StatusActivity) activity).getReportAdapter().getItems()) {
                    if (attachment.getUrl() == null || attachment.getUrl().length() <= 0) {
                        continue;
                    }
                    list.add(attachment.getUrl());
                }
                for (CaseAttachment attachment : ((AddConsultationStep2StatusActivity) activity).getVideoAdapter().getItems()) {
                    if (attachment.getUrl() == null || attachment.getUrl().length() <= 0) {
                        continue;
                    }
                    list.add(attachment.getUrl());
                }
                //计算在全部图片中的序号
                int idx = position;
                // Example: 3 type-1 items and 2 type-2 items, with a type-3 thumbnail at position
                // 1: idx = 1 + 3 + 2 = 6, the seventh URL. This holds only while every item has a
                // non-empty URL, because the list skips empty ones and the counts do not.
                switch (item.getType()) {
                    case 1:
                        break;
                    case 2:
                        idx += ((AddConsultationStep2StatusActivity) activity).getEmrAdapter().getCount();
                        break;
                    case 3:
                        idx += ((AddConsultationStep2StatusActivity) activity).getEmrAdapter().getCount();
                        idx += ((AddConsultationStep2StatusActivity) activity).getReportAdapter().getCount();
                        break;
                }

                Intent intent = new Intent(activity, ImagePagerSingleActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("com.nostra13.example.universalimageloader.IMAGES", list);
                // false keeps the viewer from offering deletion, which fits this read-only screen.
                bundle.putBoolean("IS_SHOW_DEL", false);
                bundle.putInt("idx", idx);
                intent.putExtra("data", bundle);
                activity.startActivity(intent);
            }
        });
        return convertView;
    }

    static class StatusPictureViewHolder {
        private ImageView addView;
        private ImageView deleteView;
        private ImageView thumbnailView;
    }

}
