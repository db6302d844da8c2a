/*
 * Robolectric tests of QuestionListActivity, a video's question thread. openThread builds it from
 * a "data" bundle naming the video, the question, the question's author and the video's owner,
 * then lays it out at phone size. Which input bar shows depends on who is signed in. The default
 * account is the question's author and gets the typing bar. The video's owner, signed in second,
 * gets the hold-to-record button. The first test checks a sent reply both in the server's detail
 * and in the list. The second drives the record button with raw touch events for a short press and
 * then a held one.
 */
package com.ralvilin.doctor.activity.discovery.view;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video question thread from the server and a text reply sent to it. */
@RunWith(RobolectricTestRunner.class)
public class QuestionListActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  /**
   * Callers must sign in first, because the thread reads the signed-in account when it opens. The
   * settle and phoneLayout let callers check positions as soon as it returns.
   */
  private static QuestionListActivity openThread() throws Exception {
    Bundle data = new Bundle();
    data.putString("rsid", "501");
    data.putString("questionId", "601");
    data.putString("questionPersonId", "11_1");
    data.putString("doctorAndHospitalId", "21_2");
    data.putBoolean("isJumpVideo", false);
    QuestionListActivity activity = Robolectric.buildActivity(QuestionListActivity.class,
        new Intent().putExtra("data", data)).setup().get();
    TestSupport.settle(1500);
    TestSupport.phoneLayout(activity);
    return activity;
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void theThreadShowsItsAnswersAndATypedReplyIsSent() throws Exception {
    QuestionListActivity activity = openThread();

    assertEquals("How long is the recovery after repair?",
        ((TextView) activity.findViewById(R.id.txtQuestion)).getText().toString());
    ListView answers = (ListView) activity.findViewById(R.id.lstItem);
    // The answer count is kept rather than fixed, so the test works with any thread that has at
    // least one answer.
    int before = answers.getAdapter().getCount();
    assertTrue(before >= 1);

    // The question's author replies by typing: at phone size the typing bar shows, the voice bar with its button does not.
    assertTrue(TestSupport.onScreen(activity.findViewById(R.id.edtContent)));
    // isShown is used here because the voice bar must be hidden, not merely off-screen.
    assertFalse(activity.findViewById(R.id.btnVoice).isShown());

    ((EditText) activity.findViewById(R.id.edtContent)).setText("Thank you, that helps.");
    activity.findViewById(R.id.btnSend).performClick();
    TestSupport.settle(2500);

    // The server's detail is requested directly, so the reply is confirmed apart from what the
    // screen shows.
    Map<String, String> params = new HashMap<>();
    params.put("questionId", "601");
    JSONObject detail = HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "get",
        "https://api.example/app/resource/qanda/detail", params, null);
    assertTrue(detail.toString().contains("Thank you, that helps."));
    // Exactly one new row: before + 1.
    assertEquals(before + 1, answers.getAdapter().getCount());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void theVideosOwnerHoldsRecordAndIsAskedToSendTheRecording() throws Exception {
    // The video's owner, 21_2, signs in with a password on a device he has verified by SMS.
    TestSupport.verifyDevice("13900000021");
    TestSupport.signIn("13900000021", "123456");
    // The audio permission is granted, so a press reaches the recording path instead of a
    // permission request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    QuestionListActivity activity = openThread();
    View record = activity.findViewById(R.id.btnVoice);
    assertTrue(TestSupport.onScreen(record));
    // The button's centre in window coordinates. For example, a 200x80 button at (100, 1000) gives
    // (200, 1040). Events sent through the activity travel down the view hierarchy like a real
    // touch.
    int[] at = new int[2];
    record.getLocationInWindow(at);
    float x = at[0] + record.getWidth() / 2f;
    float y = at[1] + record.getHeight() / 2f;
    View popup = activity.findViewById(R.id.rcChat_popup);
    View volume = activity.findViewById(R.id.volume);
    assertFalse(volume.isShown());
    // The finger goes down and up through the window, as on a device. A press under a second says it is too short.
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
    TestSupport.phoneLayout(activity);
    assertTrue(TestSupport.onScreen(popup) && TestSupport.onScreen(activity.findViewById(R.id.voice_rcd_hint_tooshort)));
    // After 600 the too-short popup must have closed.
    TestSupport.settle(600);
    assertFalse(popup.isShown());
    // A held one shows the volume in the popup while recording.
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    TestSupport.settle(1500);
    TestSupport.phoneLayout(activity);
    assertTrue(TestSupport.onScreen(volume));
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, x, y, 0));
    Intent prompt = TestSupport.nextScreen();
    assertEquals(SendConfirmDialogActivity.class.getName(), prompt.getComponent().getClassName());
    // The recorded length passed to the confirm dialog is at least one second.
    assertTrue(prompt.getBundleExtra("data").getInt("time") >= 1);
  }
}
