/*
 * Drives the medical-team screen against the stub server. One test opens the first opened service,
 * moves from the online-inquiry screen to its price editor, and enters 45. It hands the editor's
 * result back, then checks the label and the server's team record. The other test checks that the
 * team name sits on the background picture at phone size, edits the name through the edit screen,
 * and reads the saved name back from the server.
 */
package com.ralvilin.doctor.activity.my_medical_team.detail;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.my_medical_team.open_service.inquiry.EditOnLineInquiryActivity;
import com.ralvilin.doctor.activity.my_medical_team.open_service.inquiry.OnlineInquiryActivity;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The medical team's service opens the online-inquiry screen; a new price is posted and shown. */
@RunWith(RobolectricTestRunner.class)
public class MyMedicalTeamActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }


  @Test
  public void inquiryPriceIsChanged() throws Exception {
    MyMedicalTeamActivity team = Robolectric.buildActivity(MyMedicalTeamActivity.class).setup().get();
    TestSupport.settle(2000);
    RecyclerView services = (RecyclerView) team.findViewById(R.id.recyclerView_openedMedicalService);
    // The screen is set up once: one spacing between the service cells.
    assertEquals(1, services.getItemDecorationCount());
    // A RecyclerView creates no view holders until it is measured and laid out, so it is sized to
    // 1080x1920 before the first cell is looked up.
    services.measure(1080, 1920);
    services.layout(0, 0, 1080, 1920);
    services.findViewHolderForAdapterPosition(0).itemView.performClick();
    Intent open = shadowOf(team).getNextStartedActivity();
    assertEquals(OnlineInquiryActivity.class.getName(), open.getComponent().getClassName());

    // visible() attaches the window so that phoneLayout can lay out the amount row and onScreen
    // can test it.
    OnlineInquiryActivity inquiry = Robolectric.buildActivity(OnlineInquiryActivity.class, open).setup().visible().get();
    TestSupport.phoneLayout(inquiry);
    assertTrue(TestSupport.onScreen(inquiry.findViewById(R.id.layout_InquisitionAmount)));
    inquiry.findViewById(R.id.layout_InquisitionAmount).performClick();
    ShadowActivity.IntentForResult edit = shadowOf(inquiry).getNextStartedActivityForResult();
    assertEquals(EditOnLineInquiryActivity.class.getName(), edit.intent.getComponent().getClassName());
    EditOnLineInquiryActivity editor = Robolectric.buildActivity(EditOnLineInquiryActivity.class, edit.intent).setup().get();
    ((EditText) editor.findViewById(R.id.edit_serviceAmount)).setText("45");
    editor.findViewById(R.id.txtComplete).performClick();
    // The editor must end with RESULT_OK, because the inquiry screen acts only on that code once
    // the result is handed back.
    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

    // The result is delivered by hand, and only after the settle do the label show 45 and the
    // server hold it.
    shadowOf(inquiry).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    TestSupport.settle(1500);
    assertEquals("45", ((TextView) inquiry.findViewById(R.id.text_InquisitionAmount)).getText().toString());
    // The check goes to the server's team record, first service, where the amount is read as the
    // integer 45 although the text field held the string "45".
    JSONObject mine = HttpRequester.requestJson(inquiry, "get", "https://api.example/app/team/my-team", new HashMap<String, String>(), null);
    assertEquals(45, mine.getJSONObject("data").getJSONArray("services").getJSONObject(0).getInt("amount"));
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void teamNameIsEditedAndSavedByTheTitleButton() throws Exception {
    // visible() is needed here too, so the name and its background are laid out before onScreen is
    // asked.
    MyMedicalTeamActivity team = Robolectric.buildActivity(MyMedicalTeamActivity.class).setup().visible().get();
    TestSupport.settle(2000);
    // The team's name stands on the team's background picture, on a phone's screen.
    TestSupport.phoneLayout(team);
    View name = team.findViewById(R.id.text_MedicalTeamName);
    // The name must be on screen and also a direct child of the background layout, not merely
    // somewhere on the page.
    assertTrue(TestSupport.onScreen(name) && name.getParent() == team.findViewById(R.id.layout_teamBackground));
    team.findViewById(R.id.text_enterEditMode).performClick();
    Intent open = shadowOf(team).getNextStartedActivity();
    assertEquals(EditMyMedicalTeamActivity.class.getName(), open.getComponent().getClassName());

    EditMyMedicalTeamActivity editor = Robolectric.buildActivity(EditMyMedicalTeamActivity.class, open).setup().get();
    TestSupport.settle(1000);
    ((EditText) editor.findViewById(R.id.editText_MedicalTeamName)).setText("Heart Team North");
    editor.findViewById(R.id.text_save).performClick();
    TestSupport.settle(1500);
    // The editor finishes only after the save round-trip, which is why this check follows a
    // settle.
    assertTrue(editor.isFinishing());
    // Reading the team back from the server shows the name was posted under doctorGroupName and
    // not just kept on screen.
    JSONObject mine = HttpRequester.requestJson(editor, "get", "https://api.example/app/team/my-team", new HashMap<String, String>(), null);
    assertEquals("Heart Team North", mine.getJSONObject("data").getString("doctorGroupName"));
  }
}
