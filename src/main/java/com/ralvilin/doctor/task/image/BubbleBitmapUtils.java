package com.ralvilin.doctor.task.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Gives a chat picture the outline of a chat bubble.
 */
public class BubbleBitmapUtils {

    /**
     * Draws the bubble (stretched as a nine-patch when it is one) at the photo's size, then the
     * photo with SRC_IN, so only the part inside the bubble stays. Returns the photo unchanged when
     * either bitmap is missing.
     */
    public static Bitmap createBubbleBitmap(Bitmap photo, Bitmap bubble) {
        if (photo == null || bubble == null) {
            return photo;
        }
        int width = photo.getWidth();
        int height = photo.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect bounds = new Rect(0, 0, width, height);
        byte[] chunk = bubble.getNinePatchChunk();
        if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
            new NinePatch(bubble, chunk, null).draw(canvas, bounds);
        } else {
            canvas.drawBitmap(bubble, null, bounds, null);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(photo, 0, 0, paint);
        return result;
    }
}
