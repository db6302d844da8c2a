/*
 * Wraps file operations on external storage, resolving every name against the storage root held in
 * basePath. saveStream and downloadWithProgress create the folder and the file, copy bytes in 4 KB
 * chunks, and return the file, or null on failure. downloadWithProgress also publishes percent
 * progress and connection bookkeeping through SessionManager's static maps keyed by URL. On
 * failure it disconnects and broadcasts "action_dcm_timeout".
 */
package com.ralvilin.doctor.task.download;

import android.content.Intent;
import android.os.Environment;

import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.utils.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdcardFiles {

    private static Logger logger = LoggerFactory.getLogger(SdcardFiles.class);

    /**
     * Ends in "/", so callers pass relative names such as "dir/x.bin" without a leading slash.
     */
    private String basePath = Environment.getExternalStorageDirectory() + "/";


    public File createFile(String filename) throws IOException {
        logger.debug("Create sdcard file.File name is {}.", filename);
        File file = new File(basePath + filename);
        // createNewFile leaves an existing file in place; the FileOutputStream opened by the
        // callers then truncates it.
        file.createNewFile();
        return file;
    }


    public SdcardFiles() {
    }


    public File saveStream(String localPath, String localFilename, InputStream source) {
        OutputStream output = null;
        File file = null;
        try {
            createFolder(localPath);
            file = createFile(localPath + localFilename);
            output = new FileOutputStream(file);
            byte[] buffer = new byte[4 * 1024]; // or other buffer size
            int read;
            // read returns -1 only at end of stream; writing just the bytes read keeps a short
            // read from copying stale buffer content.
            while ((read = source.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            return file;
        } catch (Exception e) {
            return null;
        } finally {
            // If setup failed, output is still null and the close throws, so null is returned; a
            // close failure also turns a finished copy into null.
            try {
                output.close();
            } catch (Exception e) {
                return null;
            }
        }
    }


    public File downloadWithProgress(String localPath, String localFilename, HttpURLConnection con, String urlpath) {
        OutputStream output = null;
        InputStream inputStream = null;
        File file = null;
        int i=0;
        try {
            createFolder(localPath);
            file = createFile(localPath + localFilename);
            output = new FileOutputStream(file);
            byte[] buffer = new byte[4 * 1024]; // or other buffer size
            int read;
            inputStream = con.getInputStream();
            // getContentLength gives -1 when the length is unknown, and then no progress is
            // recorded.
            int fileSize = con.getContentLength();
            long readLength = 0;
            while ((read = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                readLength = readLength + read;
                if (fileSize > 0) {
                    // Percent done, computed in long arithmetic: with fileSize 8192, one 4096-byte
                    // chunk gives 4096*100/8192 = 50.
                    i = (int) (readLength * 100 / fileSize);
                    SessionManager.progressMap.put(urlpath, i);
                }
                if ((int) (readLength * 100 / fileSize) == 100) {
                    // download finished, stop tracking the connection
                    SessionManager.activeConnections.remove(urlpath);
                }
            }
            // stream fully read, stop tracking the connection
            SessionManager.activeConnections.remove(urlpath);
            output.flush();
            return file;
        } catch (Exception e) {
            file = null;
            // Drops the tracked connection and its progress entry so a later attempt starts fresh.
            if (urlpath != null && SessionManager.activeConnections.containsKey(urlpath)) {
                con = SessionManager.activeConnections.get(urlpath);
                con.disconnect();
                SessionManager.activeConnections.remove(urlpath);
                if(SessionManager.progressMap.containsKey(urlpath)){
                    SessionManager.progressMap.remove(urlpath);
                }
            }
            if(App.getInstance()!=null) {
                // The timeout broadcast is sent only when the application instance exists.
                App.getInstance().sendBroadcast(new Intent("action_dcm_timeout"));
            }
            return file;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                // Disconnects on every exit; errors during this cleanup are ignored.
                con.disconnect();
            } catch (Exception e) {
            }
            try {
                // A close failure replaces the result with null even after a complete download.
                output.close();
            } catch (Exception e) {
                return null;
            }
        }
    }

    public boolean renameFile(String srcFilename, String destFilename) {
        File srcFile = new File(basePath + srcFilename);
        // 重命名文件(文件的路径不变)
        if (srcFile.exists()) {
            // renameTo reports failure by returning false rather than throwing.
            return srcFile.renameTo(new File(basePath + destFilename));
        }
        return false;
    }

    public File createFolder(String path) {
        logger.debug("Create sdcard Folder.It name is {}.", path);
        File file = new File(basePath + path);
        file.mkdirs();
        return file;
    }


    public boolean fileExists(String filename) {
        logger.debug("File exist.File name is {}.", filename);
        File file = new File(basePath + filename);
        return file.exists();
    }

    public boolean deleteFile(String filename) {
        logger.debug("Delete file exist.File name is {}.", filename);
        File file = new File(basePath + filename);
        // Returns false when the file is missing or cannot be deleted.
        return file.delete();
    }
}
