package be.ac.valtevel.lisa.idot.android.dicomviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import be.ac.valtevel.lisa.idot.android.dicomviewer.data.DICOMViewerData;
import be.ac.valtevel.lisa.idot.image.data.LISAImageGray16Bit;

import java.util.Locale;

/**
 * Shows a {@link LISAImageGray16Bit} through a grey window, placed on screen by the image matrix.
 * The tool mode of the {@link DICOMViewerData} decides what a drag does: 0 pans, 1 changes the
 * window (across: width, down: center), 4 pans and a tap places a measure point (two points give
 * a line and its length). Two fingers zoom in every mode.
 */
public class DICOMImageView extends ImageView {

	protected static final short TOOL_HAND = 0;
	protected static final short TOOL_WINDOW = 1;
	protected static final short TOOL_MEASURE = 4;

	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_DRAG = 1;
	private static final int TOUCH_ZOOM = 2;

	protected LISAImageGray16Bit image;
	protected DICOMViewerData viewerData;
	protected Bitmap bitmap;
	private int grayWindowWidth;
	private int grayWindowCenter;

	/** Maps image pixels to view pixels; scaleFactor is its scale, initScaleFactor the fitted one. */
	protected final Matrix matrix = new Matrix();
	protected float scaleFactor = 1;
	protected float initScaleFactor = 1;

	/** Measure points in image pixels, and the label drawn at the second one (or null). */
	protected float[] measureStart;
	protected float[] measureEnd;
	protected String measureText;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int touchState = TOUCH_NONE;
	private boolean moved;
	private float downX, downY, lastX, lastY;
	private float startDistance, startScale;
	private int startWindowWidth, startWindowCenter;
	private final int touchSlop;

	public DICOMImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		float density = context.getResources().getDisplayMetrics().density;
		linePaint.setColor(Color.YELLOW);
		linePaint.setStrokeWidth(2 * density);
		textPaint.setColor(Color.YELLOW);
		textPaint.setTextSize(14 * density);
	}

	public void setDICOMViewerData(DICOMViewerData viewerData) {
		this.viewerData = viewerData;
	}

	public void setImage(LISAImageGray16Bit image) {
		this.image = image;
	}

	public LISAImageGray16Bit getImage() {
		return image;
	}

	public void setGrayWindowWidth(int grayWindowWidth) {
		this.grayWindowWidth = grayWindowWidth;
	}

	public int getGrayWindowWidth() {
		return grayWindowWidth;
	}

	public void setGrayWindowCenter(int grayWindowCenter) {
		this.grayWindowCenter = grayWindowCenter;
	}

	public int getGrayWindowCenter() {
		return grayWindowCenter;
	}

	/** Renders the image through the current grey window and shows it with the current matrix. */
	public void draw() {
		int[] pixels = image.getArgbPixels(grayWindowCenter, grayWindowWidth);
		Bitmap old = bitmap;
		bitmap = Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		setImageBitmap(bitmap);
		setImageMatrix(matrix);
		if (old != null) {
			old.recycle();
		}
	}

	/** Scales the whole image into the view and centres it; this scale becomes the initial one. */
	public void fitIn() {
		float s = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
		matrix.setScale(s, s);
		matrix.postTranslate((getWidth() - image.getWidth() * s) / 2, (getHeight() - image.getHeight() * s) / 2);
		scaleFactor = s;
		initScaleFactor = s;
		setImageMatrix(matrix);
		onMatrixChanged();
	}

	public void clearMesurePoint() {
		measureStart = null;
		measureEnd = null;
		measureText = null;
		invalidate();
	}

	/** Zooms to the given scale about a view point. */
	protected void zoomTo(float newScale, float px, float py) {
		float f = newScale / scaleFactor;
		matrix.postScale(f, f, px, py);
		scaleFactor = newScale;
		setImageMatrix(matrix);
		onMatrixChanged();
	}

	protected void moveBy(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
		onMatrixChanged();
	}

	/** Maps view points (x, y pairs) to image pixels. */
	protected float[] toImage(float... pts) {
		Matrix invert = new Matrix();
		matrix.invert(invert);
		invert.mapPoints(pts);
		return pts;
	}

	/** The length between two image points: in mm with the pixel spacing, else in pixels. */
	protected String measure(float[] a, float[] b) {
		float dx = b[0] - a[0];
		float dy = b[1] - a[1];
		float[] spacing = image.getScale();
		if (spacing == null) {
			return String.format(Locale.US, "%.1f px", Math.hypot(dx, dy));
		}
		return String.format(Locale.US, "%.2f mm", Math.hypot(dx * spacing[0], dy * spacing[1]));
	}

	/** Called after the matrix has changed (pan, zoom, fit). */
	protected void onMatrixChanged() {
	}

	/** Called after a drag has changed the grey window. */
	protected void onWindowChanged() {
	}

	/** A tap in measure mode places the first point, then the second; a third tap starts again. */
	protected void onTap(float x, float y) {
		if (viewerData.getToolMode() != TOOL_MEASURE) {
			return;
		}
		float[] p = toImage(x, y);
		if (measureStart == null || measureEnd != null) {
			measureStart = p;
			measureEnd = null;
			measureText = null;
		} else {
			measureEnd = p;
			measureText = measure(measureStart, measureEnd);
		}
		invalidate();
	}

	private void changeWindow(float dx, float dy) {
		if (!image.isCanChangeWindow()) {
			return;
		}
		float step = Math.max(image.getMax() - image.getMin(), 1) / (float) getWidth();
		grayWindowWidth = Math.max(1, Math.round(startWindowWidth + dx * step));
		grayWindowCenter = Math.round(startWindowCenter + dy * step);
		viewerData.setWindowWidth(grayWindowWidth);
		viewerData.setWindowCenter(grayWindowCenter);
		draw();
		onWindowChanged();
	}

	private static float spacing(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (image == null || viewerData == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				startWindowWidth = grayWindowWidth;
				startWindowCenter = grayWindowCenter;
				moved = false;
				touchState = TOUCH_DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (event.getPointerCount() == 2) {
					startDistance = spacing(event);
					startScale = scaleFactor;
					moved = true;
					touchState = TOUCH_ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchState == TOUCH_ZOOM && event.getPointerCount() >= 2) {
					if (startDistance > 0) {
						zoomTo(startScale * spacing(event) / startDistance,
								(event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					}
				} else if (touchState == TOUCH_DRAG) {
					float x = event.getX();
					float y = event.getY();
					if (!moved && Math.abs(x - downX) < touchSlop && Math.abs(y - downY) < touchSlop) {
						break;
					}
					moved = true;
					if (viewerData.getToolMode() == TOOL_WINDOW) {
						changeWindow(x - downX, y - downY);
					} else {
						moveBy(x - lastX, y - lastY);
					}
					lastX = x;
					lastY = y;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				touchState = TOUCH_NONE;
				break;
			case MotionEvent.ACTION_UP:
				if (touchState == TOUCH_DRAG && !moved) {
					onTap(event.getX(), event.getY());
				}
				touchState = TOUCH_NONE;
				break;
			case MotionEvent.ACTION_CANCEL:
				touchState = TOUCH_NONE;
				break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (measureStart == null) {
			return;
		}
		float[] pts = measureEnd == null
				? new float[]{measureStart[0], measureStart[1]}
				: new float[]{measureStart[0], measureStart[1], measureEnd[0], measureEnd[1]};
		matrix.mapPoints(pts);
		float r = linePaint.getStrokeWidth() * 2;
		canvas.drawCircle(pts[0], pts[1], r, linePaint);
		if (measureEnd != null) {
			canvas.drawCircle(pts[2], pts[3], r, linePaint);
			canvas.drawLine(pts[0], pts[1], pts[2], pts[3], linePaint);
			if (measureText != null) {
				canvas.drawText(measureText, pts[2] + r * 2, pts[3] - r * 2, textPaint);
			}
		}
	}
}
