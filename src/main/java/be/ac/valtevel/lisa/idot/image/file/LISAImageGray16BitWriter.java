/*
 * Stores a 16-bit grayscale image in two files. The binary .lisa stream is opened when the writer
 * is built and gets a marker int, width, height, a signed flag, then every sample as a big-endian
 * short. The display values go to a Properties text file named on each write call. Calls run
 * constructor, write, flush, close. The binary stream is buffered, so its bytes may stay in memory
 * until flush or close.
 */
package be.ac.valtevel.lisa.idot.image.file;

import be.ac.valtevel.lisa.idot.image.data.LISAImageGray16Bit;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * Caches a {@link LISAImageGray16Bit}: the pixels go to the .lisa file given to the constructor
 * ("LISA", width, height, signed flag, then the samples, big endian), the other values go to the
 * text file given to {@link #write}.
 * {@link LISAImageGray16BitReader} reads both back.
 */
public class LISAImageGray16BitWriter {

	/**
	 * Written as the first four bytes of each .lisa file, before the width and height ints.
	 */
	static final int MAGIC = 0x4C495341;

	private DataOutputStream out;

	public LISAImageGray16BitWriter(String lisaPath) throws IOException {
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(lisaPath)));
	}

	public void write(LISAImageGray16Bit image, String infoPath) throws IOException {
		out.writeInt(MAGIC);
		out.writeInt(image.getWidth());
		out.writeInt(image.getHeight());
		out.writeBoolean(image.isSigned());
		short[] data = image.getData();
		// Two bytes per sample, so a 512 x 512 image gives 262144 shorts and 524288 bytes. A new
		// ByteBuffer is big-endian, the same order DataOutputStream uses for the header.
		ByteBuffer bytes = ByteBuffer.allocate(data.length * 2);
		// The short view writes into the same backing array, so array() afterwards holds every
		// sample without flipping or rewinding.
		bytes.asShortBuffer().put(data);
		out.write(bytes.array());

		Properties info = new Properties();
		info.setProperty("windowCenter", String.valueOf(image.getWindowCenter()));
		info.setProperty("windowWidth", String.valueOf(image.getWindowWidth()));
		info.setProperty("min", String.valueOf(image.getMin()));
		info.setProperty("max", String.valueOf(image.getMax()));
		info.setProperty("rescaleSlope", String.valueOf(image.getRescaleSlope()));
		info.setProperty("rescaleIntercept", String.valueOf(image.getRescaleIntercept()));
		info.setProperty("canChangeWindow", String.valueOf(image.isCanChangeWindow()));
		info.setProperty("monochrome1", String.valueOf(image.isMonochrome1()));
		// Scale is optional: when it is null, scaleX and scaleY are left out of the info file
		// instead of being written as text.
		if (image.getScale() != null) {
			info.setProperty("scaleX", String.valueOf(image.getScale()[0]));
			info.setProperty("scaleY", String.valueOf(image.getScale()[1]));
		}
		OutputStream infoOut = new FileOutputStream(infoPath);
		try {
			info.store(infoOut, null);
		} finally {
			// The info file is closed even when store throws; the .lisa stream stays open until
			// close is called.
			infoOut.close();
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}
	}
}
