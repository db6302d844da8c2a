/*
 * Drives step two of a new consultation as a user would: fill the patient form, pick the sex in
 * its dialog, add one case-history picture from the picker, then save a draft or send. The static
 * helpers are shared with the status test. stepTwoIntent builds step one's hand-over, and fill and
 * send press the buttons, feeding each dialog's or picker's result back through answer.
 * recordWithStatus polls the local database until the single record reaches a status; the tests
 * then compare that record, its attachments and the stub server's copy.
 */
package com.ralvilin.doctor.activity.add_consultation.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.add_consultation.bean.CaseAttachment;
import com.ralvilin.doctor.activity.add_consultation.bean.ConsultationRecord;
import com.ralvilin.doctor.activity.check_picture.CheckPictureActivity;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.utils.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Step two: Save keeps a draft; Send posts the request, uploads the picture and reports the result. */
@RunWith(RobolectricTestRunner.class)
public class AddConsultationStepTwoActivityTest {

  private StubServer server;

  @Before
  public void signIn() throws Exception {
    server = TestSupport.freshStart();
    TestSupport.signIn("13800000001", "123456");
    clearRecords();
  }

  /** The local consultation records and their pictures outlive a test (one database per process). */
  static void clearRecords() {
    // Each record's attachments are deleted by its consultation id, then the record itself.
    for (ConsultationRecord r : SessionManager.getDataManager().getConsultationRecordDao().queryAll()) {
      SessionManager.getDataManager().getAttachmentDao().deleteAttachments(r.getConsultationId());
      SessionManager.getDataManager().getConsultationRecordDao().deleteById(r.getConsultationId());
    }
  }

  /** The bundle step one hands over for the chosen doctor. */
  static Intent stepTwoIntent(String doctorId, String hospitalId, String deptId) {
    // The contact bean carries the same ids as the bundle keys, each name built from its id
    // (doctor 21 becomes Doctor 21). BaseInfo is an inner class, so each instance is made through
    // doctor.new.
    DoctorInfoBean doctor = new DoctorInfoBean();
    doctor.id = doctorId;
    doctor.name = "Doctor " + doctorId;
    doctor.title = "Chief Physician";
    doctor.hospital = doctor.new BaseInfo();
    doctor.hospital.id = hospitalId;
    doctor.hospital.name = "Hospital " + hospitalId;
    DoctorInfoBean.BaseInfo dept = doctor.new BaseInfo();
    dept.id = deptId;
    dept.name = "Dept " + deptId;
    doctor.depts = Collections.singletonList(dept);
    Bundle data = new Bundle();
    data.putBoolean("is_new", true);
    data.putString("inviteHospitalId", hospitalId);
    data.putString("inviteDoctorId", doctorId);
    data.putString("inviteDeptId", deptId);
    // saveId joins hospital, department and doctor with underscores: stepTwoIntent("21", "2",
    // "201") gives 2_201_21.
    data.putString("saveId", hospitalId + "_" + deptId + "_" + doctorId);
    data.putSerializable("contact", doctor);
    return new Intent(RuntimeEnvironment.getApplication(), AddConsultationStepTwoActivity.class)
        .putExtra("data", data);
  }

  static File picture(String name) throws Exception {
    // Written in the application's cache folder; a file already there with this name is
    // overwritten.
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Twelve bytes in all, the size the send test expects the server to record for the picture.
      out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xFF, (byte) 0xD9});
    }
    return file;
  }

  /** Starts the dialog the caller opened, clicks one of its buttons and hands its result back. */
  static void answer(Activity caller, Class<? extends Activity> dialog, int button) {
    // The caller's start of the dialog is only recorded, so the dialog is built here from that
    // intent.
    Intent intent = shadowOf(caller).getNextStartedActivity();
    assertEquals(dialog.getName(), intent.getComponent().getClassName());
    Activity shown = Robolectric.buildActivity(dialog, intent).setup().get();
    shown.findViewById(button).performClick();
    ShadowActivity result = shadowOf(shown);
    // Hands the dialog's result code and data to the caller's onActivityResult, as the system does
    // once the dialog finishes.
    shadowOf(caller).receiveResult(intent, result.getResultCode(), result.getResultIntent());
  }

  /** Fills the form: name, woman, age, phone, purpose and one case-history picture from the picker. */
  static void fill(AddConsultationStepTwoActivity activity, File picture) {
    ((EditText) activity.findViewById(R.id.edtPatientName)).setText("Wang Er");
    ((EditText) activity.findViewById(R.id.edtPatientAge)).setText("56");
    ((EditText) activity.findViewById(R.id.edtPatientPhone)).setText("13311112222");
    ((EditText) activity.findViewById(R.id.edtPurpose)).setText("Chest pain for three days, please advise");
    // Sex is chosen in a dialog, not typed: the click opens CheckSexDialogActivity, and answer
    // presses its woman button.
    activity.findViewById(R.id.txtPatientSex).performClick();
    answer(activity, com.ralvilin.doctor.activity.add_consultation.view.dialog.CheckSexDialogActivity.class,
        R.id.imgChkWoman);
    GridView grid = (GridView) activity.findViewById(R.id.gdEMRPics);
    // The adapter's view for position 0 is taken straight from the adapter, with no layout needed;
    // its add button opens the picture picker.
    grid.getAdapter().getView(0, null, grid).findViewById(R.id.imgAdd).performClick();
    Intent picker = shadowOf(activity).getNextStartedActivity();
    assertEquals(CheckPictureActivity.class.getName(), picker.getComponent().getClassName());
    Bundle result = new Bundle();
    // The picker's result is a bundle under data whose lstPaths list holds the one chosen path.
    result.putStringArrayList("lstPaths", new ArrayList<>(Collections.singletonList(picture.getPath())));
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", result));
  }

  /** Fills and sends through the confirm dialog, as the user does. */
  static void send(AddConsultationStepTwoActivity activity, File picture) {
    fill(activity, picture);
    // Send first opens SendConsultationDialogActivity; answer then presses its OK button and
    // returns the result.
    activity.findViewById(R.id.txtSend).performClick();
    answer(activity, com.ralvilin.doctor.activity.add_consultation.view.dialog.SendConsultationDialogActivity.class,
        R.id.btnOk);
  }

  /** The only local consultation record, once its status is the given one (waits up to 15 s). */
  static ConsultationRecord recordWithStatus(String status) throws Exception {
    ConsultationRecord record = null;
    // Polls 60 times with 250 ms settles, so at most 60 x 250 ms = 15 s. Each pass asserts there
    // is exactly one record, failing at once if none or two exist.
    for (int i = 0; i < 60; i++) {
      TestSupport.settle(250);
      List<ConsultationRecord> records = SessionManager.getDataManager().getConsultationRecordDao().queryAll();
      assertEquals(1, records.size());
      record = records.get(0);
      if (status.equals(record.getStatus())) {
        break;
      }
    }
    // Reached after a break or after the last try; a timeout therefore reports the last status
    // seen.
    assertEquals(status, record.getStatus());
    return record;
  }

  @Test
  public void saveKeepsADraftWithThePicture() throws Exception {
    AddConsultationStepTwoActivity activity =
        Robolectric.buildActivity(AddConsultationStepTwoActivity.class, stepTwoIntent("21", "2", "201")).setup().get();
    File picture = picture("draft.jpg");
    fill(activity, picture);

    // Cancel on a filled form opens the save dialog; btnSave keeps the form as a draft, and step
    // two finishes.
    activity.findViewById(R.id.txtCancel).performClick();
    answer(activity, com.ralvilin.doctor.activity.add_consultation.view.dialog.SaveConsultationDialogActivity.class,
        R.id.btnSave);

    assertTrue(activity.isFinishing());
    ConsultationRecord draft = recordWithStatus("status_draft");
    assertEquals("Wang Er", draft.getPatientName());
    assertEquals("56", draft.getPatientAge());
    assertEquals("21", draft.getInviteDoctorId());
    List<CaseAttachment> pictures =
        SessionManager.getDataManager().getAttachmentDao().queryAttachments(draft.getConsultationId());
    assertEquals(1, pictures.size());
    assertEquals(picture.getPath(), pictures.get(0).getUrl());
    // A picked case-history picture is stored with type 1 and its local path as url.
    assertEquals(1, pictures.get(0).getType());
  }

  @Test
  public void sendPostsTheRequestUploadsThePictureAndTheStatusShowsSuccess() throws Exception {
    // Starts the main screen and runs its posted work for 500 ms before step two opens.
    Robolectric.buildActivity(MainFragmentActivity.class).setup();
    TestSupport.settle(500);
    AddConsultationStepTwoActivity activity =
        Robolectric.buildActivity(AddConsultationStepTwoActivity.class, stepTwoIntent("21", "2", "201")).setup().get();
    send(activity, picture("case1.jpg"));
    assertTrue(activity.isFinishing());

    ConsultationRecord record = recordWithStatus("status_finished_server_success");
    // A finished upload leaves the record's progress at 100.
    assertEquals(100, record.getUploadProgress());
    JSONObject held = new JSONObject(server.consultation(record.getConsultationId()));
    // invited joins doctor id and hospital id: 21 and 2 give 21_2.
    assertEquals("21_2", held.getString("invited"));
    assertEquals("SUCCESS", held.getString("uploadResult"));
    JSONObject patient = held.getJSONArray("patients").getJSONObject(0);
    assertEquals("Wang Er", patient.getString("name"));
    // The woman button from the sex dialog reaches the server as Woman.
    assertEquals("Woman", patient.getString("sex"));
    assertEquals("56", patient.getString("ages"));
    assertEquals("13311112222", patient.getString("phone"));
    JSONArray medias = held.getJSONArray("medias");
    assertEquals(1, medias.length());
    // 12 is the byte count that picture writes.
    assertEquals(12, medias.getJSONObject(0).getInt("size"));

    Bundle data = new Bundle();
    data.putString("id", record.getConsultationId());
    AddConsultationStep2StatusActivity status = Robolectric.buildActivity(AddConsultationStep2StatusActivity.class,
        new Intent().putExtra("data", data)).setup().get();
    assertEquals(status.getString(R.string.status_options_succeed),
        ((TextView) status.findViewById(R.id.txtStatus)).getText().toString());
    // The status screen lists the one sent picture.
    assertEquals(1, status.getEmrAdapter().getCount());
  }
}
