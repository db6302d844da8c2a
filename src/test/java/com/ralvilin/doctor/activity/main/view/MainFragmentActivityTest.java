package com.ralvilin.doctor.activity.main.view;

import android.content.Intent;
import android.os.Bundle;

import com.ralvilin.doctor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J4: the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest {

  @Before
  public void freshStart() {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    TestSupport.freshStart();
  }

  @Test
  public void explore() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class);
    intent.putExtra("data", new Bundle());
    MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
    TestSupport.settle(3000);
    for (com.ralvilin.doctor.activity.main.bean.Ward w : com.ralvilin.doctor.utils.SessionManager.getDataManager().getWardDao().queryAll()) {
      System.out.println("WARD " + w.getTitle() + " " + w.getNickname() + " " + w.isEmergency() + " " + w.isClosed() + " " + w.getWardName());
    }
  }
}
