package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Thumbnail of a file being uploaded or downloaded. While started, the part not yet transferred is
 * covered with a translucent shade and the percentage is drawn in the middle.
 */
public class ProcessImageView extends ImageView {

    /** Whether the item this view shows is selected. */
    public boolean highlighted;
    /** Token or file path of the item this view shows. */
    public String path;
    /** Position of the item this view shows. */
    public int mode;

    private final Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress = 0;
    private boolean isStart = false;

    public ProcessImageView(Context context) {
        this(context, null);
    }

    public ProcessImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverPaint.setColor(Color.parseColor("#70000000"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setIsStart(boolean isStart) {
        this.isStart = isStart;
        invalidate();
    }

    /**
     * @param progress 0 to 100
     */
    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isStart) {
            return;
        }
        int height = getHeight();
        canvas.drawRect(0, 0, getWidth(), height - height * progress / 100f, coverPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        canvas.drawText(progress + "%", getWidth() / 2f, height / 2f - (fm.ascent + fm.descent) / 2f, textPaint);
    }
}
