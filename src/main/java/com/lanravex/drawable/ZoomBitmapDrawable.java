/*
 * Draws one bitmap at the canvas origin through a single Paint with dithering and bitmap filtering
 * on, and reports the bitmap's pixel size as both intrinsic and minimum size. The size is captured
 * once in the constructor, so a null bitmap gives 0 by 0, and drawing is skipped while the bitmap
 * is null or recycled. Alpha and color filter changes go to the same Paint used for drawing.
 */
package com.lanravex.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class ZoomBitmapDrawable extends Drawable {
	protected Bitmap bitmap;
	protected int width;
	protected int height;
	protected Paint paint;

	public ZoomBitmapDrawable(Bitmap bitmap) {
		this.bitmap = bitmap;
		if (this.bitmap != null) {
			this.width = this.bitmap.getWidth();
			this.height = this.bitmap.getHeight();
		} else {
			this.width = this.height = 0;
		}

		this.paint = new Paint();
		this.paint.setDither(true);
		this.paint.setFilterBitmap(true);
	}

	@Override
	public final void draw(Canvas canvas) {
		// Drawing a recycled bitmap throws, so the recycled check is needed as well as the null
		// check.
		if (this.bitmap != null && !this.bitmap.isRecycled()) {
			canvas.drawBitmap(this.bitmap, 0, 0, this.paint);
		}
	}

	@Override
	public final int getOpacity() {
		// Always reported as translucent, whatever the bitmap's own config is.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public final void setAlpha(int alpha) {
		this.paint.setAlpha(alpha);
	}

	@Override
	public final void setColorFilter(ColorFilter cf) {
		this.paint.setColorFilter(cf);
	}

	@Override
	public final int getIntrinsicWidth() {
		return this.width;
	}

	@Override
	public final int getIntrinsicHeight() {
		return this.height;
	}

	@Override
	public final int getMinimumWidth() {
		return this.width;
	}

	@Override
	public final int getMinimumHeight() {
		return this.height;
	}
}
