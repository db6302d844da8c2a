package com.ralvilin.doctor.activity.main.weex;

import android.widget.ImageView;

import com.bumptech.glide.f.b.j;
import com.bumptech.glide.f.d;
import com.bumptech.glide.g_2;
import com.bumptech.glide.load.b.b_2;
import com.bumptech.glide.load.resource.a.b;
import com.ralvilin.doctor.utils.ImageLoader2;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weex image loader. The URLs whose last segment is listed in circleImageUrl are loaded unchanged.
 * Every other URL is circle-cropped.
 */
public class ImageAdapter implements IWXImgLoaderAdapter {

    /**
     * Holds exact file names matched against the text after the last "/". A query string or a
     * different case stops a match.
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
     * Loads the URL into the view without a transformation. The listener callbacks only log.
     * Exceptions thrown while building the request are caught here.
     */
    private void _refreshIcon(ImageView imageView, String url) {
        try {
            g_2.b(imageView.getContext()).a(url)
                    .a(b_2.ALL)
                    .a(new d<String, b>() {

                        @Override
                        public boolean a(b resource, String model, j<b> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            logger.debug("Glide load success.");
                            return false;
                        }

                        @Override
                        public boolean a(Exception e, String model, j<b> target, boolean isFirstResource) {
                            logger.error("Glide load error.", e);
                            return false;
                        }
                    })
                    .a(imageView);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Same as _refreshIcon except that ImageLoader2.CircleCropTransformation is applied before
     * display.
     */
    private void refreshCircleIcon(ImageView userIcon, String userPicture) {
        try {
            g_2.b(userIcon.getContext()).a(userPicture)
                    .a(new ImageLoader2.CircleCropTransformation(userIcon.getContext()))
                    .a(b_2.ALL)
                    .a(new d<String, b>() {

                        @Override
                        public boolean a(b resource, String model, j<b> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            logger.debug("Glide load success.");
                            return false;
                        }

                        @Override
                        public boolean a(Exception e, String model, j<b> target, boolean isFirstResource) {
                            logger.error("Glide load error.", e);
                            return false;
                        }
                    })
                    .a(userIcon);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    @Override
    public void setImage(String url, ImageView view, WXImageQuality quality, WXImageStrategy strategy) {
        logger.debug("Load image.Url is {}.", url);
        // For "a/b/emr.png" this gives "emr.png". A URL with no "/" is used whole, because
        // lastIndexOf returns -1.
        String imgName = url.substring(url.lastIndexOf("/") + 1);
        if (circleImageUrl.contains(imgName)) {
            _refreshIcon(view, url);
        } else {
            refreshCircleIcon(view, url);
        }
    }
}
