/*
 * Opens the team members screen as a signed-in doctor and checks three things: the server's member
 * list is stored, it is shown, and a member row opens that member's doctor page.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The team member list from the server, grouped by department, opening a member's page. */
@RunWith(RobolectricTestRunner.class)
public class TeamMembersActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  public void teamMembersAreStoredListedAndOpen() throws Exception {
    TeamMembersActivity activity = Robolectric.buildActivity(TeamMembersActivity.class).setup().get();
    TestSupport.settle(1500);

    // Two members are expected in the team-doctor table and again in the adapter, so the stored
    // and shown counts agree.
    assertEquals(2, SessionManager.getDataManager().getTeamDoctorDao().queryAll().size());
    ListView list = (ListView) activity.findViewById(R.id.lstItem);
    assertEquals(2, list.getAdapter().getCount());
    // Builds row 1 straight from the adapter, without laying out the ListView, to read its name
    // and click it.
    View row = list.getAdapter().getView(1, null, list);
    assertEquals("Zhang Min", ((TextView) row.findViewById(R.id.txtName)).getText().toString());

    row.findViewById(R.id.rlInfo).performClick();
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(DoctorPageActivity.class.getName(), page.getComponent().getClassName());
    // The page is opened with member id 12 inside the data bundle.
    assertEquals("12", page.getBundleExtra("data").getString("id"));
  }
}
