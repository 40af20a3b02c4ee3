/*
 * Declares the image loading operations callers use: setup and cache clearing, loads into a view
 * from a Uri, URL string or resource id, bitmap loads sent to a callback, preloading,
 * download-only fetches and app widget loads.
 */
package com.meltelix.wibmo.core.android.util.image;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public interface ImageLoader {
	public void init();
	public void clear();	
	public void fetchImage(Uri uri, ImageSetterPojo ispojo);
	public void fetchImage(String url, ImageSetterPojo ispojo);
	public void fetchImage(int resId, ImageSetterPojo ispojo);
	public void fetchHeaderBitmap(ImageSetterPojo ispojo);
	public void fetchBitmap(String urlId, ImageSetterPojo ispojo);
	public void preload(Activity activity, String srcUrl, Runnable callback);
	public void download(String gifFilePath, int width, int height);
	public void fetchImageForWidget(Context context, String gifFilePath, ImageSetterPojo ispojo);
}
