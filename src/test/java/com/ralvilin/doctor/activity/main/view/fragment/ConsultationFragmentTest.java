/*
 * Tests the consultation list page. Setup signs in, builds the main activity and waits long enough
 * for the two-step sync to finish: first the id list, then the details by id. It then takes the
 * first fragment as the ConsultationFragment. One test reads the synced Ward from the DAO and the
 * rows from the fragment's adapter. The other adds a consultation on the server directly and
 * counts reload broadcasts to learn when a pull has stored it.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My consultations, synced from the server (id-list, then query-by-id) into the database and listed. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationFragmentTest {

  private MainFragmentActivity activity;
  private ConsultationFragment fragment;

  @Before
  public void signInAndOpenMain() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class);
    intent.putExtra("data", new Bundle());
    activity = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
    // The longer settle covers both rounds of requests, the id list and then the query by id.
    TestSupport.settle(5000);
    fragment = (ConsultationFragment) activity.getSupportFragmentManager().getFragments().get(0);
  }

  /**
   * The index is an adapter index, so list headers are not counted; a fresh row is inflated with
   * the refreshable ListView as its parent.
   */
  private String rowTitle(int index) {
    View row = fragment.adapter.getView(index, null, fragment.getListView().getRefreshableView());
    return ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
  }

  /**
   * Counts every reload broadcast sent so far. The count only grows, so a rise over a saved
   * baseline means a new reload was asked for. The list is copied before it is iterated.
   */
  private static int reloadsAsked() {
    int count = 0;
    for (Intent sent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
      if (BroadcastActions.ACTION_REFRESH_LOCAL_MAIN_DATA.equals(sent.getAction())) {
        count++;
      }
    }
    return count;
  }

  @Test
  public void invitedConsultationIsSyncedShownAndOpensItsChat() {
    // queryById returns a list, and get(0) throws if the sync stored nothing for 1001.
    Ward ward = SessionManager.getDataManager().getWardDao().queryById("1001").get(0);
    assertTrue(ward.isHasInfo());
    assertEquals("UNANSWERED", ward.getStatus());
    assertEquals("Huang Qiang", ward.getPatientName());

    assertEquals(2, fragment.adapter.getCount()); // and 1003, its answer-by time passed
    assertEquals("Echocardiogram", rowTitle(0));

    ListView list = fragment.getListView().getRefreshableView();
    // ListView positions include headers, so the first data row is at getHeaderViewsCount(); a
    // null view is enough for the click listener here.
    list.performItemClick(null, list.getHeaderViewsCount(), 0);
    Intent chat = shadowOf(activity).getNextStartedActivity();
    assertEquals(ConsultationChatInfoActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("1001", chat.getBundleExtra("data").getString("id"));
  }

  @Test
  public void pullingDownFetchesAConsultationAddedOnTheServer() throws Exception {
    Map<String, String> params = new HashMap<>();
    params.put("inviteDoctorId", "12");
    params.put("inviteHospitalId", "1");
    params.put("patientName", "Zhao Lei");
    params.put("purpose", "Arrhythmia review");
    // The consultation is added straight through HttpRequester and not through the UI, so only the
    // pull can bring it into the database.
    JSONObject added = HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "post",
        "https://api.example/app/consultation/add-consultation", params, null);
    String id = added.getJSONObject("data").getString("consultationId");
    // Precondition: the new id must not be stored before the pull.
    assertTrue(SessionManager.getDataManager().getWardDao().queryById(id).isEmpty());

    // Baseline count, taken before the pull, for the wait loop below.
    int reloads = reloadsAsked();
    // What a pull releases: the list's refresh listener.
    fragment.getListView().setRefreshing();
    // The id comes first (a placeholder row), its details with the next query, which then asks the list to reload.
    for (int i = 0; i < 60 && reloadsAsked() == reloads; i++) {
      // The loop waits at most 60 rounds of 100 ms, 6 s in all, and stops as soon as one more
      // reload is counted. If none arrives, the query below finds nothing and get(0) throws.
      TestSupport.settle(100);
    }
    Ward ward = SessionManager.getDataManager().getWardDao().queryById(id).get(0);
    assertEquals("APPLIED", ward.getRole());
    assertEquals("UNANSWERED", ward.getStatus());
  }
}
