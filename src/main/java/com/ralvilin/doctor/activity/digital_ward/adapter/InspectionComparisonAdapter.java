/*
 * Lists one earlier result of a lab item per row for comparison. The row title is the check date
 * formatted from checkingTime, and the value is quantitativeResult coloured by qualitativeResult.
 * Elements are cast to MultiBean in convert.
 */
package com.ralvilin.doctor.activity.digital_ward.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.MultiBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InspectionComparisonAdapter extends BaseQuickAdapter {

    public InspectionComparisonAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Object o) {
        bindItem(baseViewHolder, (MultiBean) o);
    }

    protected void bindItem(BaseViewHolder holder, MultiBean item) {
        holder.setText(R.id.item_inspection_detail_name, new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(item.checkingTime)));

        holder.setText(R.id.item_inspection_detail_result, item.quantitativeResult);
        Drawable drawable;
        // "h" marks a high value, shown as red text with an up arrow at the end of the text. "l"
        // marks a low value, shown as green text with a down arrow. Anything else, including null,
        // is normal dark grey text.
        if ("h".equals(item.qualitativeResult)) {//高  红色
            drawable = ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.red_up_arrow);
            // setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to
            // its minimum size first or the arrow would not appear.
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

}
