/*
 * Checks how received IM traffic is routed: which items are saved to the message table, recorded
 * as notices, shown as notifications and announced by broadcast. Each test signs the doctor in,
 * creates team room7 with both doctors' accounts, and clears earlier broadcasts, so the broadcast
 * helper sees only what the test caused. A team chat message and a tip notification must be stored
 * and trigger a chat refresh for their consultation. A new-resource notification must save its
 * icon URL and broadcast. An unhandled message type and an unlisted push type must leave no trace.
 */
package com.ralvilin.doctor.activity.conversation.receive;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.NimServer;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.conversation.ImSession;
import com.ralvilin.doctor.activity.conversation.bean.Message2;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.conversation.push.ChatEventHandler;
import com.ralvilin.doctor.utils.BroadcastActions;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.SpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Routing rules: which received messages and notifications are stored, shown and broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ImEventBusHandlerTest {

  private Application app;

  @Before
  public void signIn() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Static fields outlive a single test, so this flag is reset before each one.
    ChatEventHandler.handlingBroadcast = false;
    ImSession.signIn("13800000001", "123456");
    NimServer.createTeam("room7", "11_1", "12_1");
    // Clearing after sign-in drops the broadcasts sent during setup, so the checks below,
    // including the empty check in the last test, see only those the test caused.
    shadowOf(app).clearBroadcastIntents();
  }

  /**
   * Returns the first sent broadcast with the given action, or null; callers that dereference it
   * fail with a NullPointerException when it is missing.
   */
  private Intent broadcast(String action) {
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(i.getAction())) {
        return i;
      }
    }
    return null;
  }

  private List<Notification> notifications() {
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(nm).getAllNotifications();
  }

  @Test
  public void chatMessageIsStoredNoticedAndRefreshesTheChat() throws Exception {
    // Waits past the IM login time so the message counts as new, as ImSession.push also does.
    Thread.sleep(2);
    IMMessage m = MessageBuilder.createTextMessage("room7", SessionTypeEnum.Team, "Please look at the ECG");
    Map<String, Object> ext = new HashMap<>();
    // The extension ties the message to consultation c7 and names the applicant and the hospital,
    // which feed the stored notice.
    ext.put("CONSULTATION_ID", "c7");
    ext.put("APPLIED_ID", "11_1");
    ext.put("HOSPITAL", "City Hospital");
    m.setRemoteExtension(ext);
    NimServer.deliver("12_1", "Dr. Wang", "Dr. Wang: a message", m);
    TestSupport.settle(1500);

    // Looks the message up by its uuid; exactly one row means it was saved once.
    List<Message2> stored = SessionManager.getDataManager().getMessageDao().findByUuid(m.getUuid());
    assertEquals(1, stored.size());
    assertEquals("room7", stored.get(0).getSessionId());
    assertTrue(stored.get(0).getContentJson().contains("Please look at the ECG"));

    List<PushNotify> notices = SessionManager.getDataManager().getPushNotifyStore().queryNotifies("c7", "IM_NEW_MESSAGE");
    assertEquals(1, notices.size());
    // The notice records the side as APPLIED and builds its title from the sender name and the
    // hospital joined by two spaces.
    assertEquals("APPLIED", notices.get(0).sendObject);
    assertEquals("Dr. Wang  City Hospital", notices.get(0).itemTitle);

    assertEquals(1, notifications().size());
    assertEquals("Dr. Wang", shadowOf(notifications().get(0)).getContentTitle().toString());
    // The refresh broadcast carries the consultation id in its data bundle, so the open chat can
    // reload.
    Intent refresh = broadcast(BroadcastActions.ACTION_REFRESH_IM);
    assertEquals("c7", refresh.getBundleExtra("data").getString("consultationId"));
  }

  @Test
  public void tipNotificationIsStoredInTheChat() throws Exception {
    CustomNotification n = new CustomNotification();
    n.setSessionId("11_1");
    // The tip payload is JSON text with an id, a time, a consultation and content; it is stored as
    // a tip message in the conversation with sender 12_1.
    n.setContent("{\"type\":\"tip\",\"messageId\":\"t1\",\"messageTime\":1000,\"consultationId\":\"c7\","
        + "\"content\":\"Dr. Wang joined\"}");
    NimServer.sendCustomNotification("12_1", n);
    TestSupport.settle(1500);

    List<Message2> tips = SessionManager.getDataManager().getMessageDao().queryByConversation("12_1");
    assertEquals(1, tips.size());
    assertEquals("tip", tips.get(0).getMsgType());
    assertEquals("c7", broadcast(BroadcastActions.ACTION_REFRESH_IM).getBundleExtra("data").getString("consultationId"));
  }

  @Test
  public void passThroughNewResourceKeepsItsUrl() throws Exception {
    CustomNotification n = new CustomNotification();
    n.setSessionId("11_1");
    // Type 80009 wraps an inner object, and the inner type selects the new-resource case.
    n.setContent("{\"type\":\"80009\",\"content\":{\"type\":\"NEW_RESOURCE\",\"iconUrl\":\"https://cdn.example/v.png\"}}");
    NimServer.sendCustomNotification("system", n);
    TestSupport.settle(200);

    // The URL is saved under a key that starts with the receiving account, here 11_1.
    assertEquals("https://cdn.example/v.png", SpUtils.get(app, "11_1_NEW_VIDEO_RESOURCE_URL", ""));
    assertTrue(broadcast(BroadcastActions.ACTION_NEW_RESOURCE) != null);
  }

  @Test
  public void unknownTypesAreDropped() throws Exception {
    // A call-signal type the dispatcher has no case for, and a push type outside the notice list.
    Thread.sleep(2);
    IMMessage odd = MessageBuilder.createCustomMessage("11_1", SessionTypeEnum.P2P, "", null);
    Map<String, Object> ext = new HashMap<>();
    ext.put("type", 1003);
    odd.setRemoteExtension(ext);
    NimServer.deliver("12_1", "Dr. Wang", "?", odd);
    ImSession.push("11_1", "draft", ImSession.payload("type", "NEW_DRAFT", "id", "c7"));
    // The wait gives both deliveries time to be handled before checking that nothing was shown,
    // broadcast or stored.
    TestSupport.settle(1200);

    assertTrue(notifications().isEmpty());
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    // No stored row may be found for the odd message's uuid.
    assertFalse(SessionManager.getDataManager().getMessageDao().findByUuid(odd.getUuid()).size() > 0);
  }
}
