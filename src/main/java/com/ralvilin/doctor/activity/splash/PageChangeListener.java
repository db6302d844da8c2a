/*
 * Empty ViewPager.OnPageChangeListener whose three callbacks do nothing, so a subclass overrides
 * only the one it needs, as StartActivity does for onPageSelected.
 */
package com.ralvilin.doctor.activity.splash;

import android.support.v4.view.ViewPager;

public class PageChangeListener implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
