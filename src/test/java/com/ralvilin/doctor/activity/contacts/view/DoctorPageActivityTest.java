/*
 * Opens a friend's doctor page from a bundle of doctor and hospital ids, then follows what it
 * does: it caches the profile, starts the video player, and places a phone call through a confirm
 * dialog. The helper next drains the started-activity queue past intents with no component, such
 * as a permission request, but keeps an ACTION_CALL intent. The call steps must run in order: the
 * dialog is started for a result, built by hand, and its result is handed back to the page before
 * the call intent appears.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.contacts.dialog.CallDoctorPhoneDialogActivity;
import com.ralvilin.doctor.activity.video_player.SwitchScreenPlayerActivity;
import com.ralvilin.doctor.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another doctor's page from the server, cached, playing its video and calling through the dialog. */
@RunWith(RobolectricTestRunner.class)
public class DoctorPageActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  /** The next screen started, passing over the system's permission dialog. */
  private static Intent next(Activity activity) {
    // Stops at the first intent that names a component or is a call, and returns null once the
    // queue is empty.
    Intent intent;
    do {
      intent = shadowOf(activity).getNextStartedActivity();
    } while (intent != null && intent.getComponent() == null && !Intent.ACTION_CALL.equals(intent.getAction()));
    return intent;
  }

  @Test
  public void theDoctorPageShowsTheServerProfileAndCallsThroughTheDialog() throws Exception {
    Bundle data = new Bundle();
    data.putString("id", "21");
    data.putString("hospitalId", "2");
    DoctorPageActivity page = Robolectric.buildActivity(DoctorPageActivity.class,
        new Intent().putExtra("data", data)).setup().get();
    TestSupport.settle(1500);

    assertEquals("Chen Jie", ((TextView) page.findViewById(R.id.txtName)).getText().toString());
    // Loading the page also caches the profile: exactly one row for doctor 21 is expected in the
    // doctor table.
    assertEquals(1, SessionManager.getDataManager().getDoctorDao().findByDoctorId("21").size());
    // A friend's page offers no "Add friend".
    assertEquals(View.GONE, page.findViewById(R.id.ml_contact_doctor_page_add_or_accept_contact).getVisibility());

    page.findViewById(R.id.rlVideo).performClick();
    Intent video = next(page);
    assertEquals(SwitchScreenPlayerActivity.class.getName(), video.getComponent().getClassName());
    assertEquals("501", video.getStringExtra("id"));
    // The player gets the video id and a key that joins the doctor and hospital ids with an
    // underscore: 21 and 2 give 21_2.
    assertEquals("21_2", video.getStringExtra("doctorAndHospitalId"));

    page.findViewById(R.id.llCall).performClick();
    Intent ask = shadowOf(page).getNextStartedActivityForResult().intent;
    // Drains any permission intent started with the dialog, so the later call intent is next in
    // the queue.
    next(page);
    CallDoctorPhoneDialogActivity dialog = Robolectric.buildActivity(CallDoctorPhoneDialogActivity.class, ask).setup().get();
    dialog.findViewById(R.id.btnCallDoctor).performClick();
    assertTrue(dialog.isFinishing());
    // Results do not pass on their own between activities built separately here, so the dialog's
    // result code and intent are delivered to the page by hand.
    shadowOf(page).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    Intent call = next(page);
    assertEquals(Intent.ACTION_CALL, call.getAction());
    // The number dialled comes from the profile and is checked only by its tel: scheme and leading
    // digits.
    assertTrue(call.getData().toString().startsWith("tel:139"));
  }
}
