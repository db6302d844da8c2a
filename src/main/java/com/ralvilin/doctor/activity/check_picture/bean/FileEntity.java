/*
 * Holds a media file's path, type and byte length, and turns them into display strings: a
 * formatted size from the stored length and, only for video entries, a playback duration read by
 * preparing a MediaPlayer on the path. The path and length setters return the entity so calls can
 * be chained.
 */
package com.ralvilin.doctor.activity.check_picture.bean;

import android.media.MediaPlayer;

import com.ralvilin.doctor.activity.me.util.FileSizeUtils;
import com.ralvilin.doctor.utils.DensityUtils;

import java.io.File;

public class FileEntity {
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    private String path;
    private String type;
    /**
     * Stays zero until setLen is called, and getSize formats this stored value rather than reading
     * the file.
     */
    private long len = 0L;

    public FileEntity() {
    }

    public long getLen() {
        return len;
    }

    public String getPath() {
        return path;
    }

    public FileEntity setPath(String path) {
        this.path = path;
        return this;
    }

    public FileEntity setLen(long len) {
        this.len = len;
        return this;
    }

    public String getSize() {
        try {
            return FileSizeUtils.formatSize(len);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns null for non-video types or when any step throws. The player is released in finally
     * whether or not prepare succeeded.
     */
    public String getDuration() {
        if (!TYPE_VIDEO.equals(type)) {
            return null;
        }

        MediaPlayer mediaPlayer = null;
        try {
            File file = new File(path);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getPath());
            mediaPlayer.prepare();
            int duration = mediaPlayer.getDuration();
            return DensityUtils.formatDuration(duration);
        } catch (Exception e) {
        } finally {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }

        return null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
