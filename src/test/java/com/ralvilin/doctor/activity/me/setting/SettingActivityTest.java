/*
 * Exercises the settings screen against the stub server. One test flips the push toggle and reads
 * the stored setting back over HTTP, then confirms the clear-cache dialog and expects the size
 * label to read 0B. The other opens the set-login-password screen and requests an SMS code. It
 * fails once with a code other than the issued one, succeeds with the issued code, and proves the
 * new password with a direct login call.
 */
package com.ralvilin.doctor.activity.me.setting;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.http.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings read and post the push setting, clear the cache and set a login password by SMS code. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

  private StubServer server;

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    // The returned server is kept so the password test can read which SMS code it issued for the
    // signed-in phone.
    server = TestSupport.freshStart();
    // The flag is static, so it is reset here and no logout left pending by an earlier test leaks
    // into these screens.
    SessionManager.pendingLogout = false;
  }


  @Test
  public void pushSettingIsPostedAndCacheCleared() throws Exception {
    SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
    TestSupport.settle(1500);
    ToggleButton notify = (ToggleButton) setting.findViewById(R.id.tglBtnNotify);
    // The starting state comes from the server's stored setting, so the flip is asserted relative
    // to it rather than to a fixed value.
    boolean before = notify.isChecked();

    notify.performClick();
    TestSupport.settle(1500);
    assertEquals(!before, notify.isChecked());
    // Reads the setting straight from the server, which shows the toggle posted its new value and
    // did not only change the button.
    JSONObject stored = HttpRequester.requestJson(setting, "get", "https://doctor.example/app/user/setting",
        new HashMap<String, String>(), null);
    assertEquals(!before, stored.getJSONObject("data").getJSONObject("setting").getJSONObject("push").getBoolean("newConsultation"));

    setting.findViewById(R.id.txtClear).performClick();
    ShadowActivity.IntentForResult ask = shadowOf(setting).getNextStartedActivityForResult();
    assertEquals(ClearCacheDialogActivity.class.getName(), ask.intent.getComponent().getClassName());
    ClearCacheDialogActivity dialog = Robolectric.buildActivity(ClearCacheDialogActivity.class, ask.intent).setup().get();
    dialog.findViewById(R.id.btnOk).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
    // Robolectric does not deliver a started-for-result activity's result by itself, so the
    // dialog's code and data are handed back to the settings screen by hand.
    shadowOf(setting).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
    TestSupport.settle(500);
    assertEquals("0B", ((TextView) setting.findViewById(R.id.txtCacheSize)).getText().toString());
  }

  @Test
  public void loginPasswordIsSetWithTheSmsCode() throws Exception {
    SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
    TestSupport.settle(500);
    setting.findViewById(R.id.setting_set_login_password).performClick();
    Intent next = shadowOf(setting).getNextStartedActivity();
    assertEquals(SetLoginPasswordActivity.class.getName(), next.getComponent().getClassName());

    SetLoginPasswordActivity screen = Robolectric.buildActivity(SetLoginPasswordActivity.class, next).setup().get();
    screen.findViewById(R.id.btnGetCode).performClick();
    TestSupport.settle(1000);
    String code = server.issuedCode("13800000001");
    ((EditText) screen.findViewById(R.id.edtCode)).setText("000000".equals(code) ? "111111" : "000000");
    ((EditText) screen.findViewById(R.id.edtPass)).setText("abcdef");
    // This first attempt uses a code that differs from the issued one: "111111" when the issued
    // code is "000000", otherwise "000000". The screen must therefore stay open.
    screen.findViewById(R.id.btnSetting).performClick();
    TestSupport.settle(1000);
    assertFalse(screen.isFinishing());

    ((EditText) screen.findViewById(R.id.edtCode)).setText(code);
    screen.findViewById(R.id.btnSetting).performClick();
    TestSupport.settle(1000);
    // Finishing happens only after the issued code is entered, and the local has_password flag is
    // set by the same successful round-trip.
    assertTrue(screen.isFinishing());
    assertTrue(SessionManager.getSharedPrefs(screen).getBoolean("has_password", false));

    Map<String, String> login = new HashMap<>();
    login.put("phone", "13800000001");
    login.put("password", "abcdef");
    login.put("uuid", "test-device");
    login.put("deviceId", "test-device");
    // A code of 0 from the login endpoint shows the new password was stored on the server, not
    // only flagged in local prefs.
    assertEquals(0, HttpRequester.requestJson(RuntimeEnvironment.getApplication(), "post",
        "https://api.clinic.example/app/safe-login", login, null).getInt("code"));
  }
}
