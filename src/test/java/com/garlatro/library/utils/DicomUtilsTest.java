/*
 * Checks DicomUtils.getImage against generated files. It covers taking the window from the file or
 * from the rescaled value range, masking pixels to the stored bits, the scale from pixel spacing
 * and reading back the .lisa cache. The cache is tested under its default name and under
 * caller-given names.
 */
package com.garlatro.library.utils;

import be.ac.valtevel.lisa.idot.DicomFiles;
import be.ac.valtevel.lisa.idot.image.data.LISAImageGray16Bit;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the DICOM viewers rest on: window values, pixel depth and rescale, spacing, and the .lisa cache. */
public class DicomUtilsTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void windowComesFromTheFileElseFromTheRescaledValueRange() throws Exception {
    // 12 bits stored, signed: 0xFFF is -1; rescaled by slope 2, intercept -1024.
    int[] values = {0, 100, 0xFFF, 500};
    // Rescaled values are 0→-1024, 100→-824, -1→-1026 and 500→-24, giving min -1026 and max -24.
    File given = DicomFiles.write(dir.newFile("a.dcm"), 2, values, 12, true, "40\\50/400", "-1024/2", null);
    LISAImageGray16Bit image = DicomUtils.getImage(given.getPath(), false, null, null);
    // Given the two-value center "40\50", the first value, 40, is used.
    assertEquals(40, image.getWindowCenter());
    assertEquals(400, image.getWindowWidth());
    assertEquals(-1026, image.getMin());
    assertEquals(-24, image.getMax());
    assertTrue(image.isCanChangeWindow());

    File absent = DicomFiles.write(dir.newFile("b.dcm"), 2, values, 12, true, null, "-1024/2", null);
    image = DicomUtils.getImage(absent.getPath(), false, null, null);
    // Without a window in the file, the center is (min+max)/2 = -1050/2 = -525 and the width is
    // max-min = 1002.
    assertEquals((-1026 + -24) / 2, image.getWindowCenter());
    assertEquals(-24 - -1026, image.getWindowWidth());
  }

  @Test
  public void eightStoredBitsCannotBeWindowedAndHaveNoScaleWithoutSpacing() throws Exception {
    // With 8 bits stored, 0x1FF is cut to 0xFF, which becomes the max since the other values are
    // 7, 8 and 9.
    File file = DicomFiles.write(dir.newFile("c.dcm"), 2, new int[]{0x1FF, 7, 8, 9}, 8, false, null, null, null);
    LISAImageGray16Bit image = DicomUtils.getImage(file.getPath(), false, null, null);
    assertFalse(image.isCanChangeWindow());
    assertEquals(0xFF, image.getMax());
    // The file has no spacing element, so there is no scale.
    assertNull(image.getScale());
  }

  @Test
  public void cachedLisaIsReadInsteadOfTheFileAndKeepsItsValues() throws Exception {
    File file = DicomFiles.write(dir.newFile("d.dcm"), 2, new int[]{10, 20, 30, 40}, 16, false, "25/30", null, "0.5\\0.25");
    // The null cache names make it write the default cache, the source path plus ".lisa".
    DicomUtils.getImage(file.getPath(), true, null, null);
    assertTrue(new File(file.getPath() + ".lisa").exists());
    // With the source deleted, the next call can succeed only by reading the cache.
    assertTrue(file.delete());

    LISAImageGray16Bit image = DicomUtils.getImage(file.getPath(), true, null, null);
    assertEquals(2, image.getWidth());
    assertEquals(2, image.getHeight());
    assertEquals(25, image.getWindowCenter());
    assertEquals(30, image.getWindowWidth());
    // The file gives row spacing first; the viewer reads x then y.
    assertArrayEquals(new float[]{0.25f, 0.5f}, image.getScale(), 0f);
    // The fourth stored value, 40, survives the round trip through the cache.
    assertEquals(40, image.getStoredValue(image.getData()[3]));

    // Cache files named by the caller are the ones written and read back.
    File named = DicomFiles.write(dir.newFile("e.dcm"), 2, new int[]{10, 20, 30, 40}, 16, false, "25/30", null, null);
    String info = dir.getRoot() + "/e.info";
    // Both cache paths are given here. Only the info file's existence is checked, and the second
    // call must read the window back from these files.
    DicomUtils.getImage(named.getPath(), true, dir.getRoot() + "/e.pixels", info);
    assertTrue(new File(info).exists());
    assertEquals(25, DicomUtils.getImage(named.getPath(), true, dir.getRoot() + "/e.pixels", info).getWindowCenter());
  }
}
