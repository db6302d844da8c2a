/*
 * Creates a consultation through RefuseActivityTest's helper and writes a small AMR clip to the
 * cache directory. It then stores the advice text and a one-item voices JSON array in the
 * "user_info" preferences under that id, as the advice screen would. The confirm screen is opened
 * with only the id, slid to submit, and the stored consultation is checked for the text and for
 * one media entry named after the clip with its time of 8.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralvilin.doctor.TestSupport;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The advice confirm screen uploads the cached advice with its voice clip in one multipart post. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisAdviceConfirmActivityTest {

  @Test
  public void slidingUploadsTheAdviceWithTheVoiceClip() throws Exception {
    StubServer server = TestSupport.freshStart();
    String id = RefuseActivityTest.requestFrom12To11();
    File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "advice1.amr");
    try (FileOutputStream out = new FileOutputStream(clip)) {
      // The bytes start with the AMR file header, and only the file's name and the entry's time
      // are checked later.
      out.write("#!AMR\n0123456789".getBytes("UTF-8"));
    }
    // what the advice screen caches before it opens this one
    RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
        .putString(id, "Surgery is advised within two weeks")
        .putString(id + "_voices", "[{\"localPath\":\"" + clip.getPath() + "\",\"id\":1,\"time\":8}]")
        .commit();
    Bundle data = new Bundle();
    data.putString("id", id);
    DiagnosisAdviceConfirmActivity activity = Robolectric.buildActivity(DiagnosisAdviceConfirmActivity.class,
        new Intent().putExtra("data", data)).setup().get();

    // Reuses RefuseActivityTest's slide gesture to confirm, then waits for the multipart upload to
    // finish.
    RefuseActivityTest.slide(activity);
    TestSupport.settle(2000);

    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // A successful upload returns RESULT_OK with "success" set to true in the "data" bundle.
    assertTrue(shadowOf(activity).getResultIntent().getBundleExtra("data").getBoolean("success"));
    JSONObject advice = new JSONObject(server.consultation(id)).getJSONObject("advice");
    assertEquals("Surgery is advised within two weeks", advice.getString("content"));
    JSONArray medias = advice.getJSONArray("medias");
    assertEquals(1, medias.length());
    assertEquals("advice1.amr", medias.getJSONObject(0).getString("name"));
    assertEquals("8", medias.getJSONObject(0).getString("audioTime"));
  }
}
