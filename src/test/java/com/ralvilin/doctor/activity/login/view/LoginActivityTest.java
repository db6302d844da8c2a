/*
 * Drives the login screen against the StubServer that TestSupport.freshStart hands back, covering
 * password and SMS-code sign-in, a rejected code, the empty-phone check, the agreement link, and
 * how each app tag's layout swaps between modes. Each test builds a fresh LoginActivity after the
 * @Before reset, acts on its views, then runs pending work with TestSupport.settle or the main
 * looper before it reads the started intent, the session preferences, HttpSession.cookie or the
 * latest toast. awaitNextScreen only peeks at the application's started-activity queue, so the
 * later next() call still finds the intent there and takes it off.
 */
package com.ralvilin.doctor.activity.login.view;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.NoTitlebarUrlActivity;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpSession;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in with a password or an SMS code, and the agreement link. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

  /**
   * Kept from the reset so the SMS test can ask which code the server issued for a phone.
   */
  private StubServer server;

  @Before
  public void freshStart() {
    server = TestSupport.freshStart();
    // Granted on the application's shadow before any test builds an activity, so every test starts
    // with phone-state and storage permissions already held.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  private static SharedPreferences prefs() {
    // Reads the same preferences the app writes through SessionManager, so the assertions see what
    // sign-in stored.
    return SessionManager.getSharedPrefs(RuntimeEnvironment.getApplication());
  }

  private static Intent next() {
    // Takes the next started activity off the application's queue, or returns null when nothing
    // was started, which the wrong-code test relies on.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** Runs the login's requests and its timed logo and advert steps until it starts a screen, for up to 20 s. */
  private static void awaitNextScreen() throws InterruptedException {
    // Each round waits 100 ms, so 200 rounds give the 20 s ceiling; peeking leaves the intent
    // queued for next(). If nothing starts in time the loop simply ends and the caller's next()
    // returns null.
    for (int i = 0; i < 200 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
      TestSupport.settle(100);
    }
  }

  /**
   * Sets the text straight on the view with that id; the cast requires the view to be an EditText.
   */
  private static void type(LoginActivity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  @Test
  public void passwordLoginShowsTheOrganizationLogoThenOpensMain() throws Exception {
    // setup() takes the activity through create, start, resume and visible, so its views are
    // attached before any click.
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    login.findViewById(R.id.login_tv_switch_pwd).performClick();
    // One second of looper time lets the delayed work posted by the switch run before the mode is
    // checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(login.isPwdMode());

    type(login, R.id.login_pwd_edtTxt_phone, "13800000001");
    type(login, R.id.login_pwd_edtTxt_pwd, "123456");
    Button button = (Button) login.findViewById(R.id.login_btn_pwd_login);
    // Checked once both fields hold text, so the click below is not dropped by a disabled button.
    assertTrue(button.isEnabled());
    button.performClick();
    awaitNextScreen();

    Intent main = next();
    assertEquals(MainFragmentActivity.class.getName(), main.getComponent().getClassName());
    assertNotNull(main.getBundleExtra("data"));
    // A successful password login stores this account's userId, the typed phone as record_username
    // and the organization number, and leaves a SESSION cookie in HttpSession.
    assertEquals("11_1", prefs().getString("userId", ""));
    assertEquals("13800000001", prefs().getString("record_username", ""));
    assertEquals("XinHeYiLiao", prefs().getString("organization_num", ""));
    assertTrue(HttpSession.cookie.contains("SESSION="));
    // A second tap that comes while the screen is closing finds the presenter still there.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action_login_view_finish"));
    // Idling delivers the broadcast, and the receiver finishes the activity before the second tap.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(login.isFinishing());
    button.performClick();
    // The wait gives any request this tap starts time to run out, so an error it raises shows up
    // inside this test.
    TestSupport.settle(1500);
  }

  @Test
  public void smsCodeLoginCountsDownAndOpensMain() throws Exception {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    type(login, R.id.edtUserName, "13800000002");
    Button getCode = (Button) login.findViewById(R.id.login_code_btn_get_auth_code);
    getCode.performClick();
    String code = null;
    // Polls up to 100 times at 20 ms, about 2 s, because the code request runs off the main thread
    // and the server holds the code only after it arrives.
    for (int i = 0; i < 100 && code == null; i++) {
      Thread.sleep(20);
      code = server.issuedCode("13800000002");
    }
    assertNotNull(code);
    // The answer reaches the screen, then the countdown's first tick comes a second later.
    for (int i = 0; i < 20; i++) {
      // Alternating idle and real sleep lets callbacks posted from the request's thread reach the
      // main looper and run.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
    // After the first tick the button reads the resend text for 59 seconds and stops accepting
    // clicks.
    assertEquals(login.getString(R.string.btn_number_second_resend, 59), getCode.getText().toString());
    assertFalse(getCode.isClickable());

    type(login, R.id.login_code_edtTxt_code, code);
    login.findViewById(R.id.login_btn_code_login).performClick();
    awaitNextScreen();

    assertEquals(MainFragmentActivity.class.getName(), next().getComponent().getClassName());
    // The second phone's account stores its own userId and sets isCircle, unlike the first
    // phone's.
    assertEquals("12_1", prefs().getString("userId", ""));
    assertTrue(prefs().getBoolean("isCircle", false));
  }

  @Test
  public void wrongCodeShowsTheServersMessageAndStaysOnLogin() throws Exception {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    type(login, R.id.edtUserName, "13800000001");
    type(login, R.id.login_code_edtTxt_code, "0000");
    login.findViewById(R.id.login_btn_code_login).performClick();
    TestSupport.settle(1500);

    // The toast repeats the server's message text as it came, and no screen is started.
    assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
    assertNull(next());
    assertFalse(login.isFinishing());
  }

  @Test
  public void codeRequestWithoutAPhoneShowsTheEmptyPhoneError() {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    // The empty-phone error is checked straight after the click with no settle, so it is set while
    // the click is handled.
    type(login, R.id.edtUserName, "");
    login.findViewById(R.id.login_code_btn_get_auth_code).performClick();

    TextView error = (TextView) login.findViewById(R.id.ml_phone_login_tv_phone_error);
    assertEquals(login.getString(R.string.txt_phone_empty), error.getText().toString());
    assertTrue(error.isShown());
  }

  @Test
  public void agreementLinkOpensTheAgreementPage() {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    login.findViewById(R.id.login_tv_protocol).performClick();

    Intent page = next();
    assertEquals(NoTitlebarUrlActivity.class.getName(), page.getComponent().getClassName());
    // The page address travels in the "url" extra, query string included.
    assertEquals("http://app.example/prod/resources/SI/protocol.html?v=1", page.getStringExtra("url"));
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void eachLoginLayoutShowsOneModeAtATimeAndTheSwitchSwapsThem() {
    // The app tag picks the layout (App.onCreate sets it for each test's application).
    for (String tag : new String[] {"ydyc", "ucom", "xxy"}) {
      // Set before the activity is built so it inflates that tag's layout.
      SessionManager.setAppTag(tag);
      LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
      // Lays the activity out at the configured phone size before the onScreen checks.
      TestSupport.phoneLayout(login);
      EditText phone = (EditText) login.findViewById(R.id.edtUserName);
      EditText pwd = (EditText) login.findViewById(R.id.login_pwd_edtTxt_pwd);
      // The tag is the assertion message, so a failure names the layout; code mode starts with the
      // phone and code fields showing and the password fields hidden.
      assertTrue(tag, TestSupport.onScreen(phone) && TestSupport.onScreen(login.findViewById(R.id.login_code_edtTxt_code)));
      assertFalse(tag, pwd.isShown() || login.findViewById(R.id.login_btn_pwd_login).isShown());
      assertEquals("Phone number", phone.getHint().toString());

      login.findViewById(R.id.login_tv_switch_pwd).performClick();
      // The switch's delayed work must run, and the views must be laid out again, before the
      // swapped visibility is checked.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      TestSupport.phoneLayout(login);
      assertTrue(tag, TestSupport.onScreen(pwd) && TestSupport.onScreen(login.findViewById(R.id.login_btn_pwd_login)));
      assertFalse(tag, phone.isShown() || login.findViewById(R.id.login_code_btn_get_auth_code).isShown());
      assertEquals("Password", pwd.getHint().toString());
    }
  }
}
