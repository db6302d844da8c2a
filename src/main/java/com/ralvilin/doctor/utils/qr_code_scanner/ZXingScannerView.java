/*
 * A camera-backed scanner view. startCamera opens the default camera onto an offscreen
 * SurfaceTexture and registers this view as the preview callback, so each frame comes to
 * onPreviewFrame and its luminance plane goes to ZXing's MultiFormatReader. A successful decode
 * stops the camera before the result is posted to the ResultHandler on the main thread. While a
 * camera is open, onDraw outlines a centred square; start and stop both invalidate so that square
 * appears or disappears.
 */
package com.ralvilin.doctor.utils.qr_code_scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * The camera QR scanner view (in place of me.dm7 barcodescanner's ZXingScannerView, which no served package
 * provides): startCamera opens the device camera and ZXing core decodes each preview frame (NV21, its luminance
 * plane); the first code found goes to the ResultHandler on the main thread. stopCamera releases the camera.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback {

    /**
     * Receives the text of a scanned code.
     */
    public interface ResultHandler {
        void handleResult(Result result);
    }

    /**
     * Stroke-only white paint for the aiming square, 4 dp wide: at density 2.0 the stroke is 8 px.
     */
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The result is posted here so handleResult always runs on the UI thread, whatever thread
     * delivers preview frames.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One reader is reused for every frame and reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private ResultHandler resultHandler;
    private Camera camera;
    private SurfaceTexture previewTexture;

    public ZXingScannerView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; without this the aiming square is never drawn.
        setWillNotDraw(false);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * Calling this while a camera is already open only redraws.
     */
    public void startCamera() {
        if (camera == null) {
            camera = Camera.open();
            // The preview needs a target surface; this texture is never shown, so frames reach the
            // view only through the callback.
            previewTexture = new SurfaceTexture(0);
            try {
                camera.setPreviewTexture(previewTexture);
            } catch (IOException e) {
                // Releases the camera that was just opened before rethrowing, so it is not left
                // held.
                stopCamera();
                throw new RuntimeException(e);
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
        invalidate();
    }

    /**
     * Safe to call repeatedly; it only redraws once the camera is gone.
     */
    public void stopCamera() {
        if (camera != null) {
            // The callback is cleared first so no further frames arrive while the camera shuts
            // down.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            if (previewTexture != null) {
                previewTexture.release();
                previewTexture = null;
            }
        }
        invalidate();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        // NV21 keeps the Y plane in its first width*height bytes, so this source covers the whole
        // frame, uncropped and not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false);
        try {
            final Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // The camera stops before the result is posted, so no later frame is decoded or
            // reported.
            stopCamera();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (resultHandler != null) {
                        resultHandler.handleResult(result);
                    }
                }
            });
        } catch (NotFoundException e) {
            // No code in this frame: wait for the next one.
        } finally {
            reader.reset();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (camera != null) {
            // The square's side is two thirds of the shorter edge: a 1080x1920 view gets side 720,
            // left 180, top 600.
            int side = Math.min(getWidth(), getHeight()) * 2 / 3;
            int left = (getWidth() - side) / 2;
            int top = (getHeight() - side) / 2;
            canvas.drawRect(left, top, left + side, top + side, framePaint);
        }
    }
}
