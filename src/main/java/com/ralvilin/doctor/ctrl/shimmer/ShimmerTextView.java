/*
 * Paints the text through a gradient shader that is shifted on every draw, so a white band crosses
 * the text once every DURATION ms. Redraws are requested every 30 ms, but only while the view is
 * visible.
 */
package com.ralvilin.doctor.ctrl.shimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text carries a light band that sweeps across it again and again (a "slide to
 * confirm" hint).
 */
public class ShimmerTextView extends TextView {

    private static final long DURATION = 1500;

    private LinearGradient gradient;
    private final Matrix gradientMatrix = new Matrix();
    private long startTime;

    public ShimmerTextView(Context context) {
        super(context);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShimmerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int color = getCurrentTextColor();
        // The gradient runs from -w to 0, entirely left of the text, with white at -w/2; CLAMP
        // keeps the text color outside that span. The color is read when the size changes.
        gradient = new LinearGradient(-w, 0, 0, 0, new int[]{color, 0xFFFFFFFF, color},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        getPaint().setShader(gradient);
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gradient != null && getVisibility() == VISIBLE) {
            float fraction = ((System.currentTimeMillis() - startTime) % DURATION) / (float) DURATION;
            // Shifting by up to 2w moves the white from -w/2 to 3w/2, across the text; for example
            // w = 200 and fraction 0.5 put it at 100, the middle.
            gradientMatrix.setTranslate(2 * getWidth() * fraction, 0);
            gradient.setLocalMatrix(gradientMatrix);
            super.onDraw(canvas);
            postInvalidateDelayed(30);
        } else {
            super.onDraw(canvas);
        }
    }
}
