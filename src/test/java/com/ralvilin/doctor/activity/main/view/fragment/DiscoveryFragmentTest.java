/*
 * Tests the discovery tab in the main activity at phone size: the plugin rows under llItems, the
 * heart-disease education entry and the expert video row. next() drains started intents until one
 * targets the wanted screen. Intents started during setup or by other clicks are therefore
 * skipped, not mistaken for the one checked.
 */
package com.ralvilin.doctor.activity.main.view.fragment;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.discovery.view.LaboratoryUrlActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.utils.http.HttpSession;

import net.bratetra.heart_disease.activity.education.HeartDiseaseGroupListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discovery tab lists the server's laboratory plugins and opens them and the heart-disease education. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryFragmentTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  /**
   * Returns null once the queue is empty without a match; intents with no component never match.
   */
  private static Intent next(MainFragmentActivity main, Class<?> screen) {
    Intent intent;
    do {
      intent = shadowOf(main).getNextStartedActivity();
    } while (intent != null && (intent.getComponent() == null || !screen.getName().equals(intent.getComponent().getClassName())));
    return intent;
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void pluginsAndHeartDiseaseEducationOpenFromTheTab() throws Exception {
    MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
    TestSupport.settle(3000);

    LinearLayout plugins = (LinearLayout) main.findViewById(R.id.llItems);
    // The server's answer yields exactly two plugin rows.
    assertEquals(2, plugins.getChildCount());
    assertEquals("ECG reading", ((TextView) plugins.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
    plugins.getChildAt(0).performClick();
    Intent lab = next(main, LaboratoryUrlActivity.class);
    // The lab intent carries the plugin's id and a URL that ends in that plugin's page path.
    assertEquals("lab-ecg", lab.getBundleExtra("data").getString("id"));
    assertTrue(lab.getBundleExtra("data").getString("url").endsWith("/pages/lab/lab-ecg.html"));

    View education = main.findViewById(R.id.rlHeartDiseaseEducation);
    assertEquals(View.VISIBLE, education.getVisibility());
    education.performClick();
    Intent groups = next(main, HeartDiseaseGroupListActivity.class);
    assertEquals("Li Wei", groups.getStringExtra("doctorName"));
    // The session id handed to the education screen must appear in HttpSession.cookie as a value,
    // between "=" and ";".
    assertTrue(HttpSession.cookie.contains("=" + groups.getStringExtra("sessionId") + ";"));

    // The seed's video messages: their count shows in the expert videos row, and the red point box
    // (the newest video's picture under a red dot, shown when there is no count) stays hidden with its picture.
    ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2, false);
    TestSupport.phoneLayout(main);
    View row = main.findViewById(R.id.rlDoctorPlay);
    assertTrue(TestSupport.onScreen(row.findViewById(R.id.txtNumberPoint)));
    // isShown is false if the view or any ancestor is not visible, so the hidden red point box
    // hides its picture too.
    assertFalse(row.findViewById(R.id.rlRedPoint).findViewById(R.id.imgPicture).isShown());
  }
}
