/*
 * Makes a bitmap serializable by keeping it transient and writing it by hand as PNG bytes after
 * the default fields, then decoding those bytes back on read.
 */
package com.meltelix.wibmo.core.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CachedBitmap implements Serializable {
	private static final long serialVersionUID = 1L; 

	private transient Bitmap bitmap;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		byte[] bytes = null;
		if ( bitmap != null ) {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 is ignored. If compression fails, null is
			// written just as for a missing bitmap, so the stream keeps the same shape.
			if ( bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream) ) {
				bytes = outStream.toByteArray();
			}
		}
		out.writeObject(bytes);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		byte[] bytes = (byte[]) in.readObject();
		// Null or zero-length bytes leave the bitmap null, so an object saved without an image
		// reads back without one.
		if ( bytes != null && bytes.length > 0 ) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		}
	}

}
