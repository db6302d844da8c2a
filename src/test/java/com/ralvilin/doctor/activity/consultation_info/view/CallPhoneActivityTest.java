/*
 * Tests the two-way phone call flow. CallPhoneActivity asks the server to ring both phones and
 * closes when this phone starts ringing or when the request is refused; CallPhoneDialogActivity
 * returns whom to call; and the consultation details screen opens that dialog for a result and
 * then dials. Each test signs in first so that requests carry a session. call() builds the call
 * screen from a data bundle holding the consultation id and the callee type, and keeps its
 * controller in a field so a test can drive the rest of its lifecycle.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.CallPhoneDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server rings both phones for a two-way call; the screen closes when this phone rings. */
@RunWith(RobolectricTestRunner.class)
public class CallPhoneActivityTest {

  /**
   * Set by call(); refusedCallClosesTheScreen uses it to pause, stop and destroy the activity
   * after it has finished.
   */
  private ActivityController<CallPhoneActivity> controller;

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  private CallPhoneActivity call(String consultationId, String to) throws Exception {
    Bundle data = new Bundle();
    data.putString("id", consultationId);
    data.putString("type", to);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallPhoneActivity.class).putExtra("data", data);
    controller = Robolectric.buildActivity(CallPhoneActivity.class, intent).setup();
    CallPhoneActivity screen = controller.get();
    // Waits for the server's answer, which either shows progress on the screen or closes it.
    TestSupport.settle(800);
    return screen;
  }

  @Test
  public void callToThePatientWaitsForTheRingAndCloses() throws Exception {
    CallPhoneActivity screen = call("1002", "PATIENT");
    String progress = ((TextView) screen.findViewById(R.id.txtProgress)).getText().toString();
    // The progress text is passed as the failure message, so a wrong prompt appears in the report.
    assertTrue(progress, progress.startsWith("请接听"));
    assertFalse(screen.isFinishing());

    TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
    // Robolectric's telephony shadow reports a ringing call to the registered listeners, and the
    // screen is expected to finish with no settle in between.
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "01000000000");
    assertTrue(screen.isFinishing());
  }

  @Test
  public void theCallDialogAnswersWhomToCall() throws Exception {
    // As the consultation screen opens it for the applying doctor: only the patient can be called.
    Bundle data = new Bundle();
    // With IS_SHOW_DOCTOR false, the doctor button is hidden.
    data.putBoolean("IS_SHOW_DOCTOR", false);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallPhoneDialogActivity.class).putExtra("data", data);
    CallPhoneDialogActivity dialog = Robolectric.buildActivity(CallPhoneDialogActivity.class, intent).setup().get();
    assertFalse(dialog.findViewById(R.id.btnCallDoctor).isShown());
    dialog.findViewById(R.id.btnCallPatient).performClick();

    // The dialog returns RESULT_OK; in the next line the lookup default of true makes the
    // assertion fail if the IS_CALL_DOCTOR key is missing from the result.
    assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
    assertFalse(shadowOf(dialog).getResultIntent().getBundleExtra("data").getBoolean("IS_CALL_DOCTOR", true));
    assertTrue(dialog.isFinishing());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void theDetailsPhoneRowIsReachedByScrollingAndOpensTheCallDialog() throws Exception {
    Bundle data = new Bundle();
    data.putString("id", "1001");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsultationInfoActivity.class).putExtra("data", data);
    ConsultationInfoActivity detail = Robolectric.buildActivity(ConsultationInfoActivity.class, intent).setup().get();
    TestSupport.settle(1500);
    // The first layout sizes the scroll content, the row then asks its scrolling parent to bring
    // it into view immediately (true), and a second layout places it where onScreen can see it.
    TestSupport.phoneLayout(detail);
    View phone = detail.findViewById(R.id.llPhone);
    phone.requestRectangleOnScreen(new Rect(0, 0, phone.getWidth(), phone.getHeight()), true);
    TestSupport.phoneLayout(detail);
    assertTrue(TestSupport.onScreen(phone));
    phone.performClick();

    // The details screen starts the dialog for a result, so its intent is read from the for-result
    // queue.
    Intent ask = shadowOf(detail).getNextStartedActivityForResult().intent;
    assertEquals(CallPhoneDialogActivity.class.getName(), ask.getComponent().getClassName());
    CallPhoneDialogActivity dialog = Robolectric.buildActivity(CallPhoneDialogActivity.class, ask).setup().get();
    dialog.findViewById(R.id.btnCallDoctor).performClick();
    // The dialog's result is handed back by hand, because the two activities are built separately.
    shadowOf(detail).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    Intent dial = shadowOf(detail).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    // The dial data is expected to be a tel: URI whose number starts with 1, and the URI serves as
    // the failure message.
    assertTrue(dial.getData().toString(), dial.getData().toString().startsWith("tel:1"));
  }

  @Test
  public void refusedCallClosesTheScreen() throws Exception {
    // The server refuses an unknown consultation id, and the screen finishes without waiting for a
    // ring.
    CallPhoneActivity screen = call("no-such-consultation", "PATIENT");
    assertTrue(screen.isFinishing());
    // The closed screen, its phone listener already released, is then destroyed without a fault.
    controller.pause().stop().destroy();
  }
}
