/*
 * Binds one imaging-examination row from a MultiBean: its name, view info, result, the check date
 * when present, and up to three thumbnail slots. convert casts every list element to MultiBean, so
 * the list passed to the constructor must hold only MultiBean objects. Each thumbnail is loaded
 * through ImageLoader with pictures_no as the placeholder.
 */
package com.ralvilin.doctor.activity.digital_ward.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.MultiBean;
import com.ralvilin.doctor.utils.glide.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 影像检查
 */

public class DICOMAdapter extends BaseQuickAdapter {


    public DICOMAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Object o) {
        bindItem(baseViewHolder, (MultiBean) o);
    }

    protected void bindItem(BaseViewHolder holder, MultiBean item) {
        holder.setText(R.id.item_dicom_name, item.name);
        holder.setText(R.id.item_dicom_info, item.seeinfo);
        holder.setText(R.id.item_dicom_result, item.result);
        // The date is written only for a positive checkingTime, read as epoch milliseconds and
        // formatted as year-month-day.
        if (item.checkingTime > 0)
            holder.setText(R.id.item_dicom_time, new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(item.checkingTime)));

        // Uploaded items show their own thumbnails. Items that are not uploaded still show the
        // image area, with only the placeholder in the first slot.
        if (item.isUpload) {
            if (item.thumbnails != null && !item.thumbnails.isEmpty()) {
                holder.setGone(R.id.item_dicom_img_container, true);
                ImageLoader.load(holder.itemView.getContext(), item.thumbnails.get(0), R.drawable.pictures_no, ((ImageView) holder.getView(R.id.item_dicom_one)));
                // Slots two and three are shown only when the list has that many entries; for
                // example, two thumbnails fill slots one and two and hide slot three. Because the
                // holder is reused, each slot's visibility is set in both branches.
                if (item.thumbnails.size() > 1) {
                    holder.setVisible(R.id.item_dicom_two, true);
                    ImageLoader.load(holder.itemView.getContext(), item.thumbnails.get(1), R.drawable.pictures_no, ((ImageView) holder.getView(R.id.item_dicom_two)));
                } else
                    holder.setVisible(R.id.item_dicom_two, false);

                if (item.thumbnails.size() > 2) {
                    holder.setVisible(R.id.item_dicom_three, true);
                    ImageLoader.load(holder.itemView.getContext(), item.thumbnails.get(2), R.drawable.pictures_no, ((ImageView) holder.getView(R.id.item_dicom_three)));
                } else
                    holder.setVisible(R.id.item_dicom_three, false);

            } else {
                // An uploaded item with a null or empty thumbnail list takes the whole image
                // container out of the layout.
                holder.setGone(R.id.item_dicom_img_container, false);
            }
        } else {
            holder.setGone(R.id.item_dicom_img_container, true);
            ImageLoader.load(holder.itemView.getContext(), R.drawable.pictures_no, ((ImageView) holder.getView(R.id.item_dicom_one)));
            holder.setVisible(R.id.item_dicom_two, false);
            holder.setVisible(R.id.item_dicom_three, false);
        }
    }

}
