/*
 * Draws a vertical gradient picture in render, turns it into PNG or JPEG bytes in encode, or wraps
 * its grey levels in a DICOM file in dicom; mp4Header returns fixed bytes.
 */
package stub.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Renders the pictures the seed data names (avatars, banners, case pictures, DICOM frames) so the
 * server can hand out real image files: PNG and JPEG through ImageIO, DICOM as a small Part 10
 * file (explicit VR little endian, 8-bit monochrome) with the same pixels.
 */
final class Media {

    private Media() {
    }

    static BufferedImage render(int width, int height, String colorHex, String text) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color base;
        try {
            base = Color.decode(colorHex == null ? "#4477aa" : colorHex);
        } catch (NumberFormatException e) {
            base = new Color(0x4477aa);
        }
        for (int y = 0; y < height; y++) {
            float f = 0.6f + 0.4f * y / Math.max(1, height - 1);
            g.setColor(new Color(Math.min(255, (int) (base.getRed() * f)), Math.min(255, (int) (base.getGreen() * f)),
                    Math.min(255, (int) (base.getBlue() * f))));
            g.drawLine(0, y, width, y);
        }
        if (text != null && !text.isEmpty()) {
            try {
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, height / 6)));
                g.drawString(text, width / 10, height / 2);
            } catch (Throwable ignored) {
                // No font subsystem: the picture keeps its gradient only.
            }
        }
        g.dispose();
        return img;
    }

    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An MP4 container that holds only its file-type box (an empty video). */
    static byte[] mp4Header() {
        return new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
    }

    /**
     * A DICOM Part 10 file holding the picture as a CT-like slice: 12 of 16 bits stored per grey pixel
     * (grey level x 16), rescaled by -1024, with a window (centre 1024, width 2048) and 0.7 mm pixels.
     */
    static byte[] dicom(BufferedImage img, String patientName, String studyId, String seriesId, String instanceId) {
        int w = img.getWidth();
        int h = img.getHeight();
        byte[] pixels = new byte[w * h * 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                int v = ((((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100) * 16;
                pixels[(y * w + x) * 2] = (byte) v;
                pixels[(y * w + x) * 2 + 1] = (byte) (v >> 8);
            }
        }
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        String sopClass = "1.2.840.10008.5.1.4.1.1.2";
        String sopInstance = "1.2.826.0.1.3680043.2.1125." + Math.abs((studyId + seriesId + instanceId).hashCode());
        String syntax = "1.2.840.10008.1.2.1";
        element(meta, 0x0002, 0x0001, "OB", new byte[]{0, 1});
        element(meta, 0x0002, 0x0002, "UI", uid(sopClass));
        element(meta, 0x0002, 0x0003, "UI", uid(sopInstance));
        element(meta, 0x0002, 0x0010, "UI", uid(syntax));
        byte[] metaBytes = meta.toByteArray();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[128], 0, 128);
        out.write('D');
        out.write('I');
        out.write('C');
        out.write('M');
        element(out, 0x0002, 0x0000, "UL", le32(metaBytes.length));
        out.write(metaBytes, 0, metaBytes.length);
        element(out, 0x0008, 0x0016, "UI", uid(sopClass));
        element(out, 0x0008, 0x0018, "UI", uid(sopInstance));
        element(out, 0x0008, 0x0060, "CS", text("CT"));
        element(out, 0x0010, 0x0010, "PN", text(patientName == null ? "" : patientName));
        element(out, 0x0020, 0x000D, "UI", uid("1.2.826.0.1.3680043.2.1125.1." + Math.abs(String.valueOf(studyId).hashCode())));
        element(out, 0x0020, 0x000E, "UI", uid("1.2.826.0.1.3680043.2.1125.2." + Math.abs(String.valueOf(seriesId).hashCode())));
        element(out, 0x0020, 0x0013, "IS", text(String.valueOf(instanceId)));
        element(out, 0x0028, 0x0002, "US", le16(1));
        element(out, 0x0028, 0x0004, "CS", text("MONOCHROME2"));
        element(out, 0x0028, 0x0010, "US", le16(h));
        element(out, 0x0028, 0x0011, "US", le16(w));
        element(out, 0x0028, 0x0030, "DS", text("0.7\\0.7"));
        element(out, 0x0028, 0x0100, "US", le16(16));
        element(out, 0x0028, 0x0101, "US", le16(12));
        element(out, 0x0028, 0x0102, "US", le16(11));
        element(out, 0x0028, 0x0103, "US", le16(0));
        element(out, 0x0028, 0x1050, "DS", text("1024"));
        element(out, 0x0028, 0x1051, "DS", text("2048"));
        element(out, 0x0028, 0x1052, "DS", text("-1024"));
        element(out, 0x0028, 0x1053, "DS", text("1"));
        element(out, 0x7FE0, 0x0010, "OW", pixels);
        return out.toByteArray();
    }

    private static void element(ByteArrayOutputStream out, int group, int elem, String vr, byte[] value) {
        out.write(group & 0xff);
        out.write(group >> 8);
        out.write(elem & 0xff);
        out.write(elem >> 8);
        out.write(vr.charAt(0));
        out.write(vr.charAt(1));
        boolean longForm = vr.equals("OB") || vr.equals("OW") || vr.equals("SQ") || vr.equals("UN") || vr.equals("UT");
        if (longForm) {
            out.write(0);
            out.write(0);
            out.write(le32(value.length), 0, 4);
        } else {
            out.write(value.length & 0xff);
            out.write((value.length >> 8) & 0xff);
        }
        out.write(value, 0, value.length);
    }

    private static byte[] uid(String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        if (b.length % 2 == 0) {
            return b;
        }
        byte[] p = new byte[b.length + 1];
        System.arraycopy(b, 0, p, 0, b.length);
        return p;
    }

    private static byte[] text(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length % 2 == 0) {
            return b;
        }
        byte[] p = new byte[b.length + 1];
        System.arraycopy(b, 0, p, 0, b.length);
        p[b.length] = ' ';
        return p;
    }

    private static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
