package be.ac.valtevel.lisa.idot.dicom.file;

import be.ac.valtevel.lisa.idot.dicom.data.DICOMImage;
import be.ac.valtevel.lisa.idot.image.data.LISAImageGray16Bit;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Reads a DICOM Part 10 file: the 128-byte preamble, "DICM", the group 0002 meta header in
 * explicit VR little endian, then the data set in implicit or explicit VR little endian. Only the
 * top-level image tags are read; sequences are skipped. The first frame of uncompressed pixel data
 * becomes a {@link LISAImageGray16Bit}. Compressed (encapsulated) pixel data and other transfer
 * syntaxes are refused with an IOException.
 */
public class DICOMImageReader {

	private static final String IMPLICIT_VR_LE = "1.2.840.10008.1.2";
	private static final String EXPLICIT_VR_LE = "1.2.840.10008.1.2.1";
	private static final long UNDEFINED = 0xFFFFFFFFL;
	private static final Charset ASCII = Charset.forName("US-ASCII");

	private final File file;
	private DataInputStream in;
	private ByteBuffer buf;

	// Values read from the data set.
	private String transferSyntax = IMPLICIT_VR_LE;
	private int rows, columns;
	private int samplesPerPixel = 1;
	private int bitsAllocated = 16, bitsStored = 0;
	private int pixelRepresentation = 0;
	private int planarConfiguration = 0;
	private String photometric = "MONOCHROME2";
	private String windowCenter, windowWidth;
	private String rescaleSlope, rescaleIntercept;
	private String pixelSpacing, imagerPixelSpacing;
	private int pixelOffset = -1;
	private long pixelLength;

	public DICOMImageReader(File file) throws IOException {
		this.file = file;
		this.in = new DataInputStream(new FileInputStream(file));
	}

	public DICOMImage parse() throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		in.readFully(bytes);
		buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

		if (bytes.length < 132 || !"DICM".equals(new String(bytes, 128, 4, ASCII))) {
			throw new IOException("Not a DICOM Part 10 file: " + file);
		}
		buf.position(132);

		// Meta header: group 0002, always explicit VR little endian.
		while (buf.remaining() >= 8 && buf.getShort(buf.position()) == 0x0002) {
			Header h = readHeader(true);
			if (h.element == 0x0010) {
				transferSyntax = readString(h.length);
			} else {
				skip(h.length);
			}
		}
		boolean explicit;
		if (IMPLICIT_VR_LE.equals(transferSyntax)) {
			explicit = false;
		} else if (EXPLICIT_VR_LE.equals(transferSyntax)) {
			explicit = true;
		} else {
			throw new IOException("Unsupported transfer syntax " + transferSyntax);
		}

		while (buf.remaining() >= 8) {
			Header h = readHeader(explicit);
			int tag = (h.group << 16) | h.element;
			if (tag == 0x7FE00010) {
				if (h.length == UNDEFINED) {
					throw new IOException("Compressed pixel data is not supported");
				}
				pixelOffset = buf.position();
				pixelLength = h.length;
				break;
			}
			if (h.length == UNDEFINED) {
				skipSequence(explicit && !"UN".equals(h.vr));
				continue;
			}
			switch (tag) {
				case 0x00280002: samplesPerPixel = readUS(h.length); break;
				case 0x00280004: photometric = readString(h.length); break;
				case 0x00280006: planarConfiguration = readUS(h.length); break;
				case 0x00280010: rows = readUS(h.length); break;
				case 0x00280011: columns = readUS(h.length); break;
				case 0x00280030: pixelSpacing = readString(h.length); break;
				case 0x00181164: imagerPixelSpacing = readString(h.length); break;
				case 0x00280100: bitsAllocated = readUS(h.length); break;
				case 0x00280101: bitsStored = readUS(h.length); break;
				case 0x00280103: pixelRepresentation = readUS(h.length); break;
				case 0x00281050: windowCenter = readString(h.length); break;
				case 0x00281051: windowWidth = readString(h.length); break;
				case 0x00281052: rescaleIntercept = readString(h.length); break;
				case 0x00281053: rescaleSlope = readString(h.length); break;
				default: skip(h.length);
			}
		}
		if (pixelOffset < 0) {
			throw new IOException("No pixel data in " + file);
		}
		return new DICOMImage(buildImage());
	}

	public void close() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
		buf = null;
	}

	private LISAImageGray16Bit buildImage() throws IOException {
		if (rows <= 0 || columns <= 0) {
			throw new IOException("No image size in " + file);
		}
		if (bitsAllocated != 8 && bitsAllocated != 16) {
			throw new IOException("Unsupported bits allocated: " + bitsAllocated);
		}
		if (samplesPerPixel != 1 && samplesPerPixel != 3) {
			throw new IOException("Unsupported samples per pixel: " + samplesPerPixel);
		}
		if (bitsStored <= 0 || bitsStored > bitsAllocated) {
			bitsStored = bitsAllocated;
		}
		int count = rows * columns;
		int bytesPerSample = bitsAllocated / 8;
		if (pixelLength < (long) count * samplesPerPixel * bytesPerSample
				|| buf.limit() - pixelOffset < count * samplesPerPixel * bytesPerSample) {
			throw new IOException("Pixel data is shorter than " + columns + "x" + rows);
		}

		short[] data = new short[count];
		boolean signed;
		if (samplesPerPixel == 1) {
			signed = pixelRepresentation == 1;
			int mask = (1 << bitsStored) - 1;
			int signBit = 1 << (bitsStored - 1);
			for (int i = 0; i < count; i++) {
				int pos = pixelOffset + i * bytesPerSample;
				int v = bytesPerSample == 2 ? (buf.getShort(pos) & 0xFFFF) : (buf.get(pos) & 0xFF);
				v &= mask;
				if (signed && (v & signBit) != 0) {
					v -= (1 << bitsStored);
				}
				data[i] = (short) v;
			}
		} else {
			// Colour (8-bit samples): shown as its luminance.
			signed = false;
			for (int i = 0; i < count; i++) {
				int r, g, b;
				if (planarConfiguration == 0) {
					int pos = pixelOffset + i * 3 * bytesPerSample;
					r = sample(pos);
					g = sample(pos + bytesPerSample);
					b = sample(pos + 2 * bytesPerSample);
				} else {
					int pos = pixelOffset + i * bytesPerSample;
					r = sample(pos);
					g = sample(pos + count * bytesPerSample);
					b = sample(pos + 2 * count * bytesPerSample);
				}
				data[i] = (short) ((r * 299 + g * 587 + b * 114) / 1000);
			}
		}

		LISAImageGray16Bit image = new LISAImageGray16Bit(columns, rows, data, signed);
		image.setRescaleSlope(firstNumber(rescaleSlope, 1));
		image.setRescaleIntercept(firstNumber(rescaleIntercept, 0));
		image.setMonochrome1(samplesPerPixel == 1 && "MONOCHROME1".equals(photometric));
		image.setCanChangeWindow(samplesPerPixel == 1 && bitsStored > 8);

		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			double v = image.getRescaledValue(image.getStoredValue(data[i]));
			if (v < min) min = v;
			if (v > max) max = v;
		}
		image.setMin((int) Math.floor(min));
		image.setMax((int) Math.ceil(max));

		double width = firstNumber(windowWidth, -1);
		if (windowCenter != null && windowCenter.trim().length() > 0 && width > 0) {
			image.setWindowCenter((int) Math.round(firstNumber(windowCenter, 0)));
			image.setWindowWidth((int) Math.round(width));
		} else {
			image.setWindowCenter((image.getMin() + image.getMax()) / 2);
			image.setWindowWidth(Math.max(image.getMax() - image.getMin(), 1));
		}

		String spacing = pixelSpacing != null ? pixelSpacing : imagerPixelSpacing;
		if (spacing != null && spacing.trim().length() > 0) {
			// The file gives row spacing (y) first, then column spacing (x).
			String[] parts = spacing.split("\\\\");
			float y = Float.parseFloat(parts[0].trim());
			float x = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : y;
			image.setScale(new float[]{x, y});
		}
		return image;
	}

	private int sample(int pos) {
		return bitsAllocated == 16 ? (buf.getShort(pos) & 0xFFFF) >> (bitsStored - 8) : (buf.get(pos) & 0xFF);
	}

	/** The first of the backslash-separated numbers of a DS/IS value, or def when there is none. */
	private static double firstNumber(String value, double def) {
		if (value == null) {
			return def;
		}
		String first = value.split("\\\\")[0].trim();
		if (first.length() == 0) {
			return def;
		}
		return Double.parseDouble(first);
	}

	private static class Header {
		int group, element;
		String vr;
		long length;
	}

	private Header readHeader(boolean explicit) {
		Header h = new Header();
		h.group = buf.getShort() & 0xFFFF;
		h.element = buf.getShort() & 0xFFFF;
		if (h.group == 0xFFFE || !explicit) {
			// Items and delimiters have no VR; implicit VR has none either.
			h.length = buf.getInt() & 0xFFFFFFFFL;
			return h;
		}
		byte[] vr = new byte[2];
		buf.get(vr);
		h.vr = new String(vr, ASCII);
		if ("OB".equals(h.vr) || "OW".equals(h.vr) || "OF".equals(h.vr) || "OD".equals(h.vr)
				|| "OL".equals(h.vr) || "OV".equals(h.vr) || "SQ".equals(h.vr) || "UT".equals(h.vr)
				|| "UN".equals(h.vr) || "UC".equals(h.vr) || "UR".equals(h.vr) || "SV".equals(h.vr)
				|| "UV".equals(h.vr)) {
			buf.getShort();
			h.length = buf.getInt() & 0xFFFFFFFFL;
		} else {
			h.length = buf.getShort() & 0xFFFF;
		}
		return h;
	}

	/** Skips the items of a sequence of undefined length up to its delimiter. */
	private void skipSequence(boolean explicit) {
		while (true) {
			Header item = readHeader(false);
			if (item.group == 0xFFFE && item.element == 0xE0DD) {
				return;
			}
			if (item.length == UNDEFINED) {
				skipItem(explicit);
			} else {
				skip(item.length);
			}
		}
	}

	/** Skips the elements of an item of undefined length up to its delimiter. */
	private void skipItem(boolean explicit) {
		while (true) {
			Header h = readHeader(explicit);
			if (h.group == 0xFFFE && h.element == 0xE00D) {
				return;
			}
			if (h.length == UNDEFINED) {
				skipSequence(explicit && !"UN".equals(h.vr));
			} else {
				skip(h.length);
			}
		}
	}

	private void skip(long length) {
		buf.position((int) (buf.position() + length));
	}

	private int readUS(long length) {
		int v = buf.getShort(buf.position()) & 0xFFFF;
		skip(length);
		return v;
	}

	private String readString(long length) {
		byte[] b = new byte[(int) length];
		buf.get(b);
		return new String(b, ASCII).replace("\u0000", "").trim();
	}
}
