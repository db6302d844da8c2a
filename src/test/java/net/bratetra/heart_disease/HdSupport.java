package net.bratetra.heart_disease;

import android.content.Intent;
import android.widget.EditText;

import com.ralvilin.doctor.TestSupport;

import net.bratetra.heart_disease.activity.login.LoginActivity;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** What the heart-disease module's tests share: its own sign-in, by taps on its login screen. */
public final class HdSupport {

  private HdSupport() {
  }

  /**
   * Signs in as the seed's module user (13800000001 / 123456) and gives the home screen the login starts. Call it
   * after TestSupport.freshStart() or signIn(), which clear the "user_info" preferences this login fills.
   */
  public static Intent signIn() throws Exception {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((EditText) login.findViewById(R.id.phoneEdit)).setText("13800000001");
    ((EditText) login.findViewById(R.id.numberEdit)).setText("123456");
    login.findViewById(R.id.button_Login).performClick();
    TestSupport.settle(2000);
    return shadowOf(login).getNextStartedActivity();
  }
}
