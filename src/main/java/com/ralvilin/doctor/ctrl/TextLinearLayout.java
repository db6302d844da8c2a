/*
 * Replaces LinearLayout's measuring and placing with one wrapping rule that onMeasure, onLayout
 * and countLines all follow: a visible child starts a new line when it is not first on its line
 * and its margin-inclusive width would pass the line width. getLineCount applies that rule on
 * demand and measures any children not yet measured, so callers can ask before the first layout
 * pass.
 */
package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Lays its children (tag TextViews) out left to right and wraps to a new line when a child no
 * longer fits the width.
 */
public class TextLinearLayout extends LinearLayout {

    public TextLinearLayout(Context context) {
        super(context);
    }

    public TextLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Number of lines the children take. Before the first layout the width is not known yet, so
     * the parent's width (or the screen width) is used.
     */
    public int getLineCount() {
        int width = getWidth();
        if (width <= 0 && getParent() instanceof View) {
            width = ((View) getParent()).getWidth();
        }
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A zero measured width means the child has not been through a measure pass yet; it is
            // measured unconstrained so that its natural width counts.
            if (child.getVisibility() != GONE && child.getMeasuredWidth() == 0) {
                child.measure(unspecified, unspecified);
            }
        }
        return countLines(width - getPaddingLeft() - getPaddingRight());
    }

    private int countLines(int lineWidth) {
        int lines = 0;
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = childWidth(child);
            if (lines == 0 || (x > 0 && x + w > lineWidth)) {
                lines++;
                x = 0;
            }
            x += w;
        }
        return lines;
    }

    private int childWidth(View child) {
        // The cast holds because children of a LinearLayout get LinearLayout.LayoutParams, which
        // carry margins.
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private int childHeight(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit the line width is Integer.MAX_VALUE, so every child stays on one
        // line.
        int lineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int lineHeight = 0;
        int height = 0;
        int maxWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            int w = childWidth(child);
            int h = childHeight(child);
            if (x > 0 && x + w > lineWidth) {
                height += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            x += w;
            lineHeight = Math.max(lineHeight, h);
            maxWidth = Math.max(maxWidth, x);
        }
        // Height is the sum of each line's tallest child; the last line is added here because the
        // loop only adds a line when the next one opens.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        // EXACTLY takes the given size, AT_MOST the content width capped at the size, and
        // UNSPECIFIED the content width.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : Math.min(maxWidth + getPaddingLeft() + getPaddingRight(),
                widthMode == MeasureSpec.AT_MOST ? widthSize : Integer.MAX_VALUE);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Must follow the same wrap rule as onMeasure, or children would be placed on lines that
        // the measured height does not cover.
        int lineWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = childWidth(child);
            int h = childHeight(child);
            if (x > 0 && x + w > lineWidth) {
                y += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
