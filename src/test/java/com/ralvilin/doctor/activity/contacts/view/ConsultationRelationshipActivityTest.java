/*
 * Opens the consultation-relationship screen as a signed-in doctor, waits for its server load, and
 * checks that the doctors it stored locally include the seeded ones and match the rows the list
 * shows.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.contacts.bean.ContactBuilder;
import com.ralvilin.doctor.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The consultation-relationship screen lists the doctors met in consultations, from the server. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationRelationshipActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  public void listsTheDoctorsOfMyConsultations() throws Exception {
    ConsultationRelationshipActivity activity =
        Robolectric.buildActivity(ConsultationRelationshipActivity.class).setup().get();
    TestSupport.settle(1500);

    List<String> ids = new ArrayList<>();
    // Reads back what the screen cached in the consultation-doctor table; the assertion message
    // prints the ids found if a seeded doctor is missing.
    for (ContactBuilder row : SessionManager.getDataManager().getConsultationDoctorDao().queryAll()) {
      ids.add(row.getDoctorId());
    }
    // seed consultations 1001 (with doctor 21) and 1002 (with doctor 22)
    assertTrue(ids.toString(), ids.contains("21") && ids.contains("22"));
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.consultation_relationship_list);
    // The adapter must hold exactly one row per stored doctor, and the empty-state text is hidden
    // because the list has rows.
    assertEquals(ids.size(), list.getAdapter().getItemCount());
    assertEquals(View.GONE, activity.findViewById(R.id.consultation_relationship_tv_empty).getVisibility());
  }
}
