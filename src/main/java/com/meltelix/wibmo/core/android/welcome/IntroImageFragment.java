/*
 * Shows one page of an intro sequence: a background image plus a heading and a subheading, chosen
 * by a page index. newInstance puts the index in the argument bundle and the caching choice in a
 * plain field. onCreate reads the index, onCreateView inflates the layout, and onActivityCreated
 * fills the views. cacheImages is not kept in the arguments, so a fragment the system recreates
 * through its no-arg constructor falls back to the field default of true.
 */
package com.meltelix.wibmo.core.android.welcome;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

public class IntroImageFragment extends Fragment
{
	private int instanceIndex;
	private View rootView = null;
	private Context appContext = null;
	private boolean cacheImages = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With no arguments the index is -1, which onActivityCreated treats the same as page 0.
		instanceIndex = getArguments() != null ? getArguments().getInt("instance") : -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		super.onCreateView(inflater, container, savedInstanceState);
		appContext = this.getActivity().getApplicationContext();

		rootView = inflater.inflate(R.layout.fragment_intro_image, container, false);

		return rootView;
	}

	public static IntroImageFragment newInstance(int position, boolean cacheImages)
	{
		IntroImageFragment f = new IntroImageFragment();

		f.cacheImages = cacheImages;

		Bundle b = new Bundle();
		b.putInt("instance", position);
		f.setArguments(b);

		return f;
	}

	/**
	 * super is not called here, so nothing is written to outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// rootView is still null when onCreateView has not inflated a layout; in that case no view
		// is filled.
		if (rootView == null)
		{
			return;
		}


		try
		{
			ImageView mainBg = (ImageView) rootView.findViewById(R.id.main_bg);
			TextView heading1 = (TextView) rootView.findViewById(R.id.heading_text_1);
			TextView heading2 = (TextView) rootView.findViewById(R.id.heading_text_2);
	
			int imgRes = R.drawable.welcome_intro_1;
			String heading = null;
			String subheading = null;
	
			// An index of 0 or below gives page 1, and indexes 1 to 3 give pages 2 to 4. An index
			// above 3 keeps the page-1 image but leaves both texts null. For example, index 5
			// shows welcome_intro_1 with both text views hidden.
			if (instanceIndex <= 0)
			{
				imgRes = R.drawable.welcome_intro_1;
				heading = getString(R.string.intro_1_head);
				subheading = getString(R.string.intro_1_desc);
			}
			else if (instanceIndex == 1)
			{
				imgRes = R.drawable.welcome_intro_2;
				subheading = getString(R.string.intro_2_desc);
				heading = getString(R.string.intro_2_head);
			}
			else if (instanceIndex == 2)
			{
				imgRes = R.drawable.welcome_intro_3;
				subheading = getString(R.string.intro_3_desc);
				heading = getString(R.string.intro_3_head);
			}
			else if (instanceIndex == 3)
			{
				imgRes = R.drawable.welcome_intro_4;
				subheading = getString(R.string.intro_4_desc);
				heading = getString(R.string.intro_4_head);
			}
	
			if (heading != null && !heading.isEmpty())
			{
				// The underline view is shown for one theme id only and hidden for every other
				// theme.
				View underlineView = rootView.findViewById(R.id.underlineView);
				String themeId = ThemeHelper.getCurrentTheme();
				if ("FEDERAL".equals(themeId))
				{
					underlineView.setVisibility(View.VISIBLE);
				}
				else
				{
					underlineView.setVisibility(View.GONE);
				}
				heading1.setText(heading);
				heading1.setVisibility(View.VISIBLE);
			}
			else
			{
				heading1.setVisibility(View.GONE);
			}

			if (subheading != null && !subheading.isEmpty())
			{
				heading2.setText(subheading);
				heading2.setVisibility(View.VISIBLE);
			}
			else
			{
				heading2.setVisibility(View.GONE);
			}
	
			// Both branches load the same resource into mainBg. Only this branch sets cacheImage
			// to true; the other leaves the ImageSetterPojo default.
			if (cacheImages)
			{
				ImageSetterPojo imgSetter = new ImageSetterPojo();
				imgSetter.view = mainBg;
				imgSetter.cacheImage = true;
				imgSetter.fromResource = true;
				MyApplication.imageLoader.fetchImage(imgRes, imgSetter);
			}
			else
			{
				ImageSetterPojo imgSetter = new ImageSetterPojo();
				imgSetter.view = mainBg;
				imgSetter.fromResource = true;
				MyApplication.imageLoader.fetchImage(imgRes, imgSetter);
			}
		} catch (Exception e) {
			// Any failure while filling the views is reported to Bugsnag instead of propagating
			// out of onActivityCreated.
			Bugsnag.notify(e);
		}
	}
}
