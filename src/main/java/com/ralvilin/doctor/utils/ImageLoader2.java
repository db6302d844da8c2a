/*
 * Loads URLs into ImageViews with Glide, either as they are or cropped to a circle. Both loaders
 * first pass the caller's Context through getApplicationSafeContext, so a destroyed Activity is
 * swapped for its Application before Glide.with sees it. The circle path also builds its
 * CircleCropTransformation from that same Context.
 */
package com.ralvilin.doctor.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Provide facilities for image loading using Glide.
 */

@SuppressWarnings("unused")
public class ImageLoader2 {

    private static final String TAG = ImageLoader2.class.getSimpleName();

    public static class CircleCropTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {

        public CircleCropTransformation(Context context) {
            super(context);
        }

        /**
         * Takes the centred square of the source: a 200x100 source gives a 100x100 square starting
         * at x 50, y 0. It then draws a circle of radius size/2, filled by a clamped shader of
         * that square, onto a size-by-size ARGB_8888 bitmap taken from Glide's pool when one is
         * free. A null source gives null.
         */
        private static Bitmap cropToCircle(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap source) {
            Bitmap circled = null;
            if (source != null) {
                int size = Math.min(source.getWidth(), source.getHeight());
                Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);

                circled = pool.get(size, size, Bitmap.Config.ARGB_8888);
                if (circled == null) {
                    circled = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                }

                Canvas canvas = new Canvas(circled);
                Paint paint = new Paint();
                paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                paint.setAntiAlias(true);
                float r = size / 2f;
                canvas.drawCircle(r, r, r, paint);
            }
            return circled;
        }

        @Override
        protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            // outWidth and outHeight are not used; the size of the result follows the shorter side
            // of the source.
            return cropToCircle(pool, source);
        }

        @Override
        public String getId() {
            // Every instance returns the same id, so Glide keys all circle crops as one
            // transformation in its cache.
            return getClass().getName();
        }
    }

    /**
     * An Application passes through unchanged. A live Activity is kept so Glide can follow its
     * lifecycle, and a destroyed one is replaced by its Application. Any other Context becomes its
     * application context.
     */
    private static Context getApplicationSafeContext(Context context) {
        if (!(context instanceof Application)) {
            if (context instanceof Activity) {
                if (!isActivityAlive((Activity) context)) {
                    context = ((Activity) context).getApplication();
                }
            } else {
                context = context.getApplicationContext();
            }
        }

        return context;
    }

    public static void loadImage(Context context, String url, ImageView target) {
        Glide.with(getApplicationSafeContext(context))
                .load(url)
                .into(target);

    }

    /**
     * Loads the image at url cropped to a circle (CircleCropTransformation).
     */
    public static void loadCircleImage(Context context, String url, ImageView target) {
        Context safeContext = getApplicationSafeContext(context);
        Glide.with(safeContext)
                .load(url)
                .transform(new CircleCropTransformation(safeContext))
                .into(target);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isActivityAlive(Activity activity) {
        // Activity.isDestroyed exists only from API 17, so on older versions every activity counts
        // as alive.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }
}
