// Stand-in for ExoPlayer r1's SubtitleLayout (com.google.android.exoplayer): draws the current cues'
// text centred near the bottom, in the caption style, at a size relative to the view's height.
package com.google.android.exoplayer.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class SubtitleLayout extends View {

    public static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;

    private final List<Cue> cues = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;
    private float textSizeFraction = DEFAULT_TEXT_SIZE_FRACTION;

    public SubtitleLayout(Context context) {
        this(context, null);
    }

    public SubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCues(List<Cue> newCues) {
        cues.clear();
        if (newCues != null) {
            cues.addAll(newCues);
        }
        invalidate();
    }

    public List<Cue> getCues() {
        return new ArrayList<>(cues);
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
        invalidate();
    }

    /** Text size as a fraction of the view's height. */
    public void setFractionalTextSize(float fractionOfHeight) {
        this.textSizeFraction = fractionOfHeight;
        invalidate();
    }

    /**
     * Draws each cue as one unwrapped, centred line, stacked upward from the bottom, and ignores
     * the style's windowColor, edgeType and edgeColor; the library's SubtitleLayout wraps text,
     * honours cue positions and paints edges and the window.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (cues.isEmpty() || h <= 0) {
            return;
        }
        float size = textSizeFraction * h;
        textPaint.setTextSize(size);
        textPaint.setColor(style.foregroundColor);
        textPaint.setTypeface(style.typeface);
        backgroundPaint.setColor(style.backgroundColor);
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float baseline = getHeight() - getPaddingBottom() - size;
        for (int i = cues.size() - 1; i >= 0; i--) {
            CharSequence text = cues.get(i).text;
            if (text == null) {
                continue;
            }
            String s = text.toString();
            float w = textPaint.measureText(s);
            canvas.drawRect(new RectF(centerX - w / 2 - size / 4, baseline + textPaint.ascent(),
                    centerX + w / 2 + size / 4, baseline + textPaint.descent()), backgroundPaint);
            canvas.drawText(s, centerX, baseline, textPaint);
            baseline -= size * 1.2f;
        }
    }
}
