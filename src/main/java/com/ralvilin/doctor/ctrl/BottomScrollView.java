/*
 * Tells the listener after every scroll change whether the visible window has reached the end of
 * the first child. It reports true or false each time, not only when the state flips, so the
 * listener sees repeated values.
 */
package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener on every scroll whether the bottom is reached.
 */
public class BottomScrollView extends ScrollView {

    public interface OnScrollToBottomListener {
        void onScrollToBottom(boolean isBottom);
    }

    private OnScrollToBottomListener listener;

    public BottomScrollView(Context context) {
        super(context);
    }

    public BottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollToBottomListener(OnScrollToBottomListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no child there is nothing to measure against, so nothing is reported.
        if (listener != null && getChildCount() > 0) {
            // The bottom test adds scrollY to the view height and compares that with the child
            // height. For example, scrollY 600 plus height 400 against a 1000px child gives 1000
            // >= 1000, which is true.
            listener.onScrollToBottom(getScrollY() + getHeight() >= getChildAt(0).getHeight());
        }
    }
}
