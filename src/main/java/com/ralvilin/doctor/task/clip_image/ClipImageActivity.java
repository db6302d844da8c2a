/*
 * Lets the user select a square part of an image and saves it as a JPEG in the app's private
 * directory. Callers start it with start2, passing the image path. onCreate reads the EXIF
 * rotation, decodes the file at full size, and shows the upright bitmap in ClipImageLayout, or
 * closes if decoding fails. Tapping finish clips on the UI thread, writes the file on a worker
 * thread, and returns the file path under "crop_image" with RESULT_OK. The target file is named
 * after SessionManager.userId, so each crop replaces that user's previous one.
 */
package com.ralvilin.doctor.task.clip_image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.BaseActivity;
import com.ralvilin.doctor.utils.SessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ClipImageActivity extends BaseActivity implements View.OnClickListener{

    private ClipImageLayout clipLayout = null;
    /**
     * Static and set in onCreate; the worker thread reads it when saving.
     */
    private static String cropPath;

    @Override
    protected int getLayoutId() {
        return R.layout.crop_image_layout;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void releaseResources() {
    }

    /**
     * Builds a new bitmap whose size follows the rotation: 90 degrees turns 400x300 into 300x400.
     * The source bitmap is not recycled here.
     */
    private Bitmap rotateBitmap(int angle, Bitmap image) {
        // rotate the Bitmap
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // recreate the new Bitmap
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);
    }

    /**
     * The caller's onActivityResult receives requestCode together with the crop path.
     */
    public static void start2(Activity activity, String path, int requestCode) {
        Intent intent = new Intent(activity, ClipImageActivity.class);
        intent.putExtra("path", path);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns null for a null path or an unreadable file; inSampleSize 1 decodes at full
     * resolution.
     */
    private Bitmap decodeBitmap(String path) {
        Bitmap bitmap = null;
        if (path != null){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;// 同时设置才会有效
            options.inInputShareable = true;
            options.inDither = false;// optional
            options.inPurgeable = true;

            FileInputStream is = null;
            try {
                is = new FileInputStream(path);
                // Decoding from the descriptor reads the already opened stream, which is closed in
                // the finally block.
                bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Only the three rotate tags give an angle; normal, flipped or transposed tags, and files
     * whose EXIF can't be read, give 0.
     */
    private int readRotation(String filePath) {
        ExifInterface exif = null;
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            exif = new ExifInterface(filePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Map the EXIF orientation to a rotation angle
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("\u9009\u62e9\u663e\u793a\u533a\u57df");
        initBackButton();

        // With userId 42 this is the app_image_cache directory followed by "/42_icon".
        cropPath = getDir("image_cache", MODE_PRIVATE).getAbsolutePath() + "/" + SessionManager.userId + "_icon";

        clipLayout = (ClipImageLayout) findViewById(R.id.clipImageLayout);
        String path = getIntent().getStringExtra("path");
        // Orientation is read from the file's metadata separately from decoding, because the
        // decoded bitmap is not turned upright by itself.
        int rotate = readRotation(path);
        Bitmap bitmap = decodeBitmap(path);
        if (bitmap != null) {
            if (rotate == 0){
                clipLayout.setImageBitmap(bitmap);
            } else {
                clipLayout.setImageBitmap(rotateBitmap(rotate, bitmap));
            }
        } else {
            // Closes without setting a result, so the caller gets RESULT_CANCELED.
            finish();
        }

        findViewById(R.id.txtFinish).setOnClickListener(this);
        findViewById(R.id.imgBtnBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txtFinish) {
            // Clipping happens on the UI thread before the worker starts; only the file write runs
            // in the background.
            final Bitmap clippedBitmap = clipLayout.getClippedBitmap();
            showProgressDialog("\u6b63\u5728\u52a0\u8f7d...");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        File f = new File(cropPath);
                        if (f.exists()) {
                            // Any older crop is removed before the new file is written.
                            f.delete();
                        }

                        FileOutputStream fOut = new FileOutputStream(f);
                        boolean success;
                        try {
                            // Quality 100 keeps the least JPEG loss; compress reports failure
                            // through its return value.
                            success = clippedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            fOut.flush();
                        } finally {
                            fOut.close();
                        }

                        if (success) {
                            Intent intent = new Intent();
                            intent.putExtra("crop_image", cropPath);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // On a failed compress the activity stays open so the user can try
                            // again.
                            dismissProgressDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dismissProgressDialog();
                    }
                }
            };

            new Thread(runnable).start();
        } else if (v.getId() == R.id.imgBtnBack) {
            finish();
        }
    }
}
