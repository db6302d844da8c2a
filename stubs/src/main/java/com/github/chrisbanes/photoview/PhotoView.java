// Stand-in for Chris Banes' PhotoView (com.github.chrisbanes.photoview, served by no registry): an
// ImageView whose image fits the view and can be pinch-zoomed (1x-3x), double-tap zoomed (1x/2x) and
// dragged while zoomed. It is the bm-x stand-in (com.bm.library.PhotoView) with zooming on from the start.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoView extends com.bm.library.PhotoView {

    public PhotoView(Context context) {
        super(context);
        enable();
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        enable();
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        enable();
    }
}
