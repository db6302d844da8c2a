/*
 * Builds the module's home screen from the intent HdSupport.signIn returns and works its tab
 * fragments by the tags followUpFragment and groupListFragment. The first test opens each tab's
 * menu overlay, checks that its rows start the pretreatment and patient-search screens, and checks
 * that a tap on the overlay hides it. The second test recreates the activity and expects exactly
 * one FollowUpFragment in the fragment manager.
 */
package net.bratetra.heart_disease.activity.home;

import android.support.v4.app.Fragment;
import android.view.View;

import com.ralvilin.doctor.TestSupport;

import net.bratetra.heart_disease.HdSupport;
import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.patient.SearchPatientActivity;
import net.bratetra.heart_disease.activity.pretreatment.PretreatmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu button of the follow-up and education tabs shows the menu, whose rows open their screens; a recreated home keeps its tabs. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  @Test
  public void theTabMenusOpenTheirScreens() throws Exception {
    TestSupport.freshStart();
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HdSupport.signIn()).setup().visible().get();
    // Views are looked up inside each fragment's own view, because both tabs hold the ids
    // button_homeMenu and dialog_home and an activity-wide lookup could find the other tab's.
    View followUp = home.getSupportFragmentManager().findFragmentByTag("followUpFragment").getView();
    assertFalse(followUp.findViewById(R.id.dialog_home).isShown());
    followUp.findViewById(R.id.button_homeMenu).performClick();
    assertTrue(followUp.findViewById(R.id.layout_pretreatment).isShown());
    followUp.findViewById(R.id.layout_pretreatment).performClick();
    // getNextStartedActivity takes the intent out of the queue, so the later check on
    // SearchPatientActivity sees only the intent from its own tap.
    assertEquals(PretreatmentActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    followUp.findViewById(R.id.dialog_home).performClick();
    assertFalse(followUp.findViewById(R.id.dialog_home).isShown());

    home.findViewById(R.id.layout_home_education).performClick();
    TestSupport.settle(300);
    // The education fragment is looked up only after the tab tap and a settle, since its view is
    // needed right away.
    View education = home.getSupportFragmentManager().findFragmentByTag("groupListFragment").getView();
    education.findViewById(R.id.button_homeMenu).performClick();
    assertTrue(education.findViewById(R.id.layout_search_patients).isShown());
    education.findViewById(R.id.layout_search_patients).performClick();
    assertEquals(SearchPatientActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aRecreatedHomeKeepsOneFollowUpTab() throws Exception {
    TestSupport.freshStart();
    ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, HdSupport.signIn()).setup();
    // After recreate, the fragment manager restores the fragments it held. A home that also added
    // a new follow-up tab in its setup would count two.
    controller.recreate();
    int followUpTabs = 0;
    for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
      if (fragment instanceof FollowUpFragment) {
        followUpTabs++;
      }
    }
    assertEquals(1, followUpTabs);
  }
}
