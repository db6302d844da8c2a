package com.ralvilin.doctor.task.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Blurs a screenshot into an ImageView: the bitmap is scaled down to an eighth, box-blurred three
 * times in each direction (close to a Gaussian blur) and shown stretched by the ImageView.
 */
public class BlurHelper {

    private static final int SCALE = 8;
    private static final int RADIUS = 4;

    private static BlurHelper instance;

    public static synchronized BlurHelper getInstance() {
        if (instance == null) {
            instance = new BlurHelper();
        }
        return instance;
    }

    /**
     * Does nothing when there is no source bitmap or it has been recycled.
     */
    public void blurView(Context context, Bitmap source, ImageView target) {
        if (source == null || source.isRecycled() || target == null) {
            return;
        }
        int width = Math.max(1, source.getWidth() / SCALE);
        int height = Math.max(1, source.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, true);
            boxBlur(buffer, pixels, width, height, false);
        }
        small.setPixels(pixels, 0, width, 0, 0, width, height);
        target.setScaleType(ImageView.ScaleType.FIT_XY);
        target.setImageBitmap(small);
    }

    /**
     * Averages each pixel with its RADIUS neighbours on either side along rows or columns.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int p = in[horizontal ? line * width + k : k * width + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    count++;
                }
                out[horizontal ? line * width + i : i * width + line] =
                        ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
