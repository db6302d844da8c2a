/*
 * Signs in on a fresh start, switches the home screen to its Set tab and taps the account row,
 * then the feedback row. After each tap it reads the next started intent, so each check sees only
 * the screen its own row opened.
 */
package net.bratetra.heart_disease.activity.home;

import com.ralvilin.doctor.TestSupport;

import net.bratetra.heart_disease.HdSupport;
import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.set.account.SetAccountActivity;
import net.bratetra.heart_disease.activity.set.feedback.AdviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's Set tab opens the account settings and the feedback screen. */
@RunWith(RobolectricTestRunner.class)
public class SetFragmentTest {

  @Test
  public void theSetRowsOpenTheirScreens() throws Exception {
    TestSupport.freshStart();
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HdSupport.signIn()).setup().visible().get();
    // The Set tab's rows are found through the activity, so the settle after the tab tap comes
    // before they are looked up.
    home.findViewById(R.id.layout_home_set).performClick();
    TestSupport.settle(300);
    home.findViewById(R.id.layout_setAccount).performClick();
    assertEquals(SetAccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    home.findViewById(R.id.layout_set_feedBack).performClick();
    assertEquals(AdviceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }
}
