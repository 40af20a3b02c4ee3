/*
 * Loads images with Glide into ImageViews, bitmap callbacks and app widgets, with most calls
 * configured from an ImageSetterPojo. Each fetch builds a Glide request from a Uri, string or
 * resource id. It applies the pojo's placeholder, size override, crop, fit and tint, then hands
 * the request to an ImageView, to a SimpleTarget built by createTarget or to an AppWidgetTarget.
 * Several fetches can swap in a shared model loader whose fetcher always fails, so the request is
 * met only from cache. init() obtains the shared Glide instance and registers the
 * OkHttpGlideModule components on it, and clear() frees its memory cache. The fetch, preload and
 * download methods catch their own exceptions and log them, and most also report them to Bugsnag.
 */
package com.meltelix.wibmo.core.android.util.image;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.bugsnag.android.Bugsnag;
import com.bumptech.glide.Priority;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.android.util.image.glideimpl.OkHttpGlideModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link ImageLoader} implementation using ... Glide. 
 */
public final class GlideImageLoader implements ImageLoader {

	/**
	 * Holds the application context, never an Activity. It is used for Glide.with in the bitmap,
	 * download and widget paths and to resolve sizeRes dimensions.
	 */
	private Context context;
	/**
	 * Set only by init(); public, so callers can reach the same instance.
	 */
	public Glide glide;
	
	// Model loader whose fetcher always fails, so only cached images are shown
	private static final StreamModelLoader<String> placeholderFactory = new StreamModelLoader<String>() {
		@Override
		public final DataFetcher<InputStream> getResourceFetcher(String model, int width, int height) {
			final String key = model;
			return new DataFetcher<InputStream>() {
		
				@Override
				public final InputStream loadData(Priority pri) throws Exception {
					// A cache miss therefore ends the request as a failure that reaches
					// onException.
					throw new IOException();
				}
		
				@Override
				public final void cleanup() {	}//NOP

				@Override
				public final void cancel() {	}//NOP

				@Override
				public final String getId() {
					// The model string is the cache key, so a lookup can find data stored under
					// that same id by an earlier load.
					return key;
				}
			};
		}
	};
	
	/**
	 * @param applicationContext a context whose application context is kept
	 */
	public GlideImageLoader(Context applicationContext) {
		// Keeps only the application context, so passing an Activity does not keep it alive.
		this.context = applicationContext.getApplicationContext();
	}
	
	@Override
	public final void init() {
		// glide stays null until init() runs. clear() before init() does nothing, and
		// init() must run before clear() has any effect.
		glide = Glide.get(this.context);
		// Registers that module's components on the shared instance that Glide.get returns.
		new OkHttpGlideModule().registerComponents(this.context, this.glide);
	}
	
	@Override
	public final void clear() {
		if (glide != null)
			glide.clearMemory();
	}
	
	@Override
	public final void fetchImage(final Uri uri, final ImageSetterPojo ispojo) {
		
		try {
			
			Log.e("IMG", "fetchImage uri: "+uri);
			Log.e("IMG", "fetchImage uri: "+ispojo.width+"/"+ispojo.height+"/"+ispojo.sizeRes+"/"+ispojo.centerCrop+"/"+ispojo.usePlaceholderFactory);
			
			// The view must be an ImageView; any other view throws ClassCastException here, which
			// the outer catch logs and reports.
			final ImageView imageView = (ImageView) ispojo.view;

			RequestManager.ImageModelRequest<String> modelLoader;

			// Tying the request to the view's context lets Glide pause or drop it with that
			// context's lifecycle.
			RequestManager manager = Glide.with(imageView.getContext());

			// With usePlaceholderFactory the string model goes through the cache-only loader;
			// otherwise modelLoader stays null and the Uri loader is used below.
			if (ispojo.usePlaceholderFactory) {
				modelLoader = manager.using(placeholderFactory);
			}
			else {
				modelLoader = null;
			}

			// Checked after the placeholder choice, so when both flags are set the contact photo
			// loader replaces the cache-only one.
			if (ispojo.useContactPhoto) {

				// Loads the contact photo for the uri
				StreamModelLoader<String> contactPhotoLoader =  
						new StreamModelLoader<String>() {
					@Override
					
					public final DataFetcher<InputStream> getResourceFetcher(String model, int width, int height) {
						final String key  = model;
						
						return new DataFetcher<InputStream>() {
							
							@Override
							public final InputStream loadData(Priority pri) throws Exception {
									return openStream();
							}

							@Override
							public final void cleanup() {	/*NOP*/	}

							@Override
							public final void cancel() { /*NOP*/ }

							@Override
							public final String getId() {	return key;	}

							private InputStream openStream() {
								InputStream ins = null;
								if (uri != null) {
									// Passing true asks for the high-resolution photo when there
									// is one; a null uri or a contact without a photo leaves ins
									// null.
									ins = ContactsContract.Contacts.openContactPhotoInputStream(imageView.getContext().getContentResolver(), uri, true);
									
								}
								if (ins != null)
									try {
										// The whole photo is read into memory and rewrapped, so
										// the stream Glide gets reads from a byte array instead of
										// the content provider.
										byte[] bytes = ServiceApiClient.readAllBytes(ins);
										ins = new ByteArrayInputStream(bytes);
									} catch (IOException e) {
										Log.e("IMG", "Error: "+e);
									}
								return ins;
							}
							
							
						};
					}
		
				}
				;                

				modelLoader = manager.using(contactPhotoLoader);
			}

			DrawableTypeRequest<?> fileTypeRequest;

			if (modelLoader == null) {
				fileTypeRequest = (DrawableTypeRequest) manager.from(Uri.class).load(uri);

			} else {
				// The custom loaders take strings, so the uri is turned into text; a null uri
				// becomes "null", while openStream checks the captured uri itself.
				String urlString = String.valueOf(uri);
				fileTypeRequest = modelLoader.load(urlString);
			}

			// SOURCE keeps the original fetched data in the disk cache rather than the resized
			// result, and dontAnimate shows the image without a fade.
			fileTypeRequest.placeholder(ispojo.placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate();

			// -1 marks an unset dimension and both must be set, so width 200 with height -1
			// applies no override.
			if (ispojo.width != -1 && ispojo.height != -1) {
				fileTypeRequest.override(ispojo.width, ispojo.height);
			}

			if (ispojo.centerCrop)
				fileTypeRequest.centerCrop();

			if (ispojo.fitCenter)
				fileTypeRequest.fitCenter();

			// Applied after width and height, so sizeRes wins: width 300, height 200 and a 48px
			// dimension give a 48 by 48 request.
			if (ispojo.sizeRes != -1) {
				fileTypeRequest.override(context.getResources().getDimensionPixelSize(ispojo.sizeRes),context.getResources().getDimensionPixelSize(ispojo.sizeRes));
			}

			// The filter is set on the view itself before loading; SRC_IN paints tintColor
			// wherever the drawn image has alpha and keeps its transparency.
			if (ispojo.applyTint)
				imageView.setColorFilter(ispojo.tintColor, PorterDuff.Mode.SRC_IN);

			fileTypeRequest.listener(new RequestListener() {
				@Override
				public final boolean onException(Exception ex, Object model, Target target, boolean isFirstResource) {
					Log.e("IMG", "Error loading ["+uri+"]: "+ex);
					// Only this Uri path runs the callback on failure; the callback gets no bitmap
					// and its loaded flag is not changed.
					if (ispojo.callback!=null)
						ispojo.callback.run();

					// Returning false lets Glide go on to the target's own failure handling.
					return false;
				}

				@Override
				public final boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
					// False lets Glide set the resource on the ImageView as usual.
					return false;
				}
			});


			// Starting a load into the ImageView replaces any earlier request on that view.
			fileTypeRequest.into(imageView);
		} catch (Exception e) {
			Log.e("IMG", "Error: "+e);
			Bugsnag.notify(e);
		}
	
	}

	@Override
	public final void fetchImage(final String url, ImageSetterPojo ispojo) {
		if (ispojo.bitmapOnly) { fetchBitmap(url, ispojo); return; } // no view: the bitmap goes to the callback
		try {
			Log.e("IMG", "fetchImage str: "+ispojo.width+"/"+ispojo.height+"/"+ispojo.sizeRes+"/"+ispojo.centerCrop+"/"+ispojo.usePlaceholderFactory);
			final ImageView imageView = (ImageView) ispojo.view;

			RequestManager.ImageModelRequest<String> modelLoader;

			RequestManager manager = Glide.with(imageView.getContext());

			if (ispojo.usePlaceholderFactory) {
				modelLoader = manager.using(placeholderFactory);
			}
			else {
				modelLoader = null;
			}

			DrawableTypeRequest fileTypeRequest;

			if (modelLoader == null) {
				// Without the cache-only loader, manager.load uses Glide's default loader for
				// strings.
				fileTypeRequest = manager.load(url);

			} else {
				fileTypeRequest = modelLoader.load(url);
			}

			fileTypeRequest.placeholder(ispojo.placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate();

			if (ispojo.width != -1 && ispojo.height != -1) {
				fileTypeRequest.override(ispojo.width, ispojo.height);
			}

			if (ispojo.centerCrop)
				fileTypeRequest.centerCrop();

			if (ispojo.fitCenter)
				fileTypeRequest.fitCenter();

			if (ispojo.sizeRes != -1) {
				fileTypeRequest.override(context.getResources().getDimensionPixelSize(ispojo.sizeRes), context.getResources().getDimensionPixelSize(ispojo.sizeRes));
			}

			if (ispojo.applyTint)
				imageView.setColorFilter(ispojo.tintColor, PorterDuff.Mode.SRC_IN);


			fileTypeRequest.listener			(new RequestListener() {

				@Override
				public final boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
					// Failures on this path are only logged; unlike the Uri path, no callback
					// runs.
					Log.e("IMG", "Error loading ["+url+"]: "+e);
					return false;
				}

				@Override
				public final boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
					return false;
				}

			});


			fileTypeRequest.into(imageView);
		} catch (Exception e) {
			Log.e("IMG", "Error: "+e);
		}
	}

	@Override
	public final void fetchImage(int resId, ImageSetterPojo ispojo) {
		try {
			
			
			Log.e("IMG", "fetchImage Res: "+ispojo.width+"/"+ispojo.height+"/"+ispojo.sizeRes+"/"+ispojo.centerCrop+"/"+ispojo.usePlaceholderFactory);
			final ImageView imageView = (ImageView) ispojo.view ;

			DrawableTypeRequest<Integer> fileTypeRequest;
			RequestManager manager = Glide.with(imageView.getContext());
			// The id is boxed so Glide picks its resource loader; this path has no cache-only
			// option and no listener.
			fileTypeRequest = manager.load(Integer.valueOf(resId));
		

			fileTypeRequest.placeholder(ispojo.placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate();

			if (ispojo.width != -1 && ispojo.height != -1) {
				fileTypeRequest.override(ispojo.width, ispojo.height);
			}

			if (ispojo.centerCrop)
				fileTypeRequest.centerCrop();

			if (ispojo.fitCenter)
				fileTypeRequest.fitCenter();

			if (ispojo.sizeRes != -1) {
				fileTypeRequest.override(context.getResources().getDimensionPixelSize(ispojo.sizeRes), context.getResources().getDimensionPixelSize(ispojo.sizeRes));
			}

			if (ispojo.applyTint)
				imageView.setColorFilter(ispojo.tintColor, PorterDuff.Mode.SRC_IN);
			
			fileTypeRequest.into(imageView);
		} catch (Exception e) {
			Log.e("IMG", "Error: "+e);
			Bugsnag.notify(e);
		}
		
	}
	
	@Override
	public final void preload(final Activity activity, final String srcUrl, final Runnable callback) {
		try {
			
			// Glide starts requests only on the main thread, so the request is posted there; the
			// surrounding catch covers only the posting, not the load.
			activity.runOnUiThread(new Runnable() {

				public void run() {
					// The application context keeps the preload from being cancelled when this
					// activity stops.
					Glide.with(activity.getApplicationContext())
					.load(srcUrl)
					.skipMemoryCache(false)
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.listener(new RequestListener<String, GlideDrawable>() {

						
						@Override
						public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
							Log.e("IMG", "Error on preload["+srcUrl+"]: "+e);
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							Log.e("IMG", "Success preload["+srcUrl+"]");
							// The callback runs only after a successful load; a failure never
							// calls it.
							if (callback != null)
								callback.run();
							return false;
						}
					}).preload();
				}
			});

			
		} catch (Exception e) {
		Log.e("IMG", "Error: "+e);
		Bugsnag.notify(e);
		}

	}

	@Override
	public final void download(String filePath, int width, int height) { 
		try {
			DrawableTypeRequest<String> imageFileRequest = Glide.with(this.context).load(filePath);
			// The returned FutureTarget is dropped, so this only starts fetching the source into
			// the disk cache and never waits for it.
			imageFileRequest.downloadOnly(width, height);
		} catch (Exception e) {
			Log.e("IMG", "Error: "+e);
			Bugsnag.notify(e);
		}
		
	}

	/**
	 * Builds the target that bitmap loads end in: the bitmap goes onto a non-ImageView view's
	 * background and into the callback.
	 */
	private SimpleTarget<Bitmap> createTarget(final View view, final BitmapCallback callback) {
		return new SimpleTarget<Bitmap>() {
			@Override
			public final void onResourceReady(Bitmap img, GlideAnimation<? super Bitmap> glideAnimation) {
				// An ImageView or a null view is left untouched; other views get the bitmap as
				// background, through setBackground from API 16 and setBackgroundDrawable before
				// that.
				if (view != null && !(view instanceof ImageView)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						view.setBackground(new BitmapDrawable(context.getResources(), img));
					else
						view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), img));


				}

				// bitmap and loaded are set before run, so the callback can read them inside run.
				if (callback != null) {
					callback.bitmap = img;
					callback.loaded = true;
					callback.run();
				}
			}
			@Override
			public final void onLoadFailed(Exception ex, Drawable placeholderDrawable) {
				Log.e("IMG", "Image load error:" +ex);
				// On failure loaded becomes false, but bitmap keeps whatever it held before.
				if (callback != null) {
					callback.loaded = false;
					callback.run();
				}

			}
		};
	}
	
	@Override
	public void fetchHeaderBitmap(ImageSetterPojo ispojo) {
		try {
			// Uses the application context, so the load does not follow any screen's lifecycle.
			RequestManager manager = Glide.with(context);

			if (ispojo.usePlaceholderFactory) {
				manager.using(placeholderFactory);
			}

			// Always loads the same bundled drawable as a bitmap; the pojo supplies only sizing,
			// placeholder, view and callback.
			BitmapTypeRequest<Integer> fileTypeRequest = manager.load(Integer.valueOf(com.meltelix.wibmo.hdfc.R.drawable.nav_drawer_header_view)).asBitmap();

			if (ispojo.width != -1 && ispojo.height != -1) {
				fileTypeRequest.override(ispojo.width, ispojo.height);
			}

			if (ispojo.centerCrop)
				fileTypeRequest.centerCrop();

			if (ispojo.fitCenter)
				fileTypeRequest.fitCenter();

			if (ispojo.sizeRes != -1) {
				fileTypeRequest.override(context.getResources().getDimensionPixelSize(ispojo.sizeRes),context.getResources().getDimensionPixelSize(ispojo.sizeRes));
			}

			fileTypeRequest
			.placeholder(ispojo.placeholder)
			.diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(createTarget(ispojo.view, ispojo.callback));
			
		} catch (Exception e) {
			Log.e("IMG", "Error: "+e);
			Bugsnag.notify(e);
		}
	}

	@Override
	public void fetchBitmap(String resourceId, ImageSetterPojo ispojo) {
		try {
			// The application context lets this load run with no view; ispojo.view may be null and
			// the result still reaches the callback.
			RequestManager manager = Glide.with(this.context);

			BitmapTypeRequest<String> fileTypeRequest;
			if (ispojo.usePlaceholderFactory) {
				// asBitmap makes the result a Bitmap that createTarget can accept, instead of a
				// drawable.
				fileTypeRequest = manager.using(placeholderFactory).load(resourceId).asBitmap();
			} else {
				fileTypeRequest = manager.load(resourceId).asBitmap();
			}

			if (ispojo.width != -1 && ispojo.height != -1) {
				fileTypeRequest.override(ispojo.width, ispojo.height);
			}

			if (ispojo.centerCrop)
				fileTypeRequest.centerCrop();

			if (ispojo.fitCenter)
				fileTypeRequest.fitCenter();

			if (ispojo.sizeRes != -1) {
				fileTypeRequest.override(context.getResources().getDimensionPixelSize(ispojo.sizeRes),context.getResources().getDimensionPixelSize(ispojo.sizeRes));
			}

			fileTypeRequest
			.placeholder(ispojo.placeholder)
			.diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(createTarget(ispojo.view, ispojo.callback));
		} catch (Exception e) {
			Log.e("IMG", "Error: "+e);
			Bugsnag.notify(e);
		}
	}

	@Override
	public void fetchImageForWidget(Context context, String gifFilePath, ImageSetterPojo ispojo) {
		
		try {
			// When the bitmap is ready, this target sets it on viewId in remoteViews and pushes
			// those views to the single widget id.
			AppWidgetTarget notificationTarget = 
					new AppWidgetTarget(this.context, ispojo.remoteViews, ispojo.viewId, new int[] { ispojo.widgetId });
			
			Glide.with(this.context.getApplicationContext())
			.load(gifFilePath)
			.asBitmap()
			.into(notificationTarget);
			
			RemoteViews views = ispojo.remoteViews;
			// The update is sent to the widget whose id is ispojo.widgetId.
			ComponentName widget = new ComponentName(context, context.getClass());
			
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// This pushes the views at once, before the asynchronous load finishes, so the widget
			// shows its current content until the target's later update.
			manager.updateAppWidget(ispojo.widgetId, views);
		} catch (Exception e) {
			Log.e("IMG", "Error: "+e);
			Bugsnag.notify(e);
		}

	}
}
