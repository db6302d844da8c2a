/*
 * onDraw draws one of two round faces: a centre-cropped bitmap through a shader, or a coloured
 * disc showing up to two trailing name characters. setCustomName chooses the face. An empty url
 * sets nameShown at once; otherwise Glide loads the bitmap, and its callbacks switch the face,
 * each being ignored if the url has changed in the meantime. A border ring is drawn over either
 * face when its colour is non-zero.
 */
package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Round avatar: draws its bitmap clipped to a circle with an optional border. When there is no
 * icon url (or the icon fails to load) it draws the last two characters of the name centred on a
 * coloured circle instead.
 */
public class CircleImageView extends ImageView {

    /**
     * These are the disc colours for drawName, picked from the name's hash so that one name always
     * gets the same colour.
     */
    private static final int[] NAME_COLORS = {0xFF5B9BD5, 0xFF70AD47, 0xFFED7D31, 0xFF4BACC6, 0xFF9E7CC1, 0xFFF0A30A};

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();

    private int borderColor = 0;
    private float borderWidth;
    private boolean showCustomName = true;
    private boolean nameShown = false;
    private String customName;
    private String iconUrl;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The border width defaults to one dp, using the density factor as pixels; for example,
        // 3px on a 3.0 screen.
        borderWidth = context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Shows the icon at iconUrl; with no url, or when loading fails, the name is drawn instead.
     */
    public void setCustomName(String name, String iconUrl) {
        this.customName = name;
        this.iconUrl = iconUrl;
        if (TextUtils.isEmpty(iconUrl)) {
            nameShown = true;
            invalidate();
            return;
        }
        // Until the load ends, the image side is drawn, so the previous drawable stays visible
        // until setImageBitmap replaces it.
        nameShown = false;
        // The url is captured so each callback can check it still matches the field, which means
        // results of an older request are dropped after a newer call.
        final String url = iconUrl;
        Glide.with(getContext().getApplicationContext()).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (url.equals(CircleImageView.this.iconUrl)) {
                    nameShown = false;
                    setImageBitmap(resource);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (url.equals(CircleImageView.this.iconUrl)) {
                    nameShown = true;
                    invalidate();
                }
            }
        });
        invalidate();
    }

    /**
     * false: never draw the name, only the image (used for the add/remove tiles).
     */
    public void setShowCustomName(boolean showCustomName) {
        this.showCustomName = showCustomName;
        invalidate();
    }

    /**
     * 0 draws no border.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the smaller padded side. For example, a 100x80 view with 10px padding
        // all round gives min(80, 60) / 2 = 30. The circle is centred on the whole view, not on
        // the padded area.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        if (radius <= 0) {
            return;
        }

        // The name is drawn only when naming is on, the icon is missing or has failed, and the
        // text is non-empty; otherwise the drawable is used.
        if (showCustomName && nameShown && !TextUtils.isEmpty(customName)) {
            drawName(canvas, cx, cy, radius);
        } else {
            Bitmap bitmap = getBitmap(getDrawable());
            if (bitmap == null) {
                super.onDraw(canvas);
            } else {
                BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                // Centre-crop the bitmap into the circle's square.
                float scale = Math.max(radius * 2 / bitmap.getWidth(), radius * 2 / bitmap.getHeight());
                // For example, a 200x100 bitmap in radius 30 gives scale = max(60/200, 60/100) =
                // 0.6, so it becomes 120x60. It is then moved so its centre sits on cx, cy, and
                // the circle clips the overflow.
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
                shader.setLocalMatrix(shaderMatrix);
                bitmapPaint.setShader(shader);
                canvas.drawCircle(cx, cy, radius, bitmapPaint);
            }
        }

        if (borderColor != 0) {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            // The ring is inset by half the stroke so the whole stroke lies inside the radius.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }

    private void drawName(Canvas canvas, float cx, float cy, float radius) {
        String name = customName.trim();
        // A whitespace-only name passes the isEmpty check but trims to "", so it draws an empty
        // disc in the colour for hash 0.
        String text = name.length() > 2 ? name.substring(name.length() - 2) : name;
        // The index is the absolute hash modulo the six colours.
        namePaint.setColor(NAME_COLORS[Math.abs(name.hashCode()) % NAME_COLORS.length]);
        canvas.drawCircle(cx, cy, radius, namePaint);
        textPaint.setTextSize(radius * 0.7f);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Since ascent is negative, subtracting the average of ascent and descent centres the
        // glyphs vertically on cy.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
    }

    private Bitmap getBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable that is not a bitmap is rendered into a new ARGB bitmap on every draw. It
        // uses its intrinsic size, or the view's size (at least 1) when it has none.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
