/*
 * Freehand drawing view that turns touch gestures into one smoothed Path, which onDraw strokes in
 * blue with round joins and caps. The public path keeps every stroke drawn so far, so callers can
 * read or reset it.
 */
package com.meltelix.wibmo.core.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {

	private Paint paint = new Paint();
	public Path path = new Path();

	private float lastX;
	private float lastY;

	private final RectF bounds = new RectF();

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(4);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float eventX = event.getX();
		float eventY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(eventX, eventY);
			lastX = eventX;
			lastY = eventY;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			float historicalX = lastX;
			float historicalY = lastY;
			float dx = Math.abs(eventX - historicalX);
			float dy = Math.abs(eventY - historicalY);
			// Moves of under one pixel on both axes are dropped. Otherwise a quadratic curve runs
			// to the midpoint, with the last point as control: last (10,10) and touch (14,12) give
			// control (10,10) and end (12,11).
			if (dx >= 1 || dy >= 1) {
				// using quadratic bezier for smooth motion
				path.quadTo(historicalX, historicalY, (eventX + historicalX) / 2, (eventY + historicalY) / 2);
				lastX = eventX;
				lastY = eventY;
			}
			invalidate();
			break;
		// Drawing a line to the last point makes a tap without moves leave a visible dot.
		case MotionEvent.ACTION_UP:
			// for a dot! else seen nothing at such situations
			path.lineTo(lastX, lastY);
			invalidate();
			break;
		}

		// Returning true claims the gesture, so the move and up events keep arriving.
		return true;
	}
}
