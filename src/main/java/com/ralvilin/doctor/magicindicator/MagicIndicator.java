/*
 * Hosts at most one CommonNavigator as its only child, stretched to fill this layout, and forwards
 * page scroll and selection events (fed by ViewPagerHelper) to it. Events that arrive while no
 * navigator is set are dropped.
 */
package com.ralvilin.doctor.magicindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralvilin.doctor.magicindicator.buildins.commonnavigator.CommonNavigator;

/**
 * Tab strip container: holds one navigator and passes the pager's page events on to it.
 */
public class MagicIndicator extends FrameLayout {

    private CommonNavigator navigator;

    public MagicIndicator(Context context) {
        super(context);
    }

    public MagicIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigator(CommonNavigator navigator) {
        // Passing the current navigator again returns early, so its views are not removed,
        // re-added and rebuilt for nothing.
        if (this.navigator == navigator) {
            return;
        }
        removeAllViews();
        this.navigator = navigator;
        if (navigator != null) {
            addView(navigator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Rebuilding after attaching recreates the titles from the navigator's adapter and
            // reapplies its remembered selection.
            navigator.rebuild();
        }
    }

    /**
     * Only the fractional offset is passed on; the navigator slides its line by fraction, not
     * pixels.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (navigator != null) {
            navigator.onPageScrolled(position, positionOffset);
        }
    }

    public void onPageSelected(int position) {
        if (navigator != null) {
            navigator.onPageSelected(position);
        }
    }
}
