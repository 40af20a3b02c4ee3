/*
 * Shows the big-image welcome page. onCreateView inflates the layout and subscribes to a one-value
 * observable that is subscribed on an io thread and observed on the main thread. Its onNext
 * chooses what to show by theme id: one theme restyles the two logo text views, and any other
 * theme loads the background and hand images. The subscription is kept so that onDestroy can
 * unsubscribe and stop a late onNext from touching the views.
 */
package com.meltelix.wibmo.core.android.welcome;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.util.ScalarSynchronousObservable;
import rx.schedulers.Schedulers;

public class WelcomeBigImageFragment extends Fragment
{
	View rootView = null;
	private Context appContext = null;
	AppCompatActivity activity = null;
	private Subscription subscription = null;
	
	public WelcomeBigImageFragment()
	{
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		activity = (AppCompatActivity) this.getActivity();
		appContext = activity.getApplicationContext();

		rootView = inflater.inflate(R.layout.fragment_welcome_big_image_dark, container, false);

		// The emitted value is ignored. The observable only defers the view setup to a main-thread
		// callback after the io hop.
		subscription = ScalarSynchronousObservable.create(new Boolean(true))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
		        .subscribe(new Observer<Object>() {
		            @Override
		            public void onCompleted() {
		            }

		            @Override
		            public void onError(Throwable e) {
		                // Errors are handed to UiUtils.handleError together with the host
		                // activity.
		                UiUtils.handleError(activity, e);
		            }

		            @Override
		            public void onNext(Object firstSetting) {
		            	ImageView mainImage = (ImageView)rootView.findViewById(R.id.main_bg);
		    			ImageView handImage = (ImageView)rootView.findViewById(R.id.hand);

		            	String themeId = ThemeHelper.getCurrentTheme();
		    			
		    			// imgRes stays 0 for the one restyled theme, which skips both image loads
		    			// below. For every other theme, imgRes and imageCacheId are both
		    			// welcome_bg4.
		    			int imgRes = 0;

		    			int imageCacheId = 0;

		    			if ("KOTAK".equals(themeId)) {
			    			TextView logo = (TextView)rootView.findViewById(R.id.main_logo_text);
		    				logo.setTextAppearance(activity, R.style.WibmoFontWelcomeTitleDark);

		    				logo = (TextView)rootView.findViewById(R.id.main_logo_super_text);
		    				logo.setTextAppearance(activity, R.style.WibmoFontWelcomeSuperTitleDark);
		    			} else {
			    			imgRes = R.drawable.welcome_bg4;
			    			imageCacheId = R.drawable.welcome_bg4;
		    			}

		    			if (imgRes != 0) {
			    			ImageSetterPojo imgSetter = new ImageSetterPojo();
			    			imgSetter.view = mainImage;
			    			// The welcome drawable serves as the placeholder while loading and as
			    			// the fallback on error.
			    			imgSetter.placeholder = R.drawable.welcome;
			    			imgSetter.errorResId = R.drawable.welcome;
			    			imgSetter.fromResource = true;
			    			imgSetter.usePlaceholder = true;
			    			MyApplication.imageLoader.fetchImage(imageCacheId, imgSetter);

		    				ImageSetterPojo imgSetter2 = new ImageSetterPojo();
		    				imgSetter2.view = handImage;
		    				imgSetter2.fromResource = true;
		    				MyApplication.imageLoader.fetchImage(R.drawable.hand2, imgSetter2);
		    			}
		            }
		        });
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		// subscription is null only when onCreateView never ran.
		if (subscription != null) {
			subscription.unsubscribe();
		}
		
		super.onDestroy();
	}
}
