/*
 * Launches the system camera to write a photo into a timestamped JPEG under DCIM/Camera on
 * external storage, then posts that file's path to a caller's Handler. The shared instance carries
 * fileName between the two steps, so capture must run before notifyImagePath. Until capture has
 * run, fileName is empty and the reported path is just the directory.
 */
package com.ralvilin.doctor.task.b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import com.ralvilin.doctor.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraManager {

    private static CameraManager instance;

    public static CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }

        return instance;
    }

    /**
     * Built once when the instance is created, from the external storage root.
     */
    private String storageDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
    private String fileName = "";
    private static Handler handler;
    private String timestamp;

    private String createFileName() {
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        // The quoted IMG is literal, so names take the form IMG_yyyyMMdd_HHmmss.jpg; two captures
        // in the same second get the same name.
        String tmpFileName = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss").format(date) + ".jpg";
        timestamp = String.valueOf(time);
        return tmpFileName;
    }

    /**
     * The context is cast to Activity, so it must be one for the camera result to come back.
     */
    private void startCamera(Context context) {
        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File from = new File(storageDir);
        if (!from.exists()) {
            from.mkdirs();
        }
        // EXTRA_OUTPUT makes the camera write the full image to this file instead of returning a
        // thumbnail.
        intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(storageDir + fileName)));
        // 38: request code of the capture result
        ((Activity) context).startActivityForResult(intent1, 38);
    }

    public void capture(Context context) {
        fileName = createFileName();
        startCamera(context);
    }

    public void notifyImagePath(Context context, Handler handler) {
        // The handler lives in a static field, so the latest caller's handler replaces any earlier
        // one.
        this.handler = handler;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File f = new File(storageDir);
            if (!f.exists()) {
                f.mkdirs();
            }

            // deleteFile acts on the app's private files directory, not on storageDir, so the
            // photo itself is left in place.
            context.deleteFile(fileName);

            Message msg = new Message();
            Bundle bundle = new Bundle();
            // The receiver reads the full path under the key "path".
            bundle.putString("path", storageDir + fileName);
            msg.setData(bundle);

            CameraManager.handler.sendMessage(msg);
        } else {
            // Without mounted storage no message is sent; the user only sees the toast.
            Toast.makeText(context, context.getString(R.string.tips_not_sd_card), Toast.LENGTH_LONG)
                    .show();
        }
    }
}
