/*
 * A Runnable that the loader fills with a bitmap and a loaded flag, then runs.
 */
package com.meltelix.wibmo.core.android.util.image;

import android.graphics.Bitmap;

public abstract class BitmapCallback implements Runnable{
	public boolean loaded = false;
	public Bitmap bitmap = null;

	@Override
	public abstract void run();
}
