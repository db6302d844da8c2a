/*
 * Fills its bounds white and draws a horizontal line at each row-height step below the top, so
 * lines appear even where there are no rows. Alpha and the colour filter are applied to the line
 * paint only.
 */
package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * List background: white with a thin grey line every 48dp (the height of one row), so the lines
 * continue below the last item.
 */
public class DividerDrawable extends Drawable {

    private final Paint linePaint = new Paint();
    private final float rowHeight;

    public DividerDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        rowHeight = 48 * density;
        linePaint.setColor(Color.parseColor("#E5E5E5"));
        // The stroke is half a dp but never under one pixel; for example, density 1.5 gives 1 and
        // density 3 gives 1.5.
        linePaint.setStrokeWidth(Math.max(1, density / 2));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // drawColor does not use the line paint, so setAlpha and setColorFilter leave the white
        // fill unchanged.
        canvas.drawColor(Color.WHITE);
        // The first line sits one row below the top, with none at the top edge, and a line falling
        // exactly on the bottom edge is skipped.
        for (float y = bounds.top + rowHeight; y < bounds.bottom; y += rowHeight) {
            canvas.drawLine(bounds.left, y, bounds.right, y, linePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        linePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        linePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
