package com.ralvilin.doctor;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.netease.nimlib.standin.NimServer;
import com.ralvilin.doctor.activity.login.bean.LoginInfoBean;
import com.ralvilin.doctor.activity.main.presenter.ConsultationSync;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.database.DatabaseHelper;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.utils.http.HttpSession;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.net.CookieManager;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in server, a clean session (SessionManager keeps its preferences object and fields
 * for the process, across Robolectric's per-test applications), a signed-in doctor, and a wait for worker threads.
 */
public final class TestSupport {

  private TestSupport() {
  }

  private static Application testApplication;

  /**
   * Forgets the session; the server and IM stand-ins start each test (each Robolectric application) from their
   * seeds, so a second call in the same test keeps what the test has posted.
   */
  public static StubServer freshStart() {
    StubServer server = StubServer.start();
    if (testApplication != RuntimeEnvironment.getApplication()) {
      testApplication = RuntimeEnvironment.getApplication();
      NimServer.reset();
      server.reset();
      // A new process builds a new sync (its fetch and query guards start clear).
      ReflectionHelpers.setStaticField(ConsultationSync.class, "instance", null);
      // And opens its own database: DatabaseManager and the DAOs keep the first test's for the JVM otherwise.
      ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
      DatabaseManager.initializeInstance2(new DatabaseHelper(testApplication, "ml_home"));
      ReflectionHelpers.setStaticField(SessionManager.class, "dataManager", null);
    }
    SessionManager.getSharedPrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
    SessionManager.loggedIn = false;
    SessionManager.userId = "";
    SessionManager.deviceId = "";
    HttpSession.cookie = "";
    return server;
  }

  /** A doctor whose password works only on verified devices (21_2) verifies this one by an SMS code. */
  public static void verifyDevice(String phone) throws Exception {
    Map<String, String> params = new HashMap<>();
    params.put("phone", phone);
    HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "post", "https://api.clinic.example/app/user/login-auth-code", params, null);
    params.put("code", freshStart().issuedCode(phone));
    params.put("deviceId", "test-device");
    HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "post", "https://api.clinic.example/app/safe-login", params, null);
  }

  /**
   * Signs in as the app does (safe-login with the password, then get-login-info, whose answer SessionManager
   * and the doctor's profile store), through the app's own HTTP client. Seed accounts: stubs/server/seed.json.
   */
  public static LoginInfoBean signIn(String phone, String password) throws Exception {
    freshStart();
    Map<String, String> params = new HashMap<>();
    params.put("phone", phone);
    params.put("password", password);
    params.put("uuid", "test-device");
    params.put("deviceId", "test-device");
    JSONObject login = HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "post",
        "https://api.clinic.example/app/safe-login", params, null);
    assertEquals(0, login.getInt("code"));
    JSONObject info = HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "get",
        "https://api.clinic.example/app/get-login-info", null, null);
    LoginInfoBean bean = JsonUtils2.fromJson(info.getJSONObject("data").toString(), LoginInfoBean.class);
    SessionManager.username = phone;
    SessionManager.saveLoginInfo(bean);
    // The doctor's profile, kept as the login presenter keeps it.
    JSONObject profile = new JSONObject().put("code", 0).put("data", info.getJSONObject("data").getJSONObject("doctorInfo"));
    DoctorInfo.saveDoctorInfo(RuntimeEnvironment.getApplication(), profile.toString());
    return bean;
  }

  /** Fetches the doctor's profile again and caches it, as the app does after signing in. */
  public static void refreshProfile() throws InterruptedException {
    DoctorInfo.refreshing = false;
    DoctorInfo.refresh(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
    settle(500);
  }

  /** The next screen the app started, passing over intents without a component (system dialogs, dialing). */
  public static Intent nextScreen() {
    Intent intent;
    do {
      intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    } while (intent != null && intent.getComponent() == null);
    return intent;
  }

  /**
   * An HTTP client that sends only the cookies its requests name, as a WebView sends its own: not those that the JVM's
   * default cookie handler (set by the app's HTTP code) kept from earlier sessions.
   */
  public static OkHttpClient pageClient() {
    OkHttpClient client = new OkHttpClient();
    client.setCookieHandler(new CookieManager());
    return client;
  }

  /**
   * Lays the screen out at phone size (720x1280 px; tests at that size run with qualifiers w360dp-h640dp-xhdpi). A
   * floating (dialog-themed) window is sized as a phone's window manager sizes it: to its content within the screen,
   * unless its attributes ask for more.
   */
  public static void phoneLayout(Activity activity) {
    View root = activity.getWindow().getDecorView();
    TypedArray t = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsFloating});
    boolean floating = t.getBoolean(0, false);
    t.recycle();
    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
    root.measure(windowSpec(floating ? lp.width : -1, 720), windowSpec(floating ? lp.height : -1, 1280));
    root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
  }

  /** The measure spec that the window manager gives a window whose layout size is {@code size} on a screen of {@code max}. */
  private static int windowSpec(int size, int max) {
    if (size == ViewGroup.LayoutParams.MATCH_PARENT) return View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.EXACTLY);
    if (size > 0) return View.MeasureSpec.makeMeasureSpec(Math.min(size, max), View.MeasureSpec.EXACTLY);
    return View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST);
  }

  /** Whether the view is shown with a size and its middle lies in the window that phoneLayout drew. */
  public static boolean onScreen(View view) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    View window = view.getRootView();
    int middle = at[1] + view.getHeight() / 2;
    int centre = at[0] + view.getWidth() / 2;
    return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && middle >= 0 && middle <= window.getHeight()
        && centre >= 0 && centre <= window.getWidth();
  }

  /** A small PNG at the given path under the folder, as a camera leaves one on the device. */
  public static File picture(File root, String path) throws Exception {
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(f)) {
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return f;
  }

  /** The device's media index as the picker queries it: these pictures and no videos. */
  public static void mediaIndex(final File... pictures) {
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
      @Override
      public boolean onCreate() {
        return true;
      }

      @Override
      public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        for (File f : uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? pictures : new File[0]) {
          rows.addRow(new Object[] {f.getPath()});
        }
        return rows;
      }

      @Override
      public String getType(Uri uri) {
        return null;
      }

      @Override
      public Uri insert(Uri uri, ContentValues values) {
        return null;
      }

      @Override
      public int delete(Uri uri, String selection, String[] args) {
        return 0;
      }

      @Override
      public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
      }
    });
  }

  /** Runs the main looper for up to the given time, letting worker threads (HTTP, database) finish and post back. */
  public static void settle(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
