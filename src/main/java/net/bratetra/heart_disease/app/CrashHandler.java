/*
 * Installs one shared handler as the process-wide default for uncaught exceptions, and on a crash
 * records device and stack-trace details before ending the process. init must run once with a
 * Context before any crash, because the crash path uses that context for the toast and the package
 * lookup. On a crash, uncaughtException calls _handleException. That shows a toast on its own
 * looper thread, fills the shared _infos map through _collectDeviceInfo, and has
 * _saveCrashInfo2File write the map plus traces to a timestamped file. It then waits three seconds
 * and kills the process.
 */
package net.bratetra.heart_disease.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录到本地,然后结束进程.
 */

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one map and one saved previous handler.
     */
    private static CrashHandler INSTANCE = new CrashHandler();//CrashHandler实例

    private Context _mContext;//程序的Context对象
    private Thread.UncaughtExceptionHandler _mDefaultHandler;//系统默认的UncaughtException处理类
    /**
     * Never cleared: each collection overwrites same-named keys, and a key stored by an earlier
     * call stays if a later call fails to read it.
     */
    private Map<String, String> _infos = new HashMap<String, String>();//用来存储设备信息和异常信息
    /**
     * The pattern has no spaces or colons, so the formatted time can go straight into a file name.
     */
    private DateFormat _formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");//用于格式化日期,作为日志文件名的一部分

    /*获取CrashHandler实例*/
    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The null check makes repeat calls no-ops; without it a second call would save this instance
     * as its own previous handler and then chain to itself.
     */
    public void init(Context context) {
        if (_mContext == null){
            this._mContext = context;
            this._mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /*当UncaughtException发生时会转入该重写的方法来处理*/
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // _handleException returns false only for a null throwable; then the saved handler takes
        // over if there is one, and in every other case the process is killed after a pause.
        if (!_handleException(ex) && _mDefaultHandler != null) {
            //如果用户没有处理则让系统默认的异常处理器来处理
            _mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The pause leaves time for the toast thread to display its message before
                // killProcess ends everything.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e("CrashHandler", "uncaughtException", e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 自定义错误处理,收集错误信息并保存到文件
     * @return 处理了该异常返回true,否则false
     */
    private boolean _handleException(Throwable ex) {
        if (ex == null) return false;

        // A toast needs a thread with a prepared, looping Looper, so this thread makes its own;
        // loop() does not return, so the thread lives until the process is killed.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(_mContext, "一休哥，休息，休息一会。", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();

        //收集设备参数信息
        _collectDeviceInfo(_mContext);

        //保存日志文件
        _saveCrashInfo2File(ex);

        // Returns true even when collecting or saving failed, since both helpers only log their
        // own errors.
        return true;
    }

    /**
     * 收集设备参数信息
     */
    private void  _collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // Only versionName and versionCode are read. A null versionName is stored as the text
            // "null", and versionCode becomes decimal text, e.g. 12 becomes "12".
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                _infos.put("versionName", versionName);
                _infos.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CrashHandler","_collectDeviceInfo", e);
        }
        // Each field declared on Build is read with get(null), which suits static fields; a null
        // value throws on toString, and any failure is logged and only that field skipped.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                _infos.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Log.e("CrashHandler", "_collectDeviceInfo", e);
            }
        }
    }

    /**
     * 保存错误信息到文件中
     * @return    错误信息内容,出错时返回null
     */
    private String _saveCrashInfo2File(Throwable ex) {
        // Reads whatever _infos holds, so collection must run first. Entries come in unspecified
        // HashMap order, one key=value line each.
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : _infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // After the full trace of ex, each cause in the chain is printed again as its own trace
        // until getCause returns null.
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        sb.append(writer.toString());
        try {
            long timestamp = System.currentTimeMillis();
            String time = _formatter.format(new Date());
            // The millisecond suffix keeps two crashes within the same second from sharing a file
            // name.
            String fileName = "n_crash_" + time + "_" + timestamp + ".txt";
            // If external storage is not mounted nothing is written, but the text is still
            // returned; null comes back only when the try block throws.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path = Environment.getExternalStorageDirectory().getPath() + "/heart_disease/crash/";
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(path + fileName);
                try {
                    // getBytes uses the platform default charset; finally closes the stream even
                    // if write throws, and that exception then reaches the outer catch.
                    fos.write(sb.toString().getBytes());
                } finally {
                    fos.close();
                }
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e("CrashHandler","_saveCrashInfo2File", e);
        }
        return null;
    }
}
