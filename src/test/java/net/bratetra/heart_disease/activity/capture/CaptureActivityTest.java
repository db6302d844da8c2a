/*
 * Drives the capture screen with shadow cameras and package-manager features set before the
 * activity is built, then taps its controls. It checks the camera the activity keeps in its
 * mCamera field. The first test's steps must run in their order: the shutter check needs the
 * camera that the switch opened. The second test removes the camera feature and checks that the
 * taps leave the screen open.
 */
package net.bratetra.heart_disease.activity.capture;

import android.content.pm.PackageManager;
import android.hardware.Camera;

import net.bratetra.heart_disease.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo capture: the capture screen's controls switch the flash and the camera, take the picture and cancel. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

  @Test
  public void theControlsDriveTheCamera() {
    // Id 0 is registered as the back camera and id 1 as the front one, so the switch tap below is
    // expected to open id 1.
    for (int id = 0; id < 2; id++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
      ShadowCamera.addCameraInfo(id, info);
    }
    // Both features are set before the activity is built, so its setup already sees a camera and a
    // flash.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
    // The private field is read by reflection here, and again after the switch, because the switch
    // puts a different Camera object in it.
    Camera back = ReflectionHelpers.getField(capture, "mCamera");

    // The camera starts in auto: a tap turns the flash off, the next one on as a torch.
    capture.findViewById(R.id.image_flashlight).performClick();
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());
    capture.findViewById(R.id.image_flashlight).performClick();
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());

    capture.findViewById(R.id.image_switchCamera).performClick();
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    Camera front = ReflectionHelpers.getField(capture, "mCamera");

    // The host's camera hands back no picture data; the camera is released after the shot all the same.
    capture.findViewById(R.id.image_capture).performClick();
    // The shutter must release front, the camera opened by the switch, not back.
    assertTrue(shadowOf(front).isReleased());

    capture.findViewById(R.id.text_cancel).performClick();
    assertTrue(capture.isFinishing());
  }

  @Test
  public void withoutACameraTheTapsDoNothing() {
    // Flash is still reported present, so only the missing camera feature can keep the taps from
    // acting.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();

    capture.findViewById(R.id.image_flashlight).performClick();
    capture.findViewById(R.id.image_capture).performClick();
    assertFalse(capture.isFinishing());
  }
}
