/*
 * Checks that moving the main screen to the background sends one app-status report to the stub
 * server. The report must carry the doctor id, the stored begin_time as loginTime and the stored
 * end_time as logoutTime, with end not before begin.
 */
package com.ralvilin.doctor.app;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app reports each stay in the foreground to the server when it goes to the background. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

  private StubServer server;

  @Before
  public void signIn() throws Exception {
    // freshStart runs before sign-in here, and the returned server is kept so its app-status
    // reports can be read.
    server = TestSupport.freshStart();
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  public void goingToTheBackgroundReportsTheForegroundTime() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(app, MainFragmentActivity.class);
    // The main screen reads its "data" bundle, so an empty one is supplied.
    intent.putExtra("data", new Bundle());
    ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup();
    TestSupport.settle(1000);
    SharedPreferences prefs = SessionManager.getSharedPrefs(app);
    long begin = prefs.getLong("begin_time", 0);
    // Counting reports before the stop lets the test demand exactly one new report, whatever
    // earlier steps sent.
    int before = server.appStatusReports().size();

    // Pausing and stopping the only activity moves the app to the background, which is what
    // triggers the report.
    main.pause().stop();
    TestSupport.settle(1500);

    List<String> reports = server.appStatusReports();
    assertEquals(before + 1, reports.size());
    JsonObject report = JsonParser.parseString(reports.get(reports.size() - 1)).getAsJsonObject();
    assertEquals("11_1", report.get("doctor").getAsString());
    // Both times are sent as the decimal strings of the stored longs, so they are compared as
    // strings.
    assertEquals(String.valueOf(begin), report.get("loginTime").getAsString());
    assertEquals(String.valueOf(prefs.getLong("end_time", 0)), report.get("logoutTime").getAsString());
    assertTrue(prefs.getLong("end_time", 0) >= begin);
  }
}
