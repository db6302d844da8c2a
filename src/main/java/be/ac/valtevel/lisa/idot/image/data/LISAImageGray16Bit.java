package be.ac.valtevel.lisa.idot.image.data;

/**
 * A 16-bit grey image: one short per pixel (row by row), read as signed or unsigned, with the
 * rescale (modality) values, the grey window in rescaled units, the pixel spacing and whether the
 * window may be changed. Pure Java, so the readers and writers can run without Android.
 */
public class LISAImageGray16Bit {

	private final int width;
	private final int height;
	private final short[] data;
	private final boolean signed;

	private double rescaleSlope = 1;
	private double rescaleIntercept = 0;
	private int windowCenter;
	private int windowWidth;
	private int min;
	private int max;
	private boolean canChangeWindow = true;
	private boolean monochrome1 = false;
	/** Pixel spacing in mm, {x (between columns), y (between rows)}; null when the file has none. */
	private float[] scale = null;

	public LISAImageGray16Bit(int width, int height, short[] data, boolean signed) {
		this.width = width;
		this.height = height;
		this.data = data;
		this.signed = signed;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public short[] getData() {
		return data;
	}

	public boolean isSigned() {
		return signed;
	}

	/** The stored value of one 16-bit sample, read as signed or unsigned. */
	public int getStoredValue(short sample) {
		return signed ? sample : (sample & 0xFFFF);
	}

	/** The rescaled (modality) value of one stored value. */
	public double getRescaledValue(int stored) {
		return stored * rescaleSlope + rescaleIntercept;
	}

	/**
	 * Renders the image as ARGB grey pixels through the window (DICOM PS3.3 C.11.2.1.2), inverted
	 * for MONOCHROME1. A table over all 65536 sample values is built once per call.
	 */
	public int[] getArgbPixels(int center, int width) {
		int[] lut = new int[65536];
		double span = Math.max(width - 1, 1);
		double low = center - 0.5 - (width - 1) / 2.0;
		double high = center - 0.5 + (width - 1) / 2.0;
		for (int i = 0; i < 65536; i++) {
			double x = getRescaledValue(getStoredValue((short) i));
			int y;
			if (x <= low) {
				y = 0;
			} else if (x > high) {
				y = 255;
			} else {
				y = (int) Math.round(((x - (center - 0.5)) / span + 0.5) * 255);
				if (y < 0) y = 0;
				if (y > 255) y = 255;
			}
			if (monochrome1) {
				y = 255 - y;
			}
			lut[i] = 0xFF000000 | (y << 16) | (y << 8) | y;
		}
		int[] pixels = new int[this.width * this.height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = lut[data[i] & 0xFFFF];
		}
		return pixels;
	}

	public double getRescaleSlope() {
		return rescaleSlope;
	}

	public void setRescaleSlope(double rescaleSlope) {
		this.rescaleSlope = rescaleSlope;
	}

	public double getRescaleIntercept() {
		return rescaleIntercept;
	}

	public void setRescaleIntercept(double rescaleIntercept) {
		this.rescaleIntercept = rescaleIntercept;
	}

	public int getWindowCenter() {
		return windowCenter;
	}

	public void setWindowCenter(int windowCenter) {
		this.windowCenter = windowCenter;
	}

	public int getWindowWidth() {
		return windowWidth;
	}

	public void setWindowWidth(int windowWidth) {
		this.windowWidth = windowWidth;
	}

	/** Smallest rescaled pixel value. */
	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	/** Largest rescaled pixel value. */
	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	/** False for colour and 8-bit images: their window is not offered for change. */
	public boolean isCanChangeWindow() {
		return canChangeWindow;
	}

	public void setCanChangeWindow(boolean canChangeWindow) {
		this.canChangeWindow = canChangeWindow;
	}

	public boolean isMonochrome1() {
		return monochrome1;
	}

	public void setMonochrome1(boolean monochrome1) {
		this.monochrome1 = monochrome1;
	}

	/** Pixel spacing in mm, {x, y}; null when the image cannot be measured. */
	public float[] getScale() {
		return scale;
	}

	public void setScale(float[] scale) {
		this.scale = scale;
	}
}
