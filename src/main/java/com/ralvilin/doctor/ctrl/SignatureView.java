/*
 * Captures a hand signature in two layers: the stroke under the finger lives in a Path, and each
 * finished stroke is painted into an off-screen bitmap that onSizeChanged creates and resizes.
 * onDraw lays the live Path over that bitmap, and clear empties both and resets the flag that
 * isSigned reports.
 */
package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralvilin.doctor.activity.consultation_info.view.SignatureActivity;

/**
 * Hand signature pad. Finger strokes are drawn into a bitmap the size of the view, which onDraw
 * shows; the owning activity draws the view into its own bitmap to save it. The first stroke hides
 * the activity's hint overlay.
 */
public class SignatureView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Path path = new Path();
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private float lastX;
    private float lastY;
    /**
     * Set on MOVE or UP, so even a tap with no movement counts as signed.
     */
    private boolean signed = false;
    private SignatureActivity signatureActivity;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The width is 4 dp converted to pixels, e.g. 8 px on a screen of density 2.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setSignatureActivity(SignatureActivity activity) {
        this.signatureActivity = activity;
    }

    /**
     * true once any stroke has been drawn since the last clear.
     */
    public boolean isSigned() {
        return signed;
    }

    public void clear() {
        path.reset();
        if (cacheBitmap != null) {
            cacheBitmap.eraseColor(Color.TRANSPARENT);
        }
        signed = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        // A new bitmap is made for every size and the old one is copied in at the top-left, so a
        // smaller view crops earlier strokes.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Keep what was drawn before a size change.
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
        cacheBitmap = bitmap;
        cacheCanvas = canvas;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
        // The Path holds only the stroke still in progress; finished strokes come from the bitmap
        // drawn just before it.
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (signatureActivity != null && signatureActivity.getHintLayout() != null) {
                    signatureActivity.getHintLayout().setVisibility(View.GONE);
                }
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Smooths the stroke: the previous touch point is the control point and the curve
                // ends midway to the new one, e.g. last (0,0) and now (10,4) curve to (5,2).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                signed = true;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                signed = true;
                if (cacheCanvas != null) {
                    // Painting into the bitmap and then resetting the Path makes the stroke
                    // permanent without keeping one ever-growing Path.
                    cacheCanvas.drawPath(path, paint);
                }
                path.reset();
                break;
            default:
                // Other actions, ACTION_CANCEL among them, are declined without a redraw; a
                // cancelled stroke is never copied into the bitmap, and its Path is reset at the
                // next DOWN.
                return false;
        }
        invalidate();
        return true;
    }
}
