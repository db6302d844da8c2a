package com.ralvilin.doctor.activity.image_viewer.viewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the image viewers. Paging by swipe can be turned off (the DICOM pager does so while
 * a series plays); page changes made in code still work. A zoomed photo view can hand the pager a
 * touch stream it never saw begin: the IllegalArgumentException that ViewPager then throws is
 * ignored.
 */
public class HackyViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
