/*
 * Signs in through TestSupport before the test and opens the group list with the SESSION cookie's
 * value as its sessionId extra. It then checks where the layout places Back under a 48-pixel top
 * inset, that the menu overlay is hidden and what the subject title says. Last, it checks that a
 * tap on the first group starts the conversation screen.
 */
package net.bratetra.heart_disease.activity.education;

import android.content.Intent;
import android.graphics.Insets;
import android.support.v7.widget.RecyclerView;
import android.view.WindowInsets;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The education groups after logging in to the module with the app's session, opening a group's conversation. */
@RunWith(RobolectricTestRunner.class)
public class HeartDiseaseGroupListActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  public void theSessionLogsInAndTheGroupsOpen() throws Exception {
    // The slice between the cookie's first '=' and first ';' is the session id: for "SESSION=abc;
    // Path=/" it gives "abc".
    String session = HttpSession.cookie.substring(HttpSession.cookie.indexOf("=") + 1, HttpSession.cookie.indexOf(";"));
    HeartDiseaseGroupListActivity activity = Robolectric.buildActivity(HeartDiseaseGroupListActivity.class,
        new Intent().putExtra("sessionId", session).putExtra("doctorName", "Li Wei").putExtra("testService", true))
        .setup().visible().get();
    TestSupport.settle(3000);

    // The module's screens make the status bar translucent; the content, Back first, starts below the bar.
    activity.getWindow().getDecorView().dispatchApplyWindowInsets(
        new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 48, 0, 0)).build());
    // The insets are dispatched before TestSupport.phoneLayout, so the layout that follows can
    // place the content below them.
    TestSupport.phoneLayout(activity);
    int[] back = new int[2];
    activity.findViewById(R.id.homeBtn).getLocationInWindow(back);
    // getLocationInWindow fills [x, y]; with a 48 px top inset, y >= 48 means Back is not under
    // the status bar.
    assertTrue(back[1] >= 48);

    // The module's menu overlay is not shown on this screen: nothing here opens it.
    assertFalse(activity.findViewById(R.id.dialog_home).isShown());
    assertEquals("Heart disease education", ((TextView) activity.findViewById(R.id.text_subject)).getText().toString());
    RecyclerView groups = (RecyclerView) activity.findViewById(R.id.recyclerView_education);
    // The list is measured and laid out at 1080x1920 by hand, because
    // findViewHolderForAdapterPosition gives null until a layout pass has created the view
    // holders.
    groups.measure(1080, 1920);
    groups.layout(0, 0, 1080, 1920);
    assertTrue(groups.getAdapter().getItemCount() > 0);
    groups.findViewHolderForAdapterPosition(0).itemView.performClick();
    Intent chat = shadowOf(activity).getNextStartedActivity();
    assertEquals(PatientEducationActivity.class.getName(), chat.getComponent().getClassName());
  }
}
