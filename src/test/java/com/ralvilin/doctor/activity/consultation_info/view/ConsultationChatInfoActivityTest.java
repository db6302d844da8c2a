/*
 * Drives the consultation chat end to end against the HTTP test server StubServer and the IM test
 * server NimServer. Opening a chat caches the consultation and its history; texts, voice clips,
 * pictures and videos are sent and stored; messages that failed while signed out are resent; and
 * messages reach the other doctor. Before each test, restartAs signs out of the IM, signs in to
 * the app, empties every database table and signs in to the IM again, so each test starts like a
 * fresh install. open() builds the chat and waits three seconds for loading, and texts() and
 * shownRows() turn the adapter's messages or the drawn rows into one |-separated string for the
 * assertions. Messages are checked in three places: in NimServer.sentMessages, in the message DAO
 * by uuid and status, and in the list itself.
 */
package com.ralvilin.doctor.activity.consultation_info.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlatro.yunxinkit.avchat.YunXinManager;
import com.google.gson.JsonParser;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.NimServer;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.check_picture.CheckPictureActivity;
import com.ralvilin.doctor.activity.check_picture.dialog.SaveFilesDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.presenter.ConsultationChatInfoPresenter;
import com.ralvilin.doctor.activity.consultation_info.view.dialog.ReSendMessageDialog;
import com.ralvilin.doctor.activity.contacts.view.DoctorPageActivity;
import com.ralvilin.doctor.activity.image_viewer.ImagePagerSingleActivity;
import com.ralvilin.doctor.activity.conversation.bean.Message2;
import com.ralvilin.doctor.activity.conversation.message.ChatMessageManager;
import com.ralvilin.doctor.activity.main.bean.Ward;
import com.ralvilin.doctor.activity.me.SelfDoctorPageActivity;
import com.ralvilin.doctor.app.LoginTaskManager;
import com.ralvilin.doctor.database.DatabaseManager;
import com.ralvilin.doctor.task.audio.VoiceRecorder;
import com.ralvilin.doctor.utils.SessionManager;
import com.ralvilin.doctor.utils.Utils2;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The consultation chat. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationChatInfoActivityTest {

  @Before
  public void signIn() throws Exception {
    // Signs in as the consulting doctor; some tests call restartAs again to switch to another
    // doctor.
    restartAs("13800000001");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
  }

  /** The app started again on a device with nothing stored, and the doctor signing in (app and IM). */
  private static void restartAs(String phone) throws Exception {
    // Logs out of the IM, so the previous test's or previous doctor's session does not carry over.
    YunXinManager.logout2();
    TestSupport.signIn(phone, "123456");
    // The tables are emptied after the app sign-in and before the profile refresh and IM sign-in,
    // which then start from empty tables.
    clearDatabase();
    TestSupport.refreshProfile();
    LoginTaskManager.getInstance().loginWithoutFeedback();
    TestSupport.settle(500);
  }

  /** The app's database stays open for the whole JVM: empty its tables, as on a fresh install. */
  private static void clearDatabase() {
    SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
    // Lists the user tables only; android_metadata and SQLite's own tables are left alone.
    try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android_%' AND name NOT LIKE 'sqlite_%'", null)) {
      while (c.moveToNext()) {
        // A delete with a null where clause removes every row but keeps the table.
        db.delete(c.getString(0), null, null);
      }
    } finally {
      // Pairs the getDatabase call above and runs whether the loop finished or threw.
      DatabaseManager.getInstance().closeDatabase();
    }
  }

  private static ConsultationChatInfoActivity open(String id) throws Exception {
    Bundle data = new Bundle();
    data.putString("id", id);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsultationChatInfoActivity.class);
    intent.putExtra("data", data);
    ActivityController<ConsultationChatInfoActivity> c = Robolectric.buildActivity(ConsultationChatInfoActivity.class, intent).setup();
    // Three seconds let the details request, the history fetch and the list reload finish before
    // any assertion.
    TestSupport.settle(3000);
    return c.get();
  }

  private static String texts(ConsultationChatInfoActivity a) {
    StringBuilder b = new StringBuilder();
    for (Message2 m : a.getMessageAdapter().getMessages()) {
      // Each message becomes type:content| with empty content when it has none; for example, the
      // tip row gives tip:Discuss this consultation with the doctors here|.
      b.append(m.getMsgType()).append(':').append(m.getMessageContent() == null ? "" : m.getMessageContent().getContent()).append('|');
    }
    return b.toString();
  }

  @Test
  public void openingCachesTheConsultationAndShowsTheHistory() throws Exception {
    ConsultationChatInfoActivity a = open("1001");
    // The ward cached for 1001 carries the team conversation id and the status from the server.
    Ward ward = SessionManager.getDataManager().getWardDao().queryByConsultationId("1001").get(0);
    assertEquals("team-1001", ward.getConversationId());
    assertEquals("UNANSWERED", ward.getStatus());
    assertEquals("team-1001", a.getLastChatId());
    assertTrue(texts(a).contains("Please have a look at the echo pictures."));
    assertTrue(texts(a).contains("I will review them this afternoon."));
    // The two history messages are stored under the team id; the tip row appears in the list but
    // not in the table.
    assertEquals(2, SessionManager.getDatabase().messageDao().queryByChatId("team-1001").size());
    // A requested consultation, seen by the invited doctor: its title, tip row, reply hint and (once) the write-advice guide.
    assertEquals("Consultation information", ((TextView) a.findViewById(R.id.txtTitle)).getText().toString());
    assertTrue(texts(a).startsWith("tip:Discuss this consultation with the doctors here|"));
    assertEquals("Reply to the consultation", ((EditText) a.findViewById(R.id.edtIMContent)).getHint().toString());
    assertEquals(View.VISIBLE, a.findViewById(R.id.llGuideWriteAdvices).getVisibility());
    // Tapping the guide image dismisses the guide, and reopening the chat shows it gone, so the
    // dismissal outlives the activity.
    a.findViewById(R.id.imgGuideWriteAdvices).performClick();
    assertEquals(View.GONE, open("1001").findViewById(R.id.llGuideWriteAdvices).getVisibility());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void theRequestingDoctorsPictureOpensHisPageAndOnesOwnOpensOnesOwn() throws Exception {
    ConsultationChatInfoActivity a = open("1001");
    TestSupport.phoneLayout(a);
    // Drains the intents started while opening, so nextScreen below returns the one started by the
    // click.
    while (TestSupport.nextScreen() != null) { }
    View applied = a.findViewById(R.id.imgHead);
    assertTrue(TestSupport.onScreen(applied));
    applied.performClick();
    Intent page = TestSupport.nextScreen();
    assertEquals(DoctorPageActivity.class.getName(), page.getComponent().getClassName());
    // That doctor's page receives both the doctor id and the hospital id in its data bundle.
    assertEquals("21", page.getBundleExtra("data").getString("id"));
    assertEquals("2", page.getBundleExtra("data").getString("hospitalId"));

    a.findViewById(R.id.imgInvitedHead).performClick();
    // The invited doctor here is the signed-in one, so the own-page activity opens instead of
    // DoctorPageActivity.
    assertEquals(SelfDoctorPageActivity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
  }

  @Test
  public void aLongHistoryIsFetchedPageByPageAndShownInTimeOrder() throws Exception {
    // Timestamps start an hour back and step by one second, so Note 1 is the oldest and Note 25
    // the newest.
    long start = System.currentTimeMillis() - 3600000;
    for (int i = 1; i <= 25; i++) {
      // Each note is added to consultation 1001's history on the HTTP test server, as sent by
      // 21_2.
      StubServer.start().addChatMessage("1001", "21_2", "Note " + i, start + i * 1000);
    }
    ConsultationChatInfoActivity a = open("1001");
    // All 25 notes plus the 2 seeded messages, 27 in all, are fetched and stored when the chat
    // opens.
    assertEquals(27, SessionManager.getDatabase().messageDao().queryByChatId("team-1001").size());
    // The chat opens on the five newest; "more" shows all, oldest first.
    assertEquals("tip:Discuss this consultation with the doctors here|text:Note 21|text:Note 22|text:Note 23|text:Note 24|text:Note 25|", texts(a));
    ((View) ReflectionHelpers.getField(a, "moreMsgText")).performClick();
    TestSupport.settle(300);
    StringBuilder notes = new StringBuilder();
    for (int i = 1; i <= 25; i++) {
      notes.append("text:Note ").append(i).append('|');
    }
    // endsWith leaves room for the tip row and the two earlier messages, and the 25 notes must
    // follow them in order.
    assertTrue(texts(a), texts(a).endsWith(notes.toString()));
    assertEquals(28, a.getMessageAdapter().getMessages().size()); // the tip row and the 27 messages
  }

  @Test
  public void typedTextIsSentToTheRoomAndStored() throws Exception {
    ConsultationChatInfoActivity a = open("1001");
    ((EditText) a.findViewById(R.id.edtIMContent)).setText("Echo shows mild stenosis");
    a.findViewById(R.id.btnSendContent).performClick();
    TestSupport.settle(1000);

    List<IMMessage> sent = NimServer.sentMessages();
    // Exactly one message went through the IM, and it went to the team session.
    assertEquals(1, sent.size());
    assertEquals("team-1001", sent.get(0).getSessionId());
    assertEquals("Echo shows mild stenosis", sent.get(0).getContent());
    // The stored row is found by the IM message's uuid and reads success once the send has
    // completed.
    Message2 stored = SessionManager.getDatabase().messageDao().findByUuid(sent.get(0).getUuid()).get(0);
    assertEquals("success", stored.getStatus());
    assertTrue(texts(a).contains("Echo shows mild stenosis"));
    // The input field is cleared after sending.
    assertEquals("", ((EditText) a.findViewById(R.id.edtIMContent)).getText().toString());
  }

  private static File file(String name, int bytes) throws Exception {
    File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(f)) {
      // A .png name gets a real 8x8 PNG so that decoders accept the file, and any other name gets
      // the given number of zero bytes; that is why file("echo.png", 0) still holds a picture.
      if (name.endsWith(".png")) {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
      } else {
        out.write(new byte[bytes]);
      }
    }
    return f;
  }

  @Test
  public void holdingTheTalkButtonRecordsAndSendsTheClipWithItsLength() throws Exception {
    // Mounted storage lets the recorder write its file.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ConsultationChatInfoActivity a = open("1001");
    // Dismisses the write-advice guide first, since opening 1001 shows it, as the first test
    // checks.
    a.findViewById(R.id.imgGuideWriteAdvices).performClick();
    View talk = a.findViewById(R.id.llBtnVoice);
    int[] at = new int[2];
    talk.getLocationInWindow(at);
    // Touches go to the centre of the button in window coordinates and are dispatched through the
    // decor view, so normal routing delivers them to the button.
    float x = at[0] + talk.getWidth() / 2f;
    float y = at[1] + talk.getHeight() / 2f;
    View window = a.getWindow().getDecorView();
    // A press under a second says it is too short, in the popup over the chat.
    window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    // The up event comes 100 ms of event time after the down, well under one second.
    window.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
    TestSupport.phoneLayout(a);
    assertTrue(TestSupport.onScreen(a.findViewById(R.id.voice_rcd_hint_tooshort)));
    // Gives the too-short hint time to go before the next press.
    TestSupport.settle(600);
    window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    // What the microphone writes into the recorder's file while the button is held.
    VoiceRecorder recorder = ReflectionHelpers.getField(a, "voiceRecorder");
    // The path is the recorder's cacheDir plus the activity's voiceFileName, so the 32 bytes land
    // in the file that the send reads.
    try (FileOutputStream out = new FileOutputStream(recorder.cacheDir + ReflectionHelpers.getField(a, "voiceFileName"))) {
      out.write(new byte[32]);
    }
    // The test sleeps 1.1 s of real time and also gives the up event a time of 1100 ms; the sent
    // clip's duration is then expected to be 1000, a whole second.
    Thread.sleep(1100);
    window.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, x, y, 0));
    TestSupport.settle(1000);

    IMMessage sent = NimServer.sentMessages().get(0);
    assertEquals(MsgTypeEnum.audio, sent.getMsgType());
    assertEquals(1000, ((AudioAttachment) sent.getAttachment()).getDuration());
    Message2 stored = SessionManager.getDatabase().messageDao().findByUuid(sent.getUuid()).get(0);
    assertEquals("success", stored.getStatus());
    assertEquals("audio", stored.getMsgType());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void aTextThatFailedOfflineIsResentFromItsRow() throws Exception {
    ConsultationChatInfoActivity a = open("1001");
    // Logging out of the IM makes the next send fail.
    YunXinManager.logout2();
    ((EditText) a.findViewById(R.id.edtIMContent)).setText("Call me back");
    a.findViewById(R.id.btnSendContent).performClick();
    TestSupport.settle(1000);
    // Nothing reaches the IM, and the message is stored with the status fail.
    assertTrue(NimServer.sentMessages().isEmpty());
    List<Message2> failed = SessionManager.getDatabase().messageDao().queryByStatus("fail");
    assertEquals(1, failed.size());

    // Signing in again starts work that reloads the list.
    LoginTaskManager.getInstance().loginWithoutFeedback();
    RecyclerView list = (RecyclerView) a.findViewById(R.id.lstMainItem);
    View resend = null;
    // The sign-in's work reloads the list; the failed row is looked for until it is drawn (or 10 s pass).
    for (int tries = 0; tries < 50 && resend == null; tries++) {
      TestSupport.settle(200);
      // Scrolls to the newest row, where the failed text sits, before each layout.
      list.scrollToPosition(list.getAdapter().getItemCount() - 1);
      TestSupport.phoneLayout(a);
      for (int i = 0; i < list.getChildCount(); i++) {
        View v = list.getChildAt(i).findViewById(R.id.imgSelfResend);
        // Only a visible resend mark counts, so rows without a visible mark are passed over.
        if (v != null && v.getVisibility() == View.VISIBLE) {
          resend = v;
        }
      }
    }
    assertTrue(TestSupport.onScreen(resend));
    resend.performClick();
    // The resend asks for confirmation through ReSendMessageDialog, which is started for a result;
    // the OK result is handed back by hand.
    Intent dialog = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(ReSendMessageDialog.class.getName(), dialog.getComponent().getClassName());
    ReSendMessageDialog confirm = Robolectric.buildActivity(ReSendMessageDialog.class, dialog).setup().get();
    confirm.findViewById(R.id.btnResendOk).performClick();
    shadowOf(a).receiveResult(dialog, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
    TestSupport.settle(1000);

    List<IMMessage> sent = NimServer.sentMessages();
    assertEquals(1, sent.size());
    assertEquals("Call me back", sent.get(0).getContent());
    // After the resend no fail rows remain, and the row with the sent uuid reads success.
    assertTrue(SessionManager.getDatabase().messageDao().queryByStatus("fail").isEmpty());
    assertEquals("success", SessionManager.getDatabase().messageDao().findByUuid(sent.get(0).getUuid()).get(0).getStatus());
  }

  @Test
  public void aPickedVideoIsSentWithAFrameAsItsThumbnail() throws Exception {
    ConsultationChatInfoActivity a = open("1001");
    File clip = file("scan.mp4", 64);
    // Robolectric's media shadows get one frame at 1 µs for the thumbnail and a duration of 4000
    // ms for the player, and the sent attachment must carry that duration.
    ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.getPath()), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(4000, 0));
    Bundle picked = new Bundle();
    // lstPaths is the key under which the picker's result lists the picked paths.
    picked.putStringArrayList("lstPaths", new ArrayList<>(Arrays.asList(clip.getPath())));
    a.findViewById(R.id.btnPictures).performClick();
    // Answers the picker request with RESULT_OK and the clip's path, as the picker itself would.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", picked));
    TestSupport.settle(1500);

    List<IMMessage> sent = NimServer.sentMessages();
    assertEquals(1, sent.size());
    assertEquals(MsgTypeEnum.video, sent.get(0).getMsgType());
    assertEquals(4000, ((VideoAttachment) sent.get(0).getAttachment()).getDuration());
    Message2 stored = SessionManager.getDatabase().messageDao().findByUuid(sent.get(0).getUuid()).get(0);
    assertEquals("success", stored.getStatus());
    // The thumbnail made from the frame exists as a file on disk.
    assertTrue(new File(stored.getImage().getThumbLocalPath()).isFile());
  }

  @Test
  public void aPictureThatFailedOfflineIsQueuedAgainAndSentOnResend() throws Exception {
    ConsultationChatInfoActivity a = open("1001");
    YunXinManager.logout2();
    File picture = file("echo.png", 0);
    Bundle picked = new Bundle();
    picked.putStringArrayList("lstPaths", new ArrayList<>(Arrays.asList(picture.getPath())));
    // isOriginal is set as the picker's Original box would set it.
    picked.putBoolean("isOriginal", true);
    a.findViewById(R.id.btnPictures).performClick();
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", picked));
    TestSupport.settle(1000);
    assertTrue(NimServer.sentMessages().isEmpty());
    List<Message2> failed = SessionManager.getDatabase().messageDao().queryByStatus("fail");
    assertEquals(1, failed.size());
    assertEquals("image", failed.get(0).getMsgType());

    LoginTaskManager.getInstance().loginWithoutFeedback();
    // Polls for up to 5 s (50 × 100 ms) until the IM sign-in has completed, before the resend is
    // called.
    for (int i = 0; i < 50 && !YunXinManager.isLoggedIn(); i++) {
      TestSupport.settle(100);
    }
    ConsultationChatInfoPresenter presenter = ReflectionHelpers.getField(a, "presenter");
    // The presenter is a private field, and resendMessage is called on it directly, without the
    // row or the confirm dialog.
    presenter.resendMessage(failed.get(0));
    // Sent, then marked sent in the database (or 10 s pass).
    for (int i = 0; i < 100 && !resentAndStored(); i++) {
      TestSupport.settle(100);
    }

    List<IMMessage> sent = NimServer.sentMessages();
    assertEquals(1, sent.size());
    assertEquals(MsgTypeEnum.image, sent.get(0).getMsgType());
    assertEquals("team-1001", sent.get(0).getSessionId());
    assertTrue(SessionManager.getDatabase().messageDao().queryByStatus("fail").isEmpty());
    assertEquals("success", SessionManager.getDatabase().messageDao().findByUuid(sent.get(0).getUuid()).get(0).getStatus());
  }

  /**
   * True once a message has been sent and the stored row with its uuid reads success; the loop
   * above uses it as its stop condition.
   */
  private static boolean resentAndStored() {
    List<IMMessage> sent = NimServer.sentMessages();
    if (sent.isEmpty()) {
      return false;
    }
    List<Message2> stored = SessionManager.getDatabase().messageDao().findByUuid(sent.get(0).getUuid());
    return !stored.isEmpty() && "success".equals(stored.get(0).getStatus());
  }

  /** The message as its row shows it on a phone, once the doctor has scrolled to the newest message. */
  private static View shownMessage(ConsultationChatInfoActivity a, String text) {
    RecyclerView list = (RecyclerView) a.findViewById(R.id.lstMainItem);
    // Scrolls to the last adapter position and lays the screen out, so that row is attached and
    // can be found by its text.
    list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    TestSupport.phoneLayout(a);
    ArrayList<View> found = new ArrayList<>();
    // Collects the views whose text contains the given text; null is returned when no attached row
    // shows it.
    list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return found.isEmpty() ? null : found.get(0);
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void aMessageSentInTheChatReachesTheOtherDoctorAndStaysInTheHistory() throws Exception {
    ConsultationChatInfoActivity a = open("1001");
    TestSupport.phoneLayout(a);
    // Switches the input to keyboard mode so the text field and the send button show.
    a.findViewById(R.id.llBtnKeyboard).performClick();
    ((EditText) a.findViewById(R.id.edtIMContent)).setText("Please send the ECG too");
    TestSupport.phoneLayout(a);
    View send = a.findViewById(R.id.btnSendContent);
    assertTrue(TestSupport.onScreen(send));
    send.performClick();
    TestSupport.settle(1000);
    assertTrue(TestSupport.onScreen(shownMessage(a, "Please send the ECG too")));

    // Runs before the loop's first sign-in as the second doctor.
    TestSupport.verifyDevice("13900000021");
    // Signs in as the second doctor twice and then as the sender; each restart empties the
    // database, so the second and third passes must find the text through the server's history.
    for (String phone : new String[] {"13900000021", "13900000021", "13800000001"}) {
      // Doctor B gets it from the IM, then each sees it only through the server's history.
      restartAs(phone);
      ConsultationChatInfoActivity chat = open("1001");
      String shown = texts(chat);
      assertTrue(phone + ": " + shown, shown.contains("text:Please send the ECG too|"));
      assertTrue(phone, TestSupport.onScreen(shownMessage(chat, "Please send the ECG too")));
      if (phone.equals("13900000021")) {
        // The applicant sees by when it is to be answered: the stand-in's two days after it was asked.
        long asked = new JsonParser().parse(StubServer.start().consultation("1001")).getAsJsonObject().get("creationTime").getAsLong();
        // The expected deadline is creationTime plus 48 hours (48 × 3,600,000 ms), formatted by
        // Utils2.formatDeadline with its first five characters dropped.
        assertEquals(chat.getString(R.string.txt_answer_before, Utils2.formatDeadline(asked + 48 * 3600_000L).substring(5)),
            ((TextView) chat.findViewById(R.id.txtHandlerTime)).getText().toString());
      }
    }
  }

  @Test
  public void anUnansweredConsultationPastItsAnswerByTimeReadsExpired() throws Exception {
    // Seeded three days before the start, never answered: its two days to answer have passed.
    ConsultationChatInfoActivity a = open("1003");
    // Both the stored status and the status label read as expired, and neither the answer-by time
    // nor the advice area is shown.
    assertEquals("UNANSWERD_AND_EXPIRED", SessionManager.getDataManager().getWardDao().queryByConsultationId("1003").get(0).getStatus());
    assertEquals("Not handled, expired", ((TextView) a.findViewById(R.id.txtHandlerStatus)).getText().toString());
    assertEquals(View.GONE, a.findViewById(R.id.txtHandlerTime).getVisibility());
    assertEquals(View.GONE, a.findViewById(R.id.llAdvice).getVisibility());
  }

  /** Each row as the doctor scrolls through the chat on a phone: its words, or "picture" once its picture is drawn. */
  private static String shownRows(ConsultationChatInfoActivity a) throws Exception {
    RecyclerView list = (RecyclerView) a.findViewById(R.id.lstMainItem);
    // The placeholder's constant state identifies a picture that has not loaded yet, and a
    // drawable that shares it counts as not drawn.
    Drawable.ConstantState placeholder = ContextCompat.getDrawable(a, R.drawable.pictures_no).getConstantState();
    StringBuilder rows = new StringBuilder();
    for (int i = 1; i < list.getAdapter().getItemCount(); i++) { // row 0 is the consultation above the chat
      list.scrollToPosition(i);
      TestSupport.phoneLayout(a);
      TestSupport.settle(300); // the picture is fetched
      TestSupport.phoneLayout(a);
      // The holder exists because its position was just scrolled to and laid out.
      View row = list.findViewHolderForAdapterPosition(i).itemView;
      ImageView picture = (ImageView) row.findViewById(R.id.imgOtherPicture);
      Drawable shown = picture.getDrawable();
      boolean drawn = TestSupport.onScreen(picture) && shown != null && shown.getConstantState() != placeholder;
      // Rows whose picture view is shown give picture or not drawn, and all other rows give the
      // text of txtOtherContent.
      rows.append(picture.isShown() ? (drawn ? "picture" : "not drawn") : ((TextView) row.findViewById(R.id.txtOtherContent)).getText()).append('|');
    }
    return rows.toString();
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void twoTextsAndTwoPicturesTickedInThePickerReachTheOtherDoctorAndAreDrawn() throws Exception {
    // A device with its storage mounted; the picker lowercases paths, so the folder is named in lower case.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The pictures are created in a temporary directory and indexed, so the picker lists them.
    File camera = Files.createTempDirectory("camera").toFile();
    File first = TestSupport.picture(camera, "echo1.png");
    File second = TestSupport.picture(camera, "echo2.png");
    TestSupport.mediaIndex(first, second);
    ConsultationChatInfoActivity a = open("1001");
    for (String text : new String[] {"Echo attached", "Two views"}) {
      ((EditText) a.findViewById(R.id.edtIMContent)).setText(text);
      a.findViewById(R.id.btnSendContent).performClick();
      TestSupport.settle(500);
    }
    a.findViewById(R.id.btnPictures).performClick();
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    CheckPictureActivity picker = Robolectric.buildActivity(CheckPictureActivity.class, pick).setup().get();
    TestSupport.settle(500);
    GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
    // The grid is measured and laid out at 480x4000 without a window, so its first tiles exist as
    // children.
    grid.measure(0, 0);
    grid.layout(0, 0, 480, 4000);
    // The tick boxes of the two pictures as the grid shows them (item 0 is the camera tile).
    for (int i = 1; i <= 2; i++) {
      View box = grid.getChildAt(i).findViewById(R.id.llBox);
      assertTrue(box.isShown() && box.getWidth() > 0 && box.getHeight() > 0);
      box.performClick();
    }
    // Send returns the ticked paths as the picker's result.
    picker.findViewById(R.id.btnSend).performClick();
    TestSupport.settle(500);
    // The picker's result is handed back by hand to the request that started it.
    shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    TestSupport.settle(2000);

    List<IMMessage> sent = NimServer.sentMessages();
    // Two texts and two pictures make four IM sends, and the last of them is an image.
    assertEquals(4, sent.size());
    assertEquals(MsgTypeEnum.image, sent.get(3).getMsgType());
    TestSupport.verifyDevice("13900000021");
    // Doctor B, offline while they were sent, gets them from the IM at sign-in; then, on a new phone, from the history only.
    ConsultationChatInfoActivity chat = null;
    for (int pass = 0; pass < 2; pass++) {
      restartAs("13900000021");
      // The IM stores them at sign-in; a new phone holds none until the chat is opened.
      assertEquals(pass == 0 ? 4 : 0, SessionManager.getInstance().getMessageDao().queryByChatId("team-1001").size());
      chat = open("1001");
      String rows = shownRows(chat);
      // Both passes must end with the two texts followed by two drawn pictures, in sending order.
      assertTrue(rows, rows.endsWith("|Echo attached|Two views|picture|picture|"));
    }
    // There a tap on the second picture opens the viewer on it, among the chat's two pictures, fetched and shown.
    while (TestSupport.nextScreen() != null) { }
    RecyclerView list = (RecyclerView) chat.findViewById(R.id.lstMainItem);
    // The last row is the second picture.
    list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.imgOtherPicture).performClick();
    Activity viewer = Robolectric.buildActivity(ImagePagerSingleActivity.class, TestSupport.nextScreen()).setup().visible().get();
    TestSupport.settle(3000);
    TestSupport.phoneLayout(viewer);
    ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
    assertEquals(2, pager.getAdapter().getCount());
    // The pager opens on item 1, the tapped picture, out of the two.
    assertEquals(1, pager.getCurrentItem());
    // The page on screen is the child whose left edge equals the pager's scroll position.
    View page = pager.getChildAt(0).getLeft() == pager.getScrollX() ? pager.getChildAt(0) : pager.getChildAt(1);
    ImageView picture = (ImageView) page.findViewById(R.id.image);
    assertTrue(TestSupport.onScreen(picture) && picture.getDrawable() != null);
    // A long press offers to save the picture, and only as a picture.
    picture.performLongClick();
    // The long press starts SaveFilesDialogActivity, which is built here from its intent.
    Activity save = Robolectric.buildActivity(SaveFilesDialogActivity.class, TestSupport.nextScreen()).setup().visible().get();
    TestSupport.phoneLayout(save);
    assertTrue(TestSupport.onScreen(save.findViewById(R.id.btnSavePic)) && !save.findViewById(R.id.btnSaveVideo).isShown());
  }

  @Test
  public void aMessageReceivedWhileAwayIsShownAndItsUnreadCountReset() throws Exception {
    // An incoming team message for 1001, whose remote extension names the consultation and the
    // applying doctor, 21_2.
    IMMessage in = MessageBuilder.createTextMessage("team-1001", SessionTypeEnum.Team, "New ECG uploaded");
    Map<String, Object> extra = new HashMap<>();
    extra.put("CONSULTATION_ID", "1001");
    extra.put("APPLIED_ID", "21_2");
    in.setRemoteExtension(extra);
    // The message is delivered before the chat is opened, so it counts as unread.
    NimServer.deliver("21_2", "Chen Jie", "New ECG uploaded", in);
    TestSupport.settle(1500);
    assertEquals(1, ChatMessageManager.getInstance().getUnreadCount("team-1001"));

    ConsultationChatInfoActivity a = open("1001");
    assertTrue(texts(a).contains("text:New ECG uploaded|"));
    // Opening the chat shows the message and resets the team's unread count to 0.
    assertEquals(0, ChatMessageManager.getInstance().getUnreadCount("team-1001"));
  }
}
