package com.ralvilin.doctor.activity.consultation_info.view.dicom;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.dialog.DcmLoadDialogActivity;
import com.ralvilin.doctor.activity.consultation_info.view.dicom.dialog.DcmLoadProgressDialogActivity;
import com.ralvilin.doctor.activity.image_viewer.DicomImagePagerSingleActivity;
import com.ralvilin.doctor.task.download.FileDownloader;
import com.ralvilin.doctor.task.download.SdcardFiles;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import be.ac.valtevel.lisa.idot.android.dicomviewer.view.DICOMImageViewMec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import stub.server.StubServer;

import static com.ralvilin.doctor.activity.consultation_info.view.MediasActivityTest.openFromChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DICOM reports from the consultation chat, down to the window and measure tools on a downloaded .dcm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DicomActivityTest {

  @Before
  public void signIn() throws Exception {
    TestSupport.signIn("13800000001", "123456");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    // The app's downloader keeps, for the process, the storage folder it first saw; Robolectric gives each test
    // a new one. Point this test's storage at the downloader's.
    Field files = FileDownloader.class.getDeclaredField("sdcardFiles");
    files.setAccessible(true);
    Field base = SdcardFiles.class.getDeclaredField("basePath");
    base.setAccessible(true);
    ShadowEnvironment.setExternalStorageDirectory(Paths.get((String) base.get(files.get(null))));
  }

  @Test
  public void reportSeriesAndImageLeadToTheWindowAndMeasureTools() throws Exception {
    DicomActivity dicom = Robolectric.buildActivity(DicomActivity.class, openFromChat("1001", R.id.llDicom)).setup().get();
    TestSupport.settle(1500);
    LinearLayout reports = (LinearLayout) dicom.findViewById(R.id.llItems);
    assertEquals(1, reports.getChildCount());
    assertEquals("Chest CT", ((TextView) reports.getChildAt(0).findViewById(R.id.txtReportName)).getText().toString());
    assertTrue(StubServer.start().consultation("1001").contains("11_1|DICOM"));

    reports.getChildAt(0).findViewById(R.id.llReport).performClick();
    DicomReportActivity report = Robolectric.buildActivity(DicomReportActivity.class, TestSupport.nextScreen()).setup().get();
    LinearLayout series = (LinearLayout) report.findViewById(R.id.llItems);
    assertEquals(2, series.getChildCount());

    series.getChildAt(0).findViewById(R.id.llSeries).performClick();
    DicomImagePagerSingleActivity pager =
        Robolectric.buildActivity(DicomImagePagerSingleActivity.class, TestSupport.nextScreen()).setup().visible().get();
    TestSupport.settle(500);
    assertEquals(2, ((ViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount());
    TestSupport.phoneLayout(pager);
    assertTrue(TestSupport.onScreen(pager.findViewById(R.id.llAdjust)) && TestSupport.onScreen(pager.findViewById(R.id.llMeasure)));
    // Play and speed carry the words the code gives their first state (speed: 200 ms a page).
    assertEquals(pager.getString(R.string.btn_play), ((Button) pager.findViewById(R.id.btnPlay)).getText().toString());
    assertEquals(0.2 + pager.getString(R.string.txt_second_page), ((Button) pager.findViewById(R.id.btnSpeed)).getText().toString());

    // "More" asks before downloading the image's .dcm, then downloads it and opens the window tool.
    pager.findViewById(R.id.txtMore).performClick();
    Intent ask = TestSupport.nextScreen();
    assertEquals(DcmLoadDialogActivity.class.getName(), ask.getComponent().getClassName());
    Bundle asked = ask.getBundleExtra("data");
    assertTrue(asked.getString("url").endsWith("/dicom/1001/r1/s1/1.dcm"));
    DcmLoadDialogActivity confirm = Robolectric.buildActivity(DcmLoadDialogActivity.class, ask).setup().get();
    confirm.findViewById(R.id.btnOk).performClick();
    assertTrue(confirm.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
    shadowOf(pager).receiveResult(ask, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
    // The progress dialog shows while the .dcm downloads (it may be in before the test looks); then the tool opens.
    List<String> opened = new ArrayList<>();
    Intent tool = null;
    for (int i = 0; i < 100 && tool == null; i++) {
      for (Intent next = TestSupport.nextScreen(); next != null; next = TestSupport.nextScreen()) {
        opened.add(next.getComponent().getClassName());
        tool = OperatingDicomActivity.class.getName().equals(next.getComponent().getClassName()) ? next : tool;
      }
      TestSupport.settle(100);
    }
    assertTrue(opened.contains(DcmLoadProgressDialogActivity.class.getName()));
    assertEquals(OperatingDicomActivity.class.getName(), tool.getComponent().getClassName());
    String path = tool.getBundleExtra("data").getString("path");
    assertTrue(new File(path).length() > 256 * 256 * 2);
    OperatingDicomActivity operating = Robolectric.buildActivity(OperatingDicomActivity.class, tool).setup().get();
    TestSupport.settle(300);
    assertTrue(new File(path + ".lisa").exists());
    TextView window = (TextView) operating.findViewById(R.id.txtWindowValues);
    assertEquals(operating.getString(R.string.txt_win_center, 1024, 2048), window.getText().toString());

    // The first use shows the guide over the image; a tap closes it.
    View guide = operating.findViewById(R.id.imgGuide);
    assertEquals(View.VISIBLE, guide.getVisibility());
    assertTrue(((TextView) ((ViewGroup) guide).getChildAt(0)).getText().length() > 0);
    guide.performClick();
    assertEquals(View.GONE, guide.getVisibility());

    // Dragging across the image widens the window.
    View picture = operating.findViewById(R.id.divPicture);
    picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
    picture.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
    picture.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 100, 0));
    DICOMImageViewMec view = (DICOMImageViewMec) picture;
    assertEquals(1024, view.getGrayWindowCenter());
    assertTrue(view.getGrayWindowWidth() > 2048);
    assertEquals(operating.getString(R.string.txt_win_center, 1024, view.getGrayWindowWidth()), window.getText().toString());
  
    // Measuring: the first marker is fixed, the image is dragged under the second, and the length between shows.
    operating.findViewById(R.id.btnMeasuring).performClick();
    TestSupport.settle(300);
    Button point = (Button) operating.findViewById(R.id.btnPoint);
    assertEquals(View.VISIBLE, point.getVisibility());
    point.performClick();
    TestSupport.settle(300);
    assertEquals(View.VISIBLE, operating.findViewById(R.id.rlSecondPoint).getVisibility());
    for (int marker : new int[] {R.id.imgPoint, R.id.imgPointBg, R.id.imgSecondPoint, R.id.imgSecondPointBg}) {
      assertNotNull(((ImageView) operating.findViewById(marker)).getDrawable());
    }
    // Each marker's dot lies on the point the code measures from: the middle of its marker layout.
    for (int[] marker : new int[][] {{R.id.rlPoint, R.id.imgPoint}, {R.id.rlSecondPoint, R.id.imgSecondPoint}}) {
      View layout = operating.findViewById(marker[0]), dot = operating.findViewById(marker[1]);
      assertEquals(layout.getWidth() / 2, dot.getLeft() + dot.getWidth() / 2);
      assertEquals(layout.getHeight() / 2, dot.getTop() + dot.getHeight() / 2);
    }
    picture.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 100, 100, 0));
    picture.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 160, 180, 0));
    picture.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 160, 180, 0));
    point.performClick();
    TestSupport.settle(300);
    TextView length = (TextView) operating.findViewById(R.id.txtMeasuringValues);
    assertEquals(View.VISIBLE, operating.findViewById(R.id.rlSave).getVisibility());
    assertEquals(View.VISIBLE, length.getVisibility());
    assertTrue(length.getText().toString(), length.getText().toString().matches("[1-9][0-9.]* (mm|px)"));
  }

  @Test
  public void aFileThatFailsToParseClosesBothToolsWithTheErrorDialog() throws Exception {
    File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.dcm");
    Files.write(broken.toPath(), new byte[] {1, 2, 3});
    Bundle data = new Bundle();
    data.putString("path", broken.getAbsolutePath());
    for (Class<? extends Activity> tool : Arrays.asList(OperatingDicomActivity.class,
        com.ralvilin.doctor.activity.digital_ward.view.OperatingDicomActivity.class)) {
      Activity operating = Robolectric.buildActivity(tool, new Intent().putExtra("data", data)).setup().get();
      assertTrue(operating.isFinishing());
      assertTrue(shadowOf(operating).getNextStartedActivity().getComponent().getClassName().endsWith(".DcmParseErrorDialogActivity"));
    }
  }
}
