/*
 * Checks that the scanner screen decodes a QR code from camera preview frames and returns its
 * text. The frame helper builds NV21 bytes: a luminance plane painted from a bitmap on white, plus
 * a colourless chroma plane. The test reaches the scanner view's camera by reflection and first
 * feeds a blank frame, which must not finish the screen. It then feeds a frame holding an encoded
 * card, which must finish the screen with RESULT_OK and the card text.
 */
package com.ralvilin.doctor.activity.contacts.view;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;
import com.ralvilin.doctor.utils.qr_code_scanner.QrCodeEncoder;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scanner decodes a doctor's QR card from the camera's preview frames and returns its text. */
@RunWith(RobolectricTestRunner.class)
public class ScanQRActivityTest {

  /** An NV21 preview frame whose luminance plane holds the picture (white around it). */
  private static byte[] frame(Bitmap picture, int width, int height) {
    // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes; a
    // 640x480 frame takes 307200 + 153600 = 460800 bytes.
    byte[] nv21 = new byte[width * height * 3 / 2];
    Arrays.fill(nv21, (byte) 0xFF);
    // Chroma bytes of 128 carry no colour, so only the luminance plane holds the picture.
    Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
    for (int y = 0; y < picture.getHeight(); y++) {
      for (int x = 0; x < picture.getWidth(); x++) {
        int pixel = picture.getPixel(x, y);
        // Weights red, green and blue by 299, 587 and 114 thousandths; white 255,255,255 gives 255
        // and black gives 0. The picture is drawn from the top-left corner and must fit inside the
        // frame.
        int luminance = ((pixel >> 16 & 0xFF) * 299 + (pixel >> 8 & 0xFF) * 587 + (pixel & 0xFF) * 114) / 1000;
        nv21[y * width + x] = (byte) luminance;
      }
    }
    return nv21;
  }

  @Test
  public void aCardInThePreviewIsDecodedAndReturned() throws Exception {
    TestSupport.freshStart();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    ScanQRActivity activity = Robolectric.buildActivity(ScanQRActivity.class).setup().get();
    TestSupport.settle(200);

    Object scanner = ((ViewGroup) activity.findViewById(R.id.scan_qr_code_fl_container)).getChildAt(0);
    // The camera field is read by reflection so the test can push frames through its preview
    // callback.
    Camera camera = ReflectionHelpers.getField(scanner, "camera");
    Camera.Size size = camera.getParameters().getPreviewSize();
    byte[] empty = frame(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), size.width, size.height);
    shadowOf(camera).invokePreviewCallback(empty);
    TestSupport.settle(100);
    assertFalse(activity.isFinishing());

    String card = "https://card.doc-portal.example/af22h2";
    // A square code sized to the shorter side fits the frame whichever way the preview is
    // oriented.
    int side = Math.min(size.width, size.height);
    shadowOf(camera).invokePreviewCallback(frame(QrCodeEncoder.createQrCode(card, side, side, null), size.width,
        size.height));
    TestSupport.settle(100);

    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(card, shadowOf(activity).getResultIntent().getStringExtra("scan_qr_result_str"));
  }
}
