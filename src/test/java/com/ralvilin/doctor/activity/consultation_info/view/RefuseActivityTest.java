package com.ralvilin.doctor.activity.consultation_info.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The refuse screen sends the reason with a slide and the server marks the consultation returned. */
@RunWith(RobolectricTestRunner.class)
public class RefuseActivityTest {

  private StubServer server;
  private String consultationId;

  @Before
  public void newRequestTo11() throws Exception {
    server = TestSupport.freshStart();
    consultationId = requestFrom12To11();
  }

  /** Doctor 12 asks doctor 11 for a consultation; then doctor 11 is signed in. Returns its id. */
  static String requestFrom12To11() throws Exception {
    TestSupport.signIn("13800000002", "123456");
    Map<String, String> params = new HashMap<>();
    params.put("inviteDoctorId", "11");
    params.put("inviteHospitalId", "1");
    params.put("inviteDeptId", "101");
    params.put("patientName", "Zhou San");
    params.put("purpose", "Second opinion on the echo report");
    JSONObject added = HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "post",
        "https://api.service.example/app/consultation/add-consultation", params, null);
    TestSupport.signIn("13800000001", "123456");
    return added.getJSONObject("data").getString("consultationId");
  }

  /** Drags the slide button from its place to the far end, through the screen's own touch handling. */
  static void slide(Activity activity) {
    shadowOf(Looper.getMainLooper()).idle();
    View button = activity.findViewById(R.id.sbtnCommit);
    int[] at = new int[2];
    button.getLocationOnScreen(at);
    float x = at[0] + button.getWidth() / 2f;
    float y = at[1] + button.getHeight() / 2f;
    float end = x + ((View) button.getParent()).getWidth();
    long t = SystemClock.uptimeMillis();
    activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, end, y, 0));
    activity.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, end, y, 0));
  }

  private RefuseActivity start() {
    Bundle data = new Bundle();
    data.putString("id", consultationId);
    return Robolectric.buildActivity(RefuseActivity.class, new Intent().putExtra("data", data)).setup().get();
  }

  @Test
  public void slidingSendsTheReasonAndTheConsultationIsReturned() throws Exception {
    RefuseActivity activity = start();
    ((EditText) activity.findViewById(R.id.edtAdvice)).setText("Please ask the imaging center instead");
    slide(activity);
    TestSupport.settle(1500);

    JSONObject held = new JSONObject(server.consultation(consultationId));
    assertEquals("REJECTED", held.getString("status"));
    assertEquals("Please ask the imaging center instead", held.getString("rejectReason"));
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test
  public void aReasonUnderFiveCharactersIsNotSent() throws Exception {
    RefuseActivity activity = start();
    ((EditText) activity.findViewById(R.id.edtAdvice)).setText(" no ");
    slide(activity);
    TestSupport.settle(300);

    assertEquals("退回原因不能少于5个字", ShadowToast.getTextOfLatestToast());
    assertEquals("UNANSWERED", new JSONObject(server.consultation(consultationId)).getString("status"));
  }
}
