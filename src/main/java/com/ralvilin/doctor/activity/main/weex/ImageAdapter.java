/*
 * Weex image loader that puts each requested URL into an ImageView with Glide, caching every form
 * on disk. setImage takes the text after the last "/" in the URL: six fixed file names load
 * unchanged, and every other image is cropped to a circle by
 * ImageLoader2.CircleCropTransformation. Both loaders only log success or failure, and the quality
 * and strategy arguments are ignored.
 */
package com.ralvilin.doctor.activity.main.weex;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.ralvilin.doctor.utils.ImageLoader2;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageAdapter implements IWXImgLoaderAdapter {

    /**
     * Matched exactly against the last path segment, e.g. ".../icons/emr.png" gives "emr.png" and
     * loads uncropped, while a trailing query such as "emr.png?v=1" no longer matches and is
     * cropped.
     */
    private static List<String> circleImageUrl = new ArrayList<>();

    private static Logger logger = LoggerFactory.getLogger(ImageAdapter.class);

    static {
        circleImageUrl.add("emr.png");
        circleImageUrl.add("emrShow.png");
        circleImageUrl.add("dicom.png");
        circleImageUrl.add("dicomShow.png");
        circleImageUrl.add("image.png");
        circleImageUrl.add("imageShow.png");
    }

    /**
     * Both listener methods return false so Glide still does its own work: it sets the loaded
     * drawable on the view, or applies its error handling on failure. Exceptions thrown while
     * building the request are logged, not rethrown.
     */
    private void _refreshIcon(ImageView imageView, String url) {
        try {
            Glide.with(imageView.getContext()).load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<String, GlideDrawable>() {

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            logger.debug("Glide load success.");
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            logger.error("Glide load error.", e);
                            return false;
                        }
                    })
                    .into(imageView);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Same request as _refreshIcon plus a circle-crop transform built from the view's context;
     * disk caching ALL also stores the transformed result.
     */
    private void refreshCircleIcon(ImageView userIcon, String userPicture) {
        try {
            Glide.with(userIcon.getContext()).load(userPicture)
                    .transform(new ImageLoader2.CircleCropTransformation(userIcon.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<String, GlideDrawable>() {

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            logger.debug("Glide load success.");
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            logger.error("Glide load error.", e);
                            return false;
                        }
                    })
                    .into(userIcon);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    @Override
    public void setImage(String url, ImageView view, WXImageQuality quality, WXImageStrategy strategy) {
        logger.debug("Load image.Url is {}.", url);
        // With no "/" in the URL, lastIndexOf gives -1, so the substring starts at 0 and the whole
        // URL is used as the name.
        String imgName = url.substring(url.lastIndexOf("/") + 1);
        if (circleImageUrl.contains(imgName)) {
            _refreshIcon(view, url);
        } else {
            refreshCircleIcon(view, url);
        }
    }
}
