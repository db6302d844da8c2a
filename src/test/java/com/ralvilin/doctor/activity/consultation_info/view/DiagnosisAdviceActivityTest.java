/*
 * Robolectric tests drive the advice screen for consultation 1001 against a stub server that is
 * started after sign-in. One test follows the whole path: the rewrite button opens the signature
 * screen, a drawn stroke is saved, the send button appears, and the posted consultation carries
 * the text, the signature URL and the transfer flag. Another checks that unsent text survives a
 * reopen. A third seeds a signature file and URL, then submits twice and expects the second submit
 * to be refused.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.utils.Utils2;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The invited doctor signs and writes the advice. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisAdviceActivityTest {

  /**
   * Set up before each test and read back through consultation(id) to see what the app posted.
   */
  private StubServer server;

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    server = StubServer.start();
    // The profile the app caches after signing in (the signature screen greets the doctor by name).
    TestSupport.refreshProfile();
  }

  /** As the chat's "write advice" button opens it for consultation 1001. */
  private static DiagnosisAdviceActivity open() {
    // The extras travel as one bundle under the "data" key, and "events" is an empty JSON array;
    // "11_1" matches the prefix of the signature file seeded in the third test.
    Bundle data = new Bundle();
    data.putString("id", "1001");
    data.putString("events", "[]");
    data.putString("doctorId", "11_1");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiagnosisAdviceActivity.class).putExtra("data", data);
    // setup() takes the activity through create, start and resume, so its views can be found and
    // clicked.
    return Robolectric.buildActivity(DiagnosisAdviceActivity.class, intent).setup().get();
  }

  /**
   * Sends one down, move and up gesture through (10,10), (40,30) and (60,40), 10 ms apart, so the
   * signature view has a drawn line to save.
   */
  private static void stroke(View v) {
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
  }

  @Test
  public void signedAdviceIsPostedWithTheSignatureAndTheTransferChoice() throws Exception {
    DiagnosisAdviceActivity advice = open();
    // Before any signature exists, send is hidden, so the rewrite button is the only way forward.
    assertEquals(View.GONE, advice.findViewById(R.id.txtSend).getVisibility());
    advice.findViewById(R.id.txtReWrite).performClick();
    Intent sign = shadowOf(advice).getNextStartedActivity();
    assertEquals(SignatureActivity.class.getName(), sign.getComponent().getClassName());

    // Robolectric records the started intent but doesn't launch it, so the signature screen is
    // built by hand from that intent.
    SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, sign).setup().get();
    stroke(signature.findViewById(R.id.svDoctorName));
    signature.findViewById(R.id.btnSave).performClick();
    // Waits up to 2 seconds for background work after saving, before checking the stored URL.
    TestSupport.settle(2000);
    assertTrue(signature.isFinishing());
    String url = Utils2.getSignatureUrl(advice);
    assertTrue(url, url.startsWith("http"));
    // Send becomes visible once a signature URL is stored.
    assertEquals(View.VISIBLE, advice.findViewById(R.id.txtSend).getVisibility());

    ((EditText) advice.findViewById(R.id.edtAdvice)).setText("Valve repair is advised.");
    // Clicking llChk sets the transfer choice, which the stored post must report as
    // "hasTransferEvent":true.
    advice.findViewById(R.id.llChk).performClick();
    advice.findViewById(R.id.txtSend).performClick();
    TestSupport.settle(2000);

    String stored = server.consultation("1001");
    assertTrue(stored, stored.contains("Valve repair is advised."));
    assertTrue(stored, stored.contains(url));
    assertTrue(stored, stored.contains("\"hasTransferEvent\":true"));
    assertTrue(advice.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(advice).getResultCode());
    // IS_RETURN is false for a normal submission; the third test expects it to be true when the
    // server refuses.
    assertFalse(shadowOf(advice).getResultIntent().getBundleExtra("data").getBoolean("IS_RETURN"));
  }

  @Test
  public void aDraftLeftUnsentIsThereOnReopen() throws Exception {
    DiagnosisAdviceActivity first = open();
    ((EditText) first.findViewById(R.id.edtAdvice)).setText("Draft, to be finished.");
    // The first screen finishes without sending, and a fresh screen must still show the typed
    // text.
    first.finish();
    assertEquals("Draft, to be finished.", ((EditText) open().findViewById(R.id.edtAdvice)).getText().toString());
  }

  /**
   * Opens a fresh screen, types the text and sends it without signing, so it depends on a
   * signature already being stored.
   */
  private static DiagnosisAdviceActivity submit(String text) throws Exception {
    DiagnosisAdviceActivity advice = open();
    ((EditText) advice.findViewById(R.id.edtAdvice)).setText(text);
    advice.findViewById(R.id.txtSend).performClick();
    TestSupport.settle(1500);
    return advice;
  }

  @Test
  public void aSecondAdviceIsRefusedAsAlreadyAnsweredAndTheChatReloads() throws Exception {
    // A signature stored earlier (the file and its uploaded URL).
    try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("11_1_doctor_name.png", 0)) {
      // An 8 by 8 blank bitmap written as PNG is enough to act as the saved signature file.
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    Utils2.saveSignatureUrl(RuntimeEnvironment.getApplication(), "https://api.example/files/sign.png");

    assertFalse(shadowOf(submit("First advice.")).getResultIntent().getBundleExtra("data").getBoolean("IS_RETURN"));
    DiagnosisAdviceActivity second = submit("Second advice.");
    assertTrue(second.isFinishing());
    assertTrue(shadowOf(second).getResultIntent().getBundleExtra("data").getBoolean("IS_RETURN"));
    // The refusal also shows the "already replied" toast.
    assertEquals(second.getString(R.string.tips_consultation_replied), ShadowToast.getTextOfLatestToast());
    // The server keeps the first advice and does not store the second.
    assertFalse(server.consultation("1001").contains("Second advice."));
  }
}
