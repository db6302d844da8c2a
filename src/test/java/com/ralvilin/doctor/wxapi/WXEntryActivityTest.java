/*
 * Tests WeChat binding from the settings screen. It opens the WeChat screen, records the auth
 * request through a proxy IWXAPI and feeds back a reply. The test then checks the local bind flag
 * and the button text, and unbinds through the confirmation dialog. fakeWeChat is shared with the
 * wallet and share tests, and it must be called after the activity is set up so that its field is
 * replaced.
 */
package com.ralvilin.doctor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.CancelBindDialogActivity;
import com.ralvilin.doctor.activity.me.setting.SettingActivity;
import com.ralvilin.doctor.utils.SessionManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings open the WeChat screen; the auth reply's code is bound on the server; unbinding clears it. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

  /** The WeChat app isn't here: an IWXAPI that reports it installed and keeps the requests sent to it. */
  public static IWXAPI fakeWeChat(Activity activity, final List<BaseReq> sent) throws Exception {
    // A dynamic proxy implements every IWXAPI method without the WeChat app. It records only
    // sendReq calls, into the caller's list.
    IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
        (proxy, method, args) -> {
          if (method.getName().equals("sendReq")) {
            sent.add((BaseReq) args[0]);
          }
          // Boolean methods answer true, int methods answer 0, and every other method returns
          // null, which includes all void methods.
          return method.getReturnType() == boolean.class ? Boolean.TRUE
              : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
        });
    // getDeclaredField looks only at the activity's own class, so that class must itself declare
    // wxApi, or a NoSuchFieldException is thrown.
    Field field = activity.getClass().getDeclaredField("wxApi");
    field.setAccessible(true);
    field.set(activity, api);
    return api;
  }

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }


  @Test
  public void authReplyIsBoundAndUnbound() throws Exception {
    SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
    setting.findViewById(R.id.llWxBand).performClick();
    Intent open = shadowOf(setting).getNextStartedActivity();
    assertEquals(WXEntryActivity.class.getName(), open.getComponent().getClassName());

    WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, open).setup().get();
    TestSupport.settle(1000);
    List<BaseReq> sent = new ArrayList<>();
    fakeWeChat(wx, sent);
    wx.findViewById(R.id.btnWxGet).performClick();
    SendAuth.Req req = (SendAuth.Req) sent.get(0);
    // snsapi_userinfo is the WeChat auth scope that asks for the user's profile.
    assertEquals("snsapi_userinfo", req.scope);

    SendAuth.Resp resp = new SendAuth.Resp();
    resp.errCode = 0;
    resp.code = "auth-code-1";
    // The reply copies the request's state so that it matches what the screen sent.
    resp.state = req.state;
    wx.onResp(resp);
    TestSupport.settle(1000);
    assertTrue(SessionManager.getSharedPrefs(wx).getBoolean("wx_bind", false));
    // After binding, the button shows the bind label followed by the bound account's name.
    assertEquals(wx.getString(R.string.btn_bind) + " WeChat Li Wei",
        ((Button) wx.findViewById(R.id.btnWxGet)).getText().toString());

    // Once the account is bound, the same button starts unbinding, which first opens the
    // confirmation dialog for a result.
    wx.findViewById(R.id.btnWxGet).performClick();
    ShadowActivity.IntentForResult confirm = shadowOf(wx).getNextStartedActivityForResult();
    assertEquals(CancelBindDialogActivity.class.getName(), confirm.intent.getComponent().getClassName());
    CancelBindDialogActivity dialog = Robolectric.buildActivity(CancelBindDialogActivity.class, confirm.intent).setup().get();
    assertTrue(((TextView) dialog.findViewById(R.id.txtTitle)).getText().length() > 0);
    dialog.findViewById(R.id.btnOk).performClick();
    assertTrue(dialog.isFinishing());
    // The dialog's own result code and data are passed through, so the unbinding follows exactly
    // what the dialog returned.
    shadowOf(wx).receiveResult(confirm.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    TestSupport.settle(1000);
    assertFalse(SessionManager.getSharedPrefs(wx).getBoolean("wx_bind", true));
  }
}
