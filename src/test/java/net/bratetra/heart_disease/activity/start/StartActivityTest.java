/*
 * Follows the module's start path on an empty account. The start screen leads to login, the typed
 * phone and password lead to home, and home lists one pending follow-up. Tapping that row starts
 * the follow-up screen with a patient extra, and the Set tab hides the follow-up tab. Each screen
 * is built from the intent the screen before started, so the steps must run in this order.
 */
package net.bratetra.heart_disease.activity.start;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;

import net.bratetra.heart_disease.activity.home.HomeActivity;
import net.bratetra.heart_disease.activity.login.LoginActivity;
import net.bratetra.heart_disease.activity.patient.UndisposedFollowupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The heart-disease module's own start: no saved account opens its login, which signs in to its home. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

  @Before
  public void freshStart() {
    TestSupport.freshStart();
    // The module's user_info preferences are cleared besides TestSupport's own reset, so
    // StartActivity finds no saved account. commit() writes before it returns, so the cleared
    // state is in place before the test starts.
    RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().clear().commit();
  }

  @Test
  public void loginLeadsHomeToThePendingFollowUps() throws Exception {
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    // The login intent is read only after this settle, so a start screen that moves on after a
    // delay is still caught.
    TestSupport.settle(1500);
    Intent login = shadowOf(start).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    ((EditText) activity.findViewById(R.id.phoneEdit)).setText("13800000001");
    ((EditText) activity.findViewById(R.id.numberEdit)).setText("123456");
    activity.findViewById(R.id.button_Login).performClick();
    TestSupport.settle(2000);
    Intent home = shadowOf(activity).getNextStartedActivity();
    assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    // The name stored under user_info shows that the login refilled the preferences cleared in the
    // @Before.
    assertEquals("Li Wei", RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE)
        .getString("name", ""));

    HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    TestSupport.settle(2000);
    RecyclerView pending = (RecyclerView) homeActivity.findViewById(R.id.recyclerView);
    // The freshly started data holds exactly one pending follow-up, and its first row names its
    // patient.
    assertEquals(1, pending.getAdapter().getItemCount());
    RecyclerView.ViewHolder row = pending.findViewHolderForAdapterPosition(0);
    assertEquals("Huang Qiang", ((TextView) row.itemView.findViewById(R.id.text_feedbackOvertime_patientName)).getText().toString());
    row.itemView.performClick();
    Intent followUp = shadowOf(homeActivity).getNextStartedActivity();
    assertEquals(UndisposedFollowupActivity.class.getName(), followUp.getComponent().getClassName());
    // The follow-up screen receives the row's patient as a Serializable extra; null here would
    // mean the row started it without one.
    assertNotNull(followUp.getSerializableExtra("patient"));

    homeActivity.findViewById(R.id.layout_home_set).performClick();
    TestSupport.settle(300);
    // Switching to Set must hide followUpFragment, not leave both tabs visible.
    assertTrue(homeActivity.getSupportFragmentManager().findFragmentByTag("setFragment").isVisible());
    assertFalse(homeActivity.getSupportFragmentManager().findFragmentByTag("followUpFragment").isVisible());
  }
}
