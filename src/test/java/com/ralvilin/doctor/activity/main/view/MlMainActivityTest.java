package com.ralvilin.doctor.activity.main.view;

import android.content.Intent;
import android.os.Bundle;

import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationInfoActivity;
import com.ralvilin.doctor.activity.login.view.SettingPasswordActivity;
import com.ralvilin.doctor.activity.me.MeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;

/** J40: the legacy list, consultation detail, me and password screens run when started, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MlMainActivityTest {

  @Test
  public void legacyScreensRun() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    assertFalse(Robolectric.buildActivity(MlMainActivity.class).setup().get().isFinishing());
    TestSupport.settle(1500);
    Bundle data = new Bundle();
    data.putString("id", "1001");
    Intent detail = new Intent(RuntimeEnvironment.getApplication(), ConsultationInfoActivity.class).putExtra("data", data);
    assertFalse(Robolectric.buildActivity(ConsultationInfoActivity.class, detail).setup().get().isFinishing());
    TestSupport.settle(1500);
    assertFalse(Robolectric.buildActivity(MeActivity.class).setup().get().isFinishing());
    assertFalse(Robolectric.buildActivity(SettingPasswordActivity.class).setup().get().isFinishing());
    TestSupport.settle(500);
  }
}
