package be.ac.valtevel.lisa.idot.android.dicomviewer.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The DICOM view of the second stack viewer (layout main4): the same window, pan and zoom as
 * {@link DICOMImageView}.
 */
public class DICOMImageView444 extends DICOMImageView {

	public DICOMImageView444(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
