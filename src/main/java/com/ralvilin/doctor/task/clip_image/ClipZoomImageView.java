/*
 * Fits a drawable to a square frame and changes one Matrix, applied with setImageMatrix, from
 * touch gestures. The first layout after an image arrives (onGlobalLayout, or setImageDrawable
 * when the view already has a width) sets the fitted scale initScale and the vertical padding that
 * centres the frame. setImageDrawable re-arms that step through the once flag. Touches go to the
 * double-tap detector first, then the scale detector, then the drag code, and each gesture step
 * runs checkBorder before setImageMatrix. clip() renders the view and cuts the frame out of it.
 */
package com.ralvilin.doctor.task.clip_image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Image under the crop frame of ClipImageLayout: pinch or double tap to zoom, drag to move. The
 * image always covers the square frame (view width minus twice the horizontal padding, centred
 * vertically), and clip() returns the part inside the frame.
 */
public class ClipZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Zoom limit as a multiple of initScale: with initScale 0.5 the pinch stops at scale 2.0.
     */
    private static final float MAX_SCALE_FACTOR = 4.0f;

    private final Matrix matrix = new Matrix();
    /**
     * Scratch array reused by getScale for matrix.getValues.
     */
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    /**
     * Scale at which the shorter image side equals the frame; pinching cannot go below it, and the
     * zoom limits are multiples of it.
     */
    private float initScale = 1.0f;
    /**
     * True until the fitted matrix has been set for the current drawable.
     */
    private boolean once = true;
    private int horizontalPadding = 0;
    /**
     * Distance from the top and bottom edges to the square frame, set in onGlobalLayout and read
     * by checkBorder and clip.
     */
    private int verticalPadding = 0;
    private float lastX;
    private float lastY;
    /**
     * Finger count of the previous event; when it changes, the drag reference point is reset so
     * adding or lifting a finger does not make the image jump.
     */
    private int lastPointerCount;

    public ClipZoomImageView(Context context) {
        this(context, null);
    }

    public ClipZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw through the matrix given to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles between the fitted size and twice that.
                float target = getScale() < initScale * 2 ? initScale * 2 : initScale;
                // Both getScale calls run before postScale, so the factor is target over the
                // current scale, taken about the tap point: scale 1.3 with initScale 1.0 gives
                // target 2.0 and factor about 1.54.
                matrix.postScale(target / getScale(), target / getScale(), e.getX(), e.getY());
                checkBorder();
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable needs a new fit; if the view is already laid out, the fit runs now
        // instead of waiting for a layout pass.
        once = true;
        if (getWidth() > 0) {
            onGlobalLayout();
        }
    }

    private float getScale() {
        // Only MSCALE_X is read; this class only scales uniformly, so it equals the y scale.
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private int frameSize() {
        // Frame side: width 1080 with padding 40 gives 1000.
        return getWidth() - horizontalPadding * 2;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, so the fit runs on layout passes in a window.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * On the first layout with an image, scale it so its shorter side fills the frame and centre it.
     */
    @Override
    public void onGlobalLayout() {
        Drawable d = getDrawable();
        if (!once || d == null || getWidth() == 0) {
            return;
        }
        once = false;
        // Height 1920 with frame 1000 gives 460.
        verticalPadding = (getHeight() - frameSize()) / 2;
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        // once is already cleared here, so a drawable without an intrinsic size stays unfitted.
        if (dw <= 0 || dh <= 0) {
            return;
        }
        float frame = frameSize();
        // The larger ratio lets the shorter side fill the frame: frame 1000 and image 2000x1500
        // give 0.667, so 1334x1000.
        initScale = Math.max(frame / dw, frame / dh);
        matrix.reset();
        // Centre at natural size first, then scale about the view centre so the image stays
        // centred.
        matrix.postTranslate((getWidth() - dw) / 2f, (getHeight() - dh) / 2f);
        matrix.postScale(initScale, initScale, getWidth() / 2f, getHeight() / 2f);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (getDrawable() == null) {
            return true;
        }
        float scale = getScale();
        float factor = detector.getScaleFactor();
        // Acts only when the pinch moves toward the allowed range from inside it.
        if ((scale < initScale * MAX_SCALE_FACTOR && factor > 1.0f) || (scale > initScale && factor < 1.0f)) {
            // Clamps the result to initScale through 4×initScale: at 3.8×initScale a factor 1.1
            // becomes about 1.053.
            factor = Math.max(initScale / scale, Math.min(factor, initScale * MAX_SCALE_FACTOR / scale));
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            checkBorder();
            setImageMatrix(matrix);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A handled gesture (the double tap) ends the event here, so scaling and dragging do not
        // see it.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        scaleDetector.onTouchEvent(event);

        // Drag with the centre of all fingers.
        float x = 0, y = 0;
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= pointerCount;
        y /= pointerCount;
        if (pointerCount != lastPointerCount) {
            lastX = x;
            lastY = y;
        }
        lastPointerCount = pointerCount;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (getDrawable() != null) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    checkBorder();
                    setImageMatrix(matrix);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Zeroed so the first event of the next touch resets the reference point.
                lastPointerCount = 0;
                break;
            default:
                break;
        }
        // Returning true keeps the move events of the gesture coming.
        return true;
    }

    /**
     * Image bounds in view coordinates; an empty rect without a drawable.
     */
    private RectF getMatrixRect() {
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }

    /**
     * Moves the image back so it leaves no gap inside the frame.
     */
    private void checkBorder() {
        RectF rect = getMatrixRect();
        float dx = 0, dy = 0;
        int width = getWidth();
        int height = getHeight();
        // Only an axis where the image at least fills the frame is corrected; left edge at 60 with
        // padding 40 gives dx -20.
        if (rect.width() >= width - 2 * horizontalPadding) {
            if (rect.left > horizontalPadding) {
                dx = horizontalPadding - rect.left;
            }
            if (rect.right < width - horizontalPadding) {
                dx = width - horizontalPadding - rect.right;
            }
        }
        if (rect.height() >= height - 2 * verticalPadding) {
            if (rect.top > verticalPadding) {
                dy = verticalPadding - rect.top;
            }
            if (rect.bottom < height - verticalPadding) {
                dy = height - verticalPadding - rect.bottom;
            }
        }
        matrix.postTranslate(dx, dy);
    }

    /**
     * The part of the image inside the frame, at screen size.
     */
    public Bitmap clip() {
        // Renders the whole view at view pixels, so a 1080x1920 view with paddings 40 and 460
        // yields a 1000x1000 crop, not the image's own resolution.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        return Bitmap.createBitmap(bitmap, horizontalPadding, verticalPadding, frameSize(), frameSize());
    }
}
