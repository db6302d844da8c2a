/*
 * Exercises video calls through the IM test server NimServer: receiving an invite and accepting or
 * declining it, answering a second invite while busy, and starting a call from a consultation.
 * Before each test, @Before resets the AVChatHelper control target, signs in to the IM and grants
 * camera, audio and phone permissions. Every activity built through open() is recorded in screens,
 * so that @After can tear it down before interrupting LoginTaskManager's auto reset. Call signals
 * are custom messages whose remote extension is an AVChatMsgBean map, and sentSignals filters
 * NimServer's sent messages by the type code in that bean.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlatro.yunxinkit.avchat.AVChatHelper;
import com.garlatro.yunxinkit.bean.AVChatMsgBean;
import com.garlatro.yunxinkit.bean.Member;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.NimServer;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.consultation_info.adapter.ConsultationState;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.ChatTypeSelectDialog;
import com.ralvilin.doctor.activity.conversation.ImSession;
import com.ralvilin.doctor.app.LoginTaskManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video call started from a consultation, and an invite received from another doctor. */
@RunWith(RobolectricTestRunner.class)
public class AVChatActivityTest {

  /**
   * The application, used to build intents and to grant permissions.
   */
  private Application app;

  @Before
  public void signIn() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Disables control with an empty account before each test, so a previous test's call state
    // does not carry into this one.
    AVChatHelper.getInstance().setControlTarget(false, "", 1L);
    ImSession.signIn("13800000001", "123456");
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CALL_PHONE);
  }

  @After
  public void hangUp() throws Exception {
    // Each screen is paused, stopped and destroyed, so its listeners and call state do not reach
    // the next test; this only covers activities opened through open().
    for (ActivityController<?> c : screens) {
      c.pause().stop().destroy();
    }
    LoginTaskManager.getInstance().interruptAutoReset();
    // Gives the work queued by the teardown time to run before the next test signs in.
    TestSupport.settle(1500);
  }

  /**
   * Controllers of every activity opened with open(), in opening order, kept for the teardown.
   */
  private final List<ActivityController<?>> screens = new ArrayList<>();

  private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
    // setup() takes the activity through create, start, resume and visible, so the returned screen
    // is live.
    ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
    screens.add(c);
    return c.get();
  }

  /** Dr. 22_2 opens room-9 for consultation 1002 and invites this doctor, as AVChatPresenter does on the other phone. */
  private void inviteFromAnotherDoctor() throws Exception {
    // The room's JSON names the creator, the applying doctor and the consultation; after
    // accepting, ConsultationState.creatorAccount is expected to equal the creator given here.
    NimServer.createRoomAs("22_2", "room-9", "{\"creator\":\"22_2\",\"applyDoctorId\":\"11_1\",\"consultationId\":\"1002\"}");
    NimServer.joinRoomAs("22_2", "room-9");
    invite("22_2", "Dr. Zhao", "room-9", "1002");
  }

  /** The invite signal (1001) from one doctor to this one. */
  private void invite(String from, String fromName, String roomId, String consultationId) throws Exception {
    AVChatMsgBean invite = new AVChatMsgBean();
    // Type 1001 marks the bean as an invite, and sentSignals(1001) filters on the same code.
    invite.type = 1001;
    invite.roomId = roomId;
    invite.consultationId = consultationId;
    invite.fromName = fromName;
    Member me = new Member();
    // The member list holds only this doctor, account 11_1, which is why a decline is expected to
    // reach 11_1 as well as the inviter.
    me.id = "11_1";
    me.name = "Dr. Li";
    invite.members = new ArrayList<>(Collections.singletonList(me));
    // The message is addressed to 11_1 as a P2P session; the bean is set both as the remote
    // extension, which fromMap reads back, and as the push payload.
    IMMessage m = MessageBuilder.createCustomMessage("11_1", SessionTypeEnum.P2P, "invite", null);
    m.setRemoteExtension(invite.toMap());
    m.setPushPayload(invite.toMap());
    // NimServer hands the message to this client as if it came from the sender, and the settle
    // gives the app's receive handling time to start the ringing screen.
    NimServer.deliver(from, fromName, fromName + " invites you to a video call", m);
    TestSupport.settle(200);
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void acceptingAnInviteJoinsTheInvitersRoom() throws Exception {
    inviteFromAnotherDoctor();
    // nextScreen yields the next started activity's intent, and the drain loops below treat null
    // as meaning that none is left.
    Intent ring = TestSupport.nextScreen();
    assertEquals(AVChatActivity.class.getName(), ring.getComponent().getClassName());
    // The avchat_invite extra marks the call screen as opened for an incoming invite rather than
    // for an outgoing call.
    assertTrue(ring.getBooleanExtra("avchat_invite", false));

    AVChatActivity call = open(AVChatActivity.class, ring);
    TestSupport.settle(300);
    assertEquals("Dr. Zhao", ((TextView) call.findViewById(R.id.avchat_invite_tv_name)).getText().toString());

    // Lays the screen out at the configured phone size, so onScreen can check that the pick-up
    // button is actually reachable.
    TestSupport.phoneLayout(call);
    View pickUp = call.findViewById(R.id.avchat_invite_pick_up);
    assertTrue(TestSupport.onScreen(pickUp));
    pickUp.performClick();
    TestSupport.settle(500);

    // Accepting records its state in ConsultationState, makes room-9 the control account, takes
    // the creator from the room's data and sends back exactly one signal of type 1003.
    assertTrue(ConsultationState.inviteAccepted);
    assertTrue(ConsultationState.memberConnected);
    assertEquals("room-9", AVChatHelper.getInstance().getControlAccount());
    assertEquals("22_2", ConsultationState.creatorAccount);
    assertEquals(1, sentSignals(1003).size());

    // During the call the stop control lies on the phone's screen and ends the call.
    TestSupport.phoneLayout(call);
    View stop = call.findViewById(R.id.avchat_tv_stop);
    assertTrue(TestSupport.onScreen(stop));
    stop.performClick();
    // The stop control finishes the activity, and @After still destroys it afterwards.
    assertTrue(call.isFinishing());
  }

  @Test
  public void anInviteDuringACallIsAnsweredBusy() throws Exception {
    inviteFromAnotherDoctor();
    AVChatActivity call = open(AVChatActivity.class, TestSupport.nextScreen());
    TestSupport.settle(300);
    // Accepting puts this doctor in a call in room-9, so the next invite meets a busy doctor.
    call.findViewById(R.id.avchat_invite_pick_up).performClick();
    TestSupport.settle(500);
    // Drains every intent started so far, so the null check after the second invite sees only what
    // that invite started.
    while (TestSupport.nextScreen() != null) {
      // screens the call itself opened
    }

    invite("12_1", "Dr. Wang", "room-10", "1001");
    // A doctor already in a call gets no second ringing screen.
    assertNull(TestSupport.nextScreen());
    // Instead, exactly one signal of type 1006 goes back, addressed to the second inviter, 12_1.
    List<IMMessage> busy = sentSignals(1006);
    assertEquals(1, busy.size());
    assertEquals("12_1", busy.get(0).getSessionId());
  }

  @Test
  public void decliningAnInviteTellsTheInviterAndEndsTheCall() throws Exception {
    inviteFromAnotherDoctor();
    AVChatActivity call = open(AVChatActivity.class, TestSupport.nextScreen());
    TestSupport.settle(300);

    // The hang-up control on the invite screen declines the invite without joining the room.
    call.findViewById(R.id.avchat_invite_tv_hand_up).performClick();
    TestSupport.settle(300);

    assertTrue(call.isFinishing());
    // Declining also drops the control target.
    assertFalse(AVChatHelper.getInstance().isControlEnabled());
    // Every member of the invite hears the refusal: the inviter, and this doctor's other devices.
    List<String> refused = new ArrayList<>();
    for (IMMessage refusal : sentSignals(1002)) {
      assertEquals("room-9", AVChatMsgBean.fromMap(refusal.getRemoteExtension()).roomId);
      refused.add(refusal.getSessionId());
    }
    // The expected order, 11_1 before 22_2, is the order in which NimServer recorded the sends.
    assertEquals(Arrays.asList("11_1", "22_2"), refused);
  }

  /** The call signals of one type this doctor sent through NIM, in order. */
  private List<IMMessage> sentSignals(int type) {
    // Keeps the order of NimServer.sentMessages, so index 0 is the first signal of that type that
    // was sent.
    List<IMMessage> list = new ArrayList<>();
    for (IMMessage m : NimServer.sentMessages()) {
      if (AVChatMsgBean.fromMap(m.getRemoteExtension()).type == type) {
        list.add(m);
      }
    }
    return list;
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void videoCallFromTheConsultationCreatesARoomAndInvitesThePickedDoctor() throws Exception {
    // The consultation id 1002 enters here and must come out in the invite that is sent at the
    // end.
    Intent pick = new Intent(app, ChatTypeSelectDialog.class).putExtra("consultationId", "1002");
    ChatTypeSelectDialog dialog = Robolectric.buildActivity(ChatTypeSelectDialog.class, pick).setup().get();
    // Choosing the yunxin option starts the doctor picker with type yunxin.
    dialog.findViewById(R.id.chat_type_select_dialog_tv_yunxin).performClick();
    Intent toPicker = TestSupport.nextScreen();
    assertEquals("yunxin", toPicker.getStringExtra("type"));

    AddDoctor2AVChatActivity picker = Robolectric.buildActivity(AddDoctor2AVChatActivity.class, toPicker).setup().get();
    // Lets the picker load its doctors before the list is measured.
    TestSupport.settle(1000);
    RecyclerView list = (RecyclerView) picker.findViewById(R.id.add_doctor_to_avchat_list);
    // measure(0, 0) followed by a fixed 1000x3000 layout gives the RecyclerView room to create
    // views for both rows without a window.
    list.measure(0, 0);
    list.layout(0, 0, 1000, 3000);
    assertEquals(2, list.getAdapter().getItemCount());
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // Only rows whose tick box is enabled are clicked; the single invite asserted below expects
      // exactly one pickable doctor.
      if (row.findViewById(R.id.item_add_doctor_to_avchat_cb_pick).isEnabled()) {
        row.performClick();
      }
    }
    picker.findViewById(R.id.doctor_picker_tv_confirm).performClick();
    Intent toCall = TestSupport.nextScreen();
    assertEquals(AVChatActivity.class.getName(), toCall.getComponent().getClassName());

    AVChatActivity call = open(AVChatActivity.class, toCall);
    // Gives room creation and the invite send time to finish before the screen is laid out.
    TestSupport.settle(1500);
    // The invited doctor's tile waits beside the video, with its dots over a cover.
    TestSupport.phoneLayout(call);
    View tile = ((ViewGroup) call.findViewById(R.id.avchat_ll_member_container)).getChildAt(0);
    assertTrue(TestSupport.onScreen(tile) && TestSupport.onScreen(tile.findViewById(R.id.item_avchat_member_ll_dots)));

    assertTrue(AVChatHelper.getInstance().isControlEnabled());
    // The control account is the room the call created, which is stored in
    // ConsultationState.roomId.
    assertEquals(ConsultationState.roomId, AVChatHelper.getInstance().getControlAccount());
    List<IMMessage> invites = sentSignals(1001);
    assertEquals(1, invites.size());
    // The one invite is addressed to the picked doctor 22_2 and carries the new room and
    // consultation 1002.
    assertEquals("22_2", invites.get(0).getSessionId());
    AVChatMsgBean invite = AVChatMsgBean.fromMap(invites.get(0).getRemoteExtension());
    assertEquals(ConsultationState.roomId, invite.roomId);
    assertEquals("1002", invite.consultationId);
  }
}
