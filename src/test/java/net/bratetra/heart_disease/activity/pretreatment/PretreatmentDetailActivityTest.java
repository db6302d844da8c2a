package net.bratetra.heart_disease.activity.pretreatment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ralvilin.doctor.TestSupport;

import net.bratetra.heart_disease.HdSupport;
import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.patient.PatientDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J44 pretreatment: a pending checkup's detail opens the patient's own detail screen. */
@RunWith(RobolectricTestRunner.class)
public class PretreatmentDetailActivityTest {

  @Test
  public void theCheckupDetailOpensThePatientDetail() throws Exception {
    TestSupport.freshStart();
    HdSupport.signIn();
    PretreatmentActivity list = Robolectric.buildActivity(PretreatmentActivity.class).setup().visible().get();
    TestSupport.settle(1500);
    ((RecyclerView) list.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
    PretreatmentDetailActivity detail = Robolectric.buildActivity(PretreatmentDetailActivity.class,
        shadowOf(list).getNextStartedActivity()).setup().visible().get();
    TestSupport.settle(1500);
    detail.findViewById(R.id.text_patientDetail).performClick();
    Intent next = shadowOf(detail).getNextStartedActivity();
    assertEquals(PatientDetailActivity.class.getName(), next.getComponent().getClassName());
    PatientDetailActivity patient = Robolectric.buildActivity(PatientDetailActivity.class, next).setup().get();
    assertEquals("Xu Li", ((TextView) patient.findViewById(R.id.text_detail_name)).getText().toString());
  }
}
