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
import com.bumptech.glide.d_2;
import com.bumptech.glide.f_2;
import com.bumptech.glide.g_2;
import com.bumptech.glide.i;
import com.bumptech.glide.load.b.b.d;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.e;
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

	private Context context;
	public g_2 requestManager;
	
	// Model loader whose fetcher always fails, so only cached images are shown
	private static final d<String> placeholderFactory = new d() {
		@Override
		public final com.bumptech.glide.load.a.c a(Object str, int i, int j) {
			final String key = (String)str;
			return new com.bumptech.glide.load.a.c() {
		
				@Override
				public final Object a(Priority pri) throws Exception {
					throw new IOException();
				}
		
				@Override
				public final void a() {	}//NOP

				@Override
				public final void c() {	}//NOP

				@Override
				public final String b() {
					return key;
				}
			};
		}
	};
	
	/**
	 * @param applicationContext a context whose application context is kept
	 */
	public GlideImageLoader(Context applicationContext) {
		// Only the application context is kept, so the loader never holds on to an Activity passed
		// in.
		this.context = applicationContext.getApplicationContext();
	}
	
	@Override
	public final void init() {
		// requestManager stays null until init() runs. clear() before init() does nothing, and
		// init() must run before clear() has any effect.
		requestManager = g_2.a(this.context);
		new OkHttpGlideModule().a(this.context, this.requestManager);
	}
	
	@Override
	public final void clear() {
		// The null check lets clear() be called safely before init().
		if (requestManager != null)
			requestManager.a();
	}
	
	@Override
	public final void fetchImage(final Uri uri, final ImageSetterPojo ispojo) {
		
		try {
			
			Log.e("IMG", "fetchImage uri: "+uri);
			Log.e("IMG", "fetchImage uri: "+ispojo.width+"/"+ispojo.height+"/"+ispojo.sizeRes+"/"+ispojo.centerCrop+"/"+ispojo.usePlaceholderFactory);
			
			// A view that is not an ImageView throws ClassCastException here, which the outer
			// catch logs and reports.
			final ImageView imageView = (ImageView) ispojo.view;

			i.b modelLoader;

			i manager = g_2.b(imageView.getContext());

			// A null modelLoader selects the default Uri loading path below.
			if (ispojo.usePlaceholderFactory) {
				modelLoader = manager.a(placeholderFactory);
			}
			else {
				modelLoader = null;
			}

			// This check runs after the placeholder choice, so useContactPhoto wins when both
			// flags are set.
			if (ispojo.useContactPhoto) {

				// Loads the contact photo for the uri
				d<String> d2 =  
						new d() {
					@Override
					
					public final com.bumptech.glide.load.a.c a(Object str, int i, int j) {
						final String key  = (String) str;
						
						return new com.bumptech.glide.load.a.c() {
							
							@Override
							public final Object a(Priority pri) throws Exception {
									return openStream();
							}

							@Override
							public final void a() {	/*NOP*/	}

							@Override
							public final void c() { /*NOP*/ }

							@Override
							public final String b() {	return key;	}

							private InputStream openStream() {
								InputStream ins = null;
								if (uri != null) {
									// With a null uri, or when the contact has no photo, ins stays
									// null and null is returned.
									ins = ContactsContract.Contacts.openContactPhotoInputStream(imageView.getContext().getContentResolver(), uri, true);
									
								}
								if (ins != null)
									try {
										// The photo is read fully into memory. If reading fails,
										// only a log line is written and ins still refers to the
										// original stream.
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

				modelLoader = manager.a(d2);
			}

			d_2<?> fileTypeRequest;

			if (modelLoader == null) {
				fileTypeRequest = (d_2) manager.a(Uri.class).b(uri);

			} else {
				// The custom loaders take the uri in string form; a null uri becomes the text
				// "null".
				String urlString = String.valueOf(uri);
				fileTypeRequest = modelLoader.a(urlString);
			}

			fileTypeRequest.a(ispojo.placeholder).a(DiskCacheStrategy.SOURCE).g();

			// -1 means unset. Both width and height must be set for either one to be applied.
			if (ispojo.width != -1 && ispojo.height != -1) {
				fileTypeRequest.c(ispojo.width).d(ispojo.height);
			}

			if (ispojo.centerCrop)
				fileTypeRequest.a();

			if (ispojo.fitCenter)
				fileTypeRequest.f();

			// One dimension resource is used for both sides, so the size is square. A 48dp
			// dimension at density 2.0 gives 96 by 96 pixels.
			if (ispojo.sizeRes != -1) {
				fileTypeRequest.b(context.getResources().getDimensionPixelSize(ispojo.sizeRes),context.getResources().getDimensionPixelSize(ispojo.sizeRes));
			}

			// The tint goes on the view, not the request, so it stays on the ImageView for later
			// loads. SRC_IN keeps the image's alpha and replaces its colour.
			if (ispojo.applyTint)
				imageView.setColorFilter(ispojo.tintColor, PorterDuff.Mode.SRC_IN);

			fileTypeRequest.b(new e() {
				@Override
				public final boolean a(Exception ex) {
					Log.e("IMG", "Error loading ["+uri+"]: "+ex);
					// The callback runs only on failure. The other method returns without calling
					// it.
					if (ispojo.callback!=null)
						ispojo.callback.run();

					return false;
				}

				@Override
				public final boolean a() {
					return false;
				}
			});


			// This is the last call, so every option above must be set before it.
			fileTypeRequest.a(imageView);
		} catch (Exception e) {
			Log.e("IMG", "Error: "+e);
			Bugsnag.notify(e);
		}
	
	}

	@Override
	public final void fetchImage(String str, ImageSetterPojo ispojo) {
		try {
			Log.e("IMG", "fetchImage str: "+ispojo.width+"/"+ispojo.height+"/"+ispojo.sizeRes+"/"+ispojo.centerCrop+"/"+ispojo.usePlaceholderFactory);
			final String url = str;
			final ImageView imageView = (ImageView) ispojo.view;

			i.b modelLoader;

			i manager = g_2.b(imageView.getContext());

			if (ispojo.usePlaceholderFactory) {
				modelLoader = manager.a(placeholderFactory);
			}
			else {
				modelLoader = null;
			}

			d_2 fileTypeRequest;

			if (modelLoader == null) {
				fileTypeRequest = manager.a(url);

			} else {
				fileTypeRequest = modelLoader.a(url);
			}

			fileTypeRequest.a(ispojo.placeholder).a(DiskCacheStrategy.SOURCE).g();

			if (ispojo.width != -1 && ispojo.height != -1) {
				fileTypeRequest.c(ispojo.width).d(ispojo.height);
			}

			if (ispojo.centerCrop)
				fileTypeRequest.a();

			if (ispojo.fitCenter)
				fileTypeRequest.f();

			if (ispojo.sizeRes != -1) {
				fileTypeRequest.b(context.getResources().getDimensionPixelSize(ispojo.sizeRes), context.getResources().getDimensionPixelSize(ispojo.sizeRes));
			}

			if (ispojo.applyTint)
				imageView.setColorFilter(ispojo.tintColor, PorterDuff.Mode.SRC_IN);


			fileTypeRequest.b			(new e() {

				@Override
				public final boolean a(Exception e) {
					Log.e("IMG", "Error loading ["+url+"]: "+e);
					return false;
				}

				@Override
				public final boolean a() {
					return false;
				}

			});


			fileTypeRequest.a(imageView);
		} catch (Exception e) {
			// Unlike the other overloads, errors here are only logged, not reported to Bugsnag.
			Log.e("IMG", "Error: "+e);
		}
	}

	@Override
	public final void fetchImage(int resId, ImageSetterPojo ispojo) {
		try {
			
			
			Log.e("IMG", "fetchImage Res: "+ispojo.width+"/"+ispojo.height+"/"+ispojo.sizeRes+"/"+ispojo.centerCrop+"/"+ispojo.usePlaceholderFactory);
			final ImageView imageView = (ImageView) ispojo.view ;

			d_2<Integer> fileTypeRequest;
			i manager = g_2.b(imageView.getContext());
			// The resource id is boxed so it can be passed as the model.
			fileTypeRequest = manager.a(Integer.valueOf(resId));
		

			fileTypeRequest.a(ispojo.placeholder).a(DiskCacheStrategy.SOURCE).g();

			if (ispojo.width != -1 && ispojo.height != -1) {
				fileTypeRequest.c(ispojo.width).d(ispojo.height);
			}

			if (ispojo.centerCrop)
				fileTypeRequest.a();

			if (ispojo.fitCenter)
				fileTypeRequest.f();

			if (ispojo.sizeRes != -1) {
				fileTypeRequest.b(context.getResources().getDimensionPixelSize(ispojo.sizeRes), context.getResources().getDimensionPixelSize(ispojo.sizeRes));
			}

			if (ispojo.applyTint)
				imageView.setColorFilter(ispojo.tintColor, PorterDuff.Mode.SRC_IN);
			
			fileTypeRequest.a(imageView);
		} catch (Exception e) {
			Log.e("IMG", "Error: "+e);
			Bugsnag.notify(e);
		}
		
	}
	
	@Override
	public final void preload(final Activity activity, final String srcUrl, final Runnable callback) {
		try {
			
			// The request is built on the UI thread. This method returns before the load has
			// finished.
			activity.runOnUiThread(new Runnable() {

				public void run() {
					g_2.b(activity.getApplicationContext())
					.a(srcUrl)
					.a(false)
					.a(DiskCacheStrategy.SOURCE)
					.b(new e<String, com.bumptech.glide.load.resource.a.b>() {

						
						@Override
						public boolean a(Exception e) {
							Log.e("IMG", "Error on preload["+srcUrl+"]: "+e);
							return false;
						}

						@Override
						public boolean a() {
							Log.e("IMG", "Success preload["+srcUrl+"]");
							// callback may be null. It runs only on success, never on error.
							if (callback != null)
								callback.run();
							return false;
						}
					}).i();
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
			// filePath is used as the load model as it stands.
			d_2<String> imageFileRequest = g_2.b(this.context).a(filePath);
			Class<File> cons = File.class;
			f_2<String, InputStream, File> x = new f_2<String, InputStream, File>(cons, imageFileRequest, imageFileRequest.a, InputStream.class, File.class, imageFileRequest.b);
			x.a().c(width, height);
		} catch (Exception e) {
			Log.e("IMG", "Error: "+e);
			Bugsnag.notify(e);
		}
		
	}

	private com.bumptech.glide.request.b.i createTarget(final View view, final BitmapCallback callback) {
		return new com.bumptech.glide.request.b.i() {
			@Override
			public final void a(Object o, com.bumptech.glide.request.a.c cglide) {
				Bitmap img = (Bitmap)o;
				// Only non-ImageView views get the bitmap, as their background. A null view or an
				// ImageView is left untouched.
				if (view != null && !(view instanceof ImageView)) {
					// View.setBackground exists only from API 16. Older versions use
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= 16)
						view.setBackground(new BitmapDrawable(context.getResources(), img));
					else
						view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), img));


				}

				// bitmap and loaded are set before run(), so the callback can read them inside
				// run().
				if (callback != null) {
					callback.bitmap = img;
					callback.loaded = true;
					callback.run();
				}
			}
			@Override
			public final void a(Exception ex, Drawable placeholderDrawable) {
				Log.e("IMG", "Image load error:" +ex);
				if (callback != null) {
					// On error, bitmap keeps whatever value it already had; only loaded is set to
					// false.
					callback.loaded = false;
					callback.run();
				}

			}
		};
	}
	
	@Override
	public void fetchHeaderBitmap(ImageSetterPojo ispojo) {
		try {
			i manager = g_2.b(context);

			if (ispojo.usePlaceholderFactory) {
				manager.a(placeholderFactory);
			}

			// The image is always the fixed header drawable, whatever ispojo holds apart from
			// sizing and placeholder.
			d_2<Integer> fileTypeRequest = manager.a(Integer.valueOf(com.meltelix.wibmo.hdfc.R.drawable.nav_drawer_header_view));

			if (ispojo.width != -1 && ispojo.height != -1) {
				fileTypeRequest.c(ispojo.width).d(ispojo.height);
			}

			if (ispojo.centerCrop)
				fileTypeRequest.a();

			if (ispojo.fitCenter)
				fileTypeRequest.f();

			if (ispojo.sizeRes != -1) {
				fileTypeRequest.b(context.getResources().getDimensionPixelSize(ispojo.sizeRes),context.getResources().getDimensionPixelSize(ispojo.sizeRes));
			}

			fileTypeRequest	.h()
			.a(ispojo.placeholder)
			.a(DiskCacheStrategy.SOURCE).a().a(createTarget(ispojo.view, ispojo.callback));
			
		} catch (Exception e) {
			Log.e("IMG", "Error: "+e);
			Bugsnag.notify(e);
		}
	}

	@Override
	public void fetchBitmap(String resourceId, ImageSetterPojo ispojo) {
		try {
			i manager = g_2.b(this.context);

			if (ispojo.usePlaceholderFactory) {
				manager.a(placeholderFactory);
			}

			d_2<String> fileTypeRequest = manager.a(resourceId);

			if (ispojo.width != -1 && ispojo.height != -1) {
				fileTypeRequest.c(ispojo.width).d(ispojo.height);
			}

			if (ispojo.centerCrop)
				fileTypeRequest.a();

			if (ispojo.fitCenter)
				fileTypeRequest.f();

			if (ispojo.sizeRes != -1) {
				fileTypeRequest.b(context.getResources().getDimensionPixelSize(ispojo.sizeRes),context.getResources().getDimensionPixelSize(ispojo.sizeRes));
			}

			fileTypeRequest	.h()
			.a(ispojo.placeholder)
			.a(DiskCacheStrategy.SOURCE).a().a(createTarget(ispojo.view, ispojo.callback));
		} catch (Exception e) {
			Log.e("IMG", "Error: "+e);
			Bugsnag.notify(e);
		}
	}

	@Override
	public void fetchImageForWidget(Context context, String gifFilePath, ImageSetterPojo ispojo) {
		
		try {
			// The target addresses a single widget, the one whose id is ispojo.widgetId.
			com.bumptech.glide.request.b.a notificationTarget = 
					new com.bumptech.glide.request.b.a(this.context, ispojo.remoteViews, ispojo.viewId, new int[] { ispojo.widgetId }, (byte) 0);
			
			g_2.b(this.context.getApplicationContext())
			.a(gifFilePath)
			.h()
			.a(notificationTarget);
			
			RemoteViews views = ispojo.remoteViews;
			// The component is built from the caller's context class, so that context must be the
			// widget's own provider class.
			ComponentName widget = new ComponentName(context, context.getClass());
			
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(widget, views);
		} catch (Exception e) {
			Log.e("IMG", "Error: "+e);
			Bugsnag.notify(e);
		}

	}
}
