/*
 * Opens each listed prompt screen at phone size and asserts that its txtTitle message is non-empty
 * and lies on screen. Each class name is resolved under the activity package, started with an
 * empty data bundle and made visible. It is then laid out by TestSupport.phoneLayout, so a
 * floating window gets a phone's size before onScreen checks the message's middle.
 */
package com.ralvilin.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/** The prompts whose code sets no words show their message on a phone's screen, above their buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PromptWordsTest {

  @Test
  public void eachPromptShowsItsMessage() throws Exception {
    TestSupport.freshStart();
    // Names are relative to com.ralvilin.doctor.activity. A misspelt one makes Class.forName throw
    // ClassNotFoundException, and a class that is not an Activity makes asSubclass throw
    // ClassCastException.
    String[] prompts = {"add_consultation.view.dialog.DelConsultationDialogActivity",
        "add_consultation.view.dialog.DeletePictureDialogActivity", "add_consultation.view.dialog.SendConsultationDialogActivity",
        "add_consultation.view.dialog.SaveConsultationDialogActivity", "consultation_info.view.dialog.DeleteVoiceDialogActivity",
        "consultation_info.view.dialog.ReSendMessageDialog", "consultation_info.view.dialog.AdoptTransferDialogActivity",
        "consultation_info.view.dialog.AdvicesWordsDialogActivity", "consultation_info.view.dialog.AdoptDialogActivity",
        "consultation_info.view.dicom.dialog.DcmParseErrorDialogActivity", "digital_ward.view.dialog.DcmErrorAgainDialogActivity"};
    for (String name : prompts) {
      Class<? extends Activity> screen = Class.forName("com.ralvilin.doctor.activity." + name).asSubclass(Activity.class);
      // Each prompt gets an empty bundle under data, so one that reads that extra finds a bundle,
      // not null. visible() attaches the window so isShown can be true.
      Activity prompt = Robolectric.buildActivity(screen, new Intent().putExtra("data", new Bundle())).setup().visible().get();
      TestSupport.phoneLayout(prompt);
      TextView message = (TextView) prompt.findViewById(R.id.txtTitle);
      // The class name is the assertion message, so a failure names the prompt that broke.
      assertTrue(name, message.getText().length() > 0 && TestSupport.onScreen(message));
    }
  }
}
