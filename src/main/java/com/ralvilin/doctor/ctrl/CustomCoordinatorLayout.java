/*
 * Lets the owner freeze the layout. While noScroll is set, it refuses to start nested scrolls from
 * any child and never intercepts touches, so the children handle the events themselves.
 */
package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * CoordinatorLayout whose nested scrolling (and so the app bar collapse) can be switched off.
 */
public class CustomCoordinatorLayout extends CoordinatorLayout {

    private boolean noScroll = false;

    public CustomCoordinatorLayout(Context context) {
        super(context);
    }

    public CustomCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    /**
     * Both nested-scroll overloads are overridden so the switch holds whichever one the support
     * library calls.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes, int type) {
        return !noScroll && super.onStartNestedScroll(child, target, nestedScrollAxes, type);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return !noScroll && super.onStartNestedScroll(child, target, nestedScrollAxes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false keeps touches going to the children even when a behaviour would
        // otherwise take them.
        return !noScroll && super.onInterceptTouchEvent(ev);
    }
}
