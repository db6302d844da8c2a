/*
 * Opens a signed-in MainFragmentActivity against StubServer and checks how it reacts to server
 * events. A session taken over from another device sends the doctor back to login and clears
 * stored state; a newer published version reaches UpdateDialogActivity as an optional or forced
 * update; accepting it queues a DownloadManager request whose completion broadcast starts the
 * package installer. Setup signs in, opens main, settles, then clears both started-activity queues
 * so each test reads only what its own event started. Tests change the server's published version,
 * and @After publishes version 1 as compatible again.
 */
package com.ralvilin.doctor.activity.main.presenter;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.login.view.LoginActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.activity.main.view.update.UpdateDialogActivity;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's event hub in consultation mode (a doctor without a consultation circle): the session ending,
 * the update check and download.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultationPresenter2Test {

  private Application app;
  private StubServer server;
  private MainFragmentActivity main;

  @Before
  public void openMain() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = TestSupport.freshStart();
    TestSupport.signIn("13800000001", "123456");
    Intent intent = new Intent(app, MainFragmentActivity.class);
    // An empty "data" bundle, like the one the login test finds on the intent it opens main with.
    intent.putExtra("data", new Bundle());
    main = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
    // Main's startup requests finish before the queues are cleared, so they leave nothing behind
    // for the tests.
    TestSupport.settle(1500);
    // Screens started from the application context and those main starts for a result go to
    // different queues, so both are emptied.
    shadowOf(app).clearNextStartedActivities();
    shadowOf(main).clearNextStartedActivities();
  }

  @After
  public void restoreRelease() {
    server.publishVersion(1, "COMPATIBLE", "Bug fixes");
  }

  /** The doctor signs in on another device (not through this app's client). */
  private static void signInElsewhere() throws Exception {
    // A raw connection that doesn't go through the app's HttpSession, so the server records a
    // login from another deviceId while the app keeps its old cookie.
    HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.clinic.example/app/safe-login").openConnection();
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write("phone=13800000001&password=123456&deviceId=other-device".getBytes(StandardCharsets.UTF_8));
    }
    // A 200 confirms the other device's sign-in was accepted before the app makes its next call.
    assertEquals(200, c.getResponseCode());
    c.disconnect();
  }

  @Test
  public void sessionEndedElsewhereSendsTheDoctorBackToLoginAndClearsTheSession() throws Exception {
    signInElsewhere();
    // The app's next call to the server (here the consultation sync) is answered with code 101.
    ConsultationSync.getInstance().fetchIdList(new HashMap<String, String>(), null);
    // Gives the 101 answer time to reach main and take it back to login.
    TestSupport.settle(1500);

    assertTrue(main.isFinishing());
    Intent login = shadowOf(app).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    // The login screen is started from the application context, so it needs
    // FLAG_ACTIVITY_NEW_TASK.
    assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertFalse(SessionManager.loggedIn);
    assertFalse(SessionManager.getSharedPrefs(app).contains("userId"));
    // LOGIN_STATUS is read with a default of true, so the check passes only if false was actually
    // written.
    assertFalse(SessionManager.getSharedPrefs(app).getBoolean("LOGIN_STATUS", true));
  }

  @Test
  public void checkVersionShowsTheNewReleaseInTheUpdateDialog() throws Exception {
    server.publishVersion(2, "COMPATIBLE", "New release");
    // The broadcast alone starts the version check; no request is made by the test.
    app.sendBroadcast(new Intent(BroadcastActions.ACTION_CHECK_VERSION));
    TestSupport.settle(1500);

    // Main starts the dialog for a result, so it is read from main's shadow rather than the
    // application's.
    Intent dialog = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(UpdateDialogActivity.class.getName(), dialog.getComponent().getClassName());
    Bundle data = dialog.getBundleExtra("data");
    assertFalse(data.getBoolean("IS_MUST"));
    assertEquals("New release", data.getString("content"));
    assertEquals(2, data.getInt("VERSION"));
    assertFalse(data.getBoolean("IS_EXISTS"));
  }

  @Test
  public void incompatibleVersionAnsweredWith4001ForcesTheUpdate() throws Exception {
    server.publishVersion(2, "INCOMPATIBLE", "Required release");
    // No check broadcast here; the forced update comes through an ordinary request that the server
    // answers with 4001.
    ConsultationSync.getInstance().fetchIdList(new HashMap<String, String>(), null);
    TestSupport.settle(1500);

    Intent dialog = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(UpdateDialogActivity.class.getName(), dialog.getComponent().getClassName());
    assertTrue(dialog.getBundleExtra("data").getBoolean("IS_MUST"));
    assertEquals("Required release", dialog.getBundleExtra("data").getString("content"));
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void okOnTheUpdateDialogDownloadsTheApkAndCompletionStartsTheInstaller() throws Exception {
    SessionManager.doctorVerified = false;
    server.publishVersion(2, "COMPATIBLE", "New release");
    app.sendBroadcast(new Intent(BroadcastActions.ACTION_CHECK_VERSION));
    TestSupport.settle(1500);
    Intent dialogIntent = shadowOf(main).getNextStartedActivityForResult().intent;
    // Robolectric records the started intent without building the dialog, so the test builds it
    // from that same intent.
    UpdateDialogActivity dialog = Robolectric.buildActivity(UpdateDialogActivity.class, dialogIntent).setup().get();
    TestSupport.phoneLayout(dialog);
    // The dialog's window is as wide as a phone's dialog, with its OK on it.
    assertTrue(dialog.getWindow().getDecorView().getWidth() >= 360);
    // OK must be on screen at phone size for the tap below to stand for a real one.
    assertTrue(TestSupport.onScreen(dialog.findViewById(R.id.btnOk)));

    dialog.findViewById(R.id.btnOk).performClick();
    TestSupport.settle(500);

    assertTrue(dialog.isFinishing());
    ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    // Exactly one download is queued by the OK tap.
    assertEquals(1, downloads.getRequestCount());
    // The download id is read from SessionManager.lastUpdateTime, where the app keeps it for the
    // completion broadcast.
    long id = SessionManager.lastUpdateTime;
    ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
    // The file name carries the published version, 2, under ml_home/apk on external storage.
    File apk = new File(Environment.getExternalStorageDirectory(), "/ml_home/apk/ml_home_release_2.apk");
    assertEquals(Uri.fromFile(apk), request.getDestination());
    assertTrue(request.getUri().toString().endsWith(".apk"));

    // Stands for the system's completion broadcast, carrying the id the app queued.
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    TestSupport.settle(300);

    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The installer reads the file through the app's FileProvider, as a file:// address may not leave the app.
    assertEquals(FileProvider.getUriForFile(app, "com.ralvilin.doctor.fileprovider", apk), install.getData());
    // The installer intent grants read access to the content address, names the package-archive
    // type, and the apk's path is kept in user_info under APP_LOCAL_PATH.
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(apk.getAbsolutePath(), app.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("APP_LOCAL_PATH", ""));
  }
}
