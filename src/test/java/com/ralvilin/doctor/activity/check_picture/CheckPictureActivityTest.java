/*
 * Checks the picture picker at a 360x640dp phone size against a temporary media index of four
 * pictures in three folders. The test resets app state, mounts storage and indexes the files
 * before it builds the activity, so the picker finds them when it starts. It then lays the screen
 * out and inspects the grid tiles and the folder popup.
 */
package com.ralvilin.doctor.activity.check_picture;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.doctor.R;
import com.ralvilin.doctor.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The picture picker at phone size: its folder list and its tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheckPictureActivityTest {

  @Test
  public void foldersShowTheirCountsAndOnlyPicturesCanBeTicked() throws Exception {
    // Resets first so that pictures indexed by earlier tests do not raise the counts.
    TestSupport.freshStart();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File root = Files.createTempDirectory("media").toFile();
    // Four pictures in all: two in ecg, one in xray and one in Scans, which gives the expected
    // counts of 4, 2, 1 and 1 below.
    TestSupport.mediaIndex(TestSupport.picture(root, "ecg/a.png"), TestSupport.picture(root, "ecg/b.png"),
        TestSupport.picture(root, "xray/c.png"), TestSupport.picture(root, "Scans/D.png"));
    CheckPictureActivity picker = Robolectric.buildActivity(CheckPictureActivity.class,
        new Intent().putExtra("data", new Bundle())).setup().visible().get();
    // Gives the picker's scan of the index time to fill the grid before it is laid out.
    TestSupport.settle(500);
    TestSupport.phoneLayout(picker);

    // Tile 0 is the camera: it has no tick box to tap; the pictures' tiles have one.
    GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
    assertFalse(TestSupport.onScreen(grid.getChildAt(0).findViewById(R.id.llBox)));
    assertTrue(TestSupport.onScreen(grid.getChildAt(1).findViewById(R.id.llBox)));

    // Without the original-size option the bottom bar, with its Original box, is hidden.
    assertFalse(picker.findViewById(R.id.chkOriginal).isShown());
    // Tapping the menu bar opens the folder list in a popup window, which is reached through the
    // application's latest popup.
    picker.findViewById(R.id.rlMenu).performClick();
    ListView folders = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
        .getContentView().findViewById(R.id.id_list_dir);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < folders.getAdapter().getCount(); i++) {
      View row = folders.getAdapter().getView(i, null, folders);
      rows.add(((TextView) row.findViewById(R.id.id_dir_item_name)).getText() + "="
          + ((TextView) row.findViewById(R.id.id_dir_item_count)).getText());
    }
    // The first row totals all 4 pictures, and each folder row shows a slash, the folder name and
    // its own count; the list is compared whole, so the order of the rows matters too.
    assertEquals(Arrays.asList(picker.getString(R.string.title_all_pictures) + "=4", "/ecg=2", "/xray=1", "/Scans=1"), rows);
  }
}
