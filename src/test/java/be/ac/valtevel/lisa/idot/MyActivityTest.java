/*
 * Runs the sample viewer activity under Robolectric against one generated 64x64 file named
 * Image1.DCM in external storage. The test checks the file was replaced by a .lisa copy and that
 * the view shows it with the file's window. It then checks that a vertical drag with the window
 * control on moves only the window center.
 */
package be.ac.valtevel.lisa.idot;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import be.ac.valtevel.lisa.idot.android.dicomviewer.view.DICOMImageView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The sample stack viewer converts its first .DCM to .lisa, shows it, and the window tool changes it. */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

  @Test
  public void firstImageIsConvertedShownAndWindowed() throws Exception {
    int[] values = new int[64 * 64];
    for (int i = 0; i < values.length; i++) {
      // Pixel values cycle through 0..999, well within 12 bits.
      values[i] = i % 1000;
    }
    // 12 bits stored, unsigned, window center 500 and width 1000, with no rescale and no spacing.
    File dcm = DicomFiles.write(new File(Environment.getExternalStorageDirectory(), "a/Image1.DCM"), 64, values, 12, false,
        "500/1000", null, null);

    MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
    TestSupport.settle(300);
    // The source .DCM is expected to be gone and a .lisa file beside it, so the conversion has to
    // finish before these checks run.
    assertFalse(dcm.exists());
    assertTrue(new File(dcm.getPath() + ".lisa").exists());
    DICOMImageView view = (DICOMImageView) activity.findViewById(R.id.imageView);
    assertEquals(64, view.getImage().getWidth());
    assertEquals(500, view.getGrayWindowCenter());
    assertEquals(1000, view.getGrayWindowWidth());

    activity.findViewById(R.id.btnGradCtrl).performClick();
    // A drag of 100 pixels straight down, from (10,10) to (10,110), sent as down, move and up.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 110, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 110, 0));
    // The drag leaves the width at 1000 and raises the center above 500.
    assertEquals(1000, view.getGrayWindowWidth());
    assertTrue(view.getGrayWindowCenter() > 500);
  }
}
