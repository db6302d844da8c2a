/*
 * Binds one lab-test item per row: its name, reference range and quantitative result, with the
 * result coloured and marked by the high/low flag. Items with canCompare set get a blue underlined
 * title with an icon. Tapping that title reports the row position and the item to the registered
 * ItemClickListener. The first comparable row bound may also post a one-time ComparisonGuidePopup
 * anchored to its title, gated by a stored preference and by guideShown.
 */
package com.ralvilin.doctor.activity.digital_ward.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.MultiBean;
import com.ralvilin.doctor.activity.digital_ward.view.ComparisonGuidePopup;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.SpUtils;

import java.util.List;

public class InspectionDetailAdapter extends BaseQuickAdapter {

    /**
     * Context passed in by the caller. It is used both to read the preference flag and to build
     * the guide popup.
     */
    Context context;
    /**
     * Set once the guide has been posted, so later binds of comparable rows during this adapter's
     * life do not post it again.
     */
    boolean guideShown;

    public InspectionDetailAdapter(Context context, int layoutResId, List<MultiBean> data) {
        super(layoutResId, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Object o) {
        bindItem(baseViewHolder, (MultiBean) o);
    }

    protected void bindItem(final BaseViewHolder holder, final MultiBean item) {

        if (item.canCompare) {
            TextView tvTitle = holder.getView(R.id.item_inspection_detail_name);
            Drawable drawable = App.getInstance().getResources().getDrawable(R.drawable.ic_compared);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvTitle.setCompoundDrawables(null, null, drawable, null);
            // setFlags replaces all paint flags, so anti-aliasing is turned back on right after
            // the underline is added.
            tvTitle.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            tvTitle.getPaint().setAntiAlias(true); //抗锯齿
            tvTitle.setTextColor(Color.parseColor("#56A8FB"));
            tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener registered, the tap is ignored.
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(holder.getPosition(), item);
                }
            });
            // The guide is shown only when the stored boolean under this key is false or absent
            // (the default is false) and this adapter has not posted it yet.
            if (!((Boolean) SpUtils.get(context, "is_first_Check_comparison", false)) && !guideShown) {
                guideShown = true;
                // Posting to the main handler runs the popup after the current bind returns,
                // anchored to this row's title view.
                App.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        new ComparisonGuidePopup(context).show(((TextView) holder.getView(R.id.item_inspection_detail_name)));
                    }
                });
            }
        } else {
            TextView tvTitle = holder.getView(R.id.item_inspection_detail_name);
            tvTitle.setCompoundDrawables(null, null, null, null);
            // Clearing the flags removes an underline left by a recycled comparable row;
            // anti-aliasing is then set again.
            tvTitle.getPaint().setFlags(0);
            tvTitle.getPaint().setAntiAlias(true); //抗锯齿
            tvTitle.setTextColor(Color.BLACK);
        }
        // The Chinese name is preferred; an empty one falls back to the English name.
        holder.setText(R.id.item_inspection_detail_name, TextUtils.isEmpty(item.chineseName) ? item.englishName : item.chineseName);
        holder.setText(R.id.item_inspection_detail_reference, item.reference);
        holder.setText(R.id.item_inspection_detail_result, item.quantitativeResult);
        Drawable drawable;
        if ("h".equals(item.qualitativeResult)) {//高  红色
            drawable = ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.red_up_arrow);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            TextView tvResult = holder.getView(R.id.item_inspection_detail_result);
            tvResult.setTextColor(0xffff0000);
            tvResult.setCompoundDrawables(null, null, drawable, null);
        } else if ("l".equals(item.qualitativeResult)) {//低  绿色
            drawable = ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.greed_down_arrow);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            TextView tvResult = holder.getView(R.id.item_inspection_detail_result);
            tvResult.setTextColor(0xff2FC003);
            tvResult.setCompoundDrawables(null, null, drawable, null);
        } else {//正常
            TextView tvResult = holder.getView(R.id.item_inspection_detail_result);
            tvResult.setTextColor(0xff333333);
            tvResult.setCompoundDrawables(null, null, null, null);
        }
    }

    public interface ItemClickListener {
        void onItemClick(int postion, MultiBean item);
    }

    /**
     * Public and null until set; bindItem checks it before each call.
     */
    public ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
