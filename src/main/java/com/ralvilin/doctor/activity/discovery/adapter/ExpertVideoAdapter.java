/*
 * Binds expert video rows and turns their label chips into a filter. setVideos keeps a private
 * copy of the full list. Tapping a chip calls onClick, which passes the chip's tag to selectLabel.
 * selectLabel then replaces the shown data with only those copied videos that carry that label,
 * and posts a string event. Each rebind redraws the chips and highlights the one whose name equals
 * selectedLabel, so the highlight follows the filter; setVideos has to run before a chip is
 * tapped, or the filter works on the empty list made in the constructor.
 */
package com.ralvilin.doctor.activity.discovery.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.discovery.bean.Video;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.ctrl.FlowLayout;
import com.ralvilin.doctor.utils.DensityUtils;
import com.ralvilin.doctor.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 专家视频列表适配器
 */
public class ExpertVideoAdapter extends BaseQuickAdapter implements View.OnClickListener{
    /**
     * Full unfiltered source for label filtering; it is replaced only by setVideos, never by
     * setNewData.
     */
    private List<Video> videos;
    /**
     * One params object shared by every label chip in every row, giving each chip a 5dp margin on
     * all four sides.
     */
    private LinearLayout.LayoutParams labelLayoutParams;
    /**
     * Chip padding in pixels, converted from dp once when the adapter is built: 10dp left and
     * right here, and spacing (5dp) top and bottom.
     */
    private int horizontalPadding = DensityUtils.dp2px(App.getContext(), 10);
    private int spacing = DensityUtils.dp2px(App.getContext(), 5);
    /**
     * Name of the highlighted label; null until a chip is tapped or selectLabel is called.
     */
    private String selectedLabel;

    public ExpertVideoAdapter(int layoutResId, List data) {
        super(layoutResId, data);
        labelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.leftMargin = spacing;
        labelLayoutParams.rightMargin = spacing;
        labelLayoutParams.topMargin = spacing;
        labelLayoutParams.bottomMargin = spacing;
        videos = new ArrayList<>();
    }

    protected void bindVideo(BaseViewHolder holder, Video video) {
        holder.setText(R.id.item_expert_video_name, video.name);
        ImageLoader.loadImage(holder.itemView.getContext(), video.iconurl, (ImageView) holder.getView(R.id.item_expert_video_thumb));
        holder.setText(R.id.item_expert_video_see_count, DensityUtils.formatCount(video.readCount));
        try {
            // createTime must be a numeric timestamp string; if parsing or formatting fails, the
            // time text is cleared for this row.
            Long aLong = Long.parseLong(video.createTime);
            String date = DensityUtils.formatDate(aLong);
            // Keeps only the text after the first hyphen of the formatted date; with no hyphen,
            // indexOf returns -1 and the whole string is shown.
            holder.setText(R.id.item_expert_video_time, date.substring(date.indexOf("-") + 1));
        } catch (Exception e) {
            e.printStackTrace();
            holder.setText(R.id.item_expert_video_time, "");
        }
        // The doctor and its hospital are read without null checks, so every bound video needs
        // both.
        holder.setText(R.id.item_expert_video_doctor_name, video.doctor.name);
        holder.setText(R.id.item_expert_video_doctor_title, video.doctor.title);
        holder.setText(R.id.item_expert_video_doctor_info, video.doctor.getDeptStr() + " " + video.doctor.hospital.name);
        ImageLoader.loadAvatar(holder.itemView.getContext(), video.doctor.name, video.doctor.iconurl,
                (CircleImageView) holder.getView(R.id.item_expert_video_doctor_avatar));
        FlowLayout flowLayout = (FlowLayout) holder.getView(R.id.item_expert_video_label);
        // Rows are recycled, so chips from the previous video are removed before new ones are
        // added; a video without labels hides the whole layout.
        flowLayout.removeAllViews();
        if (video.labels != null && !video.labels.isEmpty()) {
            flowLayout.setVisibility(View.VISIBLE);
            for (DoctorInfoBean.BaseInfo info : video.labels) {
                TextView labelView = new TextView(holder.itemView.getContext());
                labelView.setText(info.name);
                labelView.setPadding(horizontalPadding, spacing, horizontalPadding, spacing);
                labelView.setMaxEms(10);
                labelView.setMaxLines(1);
                labelView.setTextColor(TextUtils.equals(info.name, selectedLabel) ?
                        Color.WHITE : holder.itemView.getContext().getResources().getColor(R.color.tag_color));
                labelView.setEllipsize(TextUtils.TruncateAt.END);
                labelView.setBackgroundResource(TextUtils.equals(info.name, selectedLabel) ?
                        R.drawable.bg_expert_video_label_select : R.drawable.bg_expert_video_label_normal);
                labelView.setLayoutParams(labelLayoutParams);
                flowLayout.addView(labelView);
                // The tag carries the label name to onClick, which ignores any view whose tag is
                // not a String.
                labelView.setTag(info.name);
                labelView.setOnClickListener(this);
            }
        } else flowLayout.setVisibility(View.GONE);

        // These child views report through the adapter's item child click listener, not through
        // this class's onClick.
        holder.addOnClickListener(R.id.item_expert_video_question);
        holder.addOnClickListener(R.id.item_expert_video_share);
    }

    public String getSelectedLabel() {
        return selectedLabel;
    }

    public void selectLabel(String label) {
        this.selectedLabel = label;
        // A null or empty label only clears the highlight; the shown list stays as it was and no
        // event is posted.
        if (TextUtils.isEmpty(selectedLabel))
            return;
        // A video is added once even when several of its labels match, because the inner loop
        // breaks on the first hit.
        List<Video> data = new ArrayList<>();
        for (Video video : videos) {
            if (video.labels != null && !video.labels.isEmpty()) {
                for (DoctorInfoBean.BaseInfo info : video.labels) {
                    if (TextUtils.equals(selectedLabel, info.name)) {
                        data.add(video);
                        break;
                    }
                }
            }
        }
        setNewData(data);
        // Listeners receive the prefix plus the label, so a label named cardiology posts
        // label_condition_cardiology.
        EventBus.getDefault().post("label_condition_" + label);
    }

    public void setVideos(List<Video> data) {
        // Copies the list so later changes to the caller's list do not alter the filter source; a
        // null argument throws.
        this.videos = new ArrayList<>(data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindVideo(helper, (Video) item);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof String) {
            selectLabel((String) v.getTag());
        }
    }
}
