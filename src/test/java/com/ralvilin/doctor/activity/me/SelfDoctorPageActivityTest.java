/*
 * Tests the own doctor page and its profile edit. Setup signs in and saves the login's doctor info
 * as the local profile. The page is built with the doctor id and hospital taken from that profile,
 * and its edit button starts EditInfoActivity, which is built from that intent, edited and
 * finished. The edit is then checked three ways: in the local profile, in the server's doctor info
 * fetched directly, and in the page's name after a pause and resume.
 */
package com.ralvilin.doctor.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.login.bean.LoginInfoBean;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.utils.json.JsonUtils2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The own doctor page loads from the server; the profile edit is posted and the page shows it. */
@RunWith(RobolectricTestRunner.class)
public class SelfDoctorPageActivityTest {

  @Before
  public void signIn() throws Exception {
    // The profile is saved from a response-shaped JSON string, with code 0 and the login's doctor
    // info under "data".
    LoginInfoBean login = TestSupport.signIn("13800000001", "123456");
    // as the login presenter does for a checked doctor
    DoctorInfo.saveDoctorInfo(RuntimeEnvironment.getApplication(),
        new JSONObject().put("code", 0).put("data", new JSONObject(JsonUtils2.toJson(login.doctorInfo))).toString());
  }


  @Test
  public void pageLoadsAndEditedProfileIsSaved() throws Exception {
    DoctorInfo me = SessionManager.getUserProfile(RuntimeEnvironment.getApplication());
    Bundle b = new Bundle();
    // The page gets the part of the profile's doctor id before the first underscore; with no
    // underscore, indexOf gives -1 and substring throws.
    b.putString("id", me.getDoctorId().substring(0, me.getDoctorId().indexOf("_")));
    b.putString("hospitalId", me.getHospitalId());
    ActivityController<SelfDoctorPageActivity> controller = Robolectric.buildActivity(SelfDoctorPageActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), SelfDoctorPageActivity.class).putExtra("data", b)).setup();
    SelfDoctorPageActivity page = controller.get();
    TestSupport.settle(2000);
    assertEquals("Li Wei", ((TextView) page.findViewById(R.id.txtName)).getText().toString());

    page.findViewById(R.id.txtEdit).performClick();
    Intent edit = shadowOf(page).getNextStartedActivity();
    assertEquals(EditInfoActivity.class.getName(), edit.getComponent().getClassName());

    EditInfoActivity editor = Robolectric.buildActivity(EditInfoActivity.class, edit).setup().get();
    assertEquals("Li Wei", ((EditText) editor.findViewById(R.id.edtName)).getText().toString());
    ((EditText) editor.findViewById(R.id.edtName)).setText("Li Wei Jr");
    ((EditText) editor.findViewById(R.id.edtInfo)).setText("Heart failure clinic");
    // txtFinish sends the edit; the settle lets the request finish before the editor's state is
    // checked.
    editor.findViewById(R.id.txtFinish).performClick();
    TestSupport.settle(2000);
    assertTrue(editor.isFinishing());
    // The local profile must already hold the new name once the editor finishes.
    assertEquals("Li Wei Jr", SessionManager.getUserProfile(editor).getDoctorName());

    Map<String, String> params = new HashMap<>();
    params.put("doctorId", "11");
    params.put("hid", me.getHospitalId());
    // A direct request shows the new info text reached the server, not only the local profile.
    JSONObject info = HttpRequester.requestJson(editor, "get", "https://api.medapp.example/app/contacts/doctor-info", params, null);
    assertEquals("Heart failure clinic", info.getJSONObject("data").getJSONObject("doctorInfo").getString("info"));

    // The page is not rebuilt; only pause and resume run, so the new name must come from what the
    // page does on resume.
    controller.pause().resume();
    TestSupport.settle(200);
    assertEquals("Li Wei Jr", ((TextView) page.findViewById(R.id.txtName)).getText().toString());
  }
}
