/*
 * Signs in to both the app (TestSupport) and the module (HdSupport), opens the group list with the
 * session id from the cookie, and starts the patient search from its search row. Unfiltered, the
 * results must hold two phase groups. After the second entry of the disease grid is tapped, one
 * group must remain, and its header and first patient row are checked.
 */
package net.bratetra.heart_disease.activity.patient;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.utils.http.HttpSession;

import net.bratetra.heart_disease.HdSupport;
import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.education.HeartDiseaseGroupListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Search from the education screen's row: all seeded patients by phase, then those of one disease. */
@RunWith(RobolectricTestRunner.class)
public class SearchPatientActivityTest {

  @Test
  public void theDiseaseFilterNarrowsTheSeededPatients() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    HdSupport.signIn();
    // The cookie is read after both sign-ins; the value between '=' and ';' is passed on as the
    // sessionId extra.
    String session = HttpSession.cookie.substring(HttpSession.cookie.indexOf("=") + 1, HttpSession.cookie.indexOf(";"));
    HeartDiseaseGroupListActivity list = Robolectric.buildActivity(HeartDiseaseGroupListActivity.class,
        new Intent().putExtra("sessionId", session).putExtra("doctorName", "Li Wei").putExtra("testService", true))
        .setup().get();
    list.findViewById(R.id.layout_search_patients).performClick();
    SearchPatientActivity search = Robolectric.buildActivity(SearchPatientActivity.class,
        shadowOf(list).getNextStartedActivity()).setup().visible().get();
    TestSupport.settle(1500);
    ExpandableListView results = (ExpandableListView) search.findViewById(R.id.expandable_listView);
    assertEquals(2, results.getExpandableListAdapter().getGroupCount());

    search.findViewById(R.id.layout_byDisease).performClick();
    TestSupport.settle(300);
    RecyclerView diseases = (RecyclerView) search.findViewById(R.id.gridRecyclerView);
    // Index 1 of the disease grid is taken, and its text is checked before the tap so a change in
    // grid order fails here, not in the counts below.
    TextView heartFailure = (TextView) diseases.getChildAt(1).findViewById(R.id.text_search_item);
    assertEquals("Heart failure", heartFailure.getText().toString());
    heartFailure.performClick();
    TestSupport.settle(1500);
    assertEquals(1, results.getExpandableListAdapter().getGroupCount());
    // With the group expanded, the list view's children are its flattened rows: index 0 is the
    // group header with the phase text and index 1 the first patient under it.
    assertEquals("In hospital", ((TextView) results.getChildAt(0).findViewById(R.id.text_search_date)).getText().toString());
    assertEquals("Xu Li", ((TextView) results.getChildAt(1).findViewById(R.id.text_feedbackOvertime_patientName)).getText().toString());
  }
}
