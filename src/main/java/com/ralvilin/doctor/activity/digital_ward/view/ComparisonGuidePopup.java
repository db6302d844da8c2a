/*
 * Builds a rounded, tappable text bubble as a popup and saves a flag through SpUtils when the
 * popup closes. Whether to show it at all is left to the caller; this class only writes the flag.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvilin.doctor.utils.SpUtils;

/**
 * One-time guide bubble below the first comparable lab item: it tells that a tap on the item
 * compares it with the earlier results. Once dismissed it is not shown again
 * ("is_first_Check_comparison").
 */
public class ComparisonGuidePopup extends PopupWindow {

    public ComparisonGuidePopup(final Context context) {
        super(context);
        // Padding and corner radius are dp scaled by density; for example, 10 dp is 20 px at
        // density 2.0.
        float density = context.getResources().getDisplayMetrics().density;
        TextView bubble = new TextView(context);
        bubble.setText("点击蓝色项目可查看历次检验结果对比");
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int pad = (int) (10 * density);
        bubble.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6569CFE);
        background.setCornerRadius(6 * density);
        bubble.setBackground(background);
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(bubble);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background together with outside-touchable lets a touch outside the bubble
        // dismiss it; focusable lets the back key dismiss it too.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
        // Every way of closing runs this, whether a tap, an outside touch or the back key, so the
        // flag is set even if the guide was closed unread.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                SpUtils.put(context, "is_first_Check_comparison", true);
            }
        });
    }

    public void show(TextView anchor) {
        // An anchor not yet attached has no window token, and showing a popup against it would
        // fail. The guide is then skipped for this call and the flag stays unset.
        if (anchor.getWindowToken() == null) {
            return;
        }
        showAsDropDown(anchor);
    }
}
