package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView holding the advert block of the edit screen.
 */
public class AdScrollView extends ScrollView {

    public AdScrollView(Context context) {
        super(context);
    }

    public AdScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
