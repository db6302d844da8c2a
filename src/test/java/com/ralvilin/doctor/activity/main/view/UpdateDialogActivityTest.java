/*
 * Tests the update dialog activity. open() builds it with a "data" bundle holding a version number
 * and content text, makes it visible and lays it out at phone size. That way the onScreen checks
 * show each button really lies inside the screen. OK and Cancel are tried on two separate
 * instances.
 */
package com.ralvilin.doctor.activity.main.view;

import android.content.Intent;
import android.os.Bundle;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.utils.BroadcastActions;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update dialog's older copy (its layout is shared with activity.main.view.update.UpdateDialogActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateDialogActivityTest {

  /**
   * visible() attaches the window, so the phone layout that follows gives views real sizes and
   * positions.
   */
  private static UpdateDialogActivity open() {
    Bundle data = new Bundle();
    data.putInt("VERSION", 2);
    data.putString("content", "New release");
    UpdateDialogActivity dialog = Robolectric.buildActivity(UpdateDialogActivity.class,
        new Intent().putExtra("data", data)).setup().visible().get();
    TestSupport.phoneLayout(dialog);
    return dialog;
  }

  @Test
  public void okAsksForTheDownloadAndCancelCloses() throws Exception {
    TestSupport.freshStart();
    UpdateDialogActivity dialog = open();
    assertTrue(TestSupport.onScreen(dialog.findViewById(R.id.btnOk)));
    dialog.findViewById(R.id.btnOk).performClick();
    assertTrue(dialog.isFinishing());
    // The last broadcast sent must carry the update action, so the check is on the broadcast OK
    // sends, not on any earlier one.
    List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    assertEquals(BroadcastActions.ACTION_UPDATE_APP, sent.get(sent.size() - 1).getAction());

    // A new instance is opened because the first one is already finishing after OK.
    dialog = open();
    assertTrue(TestSupport.onScreen(dialog.findViewById(R.id.btnCancel)));
    dialog.findViewById(R.id.btnCancel).performClick();
    assertTrue(dialog.isFinishing());
  }
}
