package com.ralvilin.doctor.activity.consultation_info.view.dialog;

import android.app.Activity;
import android.content.Intent;

import com.ralvilin.doctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The delete-voice prompt confirms with OK and hands the caller's intent back. */
@RunWith(RobolectricTestRunner.class)
public class DeleteVoiceDialogActivityTest {

  @Test
  public void okConfirmsWithTheCallersIntent() {
    Intent intent = new Intent().putExtra("voiceId", 7L);
    DeleteVoiceDialogActivity activity =
        Robolectric.buildActivity(DeleteVoiceDialogActivity.class, intent).setup().get();
    activity.findViewById(R.id.btnOk).performClick();

    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(7L, shadowOf(activity).getResultIntent().getLongExtra("voiceId", 0));
  }
}
