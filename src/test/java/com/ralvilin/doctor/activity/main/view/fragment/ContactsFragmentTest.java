/*
 * Tests the contacts page. After sign-in the RelationDataManager singleton is cleared so relations
 * from earlier tests do not carry over. The main activity is built and settled, and the
 * RecyclerView is laid out by hand. Its row count is compared with what the same relations
 * endpoint returns when asked directly. The test also checks the doctor and hospital caches, and
 * that tapping the first friend row starts a doctor page with that friend's id.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.add_consultation.upload.RelationDataManager;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The contacts tab loads relations and hospitals from the server, caches them and opens a doctor page. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    RelationDataManager.getInstance().clear();
  }

  @Test
  public void contactsAreLoadedCachedAndADoctorPageOpens() throws Exception {
    // Built without intent extras, unlike the other main-activity tests.
    MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
    TestSupport.settle(3000);

    RecyclerView list = (RecyclerView) main.findViewById(R.id.rclView);
    // A fixed measure and layout makes the view holders exist; findViewHolderForAdapterPosition
    // returns null for positions that are not laid out.
    list.measure(1080, 1920);
    list.layout(0, 0, 1080, 1920);
    JSONObject relations = HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "get",
        "https://api.clinic-service.example/app/contacts/relations", null, null).getJSONObject("data");
    JSONArray friends = relations.getJSONArray("friends");
    // the search header, the related hospitals and the friends; top contacts are left out
    int rows = 1 + relations.getJSONArray("relation").length() + friends.length();
    assertEquals(rows, list.getAdapter().getItemCount());
    // After loading, the doctor cache must hold at least one doctor.
    List<DoctorInfoBean> cached = SessionManager.getDataManager().getDoctorCache().queryDoctors(true, "");
    assertFalse(cached.isEmpty());
    assertFalse(SessionManager.getDataManager().getHospitalCache().getHospital(true, "2") == null);

    // rows - friends.length() is the adapter position of the first friend, since the header and
    // the relations come before the friends.
    list.findViewHolderForAdapterPosition(rows - friends.length()).itemView.performClick();
    Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // Skips started intents with no component or another target until a doctor page intent turns
    // up; if none does, page is null and the next line throws.
    while (page != null && !DoctorPageActivity.class.getName().equals(page.getComponent() == null ? null : page.getComponent().getClassName())) {
      page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
    assertEquals(friends.getJSONObject(0).getString("id"), page.getBundleExtra("data").getString("id"));
  }
}
