/*
 * Drives the two-way consultation screens for one doctor, signing in as the same account in every
 * test. The first test checks that the list request is made and logged, then opens the title menu
 * and switches from the invited tab to the applied tab. The second test loads a list, rejects
 * consultation 1001 on the server, and loads again to check that the local store picked up the new
 * status. The third runs two list screens through the same check: only the menu entry for the list
 * not shown is enabled. The helper at the end builds the shared opening intent.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.contacts.bean.ContactProfileBean;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The two-way consultation screen asks the server for the list with that doctor and switches tabs; a changed consultation is updated; the menu entry of the shown list is off. */
@RunWith(RobolectricTestRunner.class)
public class ShowTwoWayConsultationActivityTest {

  @Test
  public void requestsTheTwoWayListAndSwitchesTabs() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    Bundle data = new Bundle();
    data.putString("doctorId", "21");
    data.putString("hospitalId", "2");
    ShowTwoWayConsultationActivity activity = Robolectric.buildActivity(ShowTwoWayConsultationActivity.class,
        new Intent().putExtra("data", data)).setup().get();
    TestSupport.settle(1500);

    // the screen logs the server's answer
    List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("abc");
    // The screen logs the server's answer under tag abc; the first entry must parse as JSON with
    // code 0.
    assertFalse(logged.isEmpty());
    assertEquals(0, new JSONObject(logged.get(0).msg).getInt("code"));
    TextView title = (TextView) activity.findViewById(R.id.txtTitle);
    // The screen opens on the invited list; clicking the title shows the menu, and choosing
    // applied changes the title.
    assertEquals(activity.getString(R.string.title_invited_me), title.getText().toString());
    activity.findViewById(R.id.show_two_way_consultation_ll_title).performClick();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.show_two_way_consultation_ll_menu).getVisibility());
    activity.findViewById(R.id.llApplied).performClick();
    assertEquals(activity.getString(R.string.title_applied_me), title.getText().toString());
  }

  @Test
  public void aConsultationChangedSinceTheLastVisitIsUpdated() throws Exception {
    TestSupport.freshStart();
    TestSupport.signIn("13800000001", "123456");
    // The first load stores the consultation as it was; the reject call below changes it only on
    // the server.
    Robolectric.buildActivity(TwoWayConsultationActivity.class, withChenJie()).setup();
    TestSupport.settle(1500);
    Map<String, String> params = new HashMap<>();
    params.put("consultationId", "1001");
    params.put("reason", "Outside my field of practice");
    HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "post",
        "https://api.service.example/app/consultation/reject", params, null);

    Robolectric.buildActivity(TwoWayConsultationActivity.class, withChenJie()).setup();
    TestSupport.settle(1500);
    // Reads the stored row for consultation 1001 and doctor 21; the second load must have replaced
    // its status with REJECTED.
    List<ContactProfileBean> stored = SessionManager.getDataManager().getTwoWayConsultationDao().queryConsultationsById("1001", "21");
    assertEquals("REJECTED", stored.get(0).getStatus());
  }

  @Test
  public void theMenuEntryOfTheShownListIsOffAndTheOtherOn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    Intent open = withChenJie();
    // One intent opens both screens, and each is checked in turn with the same steps.
    for (Activity screen : new Activity[] {
        Robolectric.buildActivity(TwoWayConsultationActivity.class, open).setup().get(),
        Robolectric.buildActivity(TeamMembersConsultationActivity.class, open).setup().get()}) {
      TestSupport.settle(1500);
      View invited = screen.findViewById(R.id.llInvited), applied = screen.findViewById(R.id.llApplied);
      // On opening, the invited entry is off because that list is shown, and the applied entry is
      // on.
      assertFalse(invited.isEnabled());
      assertTrue(applied.isEnabled());
      // Opening the switcher and choosing applied flips which entry is enabled.
      screen.findViewById(R.id.txtSwitching).performClick();
      applied.performClick();
      assertTrue(invited.isEnabled());
      assertFalse(applied.isEnabled());
    }
  }

  /** A consultation list's screen opened for doctor 21, Chen Jie. */
  private static Intent withChenJie() {
    // Puts doctor 21, hospital 2 and the display name in a bundle under data, the form these
    // screens read.
    Bundle data = new Bundle();
    data.putString("id", "21");
    data.putString("hospitalId", "2");
    data.putString("name", "Chen Jie");
    return new Intent().putExtra("data", data);
  }
}
