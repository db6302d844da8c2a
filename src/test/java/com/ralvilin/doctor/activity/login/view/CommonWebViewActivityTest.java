/*
 * Robolectric tests of CommonWebViewActivity, the verification page, and the app's checkStatus
 * handling. freshStart supplies the StubServer and permissions and creates CookieSyncManager, so
 * the page can be built. Each test calls the page's "HttpAction" JavaScript object directly, as
 * the page's script would, after getting it from the WebView shadow. Shared preferences carry the
 * state that the tests compare: checkStatus moves from NOT_CHECK to CHECKING on submit and stays
 * NOT_CHECK on skip, and userId is removed on logout. One flow needs the steps in order: a code
 * login, then the page load, then a form post, then submit.
 */
package com.ralvilin.doctor.activity.login.view;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.main.view.MainFragmentActivity;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;
import com.ralvilin.doctor.utils.http.HttpSession;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The verification page a NOT_CHECK doctor lands on, driven through its JS bridge HttpAction. */
@RunWith(RobolectricTestRunner.class)
public class CommonWebViewActivityTest {

  /**
   * Holds the server from freshStart; the first test reads the SMS code it issued.
   */
  private StubServer server;

  @Before
  public void freshStart() {
    server = TestSupport.freshStart();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // On a device, building the page's WebView allows CookieSyncManager.getInstance(); Robolectric's WebView doesn't.
    CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
  }

  /**
   * The preferences where checkStatus and userId are checked.
   */
  private static SharedPreferences prefs() {
    return SessionManager.getSharedPrefs(RuntimeEnvironment.getApplication());
  }

  /**
   * Reads the starts recorded on the application rather than on one activity, so a start made by
   * any activity is seen.
   */
  private static Intent next() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** The page's JS object, as the page's script reaches it. */
  private static CommonWebViewActivity bridge(CommonWebViewActivity page) {
    WebView web = (WebView) page.findViewById(R.id.registe_webview);
    return (CommonWebViewActivity) shadowOf(web).getJavascriptInterface("HttpAction");
  }

  @Test
  public void unverifiedDoctorGetsTheUserPageAndSubmitOpensMainAsChecking() throws Exception {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((EditText) login.findViewById(R.id.edtUserName)).setText("13800000003");
    // Requests a code for the unverified account; issuedCode then reads back that same code from
    // the server.
    login.findViewById(R.id.login_code_btn_get_auth_code).performClick();
    TestSupport.settle(1000);
    ((EditText) login.findViewById(R.id.login_code_edtTxt_code)).setText(server.issuedCode("13800000003"));
    login.findViewById(R.id.login_btn_code_login).performClick();
    TestSupport.settle(2000);

    // A NOT_CHECK doctor is routed to the web page instead of the main screen.
    Intent intent = next();
    assertEquals(CommonWebViewActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("NOT_CHECK", prefs().getString("checkStatus", ""));

    CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
    WebView web = (WebView) page.findViewById(R.id.registe_webview);
    assertEquals("https://api.clinic.example/app/user/get-user-page", shadowOf(web).getLastLoadedUrl());
    String cookie = CookieManager.getInstance().getCookie("https://api.clinic.example/app/user/get-user-page");
    // The part of HttpSession.cookie before the first ";" is its name=value pair, and the
    // WebView's cookie store for the page must hold it.
    assertTrue(cookie.contains(HttpSession.cookie.split(";")[0]));

    // The page's form as the WebView posts it: name, title and the licence photo; the answer calls submit(true).
    RequestBody form = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("name", "Wang Fang")
        .addFormDataPart("title", "Attending").addFormDataPart("licence", "licence.png",
            RequestBody.create(MediaType.parse("image/png"), new byte[] {(byte) 0x89, 'P', 'N', 'G'})).build();
    // The form is posted with the WebView's cookie. The answer must contain the script call, which
    // the next line then makes itself.
    assertTrue(TestSupport.pageClient().newCall(new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).header("Cookie", cookie)
        .post(form).build()).execute().body().string().contains("HttpAction.submit(true)"));
    bridge(page).submit(true);
    Intent main = next();
    assertEquals(MainFragmentActivity.class.getName(), main.getComponent().getClassName());
    // The main screen is opened with the flag asking for the welcome page.
    assertTrue(main.getBundleExtra("data").getBoolean("show_ucom_welcome_page"));
    assertEquals("CHECKING", prefs().getString("checkStatus", ""));
    assertTrue(page.isFinishing());
    // The pass-check poll sees what the server holds.
    assertEquals("CHECKING", HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "post",
        "https://api.clinic.example/app/user/get-info", new HashMap<String, String>(), null).getJSONObject("data").getString("checkStatus"));
  }

  /**
   * Built with no intent and no sign-in; after skip, checkStatus must read NOT_CHECK and the
   * session must count as logged in.
   */
  @Test
  public void skipKeepsNotCheckAndOpensMain() {
    CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class).setup().get();
    bridge(page).skip();

    assertEquals(MainFragmentActivity.class.getName(), next().getComponent().getClassName());
    assertEquals("NOT_CHECK", prefs().getString("checkStatus", ""));
    assertTrue(SessionManager.loggedIn);
  }

  @Test
  public void logoutFromThePageSignsACircleDoctorOutThroughTheMainScreen() throws Exception {
    // Signs in as the circle doctor and opens the main screen with an empty "data" bundle.
    // Clearing the started-activities queue afterwards leaves only the login start for next() to
    // read.
    TestSupport.signIn("13800000002", "123456");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class);
    intent.putExtra("data", new Bundle());
    MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
    TestSupport.settle(1000);
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

    CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class).setup().get();
    bridge(page).logout();
    TestSupport.settle(500);

    // Logout from the page must also finish the main screen, which is a separate activity.
    assertTrue(main.isFinishing());
    Intent login = next();
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    // CLEAR_TASK is set on the login intent, and userId is removed from preferences.
    assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    assertFalse(SessionManager.getSharedPrefs(RuntimeEnvironment.getApplication()).contains("userId"));
  }

  @Test
  public void skipHomePageRereadsTheLoginInfoAndOpensMainForADoctorUnderReview() throws Exception {
    // checkStatus is removed first, so the CHECKING value read later can only come from
    // skipHomePage rereading the login info.
    TestSupport.signIn("13800000004", "654321");
    prefs().edit().remove("checkStatus").commit();
    CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class).setup().get();
    bridge(page).skipHomePage();
    TestSupport.settle(1500);

    assertEquals(MainFragmentActivity.class.getName(), next().getComponent().getClassName());
    assertEquals("CHECKING", prefs().getString("checkStatus", ""));
    assertTrue(page.isFinishing());
  }
}
