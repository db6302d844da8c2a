// Stand-in for youth5201314 Banner 1.4's ImageLoader base (com.youth.banner): pages are ImageViews;
// subclasses load each image path into its view.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader implements ImageLoaderInterface<ImageView> {

    @Override
    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
