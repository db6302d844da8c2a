package com.ralvilin.doctor.utils.qr_code_scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;

import com.google.zxing.Result;

/**
 * Stand-in for the camera QR scanner view (me.dm7 barcodescanner ZXingScannerView), which no
 * served package provides: a camera-less view with the same calls. startCamera/stopCamera switch
 * the viewfinder frame on and off; with no camera frames it never reports a result.
 */
public class ZXingScannerView extends FrameLayout {

    /**
     * Receives the text of a scanned code.
     */
    public interface ResultHandler {
        void handleResult(Result result);
    }

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ResultHandler resultHandler;
    private boolean cameraOn;

    public ZXingScannerView(Context context) {
        super(context);
        setWillNotDraw(false);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraOn = true;
        invalidate();
    }

    public void stopCamera() {
        cameraOn = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cameraOn) {
            int side = Math.min(getWidth(), getHeight()) * 2 / 3;
            int left = (getWidth() - side) / 2;
            int top = (getHeight() - side) / 2;
            canvas.drawRect(left, top, left + side, top + side, framePaint);
        }
    }
}
