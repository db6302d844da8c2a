/*
 * Checks that tapping a vendor push with type 90009 and id 1002 leads, through
 * TransparentActivity, to StartActivity with a bundle that asks it to open consultation 1002.
 * Robolectric records started activities instead of running them. The test therefore builds the
 * relayed TransparentActivity from its recorded intent and waits for the screen it starts in turn.
 */
package com.garlatro.yunxinkit.receiver;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.conversation.view.TransparentActivity;
import com.ralvilin.doctor.activity.splash.StartActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A tapped vendor (Xiaomi/Huawei) push reaches the same click handling as an IM notification. */
@RunWith(RobolectricTestRunner.class)
public class PushClickHandlerTest {

  private Application app;

  @Before
  public void signIn() throws Exception {
    app = RuntimeEnvironment.getApplication();
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  public void tappedChatPushOpensItsConsultation() throws Exception {
    Map<String, String> data = new HashMap<>();
    data.put("type", "90009");
    data.put("id", "1002");
    new PushClickHandler().onNotificationClicked(app, data);

    // The handler's start is only recorded here, so the intent is read back and then run by hand
    // on the next lines.
    Intent transparent = shadowOf(app).getNextStartedActivity();
    assertEquals(TransparentActivity.class.getName(), transparent.getComponent().getClassName());
    Robolectric.buildActivity(TransparentActivity.class, transparent).setup();
    // Gives TransparentActivity's posted work 300 ms on the main looper, so its own start is
    // recorded before it is read.
    TestSupport.settle(300);

    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
    Bundle bundle = opened.getBundleExtra("data");
    assertEquals("CONSULTATION_VIEW", bundle.getString("OPEN_VIEW"));
    assertEquals("1002", bundle.getString("id"));
  }
}
