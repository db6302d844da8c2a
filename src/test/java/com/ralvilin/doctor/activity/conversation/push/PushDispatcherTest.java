/*
 * Checks how pushes carried over IM reach the user. Before each test the doctor signs in to the
 * app and to IM through ImSession, and two helpers read the application's sent broadcasts and
 * posted notifications. One test follows a new-consultation push through its refresh broadcast and
 * its notification to the tap, which passes through TransparentActivity and ends at the start
 * screen with the consultation to open. The other test sends another-device login pushes timed
 * before and after the current sign-in, and checks that only the later one ends the session and
 * opens sign-in.
 */
package com.ralvilin.doctor.activity.conversation.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.conversation.ImSession;
import com.ralvilin.doctor.activity.conversation.view.TransparentActivity;
import com.ralvilin.doctor.activity.login.view.LoginActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.activity.splash.StartActivity;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push carried by IM becomes a notification, a refresh, and on a tap the right screen. */
@RunWith(RobolectricTestRunner.class)
public class PushDispatcherTest {

  private Application app;

  @Before
  public void signIn() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // ImSession.signIn waits until the IM login completes, so pushes sent in the tests are
    // received.
    ImSession.signIn("13800000001", "123456");
  }

  /**
   * True if any broadcast the application has sent has this action.
   */
  private boolean broadcastSent(String action) {
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(i.getAction())) {
        return true;
      }
    }
    return false;
  }

  private List<Notification> notifications() {
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(nm).getAllNotifications();
  }

  @Test
  public void newConsultationPushNotifiesAndItsTapOpensTheConsultation() throws Exception {
    ImSession.push("11_1", "Dr. Li asks for a consultation",
        ImSession.payload("type", "NEW_CONSULTATION", "id", "c42"));

    assertTrue(broadcastSent(BroadcastActions.ACTION_REFRESH_MAIN_DATA));
    List<Notification> shown = notifications();
    // Exactly one notification is expected, and its text is the push content.
    assertEquals(1, shown.size());
    assertEquals("Dr. Li asks for a consultation", shadowOf(shown.get(0)).getContentText().toString());

    // The tap: the notification opens TransparentActivity, which hands the click to YunXinPushClickReceiver.
    Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
    assertEquals(TransparentActivity.class.getName(), tap.getComponent().getClassName());
    // Building TransparentActivity with the saved intent replays the tap; the screen it starts is
    // then read from the application's queue.
    Robolectric.buildActivity(TransparentActivity.class, tap).setup();
    TestSupport.settle(300);

    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
    Bundle data = opened.getBundleExtra("data");
    // The start screen is told which view to open and which consultation: c42, from the push
    // payload.
    assertEquals("CONSULTATION_VIEW", data.getString("OPEN_VIEW"));
    assertEquals("c42", data.getString("id"));
  }

  @Test
  public void otherLoginOnThisDeviceSignsTheDoctorOut() throws Exception {
    Bundle data = new Bundle();
    data.putBoolean("isAutoLogin", true);
    MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class,
        new Intent(app, MainFragmentActivity.class).putExtra("data", data)).setup().get();
    TestSupport.settle(1500);
    // Both pushes carry this device's id, so only their times set them apart.
    String device = Utils2.getDeviceId2(app);

    // A sign-in older than this one changes nothing.
    ImSession.push("11_1", "Signed in elsewhere", ImSession.payload("type", "OTHER_LOGIN", "uuid", device,
        "time", String.valueOf(SessionManager.loginTime - 1)));
    assertFalse(main.isFinishing());

    // A time one above loginTime is newer than this sign-in, so this push ends the session and
    // finishes the main screen.
    ImSession.push("11_1", "Signed in elsewhere", ImSession.payload("type", "OTHER_LOGIN", "uuid", device,
        "time", String.valueOf(SessionManager.loginTime + 1)));
    assertTrue(main.isFinishing());
    Intent next;
    // Skips other screens until the sign-in screen; if the queue runs out, the null check fails
    // instead of looping.
    do {
      next = shadowOf(app).getNextStartedActivity();
      assertNotNull(next);
    } while (!LoginActivity.class.getName().equals(next.getComponent().getClassName()));
    // Signing out also posts a notification that carries the push text.
    assertEquals("Signed in elsewhere", shadowOf(notifications().get(0)).getContentText().toString());
  }
}
