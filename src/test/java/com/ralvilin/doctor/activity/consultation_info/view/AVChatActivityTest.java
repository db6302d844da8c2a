package com.ralvilin.doctor.activity.consultation_info.view;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garlatro.yunxinkit.avchat.AVChatHelper;
import com.garlatro.yunxinkit.bean.AVChatMsgBean;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.NimServer;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.consultation_info.adapter.ConsultationState;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.ChatTypeSelectDialog;
import com.ralvilin.doctor.activity.conversation.ImSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: a video call started from a consultation, and an invite received from another doctor. */
@RunWith(RobolectricTestRunner.class)
public class AVChatActivityTest {

  private Application app;

  @Before
  public void signIn() throws Exception {
    app = RuntimeEnvironment.getApplication();
    AVChatHelper.getInstance().setControlTarget(false, "", 1L);
    ImSession.signIn("13800000001", "123456");
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CALL_PHONE);
  }

  private Intent next() {
    Intent intent;
    do {
      intent = shadowOf(app).getNextStartedActivity();
    } while (intent != null && intent.getComponent() == null);
    return intent;
  }

  private List<AVChatMsgBean> sentSignals(int type) {
    List<AVChatMsgBean> list = new ArrayList<>();
    for (IMMessage m : NimServer.sentMessages()) {
      AVChatMsgBean bean = AVChatMsgBean.fromMap(m.getRemoteExtension());
      if (bean.type == type) {
        bean.fromAccount = m.getSessionId();
        list.add(bean);
      }
    }
    return list;
  }

  @Test
  public void videoCallFromTheConsultationCreatesARoomAndInvitesThePickedDoctor() throws Exception {
    Intent pick = new Intent(app, ChatTypeSelectDialog.class).putExtra("consultationId", "1002");
    ChatTypeSelectDialog dialog = Robolectric.buildActivity(ChatTypeSelectDialog.class, pick).setup().get();
    dialog.findViewById(R.id.chat_type_select_dialog_tv_yunxin).performClick();
    Intent toPicker = next();
    assertEquals("yunxin", toPicker.getStringExtra("type"));

    AddDoctor2AVChatActivity picker = Robolectric.buildActivity(AddDoctor2AVChatActivity.class, toPicker).setup().get();
    TestSupport.settle(1000);
    RecyclerView list = (RecyclerView) picker.findViewById(R.id.add_doctor_to_avchat_list);
    list.measure(0, 0);
    list.layout(0, 0, 1000, 3000);
    assertEquals(2, list.getAdapter().getItemCount());
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (row.findViewById(R.id.item_add_doctor_to_avchat_cb_pick).isEnabled()) {
        row.performClick();
      }
    }
    picker.findViewById(R.id.doctor_picker_tv_confirm).performClick();
    Intent toCall = next();
    assertEquals(AVChatActivity.class.getName(), toCall.getComponent().getClassName());

    Robolectric.buildActivity(AVChatActivity.class, toCall).setup();
    TestSupport.settle(1500);

    assertTrue(AVChatHelper.getInstance().isControlEnabled());
    assertEquals(ConsultationState.roomId, AVChatHelper.getInstance().getControlAccount());
    List<AVChatMsgBean> invites = sentSignals(1001);
    assertEquals(1, invites.size());
    assertEquals("22_2", invites.get(0).fromAccount);
    assertEquals(ConsultationState.roomId, invites.get(0).roomId);
    assertEquals("1002", invites.get(0).consultationId);
  }
}
