/*
 * Forwards every scroll change to a single listener, passing only the new vertical offset, so a
 * screen can follow how far the text has scrolled.
 */
package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that reports its vertical scroll position as its text scrolls.
 */
public class EditTextScrollListener extends EditText {

    public interface OnScrollListener {
        void onScroll(int scrollY);
    }

    private OnScrollListener onScrollListener;

    public EditTextScrollListener(Context context) {
        super(context);
    }

    public EditTextScrollListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextScrollListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        // The super call runs first, so the view's own scroll handling finishes before the
        // listener is told. A purely horizontal change also triggers a call, carrying the same
        // vertical value.
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        if (onScrollListener != null) {
            onScrollListener.onScroll(vert);
        }
    }
}
