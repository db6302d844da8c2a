/*
 * Robolectric tests of ChatActivity, the patient chat and the doctors' bed chat, run against
 * NimServer for messaging and the signed-in HTTP account. Each test builds the activity from an
 * Intent carrying the same extras a launching screen would pass. It calls TestSupport.settle to
 * give asynchronous loads and sends time to finish, then drives views by id. The first test
 * follows a typed text to NimServer's sent list, the message DAO and the activity's own list, then
 * delivers a reply and checks both rows at phone size. The second test follows the group button to
 * ChatGroupActivity and checks its doctor list. All state in NimServer and the DAO is shared
 * across a test's steps, so the assertions depend on the order of calls.
 */
package com.ralvilin.doctor.activity.digital_ward.view;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.NimServer;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.conversation.bean.AdapterMsg;
import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.login.bean.LoginInfoBean;
import com.ralvilin.doctor.app.LoginTaskManager;
import com.ralvilin.doctor.utils.AppComponent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The patient chat opened from the medical book shows the server's patient; a typed text reaches the team and is stored. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

  /**
   * Runs before each test: it signs in over HTTP, then resets NimServer and registers the returned
   * user id and IM token, and only then starts the IM login. The login would otherwise look for an
   * account that NimServer does not yet hold, and a reset placed after the registration would drop
   * it.
   */
  @Before
  public void signIn() throws Exception {
    LoginInfoBean login = TestSupport.signIn("13800000001", "123456");
    NimServer.reset();
    NimServer.registerAccount(login.userId, login.imToken);
    LoginTaskManager.getInstance().loginWithoutFeedback();
    // The IM login started above gets this settle period before any test body opens a chat.
    TestSupport.settle(500);
  }

  /**
   * The qualifiers fix a 360x640 dp xhdpi screen, which the later phoneLayout and onScreen checks
   * measure against.
   */
  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void patientShownAndTypedTextSentAndStored() throws Exception {
    // The extras MedicalBookActivity.openChat() passes, on its first page.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
    // This one id is the IM session id and the DAO chat id that the assertions below look up.
    intent.putExtra("conversationId", "ward-501");
    intent.putExtra("type", Patient.TYPE_PATIENT);
    intent.putExtra("type_sensorsdata", 9);
    intent.putExtra("chat_from", "DPA");
    // setup() takes the activity through create, start and resume. The 2000 settle lets the
    // patient lookup return before the title is read.
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    TestSupport.settle(2000);
    // The intent carries no name, so the title text can only have come from the server's patient
    // record for this conversation.
    assertEquals("Zhou Min", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());

    ((EditText) chat.findViewById(R.id.chat_input_edtxt_msg)).setText("Take the diuretic in the morning");
    chat.findViewById(R.id.chat_input_btn_send).performClick();
    TestSupport.settle(1000);

    // Exactly one sent message shows that one click sends once.
    List<IMMessage> sent = NimServer.sentMessages();
    assertEquals(1, sent.size());
    assertEquals("ward-501", sent.get(0).getSessionId());
    assertEquals("Take the diuretic in the morning", sent.get(0).getContent());
    // The local store must also hold one row under the same id. STATUS_SUCCESS there shows that
    // the send's outcome was written back to the DAO. getMessages() of size 1 shows that the
    // adapter holds no duplicate.
    List<AdapterMsg> stored = AppComponent.getInstance().getMessageDao().queryByChatId("ward-501");
    assertEquals(1, stored.size());
    assertEquals(AdapterMsg.STATUS_SUCCESS, stored.get(0).messageStatus);
    assertEquals(1, chat.getMessages().size());

    // The patient answers (an account without a doctor's "_").
    NimServer.createTeam("ward-501", sent.get(0).getFromAccount());
    NimServer.deliver("p501", "Zhou Min", "Zhou Min: a message",
        MessageBuilder.createTextMessage("ward-501", SessionTypeEnum.Team, "Before or after breakfast?"));
    TestSupport.settle(1000);

    // At phone size the message list takes the height between the title bar and the input bar, and shows both
    // messages, each row with one side: the doctor's own, then the patient's.
    TestSupport.phoneLayout(chat);
    RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_rc_msg);
    assertTrue(TestSupport.onScreen(list));
    assertEquals(2, list.getChildCount());
    // Each row gets two checks. Row 0 must show only the self container and row 1 only the other
    // container, so a row that shows both or neither fails.
    for (int i = 0; i < 2; i++) {
      View row = list.getChildAt(i);
      assertTrue(TestSupport.onScreen(row));
      assertEquals(i == 0, row.findViewById(R.id.item_chat_self_container).getVisibility() == View.VISIBLE);
      assertEquals(i == 1, row.findViewById(R.id.item_chat_other_container).getVisibility() == View.VISIBLE);
    }
    assertTrue(TestSupport.onScreen(list.getChildAt(1).findViewById(R.id.item_chat_other_content)));
    assertTrue(TestSupport.onScreen(chat.findViewById(R.id.chat_input_edtxt_msg)));
    View back = chat.findViewById(R.id.chat_back);
    assertTrue(TestSupport.onScreen(back));
    // Back must finish the activity rather than only hide the list.
    back.performClick();
    assertTrue(chat.isFinishing());
  }

  /**
   * This test has no "type" extra. Only "chat_from" and the sensors value tell this chat apart
   * from the patient chat above.
   */
  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void groupDetailsListTheWardsTwoDoctors() throws Exception {
    // A doctors' bed chat ("DDA") of Zhou Min's ward conversation, whose team has two doctors.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
    intent.putExtra("conversationId", "ward-501");
    intent.putExtra("type_sensorsdata", 4);
    intent.putExtra("chat_from", "DDA");
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    TestSupport.settle(1000);
    TestSupport.phoneLayout(chat);
    View group = chat.findViewById(R.id.chat_group);
    assertTrue(TestSupport.onScreen(group));
    group.performClick();
    // nextScreen yields the intent the click started. It is passed unchanged to build
    // ChatGroupActivity, so its extras are exactly what ChatActivity sent.
    Intent open = TestSupport.nextScreen();
    assertEquals(ChatGroupActivity.class.getName(), open.getComponent().getClassName());

    ChatGroupActivity details = Robolectric.buildActivity(ChatGroupActivity.class, open).setup().get();
    TestSupport.settle(1500);
    TestSupport.phoneLayout(details);
    RecyclerView doctors = (RecyclerView) details.findViewById(R.id.chat_group_content);
    assertTrue(TestSupport.onScreen(doctors));
    // Exactly two rows must be present, and the loop matches them in the order of the names array.
    // The assertion message is the row's actual text, so a failure shows what was found.
    assertEquals(2, doctors.getChildCount());
    String[] names = {"Li Wei", "Zhang Min"};
    for (int i = 0; i < 2; i++) {
      assertTrue(TestSupport.onScreen(doctors.getChildAt(i)));
      TextView name = (TextView) doctors.getChildAt(i).findViewById(R.id.doctor_group_item_tv_name);
      assertTrue(name.getText().toString(), name.getText().toString().contains(names[i]));
    }
  }
}
