/*
 * Application subclass that exposes the process-wide instance, a main-thread Handler and a lazily
 * built local video cache proxy. On startup it installs crash handling and the database, then
 * picks the IM SDK channel from the app tag. It also initializes the Weex engine with four native
 * modules, restores the saved user id and starts analytics. A lifecycle callback counts started
 * activities to detect foreground and background switches. On each switch it stores begin_time and
 * end_time in shared preferences, and on going to the background it broadcasts a stat event.
 */
package com.ralvilin.doctor.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;

import com.danikula.videocache.HttpProxyCacheServer;
import com.garlatro.yunxinkit.config.AppChannel;
import com.garlatro.yunxinkit.config.AppConfig;
import com.garlatro.yunxinkit.avchat.YunXinManager;
import com.ralvilin.doctor.activity.conversation.receive.ImEventBusHandler;
import com.ralvilin.doctor.activity.main.weex.DICOMModule;
import com.ralvilin.doctor.activity.main.weex.EMRModule;
import com.ralvilin.doctor.activity.main.weex.FilesModule;
import com.ralvilin.doctor.activity.main.weex.ImageAdapter;
import com.ralvilin.doctor.activity.main.weex.IntoDoctorPageModule;
import com.ralvilin.doctor.database.DatabaseHelper;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.task.analytics.AnalyticsManager;
import com.ralvilin.doctor.task.crash.CrashHandler;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Android Application Entry
 */
public class App extends Application {

  /**
   * Set at the start of onCreate, so getInstance and getContext return null when called before
   * that.
   */
  private static App instance;
  /**
   * Number of activities started but not yet stopped. It is changed only in the lifecycle
   * callbacks below.
   */
  private int activeCount = 0;

  private static Logger logger = LoggerFactory.getLogger(App.class);

  private HttpProxyCacheServer videoCache;

  /**
   * The first call builds the cache through createVideoCache, and later calls return the stored
   * server. It reaches the App through the application context, so any Context of this app works.
   */
  public static HttpProxyCacheServer getVideoCache(Context ct) {
    App app = (App) ct.getApplicationContext();
    return app.videoCache == null ? (app.videoCache = app.createVideoCache()) : app.videoCache;
  }

  public static App getInstance() {
    return instance;
  }

  /**
   * Built when the class loads and bound to the main looper, so anything posted to it runs on the
   * UI thread.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public static Context getContext() {
    return instance;
  }

  public static Handler getMainHandler() {
    return mainHandler;
  }

  /**
   * Looks up this process by pid among running processes. It returns null if the system gives no
   * list or no entry matches.
   */
  public static String getCurrentProcessName(Context context) {

    int currentPid = android.os.Process.myPid();
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
    if (processes == null) {
      return null;
    }
    for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
      if (processInfo.pid == currentPid) {
        return processInfo.processName;
      }
    }
    return null;
  }

  private HttpProxyCacheServer createVideoCache() {
    // The cache lives in a directory under the external storage root, which is created if it is
    // absent.
    String fdir = Environment.getExternalStorageDirectory() + "//ml_home/cache_video/";
    File f = new File(fdir);
    if (!f.exists()) {
      f.mkdir();
    }
    // The cache is capped at 1 GiB, 1024 × 1024 × 1024 = 1,073,741,824 bytes as a long, and at 200
    // files.
    return new HttpProxyCacheServer.Builder(this).maxCacheSize(1L*1024 * 1024 * 1024).maxCacheFilesCount(200).cacheDirectory(f).build();
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Installing MultiDex here, before onCreate, lets classes in secondary dex files load during
    // the rest of startup.
    MultiDex.install(this);
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  @Override
  public void onCreate() {
    logger.debug("On create.");
    super.onCreate();

    // Assigned first so that anything in the startup below that calls getInstance or getContext
    // sees this object.
    instance = this;
    logger.debug("Current version is {}.", "ydyc");
    logger.debug("Current application id is {}.", "com.ralvilin.doctor");

    // The tag is set here, before the IM channel check further down reads it back through
    // getAppTag.
    SessionManager.setAppTag("ydyc");
    logger.debug("Current process name is {}.", getCurrentProcessName(getApplicationContext()));
    logger.debug("Current package name is {}.", getApplicationInfo().packageName);
    CrashHandler.getInstance().init(getApplicationContext());

    // The database is initialized before the lifecycle callbacks and the SDKs are set up.
    DatabaseManager.initializeInstance2(new DatabaseHelper(getApplicationContext(), "ml_home"));

    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

      @Override
      public void onActivityStarted(Activity activity) {
        logger.debug("jdoe", activity + "onActivityStarted");
        // Going from zero to one started activity means the app came to the foreground. It then
        // sets callInProgress and writes both begin_time and end_time as the current time.
        if (activeCount == 0) {
          logger.debug("Switch foreground.");
          try {
            SessionManager.callInProgress = true;
            SessionManager.getSharedPrefs(getApplicationContext()).edit()
                .putLong("begin_time", System.currentTimeMillis()).apply();
            SessionManager.getSharedPrefs(getApplicationContext()).edit()
                .putLong("end_time", System.currentTimeMillis()).apply();
          } catch (Exception e) {
            logger.error("Exception", e);
          }
        }
        // The counter is incremented after the check, so the check sees the count from before this
        // activity started.
        activeCount++;
      }

      @Override
      public void onActivityStopped(Activity activity) {
        logger.debug("jdoe", activity + "onActivityStopped");
        // The counter is decremented before the check, so zero means the last started activity
        // just stopped. Example: A starts (1), B starts (2), A stops (1), B stops (0), and only
        // that last stop reports the background switch.
        activeCount--;
        if (activeCount == 0) {
          logger.debug("Switch background.");
          try {
            SessionManager.callInProgress = false;
            SessionManager.getSharedPrefs(getApplicationContext()).edit()
                .putLong("end_time", System.currentTimeMillis()).apply();
            // Broadcast after end_time is written, so a receiver reading the stored times sees
            // this background moment.
            getApplicationContext().sendBroadcast(new Intent(BroadcastActions.ACTION_STAT_LOGIN_EVENT));
          } catch (Exception e) {
            logger.error("Exception", e);
          }
        }
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }

      @Override
      public void onActivityResumed(Activity activity) {
      }

      @Override
      public void onActivityPaused(Activity activity) {
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
      }

      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      }
    });

    // A tag other than ucom or xxy, including null, falls through to the YDYC channel.
    if ("ucom".equals(SessionManager.getAppTag())) {
      YunXinManager.init(this, ImEventBusHandler.getInstance(), AppConfig.RELEASE, AppChannel.UCOM);
    } else if ("xxy".equals(SessionManager.getAppTag())) {
      YunXinManager.init(this, ImEventBusHandler.getInstance(), AppConfig.RELEASE, AppChannel.XXY);
    } else {
      YunXinManager.init(this, ImEventBusHandler.getInstance(), AppConfig.RELEASE, AppChannel.YDYC);
    }

    // Modules are registered under the names given as strings. If one registration throws
    // WXException, the ones after it in this block are skipped.
    try {
      WXSDKEngine.initialize(this, new com.taobao.weex.InitConfig.Builder().setImgAdapter(new ImageAdapter()).build());
      WXSDKEngine.registerModule("EMRModule", EMRModule.class, false);
      WXSDKEngine.registerModule("DICOMModule", DICOMModule.class, false);
      WXSDKEngine.registerModule("FilesModule", FilesModule.class, false);
      WXSDKEngine.registerModule("IntoDoctorPageModule", IntoDoctorPageModule.class, false);
    } catch (WXException e) {
      e.printStackTrace();
    }
    
    // Restores the logged-in user id, or an empty string if none was saved. LoginTaskManager.login
    // compares it with the IM account.
    SessionManager.userId = SessionManager.getSharedPrefs(this).getString("userId", "");
    AnalyticsManager.getInstance().init(this);
  }
}
