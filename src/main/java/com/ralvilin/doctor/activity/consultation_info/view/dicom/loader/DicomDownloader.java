/*
 * Downloads each key's list of file URLs one at a time and keeps a stored record of the folder
 * each finished key was saved to. loadDicom or preloadDicom puts a key's URLs into the static
 * per-key maps and posts a message. messageHandler then starts a thread that, while holding the
 * instance lock, picks the next URL and calls downloadFile, which posts the next message when it
 * ends, so each step runs on its own short thread. Failed URLs are retried as a new round once the
 * queue empties, and a key finishes when both lists are empty. stopLoad and startLoad pause and
 * resume the chain through the static stopped and loading flags.
 */
package com.ralvilin.doctor.activity.consultation_info.view.dicom.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.image_viewer.DicomImagePagerSingleActivity;
import com.ralvilin.doctor.app.App;
import com.ralvilin.doctor.task.download.FileDownloader;
import com.ralvilin.doctor.utils.Utils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class DicomDownloader {
    /**
     * Bundle key under which every posted message carries the download key it refers to.
     */
    private final static String KEY = "KEY";
    private static Logger logger = LoggerFactory.getLogger(DicomDownloader.class);
    private static DicomDownloader instance;
    private static Context context;
    /**
     * Stored records are a JSON array of objects with key, localPath, isRemove and date, saved as
     * one string under "local_path"; recordLock guards every change to localRecords.
     */
    private static SharedPreferences prefs;
    private static JSONArray localRecords;
    /**
     * Keys queued and not yet finished, in the order they were last queued; startLoad posts a
     * message for each of them.
     */
    private static List<String> pendingKeys = new CopyOnWriteArrayList<>();
    /**
     * Per key, the URLs still to try, with the head downloaded next. A key stays here from
     * loadDicom until it finishes, which is what isLoading reports.
     */
    private static Map<String, List<String>> urlQueues = Collections.synchronizedMap(new HashMap<String, List<String>>());
    /**
     * Per key, the URLs that succeeded, so the loop can drop a queued URL that was already
     * fetched.
     */
    private static Map<String, List<String>> downloadedUrls = Collections.synchronizedMap(new HashMap<String, List<String>>());
    /**
     * Per key, the failures of the current round; they become the queue once the queue is empty.
     */
    private static Map<String, List<String>> failedUrls = Collections.synchronizedMap(new HashMap<String, List<String>>());
    private static Map<String, String> basePaths = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Keys loaded through load3g, checked by the toast methods and isLoaded.
     */
    private static List<String> loadedKeys = new CopyOnWriteArrayList<>();
    /**
     * Keys queued by DicomPreloader; finishing one of them hands control back to the preloader.
     */
    private static List<String> preloadKeys = new CopyOnWriteArrayList<>();
    private static final Object recordLock = new Object();
    /**
     * Set by each downloadFile call and cleared when a key finishes or loading stops; startLoad
     * does nothing while it is true.
     */
    private static boolean loading = false;
    /**
     * While true, downloadFile posts no follow-up message, so the chain halts after the download
     * in progress.
     */
    private static boolean stopped = false;
    private static FileDownloader downloadManager = new FileDownloader();
    /**
     * Reused so that a new notice replaces the text of the one on screen instead of stacking a
     * second toast.
     */
    private Toast toast;
    /**
     * Each message names one key, and handling it starts a thread that moves that key forward by
     * one download.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            final String key = msg.getData().getString(KEY);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Uses the same monitor as the synchronized downloadFile, so steps for
                    // different keys run one at a time; the step's own downloadFile call re-enters
                    // the lock it already holds.
                    synchronized (DicomDownloader.this) {
                    try {
                        boolean needBreak = false;

                        // Repeats until one download has started or the key has finished; dropping
                        // an already fetched head or swapping in the failures loops again without
                        // a download.
                        do {
                            if (!(urlQueues.get(key) == null || urlQueues.get(key).size() == 0)) {
                                String url = urlQueues.get(key).get(0);
                                List<String> urls = downloadedUrls.get(key);
                                // The downloaded list is created before the first download of a
                                // key because downloadFile adds to it without checking for null.
                                if (urls == null) {
                                    urls = new ArrayList<>();
                                    downloadedUrls.put(key, urls);
                                    downloadFile(key, url, basePaths.get(key));
                                    needBreak = true;
                                } else {
                                    if (!urls.contains(url)) {
                                        downloadFile(key, url, basePaths.get(key));
                                        needBreak = true;
                                    } else {
                                        // The head was fetched in an earlier round, so it is
                                        // dropped and the next URL is examined.
                                        urlQueues.get(key).remove(0);
                                    }
                                }
                            } else if (failedUrls.get(key) != null && failedUrls.get(key).size() > 0) {
                                // Failures left when the last URL succeeded become the next round,
                                // as downloadFile does when the last URL fails.
                                urlQueues.put(key, failedUrls.get(key));
                                failedUrls.put(key, new ArrayList<String>());
                            } else {
                                // Queue and failures are both empty, so the key is done: its base
                                // path is recorded with isRemove true and all its per-key state is
                                // dropped.
                                logger.debug("Clear load information.");

                                saveRecord(key, basePaths.get(key), true);

                                loading = false;
                                // Only when no other key is pending is stopped set, so that no
                                // further steps are posted; otherwise it keeps its value and the
                                // other keys' chains continue.
                                if (pendingKeys.isEmpty() || (pendingKeys.size() == 1 && pendingKeys.contains(key))) {
                                    stopped = true;
                                }
                                downloadedUrls.remove(key);
                                failedUrls.remove(key);
                                urlQueues.remove(key);
                                basePaths.remove(key);
                                pendingKeys.remove(key);
                                loadedKeys.remove(key);

                                // A key queued by the preloader moves the preloader on to its next
                                // series, but only while the preloader is running.
                                if (preloadKeys.contains(key)) {
                                    preloadKeys.remove(key);
                                    if (DicomPreloader.running) {
                                        DicomPreloader.getInstance(App.getInstance()).continuePreload();
                                        needBreak = true;
                                    }
                                }

                                needBreak = true;
                            }
                        } while (!needBreak);
                    } catch (Exception ex) {
                    }
                    }
                }
            };
            // The blocking download runs on a new thread rather than on the handler's own thread.
            new Thread(runnable).start();
        }
    };

    /**
     * Creates the shared instance on the first call and loads the stored records from the
     * "user_info" preferences, starting with an empty array when the stored string is empty. Every
     * call replaces the static context with the one given, and downloadFile does nothing while
     * that context is null.
     */
    public static DicomDownloader getInstance(Context ct) {
        logger.debug("Get instance.");
        try {
            if (instance == null) {
                instance = new DicomDownloader();

                prefs = ct.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                String allPaths = prefs.getString("local_path", "");
                logger.debug("Local path data is {}.", allPaths);
                try {
                    if (allPaths.length() == 0) {
                        localRecords = new JSONArray();
                    } else {
                        localRecords = new JSONArray(allPaths);
                    }
                } catch (Exception ex) {
                }
            }

            context = ct;
        } catch (Exception ex) {
        }
        return instance;
    }

    /**
     * Downloads one URL into basePath under the name after its last slash, so ".../s3/7" is saved
     * as "7". On success the URL moves from the queue to the downloaded list. Then, unless loading
     * is stopped, a message for the key is posted so the next step runs on a new thread.
     */
    private synchronized void downloadFile(String key, String url, String basePath) {
        if (context != null) {
            try {
                loading = true;
                int result = downloadManager.download(url, basePath, url.substring(url.lastIndexOf("/") + 1));
                logger.debug("Result is {}.", result);

                if (result >= 0) // 下载成功
                {
                    urlQueues.get(key).remove(url);
                    List<String> downloadedUrls2 = downloadedUrls.get(key);
                    if (!downloadedUrls2.contains(url)) {
                        downloadedUrls2.add(url);
                    }
                } else {
                    // Unless stopped, a failed URL moves from the queue to the failed list. While
                    // stopped, failures only clear the loading flag and post nothing.
                    if (!stopped) {
                        downloadManager.deleteTempFile(basePath + url.substring(url.lastIndexOf("/") + 1));

                        List<String> failedList = failedUrls.get(key);
                        if (failedList == null) {
                            failedList = new ArrayList<>();
                        }
                        if (!failedList.contains(url)) {
                            failedList.add(url);
                        }
                        failedUrls.put(key, failedList);
                        urlQueues.get(key).remove(url);

                        // 检查是否有未下载成功文件
                        if (urlQueues.get(key).size() == 0 && failedUrls.get(key).size() > 0) {
                            List<String> failedList2 = failedUrls.get(key);
                            if (failedList2 == null) {
                                failedList2 = new ArrayList<>();
                            }
                            urlQueues.put(key, failedList2);
                            failedUrls.put(key, new ArrayList<String>());

                            Bundle b = new Bundle();
                            b.putString(KEY, key);
                            Message msg = new Message();
                            msg.setData(b);
                            messageHandler.sendMessage(msg);
                            // Returning here keeps the message already sent above from being
                            // posted a second time below.
                            return;
                        }
                    } else {
                        loading = false;
                    }
                }

                if (!stopped) {
                    Bundle b = new Bundle();
                    b.putString(KEY, key);
                    Message msg = new Message();
                    msg.setData(b);
                    messageHandler.sendMessage(msg);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Under recordLock, picks each record for which Utils2.compareTimeWithDelay(now, record date,
     * 7) returns zero or more and deletes its folder under external storage. It then drops the
     * record if isRemove is true, or saves it again with a new date if it is false. A record
     * changes only when deleting its folder returned true.
     */
    private void checkFilesTime() {
        logger.debug("Check files time.");
        try {
            synchronized (recordLock) {
            List<Integer> removeIndexes = new ArrayList<>();
            String date1 = Utils2.getCurrentDateTime();
            // Indexes are collected from last to first. Removing or re-saving a record only shifts
            // the entries after it, so the lower indexes still to visit keep pointing at the same
            // records; with indexes 5 and 2, removing 5 leaves 2 in place.
            for (int i = localRecords.length() - 1; i >= 0; i--) {
                JSONObject record = localRecords.getJSONObject(i);
                String date2 = record.optString("date");
                int interval = Utils2.compareTimeWithDelay(date1, date2, 7);
                if (interval >= 0) {
                    removeIndexes.add(i);
                }
            }
            for (int i : removeIndexes) {
                JSONObject record = localRecords.optJSONObject(i);
                if (record != null) {
                    String path = Environment.getExternalStorageDirectory() + "/" + record.optString("localPath");
                    if (Utils2.deleteFileRecursive(new File(path))) {
                        if (record.getBoolean("isRemove")) {
                            // JSONArray.remove exists only from API level 19, so older versions
                            // rebuild the array through Utils2.removeJsonItem.
                            if (Build.VERSION.SDK_INT < 19) {
                                localRecords = Utils2.removeJsonItem(localRecords, i);
                            } else {
                                localRecords.remove(i);
                            }

                            if (prefs != null && prefs.edit() != null) {
                                prefs.edit().putString("local_path", localRecords.toString()).apply();
                            }
                        } else {
                            // saveRecord replaces this key's record and appends it with the
                            // current date, keeping isRemove false.
                            String key = record.getString("key");
                            saveRecord(key, record.optString("localPath"), record.getBoolean("isRemove"));
                        }
                    }
                }
            }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows only while the image viewer is active and its consultation key is loading or was
     * loaded through load3g.
     */
    private void showNoWifiToast() {
        try {
            if (DicomImagePagerSingleActivity.isActive && (isLoading(DicomImagePagerSingleActivity.consultationKey) || isLoaded(DicomImagePagerSingleActivity.consultationKey))) {
                if (toast != null) {
                    toast.setText(App.getInstance().getString(R.string.txt_no_wifi_stop_download));
                } else {
                    toast = Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.txt_no_wifi_stop_download), Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the same condition and shared toast as showNoWifiToast, but with the message that
     * downloading has started.
     */
    private void showWifiToast() {
        try {
            if (DicomImagePagerSingleActivity.isActive && (isLoading(DicomImagePagerSingleActivity.consultationKey) || isLoaded(DicomImagePagerSingleActivity.consultationKey))) {
                if (toast != null) {
                    toast.setText(App.getInstance().getString(R.string.txt_have_wifi_start_download));
                } else {
                    toast = Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.txt_have_wifi_start_download), Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Runs the expiry check on a new thread because it deletes folders and writes preferences.
     */
    public void checkFiles() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                checkFilesTime();
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Replaces the first record with the same key: that record is removed and the new one, stamped
     * with the current time, is appended, so the latest save is always last. The whole array is
     * then written back as one string.
     */
    public void saveRecord(String key, String path, boolean isRemove) {
        logger.debug("Save data.Local path is {}.", path);
        try {
            synchronized (recordLock) {
            JSONObject itemObject = new JSONObject();
            itemObject.put("key", key);
            itemObject.put("localPath", path);
            itemObject.put("isRemove", isRemove);
            itemObject.put("date", Utils2.getCurrentDateTime());

            int itemIndex = -1;
            for (int i = 0; i < localRecords.length(); i++) {
                if (localRecords.getJSONObject(i).optString("key").equals(key)) {
                    itemIndex = i;
                    break;
                }
            }

            if (itemIndex > -1) {
                if (Build.VERSION.SDK_INT < 19) {
                    localRecords = Utils2.removeJsonItem(localRecords, itemIndex);
                } else {
                    localRecords.remove(itemIndex);
                }
            }

            localRecords.put(itemObject);

            if (prefs != null && prefs.edit() != null) {
                prefs.edit().putString("local_path", localRecords.toString()).apply();
            }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Marks the key after loadDicom runs, because that call's reset removes the key from
     * loadedKeys; swapping the two calls would leave the mark cleared.
     */
    public void load3g(String key, String[] urls, String basePath) {
        logger.debug("Load dicom by 3g.");
        loadDicom(key, urls, basePath);
        try {
            if (!loadedKeys.contains(key)) {
                loadedKeys.add(key);
            }
        } catch (Exception ex) {
        }
    }

    public boolean isLoading(String key) {
        return urlQueues.containsKey(key);
    }

    /**
     * Only sets the flags. The download already running still completes, but no follow-up is
     * posted after it, so the chain pauses until startLoad or loadDicom.
     */
    public void stopLoad() {
        logger.debug("Stop load.");
        try {
            stopped = true;
            loading = false;
            showNoWifiToast();
        } catch (Exception ex) {
        }
    }

    /**
     * Marks the key as a preload before queuing it, so that finishing the key hands control back
     * to DicomPreloader.
     */
    public void preloadDicom(String key, String[] urls, String basePath) {
        logger.debug("Preload dicom.");
        try {
            if (!preloadKeys.contains(key)) {
                preloadKeys.add(key);
            }
        } catch (Exception ex) {
        }
        loadDicom(key, urls, basePath);
    }

    public boolean isLoaded(String key) {
        return loadedKeys.contains(key);
    }

    /**
     * Posts one message for each pending key to resume it, and does nothing while loading is true.
     * pendingKeys is a copy-on-write list, so the loop runs over a snapshot even if a key finishes
     * meanwhile.
     */
    public void startLoad() {
        logger.debug("Start load.Status is {}.", loading);
        if (!loading) {
            try {
                showWifiToast();
                stopped = false;
                for (String key : pendingKeys) {
                    logger.debug("List load dicom.Key is {}.", key);
                    Bundle b = new Bundle();
                    b.putString(KEY, key);
                    Message msg = new Message();
                    msg.setData(b);
                    messageHandler.sendMessage(msg);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Restarts a key from scratch. Its earlier queue, results and base path are dropped, the key
     * moves to the end of pendingKeys and the given URLs become its new queue. Clearing stopped
     * here lets the posted message start the chain even after stopLoad.
     */
    public void loadDicom(String key, String[] urls, String basePath) {
        logger.debug("Load dicom.Key is {}.", key);
        try {
            if(loadedKeys.contains(key)) {
                loadedKeys.remove(key);
            }

            stopped = false;
            downloadedUrls.remove(key);
            failedUrls.remove(key);
            urlQueues.remove(key);
            basePaths.remove(key);
            pendingKeys.remove(key);
            pendingKeys.add(key);

            List<String> urlList = new ArrayList<>();
            Collections.addAll(urlList, urls);
            urlQueues.put(key, urlList);
            basePaths.put(key, basePath);

            Bundle b = new Bundle();
            b.putString(KEY, key);
            Message msg = new Message();
            msg.setData(b);
            messageHandler.sendMessage(msg);
        } catch (Exception ex) {
        }
    }
}
