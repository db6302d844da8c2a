package be.ac.valtevel.lisa.idot.dicom.data;

import be.ac.valtevel.lisa.idot.image.data.LISAImageGray16Bit;

/**
 * A parsed DICOM image: the first frame of its pixel data as a 16-bit grey image with the window,
 * rescale and spacing values the file gave.
 */
public class DICOMImage {

	private final LISAImageGray16Bit image;

	public DICOMImage(LISAImageGray16Bit image) {
		this.image = image;
	}

	public LISAImageGray16Bit getImage() {
		return image;
	}
}
