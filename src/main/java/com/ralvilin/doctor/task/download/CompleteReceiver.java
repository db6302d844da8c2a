/*
 * Reacts to a finished system download by looking it up by id and turning the local URI the
 * download manager reports into a file path. When that path contains "ml_home_release_", it saves
 * the path in the "user_info" preferences and opens the package installer on it. onReceive drives
 * the flow and calls resolveFilePath for the conversion. Any other finished download that has a
 * local URI gets a failure toast instead.
 */
package com.ralvilin.doctor.task.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompleteReceiver extends BroadcastReceiver {
    private static Logger logger = LoggerFactory.getLogger(CompleteReceiver.class);

    public CompleteReceiver() {
    }

    /**
     * Maps a content URI to a path by reading the MediaStore DATA column of its first row, and a
     * file URI to the absolute form of its path. Any other scheme leaves the result null, which
     * onReceive treats like a non-matching download.
     */
    public String resolveFilePath(Context context, Uri uri) {
        String filePath = null;
        if ("content".equals(uri.getScheme())) {
            String[] filePathColumn = { MediaStore.MediaColumns.DATA };
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, filePathColumn, null,
                    null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);
            cursor.close();
        } else if ("file".equals(uri.getScheme())) {
            filePath = new File(uri.getPath()).getAbsolutePath();
        }
        StringBuilder log = new StringBuilder();
        log.append("filePath=");
        log.append(filePath);
        Log.i("CompleteReceiver", log.toString());
        return filePath;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Falls back to -1 when the intent carries no download id.
        long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        logger.debug("Receive complete id is {}.", completeDownloadId);
        String act = intent.getAction();
        logger.debug("Receive action is {}.", act);
        if(act.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(completeDownloadId);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(query);
        SharedPreferences sharedPreferences = null;
        // Only the first row matters because the query filters on one id; when there is no row the
        // cursor is just closed.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            String uriString = cursor.getString(columnIndex);
            logger.debug("Download uri is {}.", uriString);
            // The URI string is already copied out, so the cursor can be closed before the work
            // below.
            cursor.close();
            if (uriString != null) {
                sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                File file = null;
                String filePath = resolveFilePath(context, Uri.parse(uriString));
                logger.debug("Download file local path is {}.", filePath);
                // Only paths with the release marker are installed, e.g.
                // ".../ml_home_release_a.apk" passes while ".../b.apk" or a null path reaches the
                // failure toast.
                if(filePath != null && filePath.contains("ml_home_release_")){
                    sharedPreferences.edit().putString("APP_LOCAL_PATH", filePath).apply();
                    file = new File(filePath);
                    Intent installIntent = new Intent();
                    // A receiver's context is not an activity, so starting one from it needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent.setAction(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(Utils2.sharedFileUri(context, file), "application/vnd.android.package-archive");
                    // The read grant lets the installer open the shared URI built for the file.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(installIntent);
                    // Clears the static verified flag once the installer has been launched.
                    SessionManager.doctorVerified=false;
                }else{
                    Toast toast = Toast.makeText(context, context.getString(R.string.tips_download_failed), Toast.LENGTH_LONG);
                    toast .show();
                }
            }
        } else {
            cursor.close();
        }
    }
}
