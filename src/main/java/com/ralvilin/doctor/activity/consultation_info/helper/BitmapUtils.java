/*
 * Decodes, resizes, crops, rounds and rotates bitmaps, and keeps one process-wide memory cache of
 * bitmaps keyed by tag. The thumbnail methods share one path. They read or take the source size,
 * then use the caller's width and height unless either is -1, in which case computeThumbnailSize
 * picks a landscape, portrait or square box in dp. ThumbnailUtils then resizes the bitmap and
 * recycles the decoded input. The cache is a static LruCache created lazily on the first get or
 * put, so it needs no setup call. EXIF rotation is read separately and applied only by
 * loadRotatedThumbnail, after sizing.
 */
package com.ralvilin.doctor.activity.consultation_info.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.support.v4.util.LruCache;

import com.ralvilin.doctor.utils.Utils2;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapUtils {

    /**
     * Null until initCache runs; it is shared by every caller in the process and bounded by bitmap
     * byte size rather than by entry count.
     */
    private static LruCache<String, Bitmap> bitmapCache;
    private static Logger logger = LoggerFactory.getLogger(BitmapUtils.class);
    /**
     * Target thumbnail dimensions in pixels, filled either from the caller's request or by
     * computeThumbnailSize.
     */
    private static class ThumbnailSize {
        int height;
        int width;
    }
    /**
     * Gets image thumbnail of the given size, or of a computed size when either is -1.
     *
     * @param context the android context (needed to use system resources).
     * @param bitmap the bitmap source.
     * @param widthPx the desired width.
     * @param heightPx the desired height.
     * @return the Bitmap created.
     */
    public static Bitmap createThumbnailFromBitmap(Context context, Bitmap bitmap, int widthPx, int heightPx) {
        logger.debug("Get image thumbnail,but need width and height.");
        // The locals hold each other's dimension, but computeThumbnailSize is called with height
        // then width, so it still receives the bitmap's real width first and height second.
        int width = bitmap.getHeight();
        int height = bitmap.getWidth();
        ThumbnailSize thumbnailSize;
        // Both sizes must be given to be used; a single -1 discards the other value and falls back
        // to the computed size.
        if(widthPx != -1 && heightPx !=-1) {
            thumbnailSize = new ThumbnailSize();
            thumbnailSize.width=widthPx;
            thumbnailSize.height=heightPx;
        }else {
            thumbnailSize = computeThumbnailSize(context, height, width);
        }
        // OPTIONS_RECYCLE_INPUT recycles the passed bitmap when a new one is returned, so the
        // caller must not draw or reuse it afterwards.
        return ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize.width, thumbnailSize.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

    }

    /**
     * Same as createThumbnailFromFileSize with both sizes -1, so the size always comes from the
     * image's orientation.
     */
    public static Bitmap createThumbnailFromFile(Context context,
                                                 String fileName) {
        logger.debug("Get image thumbnail.");
        return createThumbnailFromFileSize(context, fileName, -1, -1);
    }

    /**
     * Gets image thumbnail of the given size, or of a computed size when either is -1.
     *
     * @param context the android context (needed to use system resources).
     * @param filename the file of the thumbnail source.
     * @param widthPx the desired width.
     * @param heightPx the desired height.
     * @return the Bitmap created.
     */
    public static Bitmap createThumbnailFromFileSize(Context context, String filename, int widthPx, int heightPx) {
        logger.debug("Get image thumbnail,but need width and height.");
        final BitmapFactory.Options dbo = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight without allocating
        // pixels, and decodeFile returns no bitmap here.
        dbo.inJustDecodeBounds = true;
        dbo.inPreferredConfig  = Bitmap.Config.RGB_565;
        dbo.inPurgeable = true;
        BitmapFactory.decodeFile(filename, dbo);

        dbo.inJustDecodeBounds = false;
        int height = dbo.outHeight;
        int width  = dbo.outWidth;

        // A sample size of 1 decodes at full resolution and the reduction happens in
        // extractThumbnail, so a large file briefly costs its full pixel memory.
        dbo.inSampleSize       = 1;
        // Null for a missing or undecodable file, and that null goes on to extractThumbnail.
        Bitmap bitmap = BitmapFactory.decodeFile(filename, dbo);

        ThumbnailSize thumbnailSize;
        if(widthPx != -1 && heightPx !=-1) {
            thumbnailSize = new ThumbnailSize();
            thumbnailSize.width=widthPx;
            thumbnailSize.height=heightPx;
        }else {
            thumbnailSize = computeThumbnailSize(context, width, height);
        }
        return ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize.width, thumbnailSize.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * 圆角
     */
    public static Bitmap roundCorners(Bitmap source, float round) {
        // Stays null when source is null or when allocating the output runs out of memory.
        Bitmap out = null;
        try {
            if (source != null) {
                // ARGB_8888 keeps an alpha channel so the cut-off corners stay transparent.
                out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(out);
                // The default paint is opaque, so the rounded rectangle drawn with it becomes a
                // mask; SRC_IN then keeps source pixels only where that mask was drawn, which
                // clips the corners.
                Paint paint = new Paint();

                Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
                RectF rectF = new RectF(rect);
                float roundPx = round;


                //先画出一个圆角矩形
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

                //设置Xfermode的Mode
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                //将原始图片画到现有圆角矩形中
                canvas.drawBitmap(source, rect, rect, paint);
            }
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError a collection is requested and null is returned, leaving any
            // retry to the caller.
            System.gc();
            out = null;
        }
        return out;
    }

    /**
     * Scales the source so its shorter side equals dstWidth and cuts a dstWidth square from the
     * centre. Example: 400x300 with dstWidth 100 scales to 133x100 (400*100/300 in integer maths)
     * and crops from x 16, y 0. The source is never recycled, only the intermediate scaled bitmap.
     * Returns null for a null source, a non-positive size or a failed step.
     */
    public static Bitmap centerCrop(final Bitmap source, final int dstWidth) {
        Bitmap result = null;

        if(source == null || dstWidth <= 0) {
            return result;
        }

        final int srcWidth = source.getWidth();
        final int srcHeight = source.getHeight();

        // Too small to crop: the source is returned unchanged
        if(srcWidth < dstWidth || srcHeight < dstWidth) {
            // In that case the result is the input object itself and keeps its own, possibly
            // non-square, size.
            return source;
        }


        final int newWidth;
        final int newHeight;
        // ratioWidth is the shorter side and ratioHeight the longer, whatever the orientation.
        final int ratioWidth  = Math.min(srcWidth, srcHeight);
        final int ratioHeight = Math.max(srcWidth, srcHeight);

        // Scale such that the smaller side == corresponding desired dimension
        if(srcWidth > srcHeight) {
            newWidth = ratioHeight * dstWidth / ratioWidth;
            newHeight = dstWidth;
        } else {
            newWidth = dstWidth;
            newHeight = ratioHeight * dstWidth / ratioWidth;
        }

        final Bitmap scaled;
        try {
            scaled = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
        } catch(Exception e) { return result; }

        // At most one offset is non-zero, because the scaled shorter side already equals dstWidth.
        int xOffset = (newWidth - dstWidth) / 2;
        int yOffset = (newHeight - dstWidth) / 2;

        try {
            result = Bitmap.createBitmap(scaled, xOffset, yOffset, dstWidth, dstWidth);
            // createBitmap may return the scaled bitmap itself, and recycling it then would
            // destroy the result.
            if (result != scaled) {
                scaled.recycle();
            }
        } catch(Exception e) { return null; }

        return result;
    }

    public static Bitmap getCachedBitmap(String tag) {
        logger.debug("Get bitmap from lru cache.");

        // A null tag returns before the cache is created; a hit also marks the entry as most
        // recently used.
        if (tag == null) {
            return null;
        }
        // Creating the cache here lets a read come before any write.
        initCache();

        return bitmapCache.get(tag);
    }

    /**
     * Chooses a box from orientation only, ignoring the actual size: landscape gets 180 by 100 dp
     * and portrait 100 by 180 dp, converted to pixels by Utils2.dpToPx.
     */
    private static ThumbnailSize computeThumbnailSize(Context context, int width, int height) {
        logger.debug("Get size.");
        ThumbnailSize thumbnail = new ThumbnailSize();
        int ratio = Math.abs(width - height);
        // Here ratio is 0, so each side is just the 180 dp pixel value; a 500x500 image gives a
        // 180 dp square.
        if (width == height) {
            int px =Utils2.dpToPx(context,180);
            thumbnail.width = width * ratio + px;
            thumbnail.height = height * ratio + px;
        } else if (width > height) {
            thumbnail.width = Utils2.dpToPx(context,180);
            thumbnail.height = Utils2.dpToPx(context,100);
        } else {
            thumbnail.width = Utils2.dpToPx(context,100);
            thumbnail.height = Utils2.dpToPx(context,180);
        }
        return thumbnail;
    }

    private static void initCache() {
        logger.debug("Initial lru.");
        if (bitmapCache == null) {
            // The budget is an eighth of the heap limit in bytes; for example a 256 MB maxMemory
            // gives a 32 MB cache.
            long maxMemory = Runtime.getRuntime().maxMemory();
            int cacheSize = (int) (maxMemory / 8);
            bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String tag, Bitmap bitmap) {
                    // Row bytes times height is the bitmap's pixel memory, so entries are weighed
                    // in bytes, the same unit as cacheSize.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }
    }

    /**
     * Adds only when the tag has no entry and the bitmap is non-null; an existing entry is kept,
     * not replaced, and the lookup refreshes its recency.
     */
    public static void cacheBitmap(String tag, Bitmap bitmap) {
        logger.debug("Add bitmap to lru cache.");
        initCache();

        if (getCachedBitmap(tag) == null && bitmap != null) {
            bitmapCache.put(tag, bitmap);
        }
    }

    /**
     * Returns clockwise degrees of 0, 90, 180 or 270 for the EXIF orientation. Mirrored
     * orientations, normal, a missing tag and an unreadable file all give 0.
     */
    public static int readExifRotation(String imagePath) {
        try {
            ExifInterface exifReader = new ExifInterface(imagePath);

            int exifOrientation = exifReader.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            int exifDegrees = 0;
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    exifDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    exifDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    exifDegrees = 270;
                    break;
            }

            return exifDegrees;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Null when the asset cannot be opened or decoded; the stream is closed whenever it was
     * opened.
     */
    public static Bitmap loadAssetBitmap(Context context, String assetName){
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            AssetManager assetManager = context.getResources().getAssets();
            in = assetManager.open(assetName);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return bitmap;
    }

    /**
     * Gets image thumbnail of the given size, or of a computed size when either is -1,
     * rotated according to the file's EXIF orientation.
     *
     * @param context  the android context (needed to use system resources).
     * @param fileName the file of the thumbnail source.
     * @param widthPx  the desired width.
     * @param heightPx the desired height.
     * @return the Bitmap created.
     */

    public static Bitmap loadRotatedThumbnail(Context context, String fileName, int widthPx, int heightPx) {
        logger.debug("Get image thumbnail,but need width and height.");

        final BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;
        dbo.inPreferredConfig = Bitmap.Config.RGB_565;
        dbo.inPurgeable = true;
        BitmapFactory.decodeFile(fileName, dbo);

        dbo.inJustDecodeBounds = false;
        int height = dbo.outHeight;
        int width = dbo.outWidth;

        dbo.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, dbo);

        ThumbnailSize thumbnailSize;
        if (widthPx != -1 && heightPx != -1) {
            thumbnailSize = new ThumbnailSize();
            thumbnailSize.width = widthPx;
            thumbnailSize.height = heightPx;
        } else {
            thumbnailSize = computeThumbnailSize(context, width, height);
        }

        bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize.width, thumbnailSize.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        // A failed decode reaches this point as null, and this check stops it before the Matrix
        // step.
        if (bitmap == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        // readExifRotation opens the file a second time to read its metadata.
        matrix.postRotate(BitmapUtils.readExifRotation(fileName));

        // Filtering smooths the rotated pixels; with an angle of 0 the matrix is the identity.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
