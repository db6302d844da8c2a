/*
 * Downloads a URL into a file under external storage. The data is first written to a "<name>.tmp"
 * sibling and then renamed to the final name, so a half-written file never sits at the final path.
 * download and downloadWithProgress claim the URL in a shared static list so two callers cannot
 * fetch the same URL at once, skip the work when the target exists, and release the claim in
 * finally. downloadFile does neither and replaces an existing file. All file work goes through one
 * static SdcardFiles, so the paths passed in are relative to the external storage root, while the
 * get...CachePath helpers return absolute paths.
 */
package com.ralvilin.doctor.task.download;

import android.os.Environment;

import com.ralvilin.doctor.utils.SessionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDownloader {

    private static Logger logger = LoggerFactory.getLogger(FileDownloader.class);
    // urls that are currently being downloaded
    private static List<String> activeUrls = Collections.synchronizedList(new ArrayList<String>());
    private static SdcardFiles sdcardFiles = new SdcardFiles();
    /**
     * Set by openStream and downloadWithProgress, so concurrent calls on one instance overwrite
     * it.
     */
    private URL url = null;


    /**
     * return value: <ul><li>0:success</li> <li>1:file exists</li> <li>2:url file is downloading</li> <li>-1:failed;
     * </li></ul>
     *
     * @param url      download url.
     * @param path     the directory of handling files.
     * @param filename the local file name.
     */
    public int download(final String url, final String path, final String filename) {
        logger.debug("Download file.Url is {} and local path is {}.", url, path + filename);
        // With path "dir/" and filename "x.bin" the data goes to "dir/x.bin.tmp", which
        // commitTempFile then renames to "dir/x.bin".
        final String TEMP_FILENAME = filename + ".tmp";
        InputStream input = null;
        int result = -1;
        // Returns 2 without touching the list when another call already holds this URL.
        if (!claimUrl(url)) {
            return 2;
        }
        try {
            // Returning 1 here still runs the finally, which releases the claim taken above.
            if (sdcardFiles.fileExists(path + filename)) {
                logger.debug("File exists.");
                return 1;
            }
            input = openStream(url);

            final File file = sdcardFiles.saveStream(path, TEMP_FILENAME, input);
            // saveStream returns null on any write or close failure; the result then stays -1.
            if (file != null) {
                commitTempFile(path + filename);
                result = 0;
            } else {
                logger.debug("Download failed.");
            }
        } catch (Exception e) {
            logger.error("Exception.", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    logger.error("Finally exception.", e);
                }
            }
            // Runs on every exit after a successful claim, so the same URL can be downloaded again
            // later.
            activeUrls.remove(url);
        }
        return result;
    }


    public InputStream openStream(String str) throws IOException {
        logger.debug("Input stream form url is {}.", str);
        url = new URL(str);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Both timeouts are 60 seconds; the download methods close the returned stream themselves.
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        return conn.getInputStream();
    }

    /**
     * return value: <ul><li>0:success</li> <li>1:file exists</li> <li>2:url file is downloading</li> <li>-1:failed;
     * </li></ul>
     *
     * @param url      download url.
     * @param path     the directory of handling files.
     * @param filename the local file name.
     */
    public int downloadWithProgress(final String url, final String path, String filename) {
        logger.debug("Download file and show progress.Url is {} and local path is {}.", url, path + filename);
        final String TEMP_FILENAME = filename + ".tmp";
        HttpURLConnection con = null;
        InputStream input = null;
        int result = -1;
        if (!claimUrl(url)) {
            return 2;
        }
        try {
            if (sdcardFiles.fileExists(path + filename)) {
                logger.debug("File exists.");
                return 1;
            }
            FileDownloader.this.url = new URL(url);
            con = (HttpURLConnection) FileDownloader.this.url.openConnection();
            // Asking for identity encoding keeps the body uncompressed, so the content length used
            // for progress matches the bytes read.
            con.setRequestProperty("Accept-Encoding", "identity");
            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);
            // Registered under the URL so SdcardFiles can disconnect it on failure and drop it
            // once the stream is read.
            SessionManager.activeConnections.put(url, con);
            // The connection is read inside SdcardFiles, which also records percent progress under
            // the same URL.
            final File file = sdcardFiles.downloadWithProgress(path, TEMP_FILENAME, con, url);
            if (file != null) {
                commitTempFile(path + filename);
                result = 0;
            } else {
                logger.debug("Download failed.");
                result = -1;
            }
        } catch (Exception e) {
            logger.error("Exception.", e);
            result = -1;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    logger.error("Finally exception.", e);
                    result = -1;
                }
            }
            activeUrls.remove(url);
        }

        return result;
    }


    /**
     * Returns the local voice cache path for the file named at the end of the url.
     *
     * @param url the download url.
     */
    public String getVoiceCachePath(String url) {
        logger.debug("Get local path.Url is {}.", url);
        return Environment.getExternalStorageDirectory() + "//ml_home/cache_voice/" + url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Downloads the file, replacing an existing one.
     * return value: <ul><li>0:success</li> <li>-1:failed;
     * </li></ul>
     *
     * @param url      download url.
     * @param path     the directory of handling files.
     * @param filename the local file name.
     */
    public int downloadFile(final String url, final String path, String filename) {
        logger.debug("Download file.Url is {} and local path is {}.", url, path + filename);
        final String TEMP_FILENAME = filename + ".tmp";
        InputStream input = null;
        int result = -1;
        try {
            input = openStream(url);
            final File file = sdcardFiles.saveStream(path, TEMP_FILENAME, input);
            if (file != null) {
                // The old file is removed only after the new one has been saved, so a failed
                // download keeps the previous copy.
                if (sdcardFiles.fileExists(path + filename)) {
                    sdcardFiles.deleteFile(path + filename);
                }
                commitTempFile(path + filename);
                result = 0;
            } else {
                logger.debug("Download failed.");
            }
        } catch (Exception e) {
            logger.error("Exception.", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    logger.error("Finally exception.", e);
                }
            }
        }
        return result;
    }

    /**
     * Returns the local file cache path for the file named at the end of the url.
     *
     * @param url the download url.
     */
    public String getFileCachePath(String url) {
        logger.debug("Get local path.Url is {}.", url);
        return Environment.getExternalStorageDirectory() + "//ml_home/cache_file/" + url.substring(url.lastIndexOf("/") + 1);
    }

    public String getArmCachePath(String url) {
        logger.debug("Get local path.Url is {}.", url);
        return Environment.getExternalStorageDirectory() + "/ml_home/armCache/" + url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Appends ".tmp" itself, so pass the final relative name, not the temp name.
     */
    public boolean deleteTempFile(String filename) {
        filename += ".tmp";
        return sdcardFiles.deleteFile(filename);
    }

    /**
     * Renames "<filename>.tmp" to filename; returns false when the temp file is absent or the
     * rename fails.
     */
    public boolean commitTempFile(String filename) {
        final String TEMP_FILENAME = filename + ".tmp";
        return sdcardFiles.renameFile(TEMP_FILENAME, filename);
    }


    public boolean fileExists(String filename) {
        return sdcardFiles.fileExists(filename);
    }

    private static boolean claimUrl(String url) {
        // Locking the synchronized list makes contains and add one atomic step; without the lock
        // another thread could add the same URL between the two calls.
        synchronized (activeUrls) {
            if (activeUrls.contains(url)) {
                return false;
            }
            activeUrls.add(url);
            return true;
        }
    }
}
