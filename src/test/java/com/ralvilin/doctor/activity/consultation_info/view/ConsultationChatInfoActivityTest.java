package com.ralvilin.doctor.activity.consultation_info.view;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.NimServer;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.conversation.bean.Message2;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.login.bean.LoginInfoBean;
import com.ralvilin.doctor.activity.me.profile.DoctorInfo;
import com.ralvilin.doctor.app.LoginTaskManager;
import com.ralvilin.doctor.database.DatabaseManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the consultation chat. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationChatInfoActivityTest {

  private LoginInfoBean login;

  @Before
  public void signIn() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    org.robolectric.shadows.ShadowLog.setLoggable("*", android.util.Log.VERBOSE);
    login = TestSupport.signIn("13800000001", "123456");
    clearDatabase();
    NimServer.reset();
    NimServer.registerAccount(login.userId, login.imToken);
    DoctorInfo.refreshing = false;
    DoctorInfo.refresh(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
    TestSupport.settle(500);
    LoginTaskManager.getInstance().loginWithoutFeedback();
    TestSupport.settle(500);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
  }

  /** The app's database stays open for the whole JVM: empty its tables, as on a fresh install. */
  private static void clearDatabase() {
    SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
    try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android_%' AND name NOT LIKE 'sqlite_%'", null)) {
      while (c.moveToNext()) {
        db.delete(c.getString(0), null, null);
      }
    } finally {
      DatabaseManager.getInstance().closeDatabase();
    }
  }

  private static ConsultationChatInfoActivity open(String id) throws Exception {
    Bundle data = new Bundle();
    data.putString("id", id);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsultationChatInfoActivity.class);
    intent.putExtra("data", data);
    ActivityController<ConsultationChatInfoActivity> c = Robolectric.buildActivity(ConsultationChatInfoActivity.class, intent).setup();
    TestSupport.settle(3000);
    return c.get();
  }

  private static String texts(ConsultationChatInfoActivity a) {
    StringBuilder b = new StringBuilder();
    for (Message2 m : a.getMessageAdapter().getMessages()) {
      b.append(m.getMsgType()).append(':').append(m.getMessageContent() == null ? "" : m.getMessageContent().getContent()).append('|');
    }
    return b.toString();
  }

  @Test
  public void openingCachesTheConsultationAndShowsTheHistory() throws Exception {
    ConsultationChatInfoActivity a = open("1001");
    Ward ward = SessionManager.getDataManager().getWardDao().queryByConsultationId("1001").get(0);
    assertEquals("team-1001", ward.getRoomNo());
    assertEquals("UNANSWERED", ward.getWardName());
    assertEquals("team-1001", a.getLastChatId());
    System.out.println("TEXTS " + texts(a));
    assertTrue(texts(a).contains("Please have a look at the echo pictures."));
    assertTrue(texts(a).contains("I will review them this afternoon."));
    assertEquals(2, SessionManager.getDatabase().messageDao().queryByChatId("team-1001").size());
  }

  @Test
  public void typedTextIsSentToTheRoomAndStored() throws Exception {
    ConsultationChatInfoActivity a = open("1001");
    ((EditText) a.findViewById(R.id.edtIMContent)).setText("Echo shows mild stenosis");
    a.findViewById(R.id.btnSendContent).performClick();
    TestSupport.settle(1000);

    List<IMMessage> sent = NimServer.sentMessages();
    assertEquals(1, sent.size());
    assertEquals("team-1001", sent.get(0).getSessionId());
    assertEquals("Echo shows mild stenosis", sent.get(0).getContent());
    System.out.println("ROWS " + SessionManager.getDatabase().messageDao().findByUuid(sent.get(0).getUuid()).size());
    Message2 stored = SessionManager.getDatabase().messageDao().findByUuid(sent.get(0).getUuid()).get(0);
    assertEquals("success", stored.getStatus());
    System.out.println("TEXTS " + texts(a));
    assertTrue(texts(a).contains("Echo shows mild stenosis"));
    assertEquals("", ((EditText) a.findViewById(R.id.edtIMContent)).getText().toString());
  }
}
