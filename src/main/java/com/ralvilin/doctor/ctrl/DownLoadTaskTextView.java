package com.ralvilin.doctor.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.doctor.activity.image_viewer.cache.DownloadManager2;
import com.ralvilin.doctor.activity.image_viewer.cache.DownloadTask;

import java.io.File;
import java.text.DecimalFormat;

/**
 * "See original image" button: a click downloads the original through DownloadManager2; the
 * owner shows the progress broadcasts on it and sets the status when the download ends.
 */
public class DownLoadTaskTextView extends TextView implements View.OnClickListener {

    public static final int STATUS_IDLE = 10000;
    public static final int STATUS_DOWNLOADING = 10001;
    public static final int STATUS_FAILED = 10002;
    public static final int STATUS_FINISHED = 10003;

    private String url;
    private String saveDir;
    private String fileName;
    private long fileSize;
    private int currentStatus = STATUS_IDLE;
    private CharSequence idleText;

    public DownLoadTaskTextView(Context context) {
        this(context, null);
    }

    public DownLoadTaskTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setDownloadInfo(String url, String saveDir, String fileName, long fileSize) {
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.currentStatus = STATUS_IDLE;
    }

    /**
     * Finished hides the button; failed puts the text shown before the download back so it can be
     * tapped again.
     */
    public void setCurrentStatus(int status) {
        this.currentStatus = status;
        if (status == STATUS_FINISHED) {
            setVisibility(View.GONE);
        } else if (status == STATUS_FAILED && idleText != null) {
            setText(idleText);
        }
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    @Override
    public void onClick(View v) {
        if (url == null || currentStatus == STATUS_DOWNLOADING || currentStatus == STATUS_FINISHED) {
            return;
        }
        idleText = getText();
        if (DownloadManager2.getInstance().submitTask(url, new DownloadTask(url, saveDir, fileName, fileSize))) {
            currentStatus = STATUS_DOWNLOADING;
            setText("0%");
        }
    }

    /**
     * Length in bytes; 0 when the file does not exist.
     */
    public static long getFileSize(File file) {
        return file.exists() ? file.length() : 0;
    }

    /**
     * Bytes as "512B", "1.5K", "2.35M" or "1.02G".
     */
    public static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("#.##");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "M";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "G";
    }
}
