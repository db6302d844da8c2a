/*
 * Reaches a group's conversation the way a user does. It signs in, opens the group list with the
 * session id from the SESSION cookie and taps the first row. The conversation screen is then built
 * from the intent that tap started, and the test reads the text of its first message row.
 */
package net.bratetra.heart_disease.activity.education;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.utils.http.HttpSession;

import net.bratetra.heart_disease.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A group's conversation shows its messages. */
@RunWith(RobolectricTestRunner.class)
public class PatientEducationActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  public void theGroupsMessagesAreDrawn() throws Exception {
    String session = HttpSession.cookie.substring(HttpSession.cookie.indexOf("=") + 1, HttpSession.cookie.indexOf(";"));
    HeartDiseaseGroupListActivity list = Robolectric.buildActivity(HeartDiseaseGroupListActivity.class,
        new Intent().putExtra("sessionId", session).putExtra("doctorName", "Li Wei").putExtra("testService", true))
        .setup().visible().get();
    TestSupport.settle(3000);
    RecyclerView groups = (RecyclerView) list.findViewById(R.id.recyclerView_education);
    // getChildAt(0) only finds a row once the list has been laid out; the visible() setup and the
    // settle come before it for that.
    groups.getChildAt(0).performClick();
    Intent chat = shadowOf(list).getNextStartedActivity();

    // The screen gets the very intent the list started, extras included, instead of one built by
    // hand.
    PatientEducationActivity activity = Robolectric.buildActivity(PatientEducationActivity.class, chat).setup().visible().get();
    TestSupport.settle(2000);
    RecyclerView messages = (RecyclerView) activity.findViewById(R.id.recyclerView_communication);
    assertEquals("Welcome to the heart failure group.",
        ((TextView) messages.getChildAt(0).findViewById(R.id.txtContent)).getText().toString());
  }
}
