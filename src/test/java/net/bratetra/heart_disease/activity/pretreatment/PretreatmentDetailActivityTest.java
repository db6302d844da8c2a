/*
 * Opens the pending checkup by a tap on the pretreatment list and builds its detail screen from
 * the intent that tap started. One test follows the patient-detail link to the patient's own
 * screen. The other picks a defect, redraws its row, clears it with the no-problem row, fails the
 * checkup and commits. It then reads from the server what was stored for reply 21. Both tests run
 * freshStart before the shared opening steps.
 */
package net.bratetra.heart_disease.activity.pretreatment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvilin.doctor.TestSupport;

import net.bratetra.heart_disease.HdSupport;
import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.patient.PatientDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Pretreatment: a pending checkup's detail opens the patient's own detail screen, and its result is submitted. */
@RunWith(RobolectricTestRunner.class)
public class PretreatmentDetailActivityTest {

  @Test
  public void theCheckupDetailOpensThePatientDetail() throws Exception {
    TestSupport.freshStart();
    PretreatmentDetailActivity detail = openPendingCheckup();
    detail.findViewById(R.id.text_patientDetail).performClick();
    Intent next = shadowOf(detail).getNextStartedActivity();
    assertEquals(PatientDetailActivity.class.getName(), next.getComponent().getClassName());
    PatientDetailActivity patient = Robolectric.buildActivity(PatientDetailActivity.class, next).setup().get();
    assertEquals("Xu Li", ((TextView) patient.findViewById(R.id.text_detail_name)).getText().toString());
  }

  @Test
  public void aDefectClearedByNoProblemIsNotSubmitted() throws Exception {
    // freshStart gives the server, kept so the submitted reply can be read from it after the
    // commit.
    StubServer server = TestSupport.freshStart();
    PretreatmentDetailActivity detail = openPendingCheckup();
    TestSupport.phoneLayout(detail);
    RecyclerView categories = (RecyclerView) detail.findViewById(R.id.recyclerView_checkup_images);
    // The defect list is nested in the first category's row, so it is reached through that row's
    // view holder.
    RecyclerView defects = categories.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerView_checkup_result);

    // "Image unclear" is picked, and stays picked when its row is drawn again (as after scrolling off and back);
    // then "no problem" clears it; the failed checkup goes in without defects.
    defects.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layout_checkup_result).performClick();
    // notifyItemChanged(0) and a new layout rebind the category row. The defect list is looked up
    // again because the old reference may belong to a view that is no longer shown.
    categories.getAdapter().notifyItemChanged(0);
    TestSupport.phoneLayout(detail);
    defects = categories.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerView_checkup_result);
    // A picked defect is drawn in the blue color; index 1 must still be blue after the rebind, so
    // the pick is kept outside the view.
    assertEquals(detail.getResources().getColor(R.color.blue),
        ((TextView) defects.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_checkup)).getCurrentTextColor());
    defects.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_checkup_result).performClick();
    detail.findViewById(R.id.layout_checkup_fail).performClick();
    detail.findViewById(R.id.button_checkup_commit).performClick();
    TestSupport.settle(1500);
    // heartDiseaseReply("21") returns the stored reply as a JSON string. A failed checkup is
    // expected as approval "0", and defectIds as an empty string because the cleared defect is not
    // sent.
    JsonObject reply = JsonParser.parseString(server.heartDiseaseReply("21")).getAsJsonObject();
    assertEquals("0", reply.get("approval").getAsString());
    assertEquals("", reply.get("defectIds").getAsString());
  }

  /** The seed's pending checkup, opened by a tap on the pretreatment list. */
  private static PretreatmentDetailActivity openPendingCheckup() throws Exception {
    // The caller must already have run TestSupport.freshStart, as both tests here do, before this
    // module sign-in.
    HdSupport.signIn();
    PretreatmentActivity list = Robolectric.buildActivity(PretreatmentActivity.class).setup().visible().get();
    TestSupport.settle(1500);
    ((RecyclerView) list.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
    PretreatmentDetailActivity detail = Robolectric.buildActivity(PretreatmentDetailActivity.class,
        shadowOf(list).getNextStartedActivity()).setup().visible().get();
    TestSupport.settle(1500);
    return detail;
  }
}
