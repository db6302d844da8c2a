package com.ralvilin.doctor.activity.consultation_info.view;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.consultation_info.adapter.DoctorGroupAdapter;
import com.ralvilin.doctor.activity.consultation_info.bean.DoctorSelection;
import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The invited doctor adds a doctor to the consultation and removes one again. */
@RunWith(RobolectricTestRunner.class)
public class MoreConsultationInfoActivityTest {

  private StubServer server;

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    server = StubServer.start();
    TestSupport.refreshProfile();
  }

  private static View tile(RecyclerView list, Object tag) {
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 2000);
    for (int i = 0; i < list.getChildCount(); i++) {
      View v = list.getChildAt(i);
      if (tag.equals(v.getTag())) {
        return v;
      }
    }
    return null;
  }

  @Test
  public void aPickedDoctorIsAddedOnTheServerAndCanBeRemovedAgain() throws Exception {
    // As the chat's "more" button opens it for consultation 1001.
    Intent open = new Intent(RuntimeEnvironment.getApplication(), MoreConsultationInfoActivity.class)
        .putExtra("consultationId", "1001").putExtra("type", "CONSULTATION")
        .putExtra("consultation_type_invite", true).putExtra("consultation_status", "UNANSWERED")
        .putExtra("doctor_list_num", 2);
    MoreConsultationInfoActivity more = Robolectric.buildActivity(MoreConsultationInfoActivity.class, open).setup().get();
    TestSupport.settle(1500);
    RecyclerView list = (RecyclerView) more.findViewById(R.id.more_consultation_info_rv_doctor_group);
    DoctorGroupAdapter doctors = (DoctorGroupAdapter) list.getAdapter();
    assertEquals(2, doctors.getDoctors().size());

    tile(list, Integer.MAX_VALUE - 1).performClick();
    ShadowActivity.IntentForResult add = shadowOf(more).getNextStartedActivityForResult();
    assertEquals(AddDoctor2ConsultationActivity.class.getName(), add.intent.getComponent().getClassName());
    assertEquals(1009, add.requestCode);

    AddDoctor2ConsultationActivity picker = Robolectric.buildActivity(AddDoctor2ConsultationActivity.class, add.intent).setup().get();
    DoctorInfoBean zhang = new DoctorInfoBean();
    zhang.id = "12";
    zhang.name = "Zhang Min";
    zhang.hospital = zhang.new BaseInfo();
    zhang.hospital.id = "1";
    // What a doctor row posts when it is ticked.
    EventBus.getDefault().post(new DoctorSelection(true, 3, zhang));
    picker.findViewById(R.id.add_doctor_to_consultation_tv_confirm).performClick();
    TestSupport.settle(1500);
    assertTrue(picker.isFinishing());
    assertTrue(server.consultation("1001"), server.consultation("1001").contains("12_1"));

    shadowOf(more).receiveResult(add.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    TestSupport.settle(500);
    assertEquals(3, doctors.getDoctors().size());
    assertEquals("Zhang Min", doctors.getDoctors().get(2).name);

    // The minus tile turns on delete mode; the added doctor's row asks and removes him.
    tile(list, Integer.MAX_VALUE).performClick();
    // On a phone "Done" stays above the grid, and the removable doctor carries a visible mark.
    TestSupport.phoneLayout(more);
    View done = more.findViewById(R.id.more_consultation_info_tv_finish);
    assertTrue(TestSupport.onScreen(done) && list.getTop() >= done.getBottom());
    ImageView mark = (ImageView) tile(list, doctors.getDoctors().get(2)).findViewById(R.id.doctor_group_item_iv_delete);
    assertTrue(mark.isShown() && mark.getDrawable() != null);
    tile(list, doctors.getDoctors().get(2)).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_remove_doctor_confirm).performClick();
    TestSupport.settle(1500);
    assertFalse(server.consultation("1001"), server.consultation("1001").contains("12_1"));
    assertEquals(2, doctors.getDoctors().size());
  }
}
