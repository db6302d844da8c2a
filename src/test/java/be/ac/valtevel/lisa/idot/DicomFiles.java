/*
 * Builds a complete DICOM file in memory: a preamble, the DICM prefix, one transfer-syntax element
 * and the image elements in ascending tag order, then the pixel data. It writes the bytes to the
 * file in one go. element() frames each value with explicit-VR headers, text() pads strings to
 * even length and le16() writes 16-bit little-endian numbers.
 */
package be.ac.valtevel.lisa.idot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Writes small DICOM Part 10 files (explicit VR little endian, one grey frame) for the viewer tests. */
public final class DicomFiles {

  private DicomFiles() {
  }

  /**
   * A 16-bit frame with the given stored values, row by row; window, rescale and spacing are left out when null.
   */
  public static File write(File file, int columns, int[] values, int bitsStored, boolean signed, String window,
      String rescale, String spacing) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[128]);
    out.write("DICM".getBytes(StandardCharsets.US_ASCII));
    element(out, 0x0002, 0x0010, "UI", "1.2.840.10008.1.2.1\0".getBytes(StandardCharsets.US_ASCII));
    element(out, 0x0028, 0x0002, "US", le16(1));
    element(out, 0x0028, 0x0004, "CS", text("MONOCHROME2"));
    // The row count is values.length / columns. A length that columns does not divide drops the
    // remainder from this count, yet every value is still written below.
    element(out, 0x0028, 0x0010, "US", le16(values.length / columns));
    element(out, 0x0028, 0x0011, "US", le16(columns));
    if (spacing != null) {
      element(out, 0x0028, 0x0030, "DS", text(spacing));
    }
    // Each pixel is always written as two bytes by le16, whatever bitsStored says.
    element(out, 0x0028, 0x0100, "US", le16(16));
    element(out, 0x0028, 0x0101, "US", le16(bitsStored));
    element(out, 0x0028, 0x0103, "US", le16(signed ? 1 : 0));
    if (window != null) {
      // window is split on "/". "500/1000" gives 500 and 1000, and "40\\50/400" gives the
      // two-value string 40\50 and then 400. A string without "/" throws
      // ArrayIndexOutOfBoundsException.
      element(out, 0x0028, 0x1050, "DS", text(window.split("/")[0]));
      element(out, 0x0028, 0x1051, "DS", text(window.split("/")[1]));
    }
    if (rescale != null) {
      // Same split for rescale: DicomUtilsTest passes "-1024/2" for intercept -1024 and slope 2,
      // so the first part is the intercept.
      element(out, 0x0028, 0x1052, "DS", text(rescale.split("/")[0]));
      element(out, 0x0028, 0x1053, "DS", text(rescale.split("/")[1]));
    }
    ByteArrayOutputStream pixels = new ByteArrayOutputStream();
    for (int v : values) {
      // le16 keeps only the low 16 bits, so -1 is written as FF FF and 0x1FF as FF 01.
      pixels.write(le16(v));
    }
    element(out, 0x7FE0, 0x0010, "OW", pixels.toByteArray());
    // The file must have a parent directory, or getParentFile returns null and this line throws.
    file.getParentFile().mkdirs();
    try (FileOutputStream f = new FileOutputStream(file)) {
      out.writeTo(f);
    }
    return file;
  }

  private static void element(ByteArrayOutputStream out, int group, int elem, String vr, byte[] value) throws IOException {
    out.write(le16(group));
    out.write(le16(elem));
    out.write(vr.getBytes(StandardCharsets.US_ASCII));
    // OW takes two reserved zero bytes and a 4-byte little-endian length. Every other VR here gets
    // a 2-byte length, so its value must stay under 65536 bytes.
    if ("OW".equals(vr)) {
      out.write(new byte[2]);
      out.write(new byte[]{(byte) value.length, (byte) (value.length >> 8), (byte) (value.length >> 16), (byte) (value.length >> 24)});
    } else {
      out.write(le16(value.length));
    }
    out.write(value);
  }

  private static byte[] text(String s) {
    // Odd-length strings get one trailing space so that every value length is even. "500" becomes
    // "500 ", while "0.5\\0.25" (8 characters) is left as it is.
    return (s.length() % 2 == 0 ? s : s + " ").getBytes(StandardCharsets.US_ASCII);
  }

  private static byte[] le16(int v) {
    return new byte[]{(byte) v, (byte) (v >> 8)};
  }
}
