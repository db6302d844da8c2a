package com.ralvilin.doctor.activity.consultation_info.view.dialog;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.consultation_info.view.ConsultationChatInfoActivity;
import com.ralvilin.doctor.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The applying doctor accepts the advice and answers its transfer suggestion. */
@RunWith(RobolectricTestRunner.class)
public class AdoptTransferDialogActivityTest {

  private StubServer server;

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    server = StubServer.start();
    TestSupport.refreshProfile();
    // The chat asks for the microphone when it opens; the doctor has granted it.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  @Test
  public void agreeingToTheTransferAdoptsTheAdviceAndTheChatReloadsFinished() throws Exception {
    Bundle data = new Bundle();
    data.putString("id", "1002");
    Intent open = new Intent(RuntimeEnvironment.getApplication(), ConsultationChatInfoActivity.class).putExtra("data", data);
    ConsultationChatInfoActivity chat = Robolectric.buildActivity(ConsultationChatInfoActivity.class, open).setup().get();
    TestSupport.settle(3000);

    // The first time, the finish guide is up: the first tap only hides it.
    chat.findViewById(R.id.llConfirm).performClick();
    assertNull(shadowOf(chat).getNextStartedActivityForResult());
    chat.findViewById(R.id.llConfirm).performClick();
    ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
    assertEquals(AdoptTransferDialogActivity.class.getName(), asked.intent.getComponent().getClassName());
    assertEquals(85, asked.requestCode);

    AdoptTransferDialogActivity dialog = Robolectric.buildActivity(AdoptTransferDialogActivity.class, asked.intent).setup().get();
    dialog.findViewById(R.id.btnAgreeTransfer).performClick();
    assertTrue(dialog.isFinishing());
    shadowOf(chat).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    TestSupport.settle(3000);

    String stored = server.consultation("1002");
    assertTrue(stored, stored.contains("\"status\":\"FINISHED\""));
    assertTrue(stored, stored.contains("\"answerType\":\"AGREE_TRANSFER\""));
    assertEquals("FINISHED", SessionManager.getDataManager().getWardDao().queryByConsultationId("1002").get(0).getStatus());
  }
}
