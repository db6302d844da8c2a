/*
 * Drives the wallet screen at a phone-sized configuration. It checks the withdrawal progress
 * layer, reads the 60.0 balance, taps withdraw and confirms the WeChat-binding dialog. It then
 * runs the WeChat screen with a recording IWXAPI so that an auth reply can be fed in. Once the
 * bound account is shown, a second withdraw is refused with a toast, and a fresh wallet screen
 * still shows the same balance with withdraw enabled.
 */
package com.ralvilin.doctor.activity.me.wallet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.wxapi.WXEntryActivity;
import com.ralvilin.doctor.wxapi.WXEntryActivityTest;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet shows the server balance; withdrawal first asks for a WeChat binding, then answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MyWalletActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
  }


  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void withdrawalNeedsWeChatThenAnswersUnpaid() throws Exception {
    MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
    TestSupport.settle(1500);
    // The withdrawal's progress layer starts hidden with its turning icon, and shows it while a withdrawal runs.
    TestSupport.phoneLayout(wallet);
    View icon = wallet.findViewById(R.id.image_withdrawAnimIcon);
    assertFalse(icon.isShown());
    // After detachPresenter the test expects the icon on screen. phoneLayout runs again so the
    // changed visibility is measured before onScreen checks it.
    wallet.detachPresenter();
    TestSupport.phoneLayout(wallet);
    assertTrue(TestSupport.onScreen(icon));
    TextView cash = (TextView) wallet.findViewById(R.id.text_cashAmount);
    assertEquals("60.0", cash.getText().toString());

    // The first withdraw is expected to ask for a WeChat binding rather than pay out, because no
    // account is bound yet.
    wallet.findViewById(R.id.text_withdraw).performClick();
    TestSupport.settle(1500);
    Dialog ask = ShadowDialog.getLatestDialog();
    assertTrue(ask.isShowing());
    ask.findViewById(R.id.dialog_confirm_bind_we_chat).performClick();
    Intent bind = shadowOf(wallet).getNextStartedActivityForResult().intent;
    assertEquals(WXEntryActivity.class.getName(), bind.getComponent().getClassName());
    // The extra tells the WeChat screen it was opened from the wallet, and the wallet reads the
    // outcome through its pending result.
    assertTrue(bind.getBooleanExtra("enterFromMyWalletActivity", false));

    // The WeChat screen sends the auth request; WeChat's reply arrives as a new intent, and its code is bound.
    ActivityController<WXEntryActivity> wx = Robolectric.buildActivity(WXEntryActivity.class, bind).setup();
    TestSupport.settle(1000);
    List<BaseReq> sent = new ArrayList<>();
    // The fake API is installed after setup, so only the auth request sent by the button click
    // below is captured, as sent.get(0).
    WXEntryActivityTest.fakeWeChat(wx.get(), sent);
    wx.get().findViewById(R.id.btnWxGet).performClick();
    // Delivers an intent through onNewIntent, as WeChat's callback would, before onResp is called
    // directly with the reply.
    wx.newIntent(new Intent(wallet, WXEntryActivity.class));
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.code = "auth-code-2";
    // The reply copies the state from the first captured request so that it matches the request
    // the screen sent.
    resp.state = ((SendAuth.Req) sent.get(0)).state;
    wx.get().onResp(resp);
    TestSupport.settle(1000);
    assertEquals(Activity.RESULT_OK, shadowOf(wx.get()).getResultCode());
    // The wallet sees the binding only once its pending result is delivered by hand, and it needs
    // no result data to show the bound name.
    shadowOf(wallet).receiveResult(bind, Activity.RESULT_OK, null);
    assertEquals("WeChat Li Wei " + wallet.getString(R.string.txt_wallet_of_whose),
        ((TextView) wallet.findViewById(R.id.text_wallet)).getText().toString());

    // Payment is a stand-in that answers unpaid: the withdrawal is refused and the balance stays.
    wallet.findViewById(R.id.text_withdraw).performClick();
    TestSupport.settle(2000);
    // The toast text is compared exactly, so any change to the wording of the refusal breaks this
    // check.
    assertEquals("未支付，提现失败", ShadowToast.getTextOfLatestToast());
    // A fresh screen reloads the balance from the server, so the unchanged 60.0 shows the refused
    // withdrawal took nothing.
    MyWalletActivity again = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
    TestSupport.settle(1500);
    assertEquals("60.0", ((TextView) again.findViewById(R.id.text_cashAmount)).getText().toString());
    assertTrue(again.findViewById(R.id.text_withdraw).isEnabled());
  }
}
