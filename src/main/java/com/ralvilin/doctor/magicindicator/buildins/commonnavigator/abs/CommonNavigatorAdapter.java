package com.ralvilin.doctor.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;
import android.view.View;

/**
 * Supplies the tabs of a CommonNavigator: how many there are and the title view of each. A title
 * view is marked selected (View.setSelected) while its page is the current one.
 */
public abstract class CommonNavigatorAdapter {

    public abstract int getCount();

    public abstract View getTitleView(Context context, int index);
}
