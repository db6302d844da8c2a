package com.ralvilin.doctor.activity.add_consultation.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.utils.SessionManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

import static com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepTwoActivityTest.picture;
import static com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepTwoActivityTest.recordWithStatus;
import static com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepTwoActivityTest.send;
import static com.ralvilin.doctor.activity.add_consultation.view.AddConsultationStepTwoActivityTest.stepTwoIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Status rules: a failed upload or a refused request shows as failed; re-upload sends the pictures again. */
@RunWith(RobolectricTestRunner.class)
public class AddConsultationStep2StatusActivityTest {

  private StubServer server;

  @Before
  public void signIn() throws Exception {
    // Kept so the tests can read what the server holds for a consultation id.
    server = TestSupport.freshStart();
    TestSupport.signIn("13800000001", "123456");
    AddConsultationStepTwoActivityTest.clearRecords();
    // Starts the main screen and gives its posted work 500 ms on the main looper before any send,
    // as the step-two send test does.
    Robolectric.buildActivity(MainFragmentActivity.class).setup();
    TestSupport.settle(500);
  }

  /**
   * The status screen gets its consultation id inside a bundle under the data extra.
   */
  private static AddConsultationStep2StatusActivity status(String id) {
    Bundle data = new Bundle();
    data.putString("id", id);
    return Robolectric.buildActivity(AddConsultationStep2StatusActivity.class,
        new Intent().putExtra("data", data)).setup().get();
  }

  private static String text(AddConsultationStep2StatusActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void aPictureThatCannotBeReadFailsAndReUploadSendsItAgain() throws Exception {
    File picture = picture("scan.jpg");
    // The file that picture() just wrote is deleted first, because mkdir fails on a path that
    // already holds a file.
    picture.delete();
    picture.mkdir(); // not a readable file: every upload try fails
    send(Robolectric.buildActivity(AddConsultationStepTwoActivity.class,
        stepTwoIntent("21", "2", "201")).setup().get(), picture);

    // The server took the request but no picture, so its copy is FAILED with an empty medias
    // array.
    ConsultationRecord record = recordWithStatus("status_error_server_success");
    JSONObject held = new JSONObject(server.consultation(record.getConsultationId()));
    assertEquals("FAILED", held.getString("uploadResult"));
    assertEquals(0, held.getJSONArray("medias").length());
    AddConsultationStep2StatusActivity activity = status(record.getConsultationId());
    assertEquals(activity.getString(R.string.status_options_failed), text(activity, R.id.txtStatus));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.txtReUpload).getVisibility());

    // Puts a readable file back at the same path, so the re-upload finds the picture the record
    // names.
    picture.delete();
    picture("scan.jpg");
    activity.findViewById(R.id.txtReUpload).performClick();
    // The click sets the local record to status_uploading at once, checked before any settle.
    assertEquals("status_uploading", SessionManager.getDataManager().getConsultationRecordDao()
        .queryById(record.getConsultationId()).get(0).getStatus());

    // Waits up to 15 s for the retry to bring the record to the finished status.
    recordWithStatus("status_finished_server_success");
    held = new JSONObject(server.consultation(record.getConsultationId()));
    assertEquals("SUCCESS", held.getString("uploadResult"));
    JSONArray medias = held.getJSONArray("medias");
    assertEquals(1, medias.length());
    // The one media entry is the retried picture, and it is tagged REUPLOAD.
    assertEquals("REUPLOAD", medias.getJSONObject(0).getString("uploadType"));
  }

  @Test
  public void aRefusedRequestStaysLocalAndShowsFailed() throws Exception {
    // doctor 13 never accepts consultations: the server refuses the request
    send(Robolectric.buildActivity(AddConsultationStepTwoActivity.class,
        stepTwoIntent("13", "1", "1021")).setup().get(), picture("ecg.jpg"));

    // A refused request leaves status_prepare_error: the server holds nothing for the id (null),
    // and the latest toast carries its refusal text.
    ConsultationRecord record = recordWithStatus("status_prepare_error");
    assertNull(server.consultation(record.getConsultationId()));
    assertEquals("该医生暂不接受会诊", ShadowToast.getTextOfLatestToast());
    AddConsultationStep2StatusActivity activity = status(record.getConsultationId());
    assertEquals(activity.getString(R.string.status_options_failed), text(activity, R.id.txtStatus));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.txtReUpload).getVisibility());
  }
}
