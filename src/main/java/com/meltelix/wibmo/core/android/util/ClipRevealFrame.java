/*
 * Frame layout that, when clipping is on, draws its content only inside a circle at centerX,
 * centerY with the current radius. Growing the radius over successive frames therefore reveals the
 * children outward. With clipping off it draws as a normal frame.
 */
package com.meltelix.wibmo.core.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ClipRevealFrame extends FrameLayout {

	private Path clipPath;

	/**
	 * Center and radius are in this view's own coordinates. The center fields have no setter here,
	 * so only code in this package can change them.
	 */
	float clipRadius;
	float centerX;
	float centerY;
	boolean clipOutLines;

	public ClipRevealFrame(Context context) {
		super(context);
		init();
	}

	public ClipRevealFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClipRevealFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		clipPath = new Path();
		clipOutLines = false;
	}

	/**
	 * This does not invalidate, so the change shows only on the next redraw; calling setClipRadius
	 * afterwards forces one.
	 */
	public void setClipOutLines(boolean clipOutLines) {

		this.clipOutLines = clipOutLines;
	}

	public void setClipRadius(float radius) {

		this.clipRadius = radius;
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {

		if (clipOutLines == false) {
			super.draw(canvas);
		} else {
			// Restoring to the saved count keeps the clip from affecting whatever draws after this
			// view on the same canvas. With the default radius of 0 nothing is visible. For
			// example, center (100,100) and radius 50 show only the disc spanning 50 to 150 on
			// both axes.
			final int state = canvas.save();

			clipPath.reset();
			clipPath.addCircle(centerX, centerY, clipRadius, Path.Direction.CW);
			canvas.clipPath(clipPath);
			super.draw(canvas);
			canvas.restoreToCount(state);
		}
	}
}
