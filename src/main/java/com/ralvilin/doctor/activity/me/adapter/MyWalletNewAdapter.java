/*
 * Renders one row of the wallet list for each WalletDetails record. The record's numeric status
 * picks the text, colors, background and padding of the withdraw label and the amount. convert
 * casts each item and hands it to renderDetails. There, status 2 turns the withdraw label into a
 * padded, blue-backed button, statuses 1 and 4 gray out the amount and label, status 3 shows a
 * blue formatted amount with a gray label, and any other status only sets the date.
 */
package com.ralvilin.doctor.activity.me.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.me.bean.WalletDetails;
import com.ralvilin.doctor.utils.DateUtils;
import com.ralvilin.doctor.utils.DensityUtils;

import java.util.List;

public class MyWalletNewAdapter extends BaseQuickAdapter {
    /**
     * Used to format string resources and to convert dp to pixels when a row is bound.
     */
    Context context;
    public MyWalletNewAdapter(Context context,int layoutResId, List<WalletDetails> data) {
        super(layoutResId, data);
        this.context=context;
    }




    @Override
    protected void convert(BaseViewHolder holder, Object item) {
        // The adapter is raw-typed, so every item is cast here; a list holding anything other than
        // WalletDetails throws ClassCastException.
        WalletDetails details=(WalletDetails)item;
        renderDetails(holder,details);

    }

    protected void renderDetails(BaseViewHolder holder, WalletDetails details) {
        holder.setText(R.id.tv_service_fee_type, TextUtils.isEmpty(details.name) ? "--" : details.name);
        TextView tvWithdraw = (TextView) holder.getView(R.id.tv_service_fee_withdraw);
        // Rows are recycled, so padding is cleared first; otherwise a row last bound with status 2
        // would keep its 12/5 dp button padding under another status.
        tvWithdraw.setPadding(0, 0, 0, 0);
        // status must be a decimal integer string; null or non-numeric text makes Integer.parseInt
        // throw NumberFormatException before anything else in the row is set.
        switch (Integer.parseInt(details.status)) {
            case 1:
                holder.setText(R.id.tv_service_fee_withdraw, R.string.str_pending_completion);
                holder.setBackgroundRes(R.id.tv_service_fee_withdraw, 0);
                holder.setTextColor(R.id.tv_service_fee_type_value, Color.parseColor("#BCBCBC"));
                holder.setText(R.id.tv_service_fee_type_value, String.valueOf(details.amount));
                holder.setTextColor(R.id.tv_service_fee_withdraw, Color.parseColor("#BCBCBC"));
                // The long date is passed as its decimal string, formatted with a dotted
                // year.month.day pattern.
                holder.setText(R.id.tv_service_fee_type_time, DateUtils.format(String.valueOf(details.date), "yyyy.MM.dd"));
                break;
            case 2:
                holder.setBackgroundRes(R.id.tv_service_fee_withdraw, R.drawable.bg_shape_blue_withdraw_btn);
                // The amount goes through String.valueOf(double) into the resource's format
                // argument, so 12.5 becomes "12.5" and 10 becomes "10.0".
                holder.setText(R.id.tv_service_fee_type_value, context.getString(R.string.str_can_withdraw, String.valueOf(details.amount)));
                holder.setTextColor(R.id.tv_service_fee_type_value, Color.parseColor("#56A9FE"));
                holder.setText(R.id.tv_service_fee_withdraw, R.string.str_can_withdraw_content);
                holder.setTextColor(R.id.tv_service_fee_withdraw, Color.WHITE);
                // 12 dp horizontal and 5 dp vertical padding, converted to pixels for the current
                // screen density, give the label its button shape.
                tvWithdraw.setPadding(DensityUtils.dp2px(context, 12.0F), DensityUtils.dp2px(context, 5.0F), DensityUtils.dp2px(context, 12.0F), DensityUtils.dp2px(context, 5.0F));
                holder.setText(R.id.tv_service_fee_type_time, DateUtils.format(String.valueOf(details.date), "yyyy.MM.dd"));
                break;
            case 3:
                holder.setBackgroundRes(R.id.tv_service_fee_withdraw, 0);
                holder.setTextColor(R.id.tv_service_fee_withdraw, Color.parseColor("#BCBCBC"));
                holder.setTextColor(R.id.tv_service_fee_type_value, Color.parseColor("#56A9FE"));
                holder.setText(R.id.tv_service_fee_type_value, context.getString(R.string.str_can_withdraw, String.valueOf(details.amount)));
                holder.setText(R.id.tv_service_fee_withdraw, R.string.str_withdraw_content);
                holder.setText(R.id.tv_service_fee_type_time, DateUtils.format(String.valueOf(details.date), "yyyy.MM.dd"));
                break;
            case 4:
                holder.setText(R.id.tv_service_fee_withdraw, R.string.str_expired_refund);
                holder.setBackgroundRes(R.id.tv_service_fee_withdraw, 0);
                holder.setTextColor(R.id.tv_service_fee_type_value, Color.parseColor("#BCBCBC"));
                holder.setText(R.id.tv_service_fee_type_value, String.valueOf(details.amount));
                holder.setTextColor(R.id.tv_service_fee_withdraw, Color.parseColor("#BCBCBC"));
                holder.setText(R.id.tv_service_fee_type_time, DateUtils.format(String.valueOf(details.date), "yyyy.MM.dd"));
                break;
            // Any status other than 1 to 4 sets only the date; the label, amount, colors and
            // background keep whatever the recycled view last showed.
            default:
                holder.setText(R.id.tv_service_fee_type_time, DateUtils.format(String.valueOf(details.date), "yyyy.MM.dd"));
                break;
        }
    }
}
