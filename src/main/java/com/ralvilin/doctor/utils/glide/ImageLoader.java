package com.ralvilin.doctor.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ralvilin.doctor.ctrl.CircleImageView;
import com.ralvilin.doctor.utils.ImageLoader2;

/**
 * Glide loading for the ward, video and team screens. Images are loaded with the application
 * context, so a screen that closes meanwhile does not stop Glide.
 */
public class ImageLoader {

    public static void load(Context context, String url, ImageView view) {
        ImageLoader2.loadImage(context, url, view);
    }

    /**
     * Shows placeholder while loading and when the url gives no image.
     */
    public static void load(Context context, String url, int placeholder, ImageView view) {
        Glide.with(context.getApplicationContext())
                .load(url)
                .placeholder(placeholder)
                .error(placeholder)
                .into(view);
    }

    public static void load(Context context, int resId, ImageView view) {
        Glide.with(context.getApplicationContext())
                .load(resId)
                .into(view);
    }

    public static void loadImage(Context context, String url, ImageView view) {
        ImageLoader2.loadImage(context, url, view);
    }

    /**
     * The round avatar at url, or the name drawn on a coloured circle when there is none.
     */
    public static void loadAvatar(Context context, String name, String url, CircleImageView view) {
        view.setCustomName(name, url);
    }

    /**
     * A labelled avatar (a bed of the ward list): the icon at iconUrl, or the label drawn on a
     * coloured circle, the tag where the label is empty. type names the kind of label. With a
     * listener the icon is loaded through Glide and the listener hears the outcome.
     */
    public static void loadLabelAvatar(Context context, String label, String type, String tag, String iconUrl,
                                       CircleImageView view, RequestListener<String, Bitmap> listener) {
        String name = TextUtils.isEmpty(label) ? tag : label;
        if (listener == null) {
            view.setCustomName(name, iconUrl);
        } else {
            view.setCustomName(name, null);
            Glide.with(context.getApplicationContext()).load(iconUrl).asBitmap().listener(listener).into(view);
        }
    }

    public static void loadToTarget(Context context, String url, SimpleTarget<GlideDrawable> target) {
        Glide.with(context.getApplicationContext())
                .load(url)
                .into(target);
    }
}
