/*
 * Binds attachment rows for the editable consultation step: each row shows either a "+" tile for
 * adding pictures of one type or a thumbnail with a delete button. Tapping "+" records the type in
 * a static field, logs a tracking event and opens the picture picker for a result. Tapping a
 * thumbnail gathers the URLs of all three adapters held by the hosting step-two activity, works
 * out this picture's index in that combined list, and opens the pager viewer with deletion
 * enabled. Tapping delete opens a confirmation dialog for a result, passing the row's position and
 * type.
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
import com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepTwoActivity;
import com.ralvilin.doctor.activity.add_consultation.view.dialog.DeletePictureDialogActivity;
import com.ralvilin.doctor.activity.check_picture.CheckPictureActivity;
import com.ralvilin.doctor.activity.check_picture.image_view.AsyncImageLoader;
import com.ralvilin.doctor.listener.NoDoubleClickListener;
import com.ralvilin.doctor.task.analytics2.EventTracker;
import com.ralvilin.doctor.utils.JsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 选择影像、化验、病历图片显示类。
 *
 */
public class PictureAdapter extends BaseAdapter {
    private static Logger LOG = LoggerFactory.getLogger(PictureAdapter.class);
    private Activity activity;
    private List<CaseAttachment> items;
    private LayoutInflater inflater;
    /**
     * Type of the "+" row this adapter bound most recently; the thumbnail click uses it instead of
     * the clicked item's type to pick the offset, so each adapter is expected to hold items of a
     * single type.
     */
    private int itemType;
    /**
     * Static and public, so the type of the last "+" tapped outlives this click and this adapter
     * instance, and code outside the adapter can read it once the picker returns.
     */
    public static int selectedType;

    /**
     * The list starts empty and the inflater comes from the host activity, so rows are inflated
     * with that activity's theme.
     */
    public PictureAdapter(Activity activity) {
        this.activity = activity;
        items = new ArrayList<CaseAttachment>();
        inflater = this.activity.getLayoutInflater();
    }

    public List<CaseAttachment> getItems() {
        return items;
    }

    /**
     * Like addItem and clear, this only edits the backing list and does not notify the view, so
     * callers must call notifyDataSetChanged afterwards; an out-of-range position throws.
     */
    public void removeItem(int position) {
        items.remove(position);
    }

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
        // The row position doubles as the id, so ids shift whenever an earlier item is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PictureAdapterViewHolder viewHolder;
        // Rows are inflated once and then recycled; the holder stored in the tag saves the three
        // findViewById lookups on every rebind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ml_add_consultation_emr_item, null);
            viewHolder = new PictureAdapterViewHolder();
            viewHolder.addView = (ImageView) convertView.findViewById(R.id.imgAdd);
            viewHolder.thumbnailView = (ImageView) convertView.findViewById(R.id.imgThumbnail);
            viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.imgDel);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PictureAdapterViewHolder) convertView.getTag();
        }
        // Visibility is set explicitly in both branches because a recycled row may last have shown
        // the other state.
        final CaseAttachment item = getItems().get(position);
        //+号显示
        if (item.isSelected()) {
            viewHolder.deleteView.setVisibility(View.GONE);
            viewHolder.addView.setVisibility(View.VISIBLE);
            viewHolder.thumbnailView.setVisibility(View.GONE);
            //暂存+号项的类型
            itemType = item.getType();
        } else {
            viewHolder.deleteView.setVisibility(View.VISIBLE);
            viewHolder.addView.setVisibility(View.GONE);
            viewHolder.thumbnailView.setVisibility(View.VISIBLE);
            //加载缩略图
            AsyncImageLoader.getInstance().displayImage(item.getUrl(), viewHolder.thumbnailView);
        }
        // Listeners are reattached on every bind so that the anonymous classes capture this row's
        // item and position, not those of the row the view was recycled from.
        viewHolder.addView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                LOG.debug("Add pictures.");
                selectedType = item.getType();
                String attachmentsName;
                // Types 1 and 2 get their own tracking labels; every other value, including 3,
                // falls through to the third label.
                if (selectedType == 1) {
                    attachmentsName = "病历";
                } else if (selectedType == 2) {
                    attachmentsName = "化验";
                } else {
                    attachmentsName = "影像";
                }
                EventTracker.getInstance().trackEventWithParams(activity,"协诊申请-添加图片(+号)",new JsonBuilder().put("附件类型",attachmentsName).getJson());
                // The picker is started with an empty preselected path list, and its result
                // reaches the host activity's onActivityResult under request code 89.
                Intent intent = new Intent(activity, CheckPictureActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("lstPaths", new ArrayList<String>());
                bundle.putInt("CHECK_COUNT", 24);
                intent.putExtra("data", bundle);
                activity.startActivityForResult(intent, 89);
            }
        });
        viewHolder.thumbnailView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                LOG.debug("Search picture information.Position is {}.",position);
                // URLs are collected across all three adapters in a fixed order (the two named by
                // type 1 and 2 first, the video adapter last), skipping rows whose URL is null or
                // empty, so the viewer pages through every picture of the case.
                ArrayList<String> list = new ArrayList<>();
                // The cast requires the host to be AddConsultationStepTwoActivity; any other
                // activity throws ClassCastException on the first thumbnail tap.
                for (CaseAttachment attachment : ((AddConsultationStepTwoActivity) activity).getEmrAdapter().getItems()) {
                    if (attachment.getUrl() == null || attachment.getUrl().length() <= 0) {
                        continue;
                    }
                    list.add(attachment.getUrl());
                }

                for (CaseAttachment attachment : ((AddConsultationStepTwoActivity) activity).getReportAdapter().getItems()) {
                    if (attachment.getUrl() == null || attachment.getUrl().length() <= 0) {
                        continue;
                    }
                    list.add(attachment.getUrl());
                }
                for (CaseAttachment attachment : ((AddConsultationStepTwoActivity) activity).getVideoAdapter().getItems()) {
                    if (attachment.getUrl() == null || attachment.getUrl().length() <= 0) {
                        continue;
                    }
                    list.add(attachment.getUrl());
                }
                //计算在全部图片中的序号，各列表的+号项不计入
                int idx = position - 1;
                // The offset assumes each adapter holds exactly one "+" row placed before its
                // thumbnails. Example: the type-1 adapter holds 4 rows ("+" and 3 pictures), and a
                // type-2 thumbnail sits at position 2; idx = 1 + (4 - 1) = 4, the fifth URL, which
                // is the second type-2 picture.
                switch (itemType) {
                    case 1:
                        break;
                    case 2:
                        idx += ((AddConsultationStepTwoActivity) activity).getEmrAdapter().getCount() - 1;
                        break;
                    case 3:
                        idx += ((AddConsultationStepTwoActivity) activity).getEmrAdapter().getCount() - 1;
                        idx += ((AddConsultationStepTwoActivity) activity).getReportAdapter().getCount() - 1;
                        break;
                }
                Intent intent = new Intent(activity, ImagePagerSingleActivity.class);
                Bundle bundle = new Bundle();
                // The viewer reads the URL list under this key; IS_SHOW_DEL true lets it offer
                // deletion, unlike the read-only status screen.
                bundle.putStringArrayList("com.nostra13.example.universalimageloader.IMAGES", list);
                bundle.putBoolean("IS_SHOW_DEL", true);
                bundle.putInt("idx", idx);
                intent.putExtra("data", bundle);
                activity.startActivity(intent);
            }
        });
        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.debug("Delete pictures.Type is {}.", item.getType());
                Bundle bundle = new Bundle();
                // Position is the index captured when this row was bound, so it names the right
                // item only while the list has not changed since the last rebind.
                bundle.putInt("position", position);
                bundle.putInt("type", item.getType());
                Intent intent = new Intent(activity, DeletePictureDialogActivity.class);
                intent.putExtra("data", bundle);
                activity.startActivityForResult(intent, 84);
            }
        });
        return convertView;
    }

    /**
     * Holds the three image views of one row; each recycled view carries its holder in the tag.
     */
    static class PictureAdapterViewHolder {
        private ImageView addView;
        private ImageView deleteView;
        private ImageView thumbnailView;
    }

}
