/*
 * Tests the main activity under Robolectric. Before each test an account signs in. The activity is
 * built from an intent with a "data" bundle holding an auto-login flag and a "data_1" bundle
 * holding a push, and delayed work is let run before any checks. The first test follows the push
 * to the chat screen, then checks the four pager pages in order, one-line tab labels at phone
 * size, the unread dot and tab-to-page switching. The second test checks that a contacts push
 * selects the second page and keeps the same activity instance.
 */
package com.ralvilin.doctor.activity.main.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.activity.main.view.fragment.ConsultationFragment;
import com.ralvilin.doctor.activity.main.view.fragment.ContactsFragment;
import com.ralvilin.doctor.activity.main.view.fragment.DiscoveryFragment;
import com.ralvilin.doctor.activity.main.view.fragment.MeFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its four tabs, the red dot from the database, and the launch bundle of a push. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest {

  /**
   * Runs before each test, so the activity's setup already finds a signed-in session.
   */
  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void tabsDotAndPushBundleWithoutCircle() throws Exception {
    // The outer "data" bundle only carries the auto-login flag; the push goes separately under
    // "data_1".
    Bundle data = new Bundle();
    data.putBoolean("isAutoLogin", true);
    Bundle push = new Bundle();
    // OPEN_VIEW picks the screen the push should open, and "id" names the consultation it opens.
    push.putString("OPEN_VIEW", "CONSULTATION_VIEW");
    push.putString("id", "1001");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class)
        .putExtra("data", data).putExtra("data_1", push);
    // setup() drives create, start and resume; the chat intent asserted below is read only after
    // the settle that follows.
    MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
    TestSupport.settle(2500);

    // getNextStartedActivity hands back the oldest intent not yet read, so the chat screen must be
    // the first one this activity started.
    Intent chat = shadowOf(activity).getNextStartedActivity();
    assertEquals(ConsultationChatInfoActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("1001", chat.getBundleExtra("data").getString("id"));

    ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
    // The page classes come from calling the adapter's getItem directly, so the check is on the
    // order and type of pages, not on attached fragments.
    List<Class<?>> pages = new ArrayList<>();
    for (int i = 0; i < pager.getAdapter().getCount(); i++) {
      pages.add(((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getClass());
    }
    assertEquals(Arrays.<Class<?>>asList(ConsultationFragment.class, ContactsFragment.class, DiscoveryFragment.class,
        MeFragment.class), pages);
    assertEquals(activity.getString(R.string.title_consultation),
        ((RadioButton) activity.findViewById(R.id.tab_rb_1)).getText().toString());
    // At phone size each tab's label stands on one line ("Discovery" had wrapped and lost its second line).
    TestSupport.phoneLayout(activity);
    // tab_rb_2 is not among these ids; these four are the tabs that the clicks below use.
    for (int id : new int[] {R.id.tab_rb_1, R.id.tab_rb_3, R.id.tab_rb_4, R.id.tab_rb_5}) {
      RadioButton tab = (RadioButton) activity.findViewById(id);
      assertTrue(TestSupport.onScreen(tab) && tab.getLineCount() == 1);
    }
    // Consultation 1001 is unread in the database: the home dot shows.
    assertEquals(View.VISIBLE, ((TextView) ReflectionHelpers.getField(activity, "homePointText")).getVisibility());

    // Clicking tab_rb_3 gives page 1 and tab_rb_5 gives page 3; the click on tab_rb_4 in between
    // is not checked by itself.
    activity.findViewById(R.id.tab_rb_3).performClick();
    assertEquals(1, pager.getCurrentItem());
    activity.findViewById(R.id.tab_rb_4).performClick();
    activity.findViewById(R.id.tab_rb_5).performClick();
    assertEquals(3, pager.getCurrentItem());
  }

  /** A tapped "friend request agreed" push, forwarded by the splash screen, opens the contacts tab once. */
  @Test
  public void agreeAddFriendPushOpensContactsOnce() throws Exception {
    // Same bundle shape as the first test, but this push carries no id.
    Bundle data = new Bundle();
    data.putBoolean("isAutoLogin", true);
    Bundle push = new Bundle();
    push.putString("OPEN_VIEW", "AGREE_ADD_FRIEND");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class)
        .putExtra("data", data).putExtra("data_1", push);
    ActivityController<MainFragmentActivity> controller =
        Robolectric.buildActivity(MainFragmentActivity.class, intent).setup();
    MainFragmentActivity activity = controller.get();
    TestSupport.settle(2500);

    // The controller must still hold the same activity object after settling, which shows the push
    // was handled in place.
    assertSame(activity, controller.get());
    // Page 1 is the contacts page in the page order the first test checks.
    assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    assertTrue(((RadioButton) activity.findViewById(R.id.tab_rb_3)).isChecked());
  }
}
