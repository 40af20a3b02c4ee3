/*
 * Fills a header view with the user's first name and login name, a profile image and a bank logo.
 * Taps on the names open the wallet, a tap on the profile image opens settings, and a tap on the
 * logo shows the bank name. A background thread waits 500 ms, then posts to the UI thread to load
 * the contact photo for the default mobile number. A boolean resource chooses between dark and
 * light text styles and placeholder images.
 */
package com.meltelix.wibmo.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

/** In the sliding menu layout, the fragment displayed at the top of the sliding menu */
@Deprecated
public class UserInfoFragment extends Fragment {

	private boolean useDarkText;
	private View rootView = null;
	private Activity activity = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_user_info, container, false);
		activity = getActivity();

		// The settings listener goes on the profile image, and the wallet listener goes on both
		// name fields.
		View.OnClickListener settingsListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.openSettings(activity);
			}
		};

		View.OnClickListener walletListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.openWallet(activity);
			}
		};

		TextView txtView = (TextView) rootView.findViewById(R.id.sm_username_value_text);
		txtView.setText(UserSession.getFirstName(activity));
		txtView.setOnClickListener(walletListener);

		txtView = (TextView) rootView.findViewById(R.id.sm_userlogin_value_text);
		txtView.setText(UserSession.getUserName(activity));
		txtView.setOnClickListener(walletListener);

		ImageView imgView = (ImageView) rootView.findViewById(R.id.sm_profile_img);
		imgView.setOnClickListener(settingsListener);

	    if (UserSession.getLastSelectedProgram() != null) {
	      UserSession.getLastSelectedProgram().length();
	    }
	    // Looked up once and captured as final so the logo's click listener can read it. When it
	    // is null, tapping the logo does nothing.
	    final WibmoProgram program = UserSession.getProgramById(UserSession.getProgramIdValue());
		imgView = (ImageView) rootView.findViewById(R.id.bank_img);
		imgView.setImageResource(BankLogoHelper.getNavIcon(activity));
		imgView.setOnClickListener(new View.OnClickListener() {

		      public void onClick(View v)
		      {
		        if (program != null) {
		          UiUtils.showLongToast(activity, UserInfoFragment.this.getString(R.string.label_your_prgm_is_with) + program.getBankName());
		        }
		      }
		    });
		// Hides the logo for these four theme ids, keeping its space and click listener. A program
		// whose getThemeId returns null would throw here.
		if ((program != null) && ((program.getThemeId().equals("HDFC")) || (program.getThemeId().equals("IDBI")) || (program.getThemeId().equals("KOTAK")) || (program.getThemeId().equals("FEDERAL")))) {
		      imgView.setVisibility(View.INVISIBLE);
		}

		final Activity finalActivity = getActivity();
		// The thread only waits; an interrupted sleep just ends the wait early. It skips the load
		// if the activity is gone or finishing.
		Thread thread = new Thread() {

			@Override
			public void run() {

		        try {
		          Thread.sleep(500);
		        } catch (InterruptedException e) {
		        }
		        if ((finalActivity == null) || (finalActivity.isFinishing())) {
					return;
		        }
		        finalActivity.runOnUiThread(new Runnable()
		        {
		          public void run()
		          {
		            // Checks getActivity again because the fragment may have been detached during
		            // the delay, even if the captured activity is still alive.
		            FragmentActivity currentActivity = getActivity();
		            if (currentActivity != null)
		            {
		              String mobile = UserSession.getDefaultMobile(currentActivity);
		              if (mobile != null)
		              {
		                ImageView contactImage = (ImageView)rootView.findViewById(R.id.sm_profile_img);
		                if (contactImage != null) {
		                   UiUtils.loadContactImage(currentActivity, contactImage, mobile);
		                }
		              }
		            }
		          }
		        });
		      }
		};
		thread.start();

		// Styles are applied after the thread starts. Its UI-thread post cannot run before
		// onCreateView returns, so the placeholder set below is in place before any contact photo
		// load.
		useDarkText = getResources().getBoolean(R.bool.slide_menu_user_info_use_dark_text);

		if (useDarkText) {
			txtView = (TextView) rootView.findViewById(R.id.sm_username_value_text);
			// This is the Context-taking setTextAppearance overload, so it works on older API
			// levels.
			txtView.setTextAppearance(getActivity(), R.style.WibmoFontUserHello);

			txtView = (TextView) rootView.findViewById(R.id.sm_userlogin_value_text);
			txtView.setTextAppearance(getActivity(), R.style.WibmoFontAccount);

			imgView = (ImageView) rootView.findViewById(R.id.sm_profile_img);
			// The dark-text style uses the social_person placeholder, while the light style in the
			// else branch uses social_person_dark.
			imgView.setImageResource(R.drawable.social_person);
		} else {
			txtView = (TextView) rootView.findViewById(R.id.sm_username_value_text);
			txtView.setTextAppearance(getActivity(), R.style.WibmoFontUserHelloLight);

			txtView = (TextView) rootView.findViewById(R.id.sm_userlogin_value_text);
			txtView.setTextAppearance(getActivity(), R.style.WibmoFontAccountLight);

			imgView = (ImageView) rootView.findViewById(R.id.sm_profile_img);
			imgView.setImageResource(R.drawable.social_person_dark);
		}
		return rootView;
	}
}
