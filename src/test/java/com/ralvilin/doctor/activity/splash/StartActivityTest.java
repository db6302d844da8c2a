/*
 * Covers the splash screen's routing from a cleared state. A first run shows three welcome pages
 * and marks them seen, and the last page opens login. A known user with a date under a year old
 * goes to the main screen as an auto-login with a newer stored date. No session, or an old one,
 * leads to login, and the old session's username and date are removed. prefs() gives every test
 * the session preferences the app itself uses.
 */
package com.ralvilin.doctor.activity.splash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.login.view.LoginActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen routes by the stored session. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

  @Before
  public void freshStart() {
    TestSupport.freshStart();
  }

  private static SharedPreferences prefs() {
    return SessionManager.getSharedPrefs(RuntimeEnvironment.getApplication());
  }

  @Test
  public void firstRunShowsWelcomePagesAndTheLastPageOpensLogin() {
    StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
    // Runs the posted main-thread work so that any routing has had its chance before the test
    // asserts that no screen was started.
    shadowOf(Looper.getMainLooper()).idle();

    ViewPager pager = (ViewPager) activity.findViewById(R.id.start_common_vp);
    assertEquals(3, pager.getAdapter().getCount());
    assertFalse(prefs().getBoolean("show_welcome_page", true));
    assertNull(TestSupport.nextScreen());

    // instantiateItem builds the third page (index 2) directly, so its click listener can be tried
    // without swiping.
    View lastPage = (View) pager.getAdapter().instantiateItem(pager, 2);
    lastPage.performClick();
    assertEquals(LoginActivity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void noSessionAfterTheFirstRunOpensLogin() {
    // With the welcome flag already false and no username stored, the screen skips the pages and
    // goes straight to login.
    prefs().edit().putBoolean("show_welcome_page", false).commit();
    Robolectric.buildActivity(StartActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(LoginActivity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
  }

  @Test
  public void sessionUnderAYearOpensMainAndRefreshesTheDate() {
    // A date 300 days back is under a year old, so the session still counts. The 300L keeps the
    // product in long arithmetic: 300*24*3600*1000 is 25,920,000,000, which would overflow an int.
    String recent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .format(new Date(System.currentTimeMillis() - 300L * 24 * 3600 * 1000));
    prefs().edit().putString("username", "13800000001").putString("date", recent).commit();

    Robolectric.buildActivity(StartActivity.class).setup();
    // Advances the paused main looper's clock by five seconds so that delayed routing posts run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

    Intent main = TestSupport.nextScreen();
    assertEquals(MainFragmentActivity.class.getName(), main.getComponent().getClassName());
    assertTrue(main.getBundleExtra("data").getBoolean("isAutoLogin"));
    // A positive comparison with zero delay means the stored date is now later than the
    // 300-day-old one written before start.
    assertTrue(Utils2.compareTimeWithDelay(prefs().getString("date", ""), recent, 0) > 0);
  }

  @Test
  public void sessionOverAYearIsDroppedAndLoginOpens() {
    // 2000-01-01 is far more than a year old, so the session must be dropped even though a
    // username is present.
    prefs().edit().putBoolean("show_welcome_page", false).putString("username", "13800000001")
        .putString("date", "2000-01-01 00:00:00").commit();
    Robolectric.buildActivity(StartActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

    assertEquals(LoginActivity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
    assertFalse(prefs().contains("username"));
    assertFalse(prefs().contains("date"));
  }
}
