/*
 * Builds a popup whose only content is a rounded TextView made in code, so it needs no layout
 * file, and places it over an anchor view. The constructor sets the look and wires the tap through
 * to the listener. show measures the text first and then offsets a drop-down so that the bubble
 * sits above the anchor instead of below it.
 */
package com.ralvilin.doctor.activity.medical_book;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small "删除" bubble shown above a selected tag chip; a tap on it calls onDelete.
 */
public class DeleteTagPopupWindow extends PopupWindow {

    public interface OnDeleteListener {
        void onDelete();
    }

    public DeleteTagPopupWindow(Context context, final OnDeleteListener listener) {
        super(context);
        // Sizes are given in dp and turned into pixels with the screen density. At density 2 the 8
        // dp padding becomes 16 px, which gives 32 px left and right and 16 px top and bottom.
        float density = context.getResources().getDisplayMetrics().density;
        TextView delete = new TextView(context);
        delete.setText("删除");
        delete.setTextColor(Color.WHITE);
        delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        delete.setGravity(Gravity.CENTER);
        int padding = (int) (8 * density);
        delete.setPadding(padding * 2, padding, padding * 2, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(4 * density);
        delete.setBackground(background);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; the tap then does nothing.
                if (listener != null) {
                    listener.onDelete();
                }
            }
        });
        setContentView(delete);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    /**
     * Shows the bubble centred above the anchor.
     */
    public void show(View anchor) {
        View content = getContentView();
        // The content has no size until it has been shown, so it is measured at its natural size
        // first. For an anchor of 200x50 and a bubble of 80x40, x is 60 and y is -90. The
        // drop-down starts at the anchor's bottom-left, so moving it up by 90 puts the bubble's
        // bottom on the anchor's top, centred.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        int y = -(anchor.getHeight() + content.getMeasuredHeight());
        showAsDropDown(anchor, x, y);
    }
}
