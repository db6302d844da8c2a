package net.bratetra.heart_disease.activity.education;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.utils.http.HttpSession;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.capture.CaptureActivity;
import net.bratetra.heart_disease.activity.patient.SearchPatientActivity;
import net.bratetra.heart_disease.activity.pretreatment.PretreatmentActivity;
import net.bratetra.heart_disease.activity.statistics.StatisticsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: the education groups after logging in to the module with the app's session, opening a group's conversation. */
@RunWith(RobolectricTestRunner.class)
public class HeartDiseaseGroupListActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  public void theSessionLogsInAndTheGroupsOpen() throws Exception {
    String session = HttpSession.cookie.substring(HttpSession.cookie.indexOf("=") + 1, HttpSession.cookie.indexOf(";"));
    HeartDiseaseGroupListActivity activity = Robolectric.buildActivity(HeartDiseaseGroupListActivity.class,
        new Intent().putExtra("sessionId", session).putExtra("doctorName", "Li Wei").putExtra("testService", true))
        .setup().get();
    TestSupport.settle(3000);

    assertEquals("Heart disease education", ((TextView) activity.findViewById(R.id.text_subject)).getText().toString());
    RecyclerView groups = (RecyclerView) activity.findViewById(R.id.recyclerView_education);
    groups.measure(1080, 1920);
    groups.layout(0, 0, 1080, 1920);
    assertTrue(groups.getAdapter().getItemCount() > 0);
    groups.findViewHolderForAdapterPosition(0).itemView.performClick();
    Intent chat = shadowOf(activity).getNextStartedActivity();
    assertEquals(PatientEducationActivity.class.getName(), chat.getComponent().getClassName());
  }

  @Test
  public void theRowsOpenTheirScreens() throws Exception {
    // A director (role 3 from the module's own login) also sees the statistics row.
    RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putInt("role", 3).commit();
    String session = HttpSession.cookie.substring(HttpSession.cookie.indexOf("=") + 1, HttpSession.cookie.indexOf(";"));
    HeartDiseaseGroupListActivity activity = Robolectric.buildActivity(HeartDiseaseGroupListActivity.class,
        new Intent().putExtra("sessionId", session).putExtra("doctorName", "Li Wei").putExtra("testService", true))
        .setup().visible().get();
    int[] rows = {R.id.layout_pretreatment, R.id.layout_search_patients, R.id.layout_statistics, R.id.layout_uploadPhoto};
    Class<?>[] screens = {PretreatmentActivity.class, SearchPatientActivity.class, StatisticsActivity.class, CaptureActivity.class};
    for (int i = 0; i < rows.length; i++) {
      View row = activity.findViewById(rows[i]);
      assertTrue(row.isShown() && row.getHeight() > 0);
      row.performClick();
      assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
  }
}
