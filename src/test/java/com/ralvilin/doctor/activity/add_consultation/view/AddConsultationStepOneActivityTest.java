/*
 * Checks step one of a new consultation: the doctor list built from the signed-in doctor's
 * relations on the stub server, and the three ways out of it. A recent-contact row, and a doctor
 * reached through a hospital's departments, both open step two for doctor 21, hospital 2 and
 * department 201, and the screen left behind finishes. The search header opens the global doctor
 * search, which finds a paused doctor from the stored list, together with a return date. Each test
 * signs in afresh and empties RelationDataManager first.
 */
package com.ralvilin.doctor.activity.add_consultation.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.add_consultation.upload.RelationDataManager;
import com.ralvilin.doctor.activity.contacts.view.HospitalActivity;
import com.ralvilin.doctor.activity.contacts.view.SearchGlobalDoctorsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Step one: the doctor list comes from the server's relations and a doctor row opens step two. */
@RunWith(RobolectricTestRunner.class)
public class AddConsultationStepOneActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    // Empties the shared RelationDataManager, so this test's list comes from its own fetch and not
    // from a previous test's.
    RelationDataManager.getInstance().clear();
  }

  /**
   * RecyclerView makes view holders only when it is laid out, so the list gets 480x4000 px, tall
   * enough for every row here. Without layout, findViewHolderForAdapterPosition returns null and
   * the itemView call throws NullPointerException.
   */
  private static View row(RecyclerView list, int position) {
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  @Test
  public void relationsAreListedAndARecentDoctorOpensStepTwo() throws Exception {
    AddConsultationStepOneActivity activity =
        Robolectric.buildActivity(AddConsultationStepOneActivity.class).setup().get();
    // 1500 ms lets the relation fetch on worker threads return and post its results to the main
    // looper.
    TestSupport.settle(1500);

    RecyclerView list = (RecyclerView) activity.findViewById(R.id.rclView);
    // search header, 1 recent contact, 3 hospitals, 2 friends
    assertEquals(7, list.getAdapter().getItemCount());

    // Position 1 is the recent contact, just below the search header at 0.
    row(list, 1).performClick();
    assertStepTwoFor21(TestSupport.nextScreen());
    // Step one finishes once it hands over to step two.
    assertTrue(activity.isFinishing());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void aHospitalOpensItsDepartmentsAndADoctorThere() throws Exception {
    AddConsultationStepOneActivity activity =
        Robolectric.buildActivity(AddConsultationStepOneActivity.class).setup().get();
    TestSupport.settle(1500);
    // Position 3 falls among the three hospital rows, 2 to 4, after the header and the recent
    // contact.
    View hospitalRow = row((RecyclerView) activity.findViewById(R.id.rclView), 3);
    // A hospital row shows the hospital alone: the doctor's name and picture go with the hidden doctor part.
    assertTrue(hospitalRow.findViewById(R.id.txtHospitalName).isShown());
    assertFalse(hospitalRow.findViewById(R.id.txtName).isShown() || hospitalRow.findViewById(R.id.friend).isShown());
    hospitalRow.performClick();
    Intent intent = TestSupport.nextScreen();
    assertEquals(HospitalActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("2", intent.getStringExtra("hospitalId"));

    HospitalActivity hospital = Robolectric.buildActivity(HospitalActivity.class, intent).setup().get();
    TestSupport.settle(1500);
    RecyclerView departments = (RecyclerView) hospital.findViewById(R.id.hospital_rv_department);
    // Cardiac Surgery, Neurology
    assertEquals(2, departments.getAdapter().getItemCount());
    // The first click narrows the list to a single row; clicking that row opens step two for
    // doctor 21.
    row(departments, 0).performClick();
    assertEquals(1, departments.getAdapter().getItemCount());
    row(departments, 0).performClick();
    assertStepTwoFor21(TestSupport.nextScreen());
    // Here the hospital screen is the one that finishes, not step one.
    assertTrue(hospital.isFinishing());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void theSearchRowFindsAStoredPausedDoctorWithItsReturnDate() throws Exception {
    AddConsultationStepOneActivity activity =
        Robolectric.buildActivity(AddConsultationStepOneActivity.class).setup().get();
    TestSupport.settle(1500);
    // Lays the window out as a 720x1280 phone, so onScreen can test where the header sits.
    TestSupport.phoneLayout(activity);
    View header = ((RecyclerView) activity.findViewById(R.id.rclView)).findViewHolderForAdapterPosition(0).itemView;
    assertTrue(TestSupport.onScreen(header));
    header.performClick();
    Intent intent = TestSupport.nextScreen();
    assertEquals(SearchGlobalDoctorsActivity.class.getName(), intent.getComponent().getClassName());

    // The step stored the hospitals' doctors; the search shows the stored copy of the paused Liu Yang (22).
    SearchGlobalDoctorsActivity search = Robolectric.buildActivity(SearchGlobalDoctorsActivity.class, intent).setup().get();
    ((EditText) search.findViewById(R.id.edtSearch)).setText("Liu");
    // Gives the search for the typed text 1000 ms to run and post its results.
    TestSupport.settle(1000);
    // Layout makes the ListView create its child rows; without it, getChildAt(0) returns null.
    TestSupport.phoneLayout(search);
    View row = ((ListView) search.findViewById(R.id.lstItem)).getChildAt(0);
    assertEquals("Liu Yang", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
    String status = ((TextView) row.findViewById(R.id.txtStatus)).getText().toString();
    // The status is two lines: the paused text, then a date written as two digit pairs with a
    // slash and the back-date note. Only the date's shape is checked, not its value.
    assertTrue(status, status.matches("Consultations paused\\n\\d\\d/\\d\\d \\(back on this date\\)"));
  }

  /**
   * Both the recent-contact path and the hospital path must hand step two these same three ids.
   */
  private static void assertStepTwoFor21(Intent step2) {
    assertEquals(AddConsultationStepTwoActivity.class.getName(), step2.getComponent().getClassName());
    Bundle data = step2.getBundleExtra("data");
    assertEquals("21", data.getString("inviteDoctorId"));
    assertEquals("2", data.getString("inviteHospitalId"));
    assertEquals("201", data.getString("inviteDeptId"));
  }
}
