/*
 * Stacks a zoomable image view under the border overlay, both filling the layout, and gives both
 * the same horizontal padding so the square drawn on screen matches the area the image view clips.
 * Image setters and getClippedBitmap pass straight through to the image view.
 */
package com.ralvilin.doctor.task.clip_image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout {
	private ClipZoomImageView zoomView;
	private ClipImageBorderView borderView;
	private int horizontalPadding = 0;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		zoomView = new ClipZoomImageView(context);
		borderView = new ClipImageBorderView(context);

		android.widget.RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(zoomView, lp);
		// Added after the image view so the overlay is drawn on top of it.
		this.addView(borderView, lp);

		// The starting value is 0, so the converted padding is also 0 until setHorizontalPadding
		// is called.
		horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, horizontalPadding, getResources().getDisplayMetrics());

		zoomView.setHorizontalPadding(horizontalPadding);
		borderView.setHorizontalPadding(horizontalPadding);
	}

	/**
	 * 对外公布设置边距的方法
	 */
	public void setHorizontalPadding(int horizontalPadding) {
		// Stores the value and passes it on to the child views.
		this.horizontalPadding = horizontalPadding;
		// Values given here are in pixels and are not converted from dp.
		zoomView.setHorizontalPadding(horizontalPadding);
		borderView.setHorizontalPadding(horizontalPadding);
	}

	/**
	 * 裁切图片
	 */
	public Bitmap getClippedBitmap() {
		return zoomView.clip();
	}

	public void setImageDrawable(Drawable drawable) {
		zoomView.setImageDrawable(drawable);
	}

	public void setImageBitmap(Bitmap bitmap) {
		zoomView.setImageBitmap(bitmap);
	}

}
