package com.ralvilin.doctor.activity.main.view;

import android.content.Intent;

import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.main.view.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J35: the home dashboard and its service-notice screen run when started, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  @Test
  public void dashboardAndServiceNoticesRun() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    TestSupport.settle(2000);
    assertTrue(home.getSupportFragmentManager().getFragments().get(0) instanceof HomeFragment);
    assertFalse(home.isFinishing());

    PushNotify notice = new PushNotify();
    notice.time = String.valueOf(System.currentTimeMillis());
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerNotifyActivity.class).putExtra("PushNotify", notice);
    ServerNotifyActivity notices = Robolectric.buildActivity(ServerNotifyActivity.class, intent).setup().get();
    TestSupport.settle(500);
    assertFalse(notices.isFinishing());
  }
}
