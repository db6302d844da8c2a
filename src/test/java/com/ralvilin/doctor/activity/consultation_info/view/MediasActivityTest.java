package com.ralvilin.doctor.activity.consultation_info.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.check_picture.CheckPictureActivity;
import com.ralvilin.doctor.activity.consultation_info.bean.ConsultationOptions;
import com.ralvilin.doctor.activity.consultation_info.view.image_view.PhoneImagePagerSingleActivity;
import com.ralvilin.doctor.utils.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A patient's case files, opened from the consultation chat's "case files" entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediasActivityTest {

  private StubServer server;

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    server = StubServer.start();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
  }

  /** Opens the consultation's chat, taps the given entry and returns the screen it asked for. */
  public static Intent openFromChat(String consultationId, int entry) throws Exception {
    Bundle data = new Bundle();
    data.putString("id", consultationId);
    Intent chat = new Intent(RuntimeEnvironment.getApplication(), ConsultationChatInfoActivity.class).putExtra("data", data);
    Activity activity = Robolectric.buildActivity(ConsultationChatInfoActivity.class, chat).setup().get();
    TestSupport.settle(2000);
    // The entries sit in the chat list's header, shown at the top of the list on a phone.
    RecyclerView chatList = (RecyclerView) activity.findViewById(R.id.lstMainItem);
    chatList.scrollToPosition(0);
    TestSupport.phoneLayout(activity);
    View tapped = chatList.findViewById(entry);
    assertTrue(TestSupport.onScreen(tapped));
    tapped.performClick();
    return TestSupport.nextScreen();
  }

  @Test
  public void caseFilesListThePatientsPicturesAndOpenTheViewer() throws Exception {
    Intent intent = openFromChat("1001", R.id.llMedias);
    assertEquals(MediasActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("p1", intent.getBundleExtra("data").getString("patientId"));
    // A video already on the phone gives the case files a second tab.
    SessionManager.getDataManager().getMediaDao().insert(new ConsultationOptions().setConsultationId("1001")
        .setPatientId("p1").setType("VIDEO").setMediaId("v1").setName("walk.mp4"));

    MediasActivity medias = Robolectric.buildActivity(MediasActivity.class, intent).setup().get();
    TestSupport.settle(2000);
    TestSupport.phoneLayout(medias);
    // Each tab shows its own list alone.
    View videosTab = medias.findViewById(R.id.btnVideos_and_audios);
    assertTrue(TestSupport.onScreen(videosTab) && TestSupport.onScreen(medias.findViewById(R.id.gdPictures)));
    assertFalse(medias.findViewById(R.id.gdVideos_and_audios).isShown());
    videosTab.performClick();
    TestSupport.phoneLayout(medias);
    assertTrue(TestSupport.onScreen(medias.findViewById(R.id.gdVideos_and_audios)));
    assertFalse(medias.findViewById(R.id.gdPictures).isShown());
    medias.findViewById(R.id.btnPics).performClick();
    TestSupport.phoneLayout(medias);

    RecyclerView pictures = (RecyclerView) medias.findViewById(R.id.gdPictures);
    assertEquals(1, pictures.getAdapter().getItemCount());
    RecyclerView.ViewHolder row = pictures.findViewHolderForAdapterPosition(0);
    assertEquals(medias.getString(R.string.txt_emr), ((TextView) row.itemView.findViewById(R.id.txtItemTitle)).getText().toString());
    assertTrue(server.consultation("1001").contains("11_1|MEDIAS"));

    row.itemView.findViewById(R.id.imgThumbnail1).performClick();
    Intent viewer = shadowOf(medias).getNextStartedActivity();
    assertEquals(PhoneImagePagerSingleActivity.class.getName(), viewer.getComponent().getClassName());
    String[] images = viewer.getBundleExtra("data").getStringArray("com.nostra13.example.universalimageloader.IMAGES");
    assertEquals(1, images.length);
    assertTrue(images[0].endsWith("ecg.png"));

    // The viewer shows the picture: its view has the screen's room and holds what was loaded.
    Activity shown = Robolectric.buildActivity(PhoneImagePagerSingleActivity.class, viewer).setup().visible().get();
    TestSupport.settle(3000);
    TestSupport.phoneLayout(shown);
    ImageView picture = (ImageView) shown.findViewById(R.id.image);
    assertTrue(TestSupport.onScreen(picture) && picture.getHeight() > 640);
    assertTrue(picture.getDrawable() != null && picture.getDrawable().getIntrinsicWidth() > 0);
  }

  @Test
  public void addedPictureIsUploadedToTheConsultation() throws Exception {
    MediasActivity medias = Robolectric.buildActivity(MediasActivity.class, openFromChat("1002", R.id.llMedias)).setup().get();
    TestSupport.settle(1000);

    medias.findViewById(R.id.imgAdd).performClick();
    Intent pick = shadowOf(medias).getNextStartedActivity();
    assertEquals(CheckPictureActivity.class.getName(), pick.getComponent().getClassName());

    File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "xray.jpg");
    try (FileOutputStream out = new FileOutputStream(picture)) {
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    Bundle chosen = new Bundle();
    ArrayList<String> paths = new ArrayList<>();
    paths.add(picture.getAbsolutePath());
    chosen.putStringArrayList("lstPaths", paths);
    shadowOf(medias).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", chosen));
    TestSupport.settle(3000);

    String stored = server.consultation("1002");
    // Phone consultations file a new picture under "other", for the chosen patient.
    assertTrue(stored, stored.contains("\"patientId\":\"p2\",\"name\":\"media-1002-"));
    assertTrue(stored.contains("\"type\":\"IMAGE\",\"mtype\":\"OTHER\""));
    assertEquals(picture.length(), new com.google.gson.JsonParser().parse(stored).getAsJsonObject()
        .getAsJsonArray("medias").get(0).getAsJsonObject().get("size").getAsLong());
  }
}
