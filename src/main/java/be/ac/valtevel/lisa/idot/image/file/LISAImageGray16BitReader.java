/*
 * Rebuilds a grey image in two steps: the constructor opens the pixel file, then parseImage reads
 * its header and samples from that stream and takes the other values from a properties file.
 * parseImage reads on from wherever the stream stands, so it is meant for one call per reader.
 */
package be.ac.valtevel.lisa.idot.image.file;

import be.ac.valtevel.lisa.idot.image.data.LISAImageGray16Bit;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * Reads back what {@link LISAImageGray16BitWriter} wrote: the pixels from the .lisa file given to
 * the constructor and the other values from the .dcminfo file given to {@link #parseImage}.
 */
public class LISAImageGray16BitReader {

	private DataInputStream in;

	public LISAImageGray16BitReader(String lisaPath) throws IOException {
		in = new DataInputStream(new BufferedInputStream(new FileInputStream(lisaPath)));
	}

	public LISAImageGray16Bit parseImage(String infoPath) throws IOException {
		if (in.readInt() != LISAImageGray16BitWriter.MAGIC) {
			throw new IOException("Not a .lisa file");
		}
		int width = in.readInt();
		int height = in.readInt();
		boolean signed = in.readBoolean();
		byte[] bytes = new byte[width * height * 2];
		// readFully throws EOFException when the file holds fewer than width*height*2 sample
		// bytes.
		in.readFully(bytes);
		short[] data = new short[width * height];
		// ByteBuffer defaults to big-endian, so the bytes 0x01 0x02 become the sample 258.
		ByteBuffer.wrap(bytes).asShortBuffer().get(data);

		Properties info = new Properties();
		InputStream infoIn = new FileInputStream(infoPath);
		try {
			info.load(infoIn);
		} finally {
			infoIn.close();
		}
		LISAImageGray16Bit image = new LISAImageGray16Bit(width, height, data, signed);
		image.setWindowCenter(Integer.parseInt(info.getProperty("windowCenter")));
		image.setWindowWidth(Integer.parseInt(info.getProperty("windowWidth")));
		image.setMin(Integer.parseInt(info.getProperty("min")));
		image.setMax(Integer.parseInt(info.getProperty("max")));
		image.setRescaleSlope(Double.parseDouble(info.getProperty("rescaleSlope")));
		image.setRescaleIntercept(Double.parseDouble(info.getProperty("rescaleIntercept")));
		// Boolean.parseBoolean gives false for a missing key, while the Integer and Double parses
		// above throw on one.
		image.setCanChangeWindow(Boolean.parseBoolean(info.getProperty("canChangeWindow")));
		image.setMonochrome1(Boolean.parseBoolean(info.getProperty("monochrome1")));
		// Spacing is optional: without scaleX the scale stays null, and the view then measures in
		// pixels.
		if (info.getProperty("scaleX") != null) {
			image.setScale(new float[]{Float.parseFloat(info.getProperty("scaleX")),
					Float.parseFloat(info.getProperty("scaleY"))});
		}
		return image;
	}

	public void close() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
	}
}
