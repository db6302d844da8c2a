/*
 * Checks the server for a newer app version and, when one exists, either reuses a previously
 * downloaded APK or downloads it over Wi-Fi, reporting each stage to a VersionListener.
 * checkVersion compares the server version with the installed versionCode, looks for an existing
 * file under /heart_disease/apk/ on external storage, and otherwise hands off to checkNetWork,
 * which calls download only on Wi-Fi. download writes to a .apk_tmp file and renames it to .apk on
 * success. Every APK passes hasAppSignature before install is called, and files that fail it are
 * deleted.
 */
package net.bratetra.heart_disease.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.Arrays;

import net.bratetra.heart_disease.app.App;

public class VersionUtils {
    private static final String TAG = "VersionUtils";
    public static boolean isDownloading = false;
    public static long downloadId = -1;
    public static int progress = 0;
    public static int apk_version = 0;
    public static String apk_name = "";
    public static String apk_first_name = "dc_track_";
    public static String apk_folder = "/dc_track/apk/";
    public static String apk_url = "";

    /**
     * 版本更新检测
     */
    public static void checkVersion(final VersionListener listener) {
        try {
            PackageInfo packageInfo = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
            // Captured once here and compared with the server's version inside the asynchronous
            // callback.
            final int appVersionCode = packageInfo.versionCode;
            // With a null listener no request is sent at all, since every outcome is reported
            // through the listener.
            if (listener != null) {
                listener.startCheck();
                new HttpUtil(App.getInstance());
                new HttpUtil(App.getInstance()).get("", new HttpUtil.HttpCallBack() {
                    @Override
                    public void success(JsonObject response) throws Exception {
                        if (response.get("code").getAsInt() == ErrorTip.CODE_SUCCESS) {
                            listener.checkSuccess();
                            String url = response.get("url").getAsString();
                            int version = response.get("version").getAsInt();
                            // Update only when the server version is strictly greater, e.g. server
                            // 12 against installed 11; an equal version or an empty url reports
                            // isLastVersion.
                            if (version > appVersionCode && !url.isEmpty()) {
                                listener.hasNewVersion(version, url);
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    // Must match realSavePath in download, so a file completed
                                    // earlier is found here and installed without any network
                                    // check.
                                    String apkPath = Environment.getExternalStorageDirectory().getPath() + "/heart_disease/apk/heart_disease_"+ version +".apk";
                                    File downFile = new File(apkPath);
                                    if (downFile.exists()) {
                                        if (hasAppSignature(downFile)) {
                                            listener.install(downFile);
                                            return;
                                        } else {
                                            // A leftover file that fails the signature check is
                                            // removed and the flow falls through to a fresh
                                            // download.
                                            downFile.delete();
                                        }
                                    }
                                }
                                // Reached when storage is unmounted, no file exists, or the old
                                // file was just deleted.
                                checkNetWork(version, url, listener);
                            } else {
                                listener.isLastVersion();
                            }
                        } else {
                            // Any code other than ErrorTip.CODE_SUCCESS ends the check with
                            // checkFailure alone.
                            listener.checkFailure();
                        }
                    }

                });
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "checkVersion", e);
        }
    }



    /**
     * 检测网络
     */
    public static void checkNetWork(final int version, final String url, final VersionListener listener) {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                int type = netInfo.getType();
                // Download starts only on Wi-Fi; any other active network type reports notWifi
                // instead.
                if (type == ConnectivityManager.TYPE_WIFI) {
                    listener.startDownload();
                    download(version, url, listener);
                } else {
                    listener.notWifi();
                }
                return;
            }
        }
        // No ConnectivityManager or no active network shows a tip without calling the listener.
        ErrorTip.tip("网络异常");
    }

    /**
     * 下载文件
     */
    public static void download(final int version, String url, final VersionListener listener) {
        // With external storage unmounted the method returns without calling the listener.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String savePath = Environment.getExternalStorageDirectory().getPath() + "/heart_disease/apk/";
            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            file.getAbsolutePath();
            // Downloading to a .apk_tmp name keeps a partial file from matching the .apk path that
            // both this method and checkVersion treat as complete.
            final String tempSavePath = savePath + "heart_disease_" + version + ".apk_tmp";
            final String realSavePath = savePath + "heart_disease_" + version + ".apk";
            final File realFile = new File(realSavePath);
            if (realFile.exists() && !hasAppSignature(realFile)) {
                realFile.delete();
            }
            if (realFile.exists()) {
                listener.install(new File(realSavePath));
            } else {
                HttpUtils httpUtils = new HttpUtils();
                httpUtils.download(url, tempSavePath, new RequestCallBack<File>() {
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        File tmpFile = responseInfo.result;
                        // The temp file is renamed to the final name before verification; a failed
                        // check deletes it and reports failure instead of install.
                        tmpFile.renameTo(realFile);
                        if (!hasAppSignature(realFile)) {
                            realFile.delete();
                            ErrorTip.tip("下载失败");
                            listener.failure();
                            return;
                        }
                        listener.install(new File(realSavePath));
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        ErrorTip.tip("下载失败");
                        // Partial temp data is removed on failure; exceptions from the delete are
                        // swallowed so listener.failure still runs.
                        try {
                            File dFile = new File(tempSavePath);
                            if (dFile.exists()) {
                                dFile.delete();
                            }
                        } catch (Exception e) {
                        }
                        listener.failure();
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        // Percentage from bytes: 2,500,000 of 10,000,000 gives 25.0, and intValue
                        // gives 25.
                        int progress = Double.valueOf(current * 1.0 / total * 100).intValue();
                        listener.download(progress);
                    }
                });
            }
        }
    }

    /**
     * Accepts an APK only if it parses, carries at least one signature, has the installed app's
     * package name and an equal signature array in the same order; a NameNotFoundException gives
     * false.
     */
    private static boolean hasAppSignature(File apk) {
        try {
            PackageManager pm = App.getInstance().getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(App.getInstance().getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && installed.packageName.equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "hasAppSignature", e);
            return false;
        }
    }

    /**
     * Uses the given Context's own package and returns -1 when the lookup throws anything.
     */
    public static int getVersionCode(Context ctx) {
        int versionCode = -1;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            Log.e("Utils", "getVersionCode", e);
        }
        return versionCode;
    }

    /**
     * Stage callbacks for checkVersion, checkNetWork and download; install receives an APK that
     * has passed hasAppSignature.
     */
    public interface VersionListener {

        void startCheck();

        void checkSuccess();

        void checkFailure();

        void isLastVersion();

        void hasNewVersion(int version, String url);

        void success();

        void failure();

        void startDownload();

        /**
         * Receives a whole-number percentage computed in onLoading.
         */
        void download(int progress);

        void notWifi();

        void install(File apk);
    }
}
