/*
 * Builds a row of title views from a CommonNavigatorAdapter inside a horizontal scroll view and
 * paints an underline under the current title in dispatchDraw. Page events update currentIndex and
 * scrollOffset. A selection marks one child selected and, outside adjust mode, scrolls that title
 * to the centre, while scrolling slides the line toward the next title. setAdjustMode must come
 * before setAdapter or rebuild, because layout params are picked while the titles are built.
 */
package com.ralvilin.doctor.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ralvilin.doctor.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;

/**
 * Row of tab titles from a CommonNavigatorAdapter with a line under the current one. In adjust
 * mode the titles share the width equally; otherwise they keep their own width and the row scrolls.
 */
public class CommonNavigator extends HorizontalScrollView {

    private final LinearLayout titleContainer;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineHeight;
    private CommonNavigatorAdapter adapter;
    private boolean adjustMode = false;
    private int currentIndex = 0;
    /**
     * Fraction from 0 to 1 of the way from currentIndex's title to the next, as reported by the
     * pager; reset to 0 on selection.
     */
    private float scrollOffset = 0;

    public CommonNavigator(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        setWillNotDraw(false);
        titleContainer = new LinearLayout(context);
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(titleContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The underline is 2 dp tall, e.g. 6 px at density 3.
        lineHeight = 2 * context.getResources().getDisplayMetrics().density;
        linePaint.setColor(0xFF569CFE);
    }

    public void setAdjustMode(boolean adjustMode) {
        this.adjustMode = adjustMode;
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        this.adapter = adapter;
        rebuild();
    }

    /**
     * Recreates the title views from the adapter.
     */
    public void rebuild() {
        titleContainer.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View title = adapter.getTitleView(getContext(), i);
            // A null title view is skipped, so the titles after it sit at a child index one lower
            // than their adapter index.
            if (title == null) {
                continue;
            }
            // In adjust mode each title gets width 0 with weight 1, so the titles split the
            // container width equally; otherwise each keeps its natural width and the row can
            // scroll.
            LinearLayout.LayoutParams lp = adjustMode
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            titleContainer.addView(title, lp);
        }
        if (adjustMode) {
            // The container was added with WRAP_CONTENT; MATCH_PARENT gives the weights a definite
            // width to share.
            titleContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Reapplies the remembered selection to the fresh views, so a rebuild keeps the same tab
        // selected.
        onPageSelected(currentIndex);
    }

    public void onPageScrolled(int position, float positionOffset) {
        currentIndex = position;
        scrollOffset = positionOffset;
        invalidate();
    }

    public void onPageSelected(int index) {
        currentIndex = index;
        scrollOffset = 0;
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            titleContainer.getChildAt(i).setSelected(i == index);
        }
        // getChildAt gives null for an index out of range, in which case only the selection flags
        // change.
        View selected = titleContainer.getChildAt(index);
        if (selected != null && !adjustMode) {
            // Centres the title: scroll x is its left minus half the leftover width, e.g. left
            // 500, width 100, view 400 gives 500 - 150 = 350; titles near the start clamp to 0.
            smoothScrollTo(Math.max(0, selected.getLeft() - (getWidth() - selected.getWidth()) / 2), 0);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View current = titleContainer.getChildAt(currentIndex);
        if (current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        View next = titleContainer.getChildAt(currentIndex + 1);
        // The line is interpolated toward the next title, e.g. current 0 to 100, next 100 to 250,
        // offset 0.5 gives 50 to 175; the last title has no next and keeps its own bounds.
        if (next != null && scrollOffset > 0) {
            left += (next.getLeft() - left) * scrollOffset;
            right += (next.getRight() - right) * scrollOffset;
        }
        // The rectangle covers the bottom lineHeight pixels of this view.
        canvas.drawRect(left, getHeight() - lineHeight, right, getHeight(), linePaint);
    }
}
