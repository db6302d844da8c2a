package com.ralvilin.doctor.activity.consultation_info.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: the server rings both phones for a two-way call; the screen closes when this phone rings. */
@RunWith(RobolectricTestRunner.class)
public class CallPhoneActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  private CallPhoneActivity call(String consultationId, String to) throws Exception {
    Bundle data = new Bundle();
    data.putString("id", consultationId);
    data.putString("type", to);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallPhoneActivity.class).putExtra("data", data);
    CallPhoneActivity screen = Robolectric.buildActivity(CallPhoneActivity.class, intent).setup().get();
    TestSupport.settle(800);
    return screen;
  }

  @Test
  public void callToThePatientWaitsForTheRingAndCloses() throws Exception {
    CallPhoneActivity screen = call("1002", "PATIENT");
    String progress = ((TextView) screen.findViewById(R.id.txtProgress)).getText().toString();
    assertTrue(progress, progress.startsWith("请接听"));
    assertFalse(screen.isFinishing());

    TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "01000000000");
    assertTrue(screen.isFinishing());
  }

  @Test
  public void refusedCallClosesTheScreen() throws Exception {
    CallPhoneActivity screen = call("no-such-consultation", "PATIENT");
    assertTrue(screen.isFinishing());
  }
}
