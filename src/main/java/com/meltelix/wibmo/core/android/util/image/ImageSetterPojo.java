package com.meltelix.wibmo.core.android.util.image;

import android.view.View;
import android.widget.RemoteViews;

/**
 * What to load an image into and how, for {@link ImageLoader}. -1 leaves a size unset.
 */
public class ImageSetterPojo {
	/** The target: an ImageView, or for bitmaps any view that gets the image as background. */
	public View view;
	public int placeholder;
	public int width = -1;
	public int height = -1;
	/** A dimension resource used for both sides. */
	public int sizeRes = -1;
	public boolean centerCrop;
	public boolean fitCenter;
	/** Shows only cached images: the fetcher always fails. */
	public boolean usePlaceholderFactory;
	public boolean useContactPhoto;
	public boolean applyTint;
	public int tintColor;
	/** Run on a failed load, or with the bitmap for bitmap loads. */
	public BitmapCallback callback;
	public RemoteViews remoteViews;
	public int viewId;
	public int widgetId;

	/** Set by some callers; GlideImageLoader does not read these. */
	public int errorResId;
	public int errorPlaceholderResId;
	public int fallbackResId;
	public boolean roundImage;
	public boolean circleCrop;
	public boolean roundedCorners;
	public boolean fadeIn;
	public boolean smallImage;
	public boolean plainImage;
	public boolean showErrorImage;
	public boolean fromResource;
	public boolean cacheImage;
	public boolean setAsBackground;
	public boolean usePlaceholder;
	public boolean bitmapOnly;
	public boolean useFallback;
	public boolean remoteImage;
	public boolean loadFromCacheOnly;
	public boolean modifyImageSize;

	public void setModifyImageSize(boolean modifyImageSize) {
		this.modifyImageSize = modifyImageSize;
	}
}
