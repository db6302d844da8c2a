package com.ralvilin.doctor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a device would: the Application (App.onCreate), then the manifest's launcher
 * activity, then each screen the app itself starts, printing every screen reached with its visible texts and saving a
 * PNG of the last one (target/last-screen.png). Not a test: run it with the README's start command.
 * -Dscreen=CLASS opens that registered screen instead of the launcher; -Dextras=key=value,key2=value2 gives it string
 * extras; -Dsteps=N bounds how many screens are followed (default 8); -Dprefs=name:key=value,... seeds preferences
 * (true/false are stored as booleans). A screen the manifest does not declare is not opened, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

  @Test
  public void launch() throws Exception {
    StubServer.start();
    // The person at the device grants what the app asks for.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication()
        .getPackageManager().getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
            android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
    // A device has its storage mounted (Robolectric reports it removed): the picture picker and recorder need it.
    ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    seedPreferences(System.getProperty("prefs", ""));
    Intent intent;
    String screen = System.getProperty("screen", "");
    if (screen.isEmpty()) {
      intent = RuntimeEnvironment.getApplication().getPackageManager()
          .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    } else {
      intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(screen));
      for (String pair : System.getProperty("extras", "").split(",")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
      }
    }
    int steps = Integer.getInteger("steps", 8);
    Activity last = null;
    for (int i = 0; i < steps && intent != null; i++) {
      // As a device: a screen the manifest does not declare can't be started.
      if (RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) == null) {
        System.out.println("== not declared in the manifest, a device can't open it: " + intent.getComponent().getClassName());
        break;
      }
      Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
      settle(3000);
      System.out.println("== screen: " + cls.getName());
      for (String text : visibleTexts(activity.getWindow().getDecorView())) {
        System.out.println("   " + text);
      }
      last = activity;
      intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (intent == null) {
        intent = shadowOf(activity).getNextStartedActivity();
      }
      if (intent != null && intent.getComponent() == null) {
        System.out.println("== leaves the app: " + intent);
        intent = null;
      }
    }
    if (last != null) {
      saveScreen(last, "target/last-screen.png");
    }
  }

  /** Runs the main looper for up to the given time, letting worker threads (HTTP) finish and post back. */
  static void settle(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static List<String> visibleTexts(View view) {
    List<String> out = new ArrayList<>();
    if (view.getVisibility() != View.VISIBLE) {
      return out;
    }
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.toString().trim().length() > 0) {
        out.add(text.toString().trim());
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        out.addAll(visibleTexts(group.getChildAt(i)));
      }
    }
    return out;
  }

  static void seedPreferences(String spec) {
    for (String entry : spec.split(",")) {
      int colon = entry.indexOf(':');
      int eq = entry.indexOf('=');
      if (colon > 0 && eq > colon) {
        String key = entry.substring(colon + 1, eq);
        String value = entry.substring(eq + 1);
        android.content.SharedPreferences.Editor editor =
            RuntimeEnvironment.getApplication().getSharedPreferences(entry.substring(0, colon), 0).edit();
        if (value.equals("true") || value.equals("false")) {
          editor.putBoolean(key, Boolean.parseBoolean(value)).commit();
        } else {
          editor.putString(key, value).commit();
        }
      }
    }
  }

  static void saveScreen(Activity activity, String path) throws Exception {
    View root = activity.getWindow().getDecorView();
    int width = 720;
    int height = 1280;
    root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, width, height);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== saved " + path);
  }
}
