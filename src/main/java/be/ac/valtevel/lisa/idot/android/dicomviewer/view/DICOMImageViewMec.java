package be.ac.valtevel.lisa.idot.android.dicomviewer.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvilin.doctor.activity.consultation_info.view.dicom.OperatingDicomActivity;

import java.util.Locale;

/**
 * The DICOM view of the window and measuring screen. Besides the window, pan and zoom of
 * {@link DICOMImageView} it keeps the file's first window for reset, and measures between the
 * screen's two marker views: the screen passes their centres to
 * {@link #draw(float, float, float, float, TextView)}. After every pan or zoom the screen
 * re-places its markers and its zoom label; after every window change it shows the new values.
 */
public class DICOMImageViewMec extends DICOMImageView {

	/** What the view asks of its screen; one adapter per screen class. */
	private interface Host {
		void redrawMeasurements();

		void showWindowValues(int center, int width);

		TextView getScaleText();

		RelativeLayout getSecondPointLayout();
	}

	private Host host;
	private String dcmPath;
	private int firstWindowWidth;
	private int firstWindowCenter;

	public DICOMImageViewMec(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActivity(final OperatingDicomActivity activity) {
		host = new Host() {
			public void redrawMeasurements() {
				activity.redrawMeasurements();
			}

			public void showWindowValues(int center, int width) {
				OperatingDicomActivity.updateWindowValues(center, width);
			}

			public TextView getScaleText() {
				return activity.getScaleText();
			}

			public RelativeLayout getSecondPointLayout() {
				return activity.getSecondPointLayout();
			}
		};
	}

	public void setActivity(final com.ralvilin.doctor.activity.digital_ward.view.OperatingDicomActivity activity) {
		host = new Host() {
			public void redrawMeasurements() {
				activity.refreshPointPositions();
			}

			public void showWindowValues(int center, int width) {
				com.ralvilin.doctor.activity.digital_ward.view.OperatingDicomActivity.showWindowValues(center, width);
			}

			public TextView getScaleText() {
				return activity.getScaleText();
			}

			public RelativeLayout getSecondPointLayout() {
				return activity.getSecondPointLayout();
			}
		};
	}

	/** The .dcm file the shown image was read from. */
	public void setDcmPath(String dcmPath) {
		this.dcmPath = dcmPath;
	}

	public void setFirstWindowWidth(int firstWindowWidth) {
		this.firstWindowWidth = firstWindowWidth;
	}

	public int getFirstWindowWidth() {
		return firstWindowWidth;
	}

	public void setFirstWindowCenter(int firstWindowCenter) {
		this.firstWindowCenter = firstWindowCenter;
	}

	/** Back to the file's window and the fitted view. */
	public void reset() {
		setGrayWindowWidth(firstWindowWidth);
		setGrayWindowCenter(firstWindowCenter);
		viewerData.setWindowWidth(firstWindowWidth);
		viewerData.setWindowCenter(firstWindowCenter);
		draw();
		fitIn();
		onWindowChanged();
	}

	/** Releases the bitmap and the image. */
	public void clear() {
		setImageDrawable(null);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		image = null;
		host = null;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	/** Sets the scale that the next {@link #reDrawScale()} applies. */
	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public float getInitScaleFactor() {
		return initScaleFactor;
	}

	/** Applies the scale factor about the centre of the view. */
	public void reDrawScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		float f = scaleFactor / values[Matrix.MSCALE_X];
		matrix.postScale(f, f, getWidth() / 2f, getHeight() / 2f);
		setImageMatrix(matrix);
		onMatrixChanged();
	}

	public float getScaledImageWidth() {
		return image.getWidth() * scaleFactor;
	}

	public float getScaledImageHeight() {
		return image.getHeight() * scaleFactor;
	}

	/**
	 * Once the first point is fixed, pans the image up by the height of the second marker, which
	 * stays where the first was picked, so that the first point shows clear of it.
	 */
	public void moveDistance() {
		moveBy(0, -host.getSecondPointLayout().getHeight());
	}

	/** Pans the middle of the measured line to the centre of the view. */
	public void moveCenterXY() {
		float[] mid = {(measureStart[0] + measureEnd[0]) / 2, (measureStart[1] + measureEnd[1]) / 2};
		matrix.mapPoints(mid);
		moveBy(getWidth() / 2f - mid[0], getHeight() / 2f - mid[1]);
	}

	/**
	 * Measures between two view points (the marker centres): the line is drawn over the image and
	 * its length is shown in out.
	 */
	public void draw(float x1, float y1, float x2, float y2, TextView out) {
		float[] pts = toImage(x1, y1, x2, y2);
		measureStart = new float[]{pts[0], pts[1]};
		measureEnd = new float[]{pts[2], pts[3]};
		measureText = null;
		out.setText(measure(measureStart, measureEnd));
		out.setVisibility(VISIBLE);
		invalidate();
	}

	/** Points are picked with the screen's markers, so a tap places none here. */
	@Override
	protected void onTap(float x, float y) {
	}

	@Override
	protected void onMatrixChanged() {
		if (host != null) {
			host.redrawMeasurements();
			host.getScaleText().setText(String.format(Locale.US, "%d%%", Math.round(scaleFactor / initScaleFactor * 100)));
		}
	}

	@Override
	protected void onWindowChanged() {
		if (host != null) {
			host.showWindowValues(getGrayWindowCenter(), getGrayWindowWidth());
		}
	}
}
