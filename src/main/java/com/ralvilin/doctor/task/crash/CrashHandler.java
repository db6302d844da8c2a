/*
 * A singleton installed once through init keeps the application context for file access and the
 * handler it replaced. On a crash it logs through slf4j, writes the log file, then passes the
 * exception to the replaced handler; a failure while writing is only logged and does not stop that
 * hand-off.
 */
package com.ralvilin.doctor.task.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uncaught exception handler: writes the app version, the device and the stack trace to
 * files/crash/crash-yyyy-MM-dd-HH-mm-ss.log, then hands the exception on to the handler that was
 * installed before (which normally ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static Logger logger = LoggerFactory.getLogger(CrashHandler.class);
    private static final CrashHandler INSTANCE = new CrashHandler();

    /**
     * Null until init, which also uses it as the installed flag.
     */
    private Context context;
    private Thread.UncaughtExceptionHandler previousHandler;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Installs this handler as the default one. Later calls do nothing.
     */
    public synchronized void init(Context context) {
        if (this.context == null) {
            // The application context is kept when there is one, instead of the caller's context.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // Saved before replacing, so crashes still reach the earlier handler.
            this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        logger.error("Uncaught exception in thread " + thread.getName(), ex);
        // Caught here so the previous handler is called even when the log cannot be written.
        try {
            saveCrashLog(thread, ex);
        } catch (Exception e) {
            logger.error("Could not write the crash log.", e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    private File saveCrashLog(Thread thread, Throwable ex) throws Exception {
        File dir = new File(context.getFilesDir(), "crash");
        // A directory that cannot be made throws, which uncaughtException catches.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create " + dir);
        }
        // One Date serves the file name and the time line so they agree; names go to the second,
        // so two crashes in the same second share one file, which FileWriter overwrites.
        Date now = new Date();
        File file = new File(dir, "crash-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(now) + ".log");
        PrintWriter writer = new PrintWriter(new FileWriter(file));
        try {
            writer.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
            try {
                // A failed version lookup writes "version=unknown" and the log goes on.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                writer.println("versionName=" + info.versionName);
                writer.println("versionCode=" + info.versionCode);
            } catch (Exception e) {
                writer.println("version=unknown");
            }
            writer.println("device=" + Build.MANUFACTURER + " " + Build.MODEL);
            writer.println("sdk=" + Build.VERSION.SDK_INT);
            writer.println("thread=" + thread.getName());
            writer.println();
            ex.printStackTrace(writer);
        } finally {
            // Closed in finally so the file is flushed even if printing throws.
            writer.close();
        }
        return file;
    }
}
