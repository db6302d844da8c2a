/*
 * Tests older screens after signing in. The first test builds the legacy list, consultation
 * detail, me and password activities one after another. It only checks that none is finishing
 * after setup, and settles between them so their background work runs. The second test reads the
 * first data row of the legacy pull-to-refresh list.
 */
package com.ralvilin.doctor.activity.main.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationInfoActivity;
import com.ralvilin.doctor.activity.login.view.SettingPasswordActivity;
import com.ralvilin.doctor.activity.me.MeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The legacy list, consultation detail, me and password screens run when started, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MlMainActivityTest {

  @Test
  public void legacyScreensRun() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    assertFalse(Robolectric.buildActivity(MlMainActivity.class).setup().get().isFinishing());
    TestSupport.settle(1500);
    Bundle data = new Bundle();
    // The detail screen reads the consultation id from the "data" bundle.
    data.putString("id", "1001");
    Intent detail = new Intent(RuntimeEnvironment.getApplication(), ConsultationInfoActivity.class).putExtra("data", data);
    assertFalse(Robolectric.buildActivity(ConsultationInfoActivity.class, detail).setup().get().isFinishing());
    TestSupport.settle(1500);
    assertFalse(Robolectric.buildActivity(MeActivity.class).setup().get().isFinishing());
    // The password screen is built without extras, so its setup must cope with an empty intent.
    assertFalse(Robolectric.buildActivity(SettingPasswordActivity.class).setup().get().isFinishing());
    TestSupport.settle(500);
  }

  /** The legacy list shows the server's consultations, not the loading skeleton. */
  @Test
  public void legacyListShowsTheServersConsultations() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    MlMainActivity activity = Robolectric.buildActivity(MlMainActivity.class).setup().get();
    TestSupport.settle(2500);

    // getRefreshableView returns the inner ListView; adapter positions count its headers, so the
    // first data row is at getHeaderViewsCount().
    ListView list = ((PullToRefreshListView) activity.findViewById(R.id.prsListView)).getRefreshableView();
    View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    // txtLine1 gone and txtTitle visible tell a bound consultation row from the loading
    // placeholder row.
    assertEquals(View.GONE, row.findViewById(R.id.txtLine1).getVisibility());
    assertEquals(View.VISIBLE, row.findViewById(R.id.txtTitle).getVisibility());
    assertEquals("Echocardiogram", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
  }
}
