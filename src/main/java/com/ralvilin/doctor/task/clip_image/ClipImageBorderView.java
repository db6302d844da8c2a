package com.ralvilin.doctor.task.clip_image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws the cropper overlay: it dims everything outside a centered square and outlines the square.
 * The square's width is the view width minus twice horizontalPadding, recomputed on every draw,
 * and verticalPadding centers it vertically. ClipImageLayout passes its padding in through
 * setHorizontalPadding.
 */
public class ClipImageBorderView extends View {
    /**
     * 水平方向与View的边距
     */
    private int horizontalPadding;
    /**
     * 垂直方向与View的边距
     */
    private int verticalPadding;
    /**
     * 绘制的矩形的宽度
     */
    private int clipWidth;
    /**
     * 边框的颜色，默认为白色
     */
    private int borderColor = Color.parseColor("#FFFFFF");
    /**
     * 边框的宽度 单位dp
     */
    private int borderWidth = 1;
    /**
     * A single Paint serves both the fill and the stroke, so color and style are reset before each
     * use.
     */
    private Paint paint;

    public ClipImageBorderView(Context context) {
        this(context, null);
    }

    public ClipImageBorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipImageBorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 将dp转化为px
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                borderWidth, getResources().getDisplayMetrics());

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /**
         * 计算除了边框外的区域的宽高,得到正方形的宽
         */
        clipWidth = getWidth() - horizontalPadding * 2;
        // With width 1080, padding 0 and height 1920, clipWidth is 1080 and verticalPadding is
        // 420, so the square spans y 420 to 1500.
        verticalPadding = (getHeight() - clipWidth) / 2;

        // 绘制四周的阴影
        paint.setColor(Color.parseColor("#aa000000"));
        // The left and right strips span the full height, and the top and bottom strips lie only
        // between them, so no area is dimmed twice.
        paint.setStyle(Paint.Style.FILL);
        // 左边
        canvas.drawRect(0, 0, horizontalPadding, getHeight(), paint);
        // 右边
        canvas.drawRect(getWidth() - horizontalPadding, 0, getWidth(), getHeight(), paint);
        // 上边
        canvas.drawRect(horizontalPadding, 0, getWidth() - horizontalPadding, verticalPadding,
                paint);
        // 下面
        canvas.drawRect(horizontalPadding, getHeight() - verticalPadding,
                getWidth() - horizontalPadding, getHeight(), paint);

        // 绘制边框
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderWidth);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centered on the square's edges, so half the border width falls inside the
        // clip area.
        canvas.drawRect(horizontalPadding, verticalPadding, getWidth() - horizontalPadding,
                getHeight() - verticalPadding, paint);
    }

    public void setHorizontalPadding(int mHorizontalPadding) {
        // Does not redraw; the new value is used on the next onDraw.
        this.horizontalPadding = mHorizontalPadding;
    }
}
