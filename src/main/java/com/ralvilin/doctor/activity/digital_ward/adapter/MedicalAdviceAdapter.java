/*
 * Rebuilds the contents of each medical-order row in code on every bind. A horizontal LinearLayout
 * gets a divider, a date column, a divider, a column of advice lines and a closing divider. The
 * date column has weight 1 and the advice column weight 3, so the advice column takes three
 * quarters of the row width. Each advice line is itself a row of three equal-weight text cells
 * created by createValueView.
 */
package com.ralvilin.doctor.activity.digital_ward.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.digital_ward.bean.MedicalAdvice;
import com.ralvilin.doctor.utils.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 医嘱
 */

public class MedicalAdviceAdapter extends BaseQuickAdapter {

    public MedicalAdviceAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Object o) {
        bindItem(baseViewHolder, ((MedicalAdvice) o));
    }

    /**
     * Cells take width 0 with weight 1 so that siblings share the row width evenly; for example,
     * three cells get a third each.
     */
    private TextView createValueView(Context context) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        textView.setTextColor(Color.parseColor("#ff333333"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    private View createDividerView(Context context) {
        View view = new View(context);
        // Dividers are half a dp wide, converted to pixels with DensityUtils, and fill the row
        // height.
        view.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dp2px(context, .5f), LinearLayout.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.parseColor("#ffe7e7e7"));
        return view;
    }

    protected void bindItem(BaseViewHolder holder, MedicalAdvice item) {
        LinearLayout llRoot = holder.getView(R.id.item_medical_advice_ll_root);
        Context context = holder.itemView.getContext();
        // Views from the previous bind of this recycled holder are removed first; otherwise each
        // bind would append another set.
        llRoot.removeAllViews();
        llRoot.addView(createDividerView(context));//上分割线
        int padding = DensityUtils.dp2px(context, 10);
        TextView tvDate = createValueView(context);
        tvDate.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        tvDate.setPadding(padding, padding, padding, padding);
        // If formatting the begin time throws, the trace is printed and the date cell stays empty,
        // while the rest of the row is still built.
        try {
            tvDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(item.beginTime)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        llRoot.addView(tvDate);
        llRoot.addView(createDividerView(context));//中间分割线1
        LinearLayout llContent = new LinearLayout(context);
        llContent.setOrientation(LinearLayout.VERTICAL);
        llContent.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3f));

        if (item.advices != null && !item.advices.isEmpty()) {
            for (int i = 0; i < item.advices.size(); i++) {
                LinearLayout llItem = new LinearLayout(context);
                llItem.setOrientation(LinearLayout.HORIZONTAL);
                TextView tvName = createValueView(context);
                TextView tvYcjl = createValueView(context);
                TextView tvYF = createValueView(context);
                tvName.setText(item.advices.get(i).name);
                tvYcjl.setText(item.advices.get(i).ycjl);
                // An empty use or frequency is replaced by "-" on the model itself, so later binds
                // see the dash. For example, use "" and frequency "qd" show as "-|qd".
                if(TextUtils.isEmpty(item.advices.get(i).use))item.advices.get(i).use = "-";
                if(TextUtils.isEmpty(item.advices.get(i).frequency))item.advices.get(i).frequency = "-";
                tvYF.setText(item.advices.get(i).use+"|"+item.advices.get(i).frequency);
                // The first line gets full left padding and half bottom padding; later lines get
                // half left and full bottom. The half is rounded to nearest, so a padding of 25 px
                // gives 13.
                tvName.setPadding(i == 0 ? padding : (int) (padding * 0.5f + 0.5f), padding, padding, i == 0 ? (int) (padding * 0.5f + 0.5f) : padding);
                tvYcjl.setPadding(i == 0 ? padding : (int) (padding * 0.5f + 0.5f), padding, padding, i == 0 ? (int) (padding * 0.5f + 0.5f) : padding);
                tvYF.setPadding(i == 0 ? padding : (int) (padding * 0.5f + 0.5f), padding, padding, i == 0 ? (int) (padding * 0.5f + 0.5f) : padding);
                llItem.addView(tvName);
                llItem.addView(tvYcjl);
                llItem.addView(tvYF);
                llContent.addView(llItem);
            }
        }
        llRoot.addView(llContent);
        llRoot.addView(createDividerView(context));//下分割线
    }
}
