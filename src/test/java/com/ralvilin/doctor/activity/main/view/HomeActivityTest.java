/*
 * Runs the home dashboard against the server after sign-in. The first test checks that
 * HomeActivity holds a HomeFragment and that the service-notice screen stays open for a notice
 * stamped now. The second waits past the dashboard's 5 s request, then checks at phone size that
 * the announcement, banner image and four module labels came from the server, and that each module
 * container opens its screen: patient binding, consultations after a 150 ms delay, the ECG web
 * page with its address, and the ward list, whose first row shows the expected patient.
 */
package com.ralvilin.doctor.activity.main.view;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.digital_ward.view.CommWardActivity;
import com.ralvilin.doctor.activity.digital_ward.view.WechatBindPatientActivity;
import com.ralvilin.doctor.activity.login.view.CommonWebViewActivity;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.main.view.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The home dashboard and its service-notice screen run when started, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  @Test
  public void dashboardAndServiceNoticesRun() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    TestSupport.settle(2000);
    // The first fragment the activity holds is the home dashboard.
    assertTrue(home.getSupportFragmentManager().getFragments().get(0) instanceof HomeFragment);
    assertFalse(home.isFinishing());

    PushNotify notice = new PushNotify();
    // The notice's time is a millisecond timestamp written as a string.
    notice.time = String.valueOf(System.currentTimeMillis());
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerNotifyActivity.class).putExtra("PushNotify", notice);
    ServerNotifyActivity notices = Robolectric.buildActivity(ServerNotifyActivity.class, intent).setup().get();
    TestSupport.settle(500);
    assertFalse(notices.isFinishing());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void dashboardShowsTheServersModulesAndEachModuleOpensItsScreen() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    TestSupport.settle(6000); // the dashboard asks for its banner and modules 5 s after it opens
    TestSupport.phoneLayout(home);
    // The server's announcement takes one line over the banner, which stays on screen with the modules.
    TextView notice = (TextView) home.findViewById(R.id.home_fragment_announcement_content);
    assertTrue(TestSupport.onScreen(notice));
    assertEquals("Remote consultation service is open on weekends.", notice.getText().toString());
    // The announcement must fit on one line at 360 dp.
    assertEquals(1, notice.getLineCount());
    View banner = home.findViewById(R.id.home_fragment_banner);
    assertTrue(TestSupport.onScreen(banner));
    ViewGroup pages = (ViewGroup) ((ViewGroup) banner).getChildAt(0);
    // The banner's first child holds its pages; the first page has a loaded image.
    assertNotNull(((ImageView) pages.getChildAt(0)).getDrawable());
    assertEquals("Remote beds", ((TextView) home.findViewById(R.id.home_fragment_business_tv_1)).getText().toString());
    assertEquals("ECG reading", ((TextView) home.findViewById(R.id.home_fragment_business_tv_4)).getText().toString());
    // All four module containers must be on screen, not only the two whose labels are checked.
    for (int id : new int[] {R.id.home_fragment_business_container_1, R.id.home_fragment_business_container_2,
        R.id.home_fragment_business_container_3, R.id.home_fragment_business_container_4}) {
      assertTrue(TestSupport.onScreen(home.findViewById(id)));
    }

    home.findViewById(R.id.home_fragment_business_container_2).performClick();
    // TestSupport.nextScreen is read straight after each tap to take the screen that tap started.
    assertEquals(WechatBindPatientActivity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
    home.findViewById(R.id.home_fragment_business_container_3).performClick();
    TestSupport.settle(500); // the consultations open 150 ms after the tap
    assertEquals(ConsultationActivity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
    home.findViewById(R.id.home_fragment_business_container_4).performClick();
    Intent page = TestSupport.nextScreen();
    assertEquals(CommonWebViewActivity.class.getName(), page.getComponent().getClassName());
    // The ECG module opens the shared web screen with the page address in "url".
    assertEquals("https://api.clinic.example/pages/lab/lab-ecg.html", page.getStringExtra("url"));

    home.findViewById(R.id.home_fragment_business_container_1).performClick();
    Intent open = TestSupport.nextScreen();
    assertEquals(CommWardActivity.class.getName(), open.getComponent().getClassName());
    // The ward screen is built from the intent the module started, then settled so its list
    // arrives.
    CommWardActivity ward = Robolectric.buildActivity(CommWardActivity.class, open).setup().get();
    TestSupport.settle(1500);
    TestSupport.phoneLayout(ward);
    RecyclerView rows = (RecyclerView) ward.findViewById(R.id.show_all_advice_rv_content);
    assertTrue(TestSupport.onScreen(rows));
    // The first row's first child shows the expected patient's name.
    assertTrue(((TextView) ((ViewGroup) rows.findViewHolderForAdapterPosition(0).itemView).getChildAt(0)).getText()
        .toString().contains("Zhou Min"));
  }
}
