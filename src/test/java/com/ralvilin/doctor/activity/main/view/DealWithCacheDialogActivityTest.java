/*
 * Checks the prompt shown after advice for a consultation: after sign-in a picture is saved under
 * ml_home/1002, the number matching the "id" put in the dialog's data bundle, and the dialog is
 * laid out at phone size. Its blurred backdrop must match the content's size, and ticking the
 * check row before Ok must delete that picture, set IS_CACHE and IS_DEAL_WITH_CACHE and finish the
 * dialog.
 */
package com.ralvilin.doctor.activity.main.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.utils.SessionManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The after-advice prompt: its blurred backdrop lies behind its words, and a remembered Ok clears the pictures. */
@RunWith(RobolectricTestRunner.class)
public class DealWithCacheDialogActivityTest {

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void aRememberedOkClearsTheConsultationsPicturesBehindABlurredBackdrop() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    File saved = TestSupport.picture(Environment.getExternalStorageDirectory(), "ml_home/1002/case.png");
    Bundle data = new Bundle();
    data.putString("id", "1002");
    Intent open = new Intent(RuntimeEnvironment.getApplication(), DealWithCacheDialogActivity.class).putExtra("data", data);
    DealWithCacheDialogActivity dialog = Robolectric.buildActivity(DealWithCacheDialogActivity.class, open).setup().get();
    TestSupport.phoneLayout(dialog);

    View backdrop = dialog.findViewById(R.id.imgShowBg);
    View content = dialog.findViewById(R.id.llContent);
    // Equal height and width show the backdrop covers the text block exactly, neither larger nor
    // smaller.
    assertEquals(content.getHeight(), backdrop.getHeight());
    assertEquals(content.getWidth(), backdrop.getWidth());
    assertTrue(TestSupport.onScreen(dialog.findViewById(R.id.llChk)) && TestSupport.onScreen(dialog.findViewById(R.id.btnOk)));

    // The row is ticked before Ok, which is what makes the choice remembered.
    dialog.findViewById(R.id.llChk).performClick();
    dialog.findViewById(R.id.btnOk).performClick();
    assertFalse(saved.exists());
    SharedPreferences prefs = SessionManager.getSharedPrefs(dialog);
    assertTrue(prefs.getBoolean("IS_CACHE", false) && prefs.getBoolean("IS_DEAL_WITH_CACHE", false));
    assertTrue(dialog.isFinishing());
  }
}
