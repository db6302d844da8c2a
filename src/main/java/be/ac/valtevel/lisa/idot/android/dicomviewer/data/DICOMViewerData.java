package be.ac.valtevel.lisa.idot.android.dicomviewer.data;

/**
 * What the screen and its DICOM view share: the tool in use (0 = pan and zoom, 1 = grey window,
 * 4 = measure) and the current grey window.
 */
public class DICOMViewerData {

	private short toolMode = 0;
	private int windowWidth;
	private int windowCenter;

	public short getToolMode() {
		return toolMode;
	}

	public void setToolMode(short toolMode) {
		this.toolMode = toolMode;
	}

	public void setWindowWidth(int windowWidth) {
		this.windowWidth = windowWidth;
	}

	public void setWindowCenter(int windowCenter) {
		this.windowCenter = windowCenter;
	}
}
