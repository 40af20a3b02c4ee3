/*
 * Welcome screen shown before login. It picks a window theme and a content fragment from the
 * current theme id, adds a footer fragment with action buttons, and handles the options menu.
 * onCreate sends the user to MainActivity when no program id is known or no theme is set. It
 * finishes early when the intent carries a close flag. Menu items other than switch bank act only
 * when AppStatusChecker grants access.
 */
package com.meltelix.wibmo.core.android.welcome;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.LocaleHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.DocShellActivity;
import com.meltelix.wibmo.core.android.FeedbackActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.fpw.ForgotPwdActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.login.FirstLoginActivity;
import com.meltelix.wibmo.core.android.util.AppStatusChecker;
import com.meltelix.wibmo.core.android.util.FacebookTracker;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MainActivity;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;

public class WelcomeActivityV2 extends WibmoNonLoggedinActivity
{
	private Fragment contentFragment = null;
	/**
	 * Kept so that onRequestPermissionsResult can call submit when the footer is a
	 * WelcomeGoButtonFragment.
	 */
	private Fragment footerFragment = null;
	private Bundle extras = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		useDialogForWait = true;
		setTheme = false;
		this.doOnCreatePreChecks();

		Context context = getApplicationContext();
		String programId = BankLogoHelper.getStoredProgramId();

		// The local programId shadows the inherited field. The activity continues if either one is
		// set; otherwise MainActivity starts in a cleared task and this activity finishes.
		if (programId == null && this.programId == null)
		{
			Intent mainIntent = new Intent(activity, MainActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(mainIntent);
			activity.finish();
			return;
		}

		new StringBuilder().append("Theme ID1 ").append(ThemeHelper.getCurrentTheme()).toString();

		// After this check the theme is non-null. The later null branches matter only if
		// applyTheme or restartIfRequired changes the current theme.
		if (ThemeHelper.getCurrentTheme() == null)
		{
			Intent mainIntent = new Intent(this, MainActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
			finish();
			return;
		}

		if (wibmoProgram != null)
		{
			ThemeHelper.applyTheme(wibmoProgram.getThemeId());
			ThemeHelper.restartIfRequired(this);
		}

		new StringBuilder().append("Theme ID2 ").append(ThemeHelper.getCurrentTheme()).toString();

		// setTheme runs before setContentView so the chosen style applies to the inflated layout.
		// Four theme ids use WelcomeIntroImagesFragment: one leaves logoVariant unset and the
		// others set it to 2, 3 or 4. One theme id uses WelcomeIntroImagesBleadFragment. A null or
		// unlisted id gets WelcomeBigImageFragment with AppThemeWelcome.
		if (ThemeHelper.getCurrentTheme() == null)
		{
			contentFragment = new WelcomeBigImageFragment();
			this.setTheme(R.style.AppThemeWelcome);
		}
		else if ("HDFC".equals(ThemeHelper.getCurrentTheme()))
		{
			this.setTheme(R.style.AppThemeWelcomeHDFC);
			contentFragment = new WelcomeIntroImagesFragment();
		}
		else if ("IDBI".equals(ThemeHelper.getCurrentTheme()))
		{
			this.setTheme(R.style.AppThemeWelcomeIDBI);
			WelcomeIntroImagesFragment fragment = new WelcomeIntroImagesFragment();
			fragment.logoVariant = 2;
			contentFragment = fragment;
		}
		else if ("KOTAK".equals(ThemeHelper.getCurrentTheme()))
		{
			this.setTheme(R.style.AppThemeWelcomeKotak);
			contentFragment = new WelcomeIntroImagesBleadFragment();
		}
		else if ("BOB".equals(ThemeHelper.getCurrentTheme()))
		{
			this.setTheme(R.style.AppThemeWelcomeBob);
			WelcomeIntroImagesFragment fragment = new WelcomeIntroImagesFragment();
			fragment.logoVariant = 3;
			contentFragment = fragment;
		}
		else if ("FEDERAL".equals(ThemeHelper.getCurrentTheme()))
		{
			this.setTheme(R.style.AppThemeWelcomeFederal);
			WelcomeIntroImagesFragment fragment = new WelcomeIntroImagesFragment();
			fragment.logoVariant = 4;
			contentFragment = fragment;
		}
		else
		{
			contentFragment = new WelcomeBigImageFragment();
			this.setTheme(R.style.AppThemeWelcome);  
		}

		setContentView(R.layout.activity_welcome_v2);
		
		this.doOnCreatePostChecks();

		String extraMessage = null;
		extras = getIntent().getExtras();

		// A true close extra finishes the activity before any fragment is added. A msg extra is
		// shown as a toast later, but only when the network is available.
		if (extras != null)
		{
			if (extras.getBoolean("close", false))
			{
				finish();
				return;
			}
			extraMessage = extras.getString("msg");
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_placeholder, contentFragment);
		ft.commit();

		footerFragment = null;

		// Only the theme that uses WelcomeIntroImagesBleadFragment gets WelcomeGoButtonFragment;
		// every other theme, null included, gets WelcomeLoginRegButtonFragment.
		if (ThemeHelper.getCurrentTheme() == null)
		{
			footerFragment = new WelcomeLoginRegButtonFragment();
		}
		else if ("KOTAK".equals(ThemeHelper.getCurrentTheme()))
		{
			footerFragment = new WelcomeGoButtonFragment();
		}
		else
		{
			footerFragment = new WelcomeLoginRegButtonFragment();
		}

		FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
		ft2.replace(R.id.fragment_placeholder_footer, footerFragment);
		ft2.commit();

		// Without a network only an error toast is shown. The custom action bar, the msg toast,
		// the update check and doHouseKeeping are all skipped.
		if (!UiUtils.isNetworkAvailable(this))
		{
			UiUtils.showLongToast(this, getString(R.string.error_nw_missing));
		}
		else
		{
			// The program icon goes in the action bar for two theme ids only.
			programIconInActionbar = "BOB".equals(ThemeHelper.getCurrentTheme()) || "FEDERAL".equals(ThemeHelper.getCurrentTheme());
			initCustomActionBar(false, false);

			if (extraMessage != null)
			{
				UiUtils.showLongToast(this, extraMessage);
			}

			String welcomeFlag = AppPreferenceUtils.getWelcomeScreen(activity);

			// The update check runs only when the stored welcome-screen preference equals
			// "welcome".
			if ("welcome".equals(welcomeFlag))
			{
				UiUtils.checkForUpdates(this);
			}
			
			doHouseKeeping();

			new StringBuilder().append("Theme: ").append(this.getTheme()).toString();
		}
	}

	/**
	 * super is not called here, so no state is written to outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		FacebookTracker.activateApp(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only request code 10 is handled. A single granted result makes a WelcomeGoButtonFragment
		// footer submit; a granted result with any other footer does nothing. A denial or an empty
		// results array shows the settings snackbar.
		if (requestCode == 10)
		{
			if (grantResults.length == 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				if (footerFragment instanceof WelcomeGoButtonFragment)
				{
					((WelcomeGoButtonFragment) footerFragment).submit();
				}
			}
			else
			{
				PermissionUtils.showSettingsSnackbar(activity, getString(R.string.phone_state_permission_missing_msg));
			}
		}
	}

	/*
	 * Menu and Menu Item selection handling
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The show_lang_change_opt boolean resource selects which of the two menu resources is
		// inflated.
		if (activity.getResources().getBoolean(R.bool.show_lang_change_opt))
		{
			inflater.inflate(R.menu.non_loggedin_v2, menu);
		}
		else
		{
			inflater.inflate(R.menu.non_loggedin, menu);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Switch bank is removed whenever a program id is stored, so it appears only when none is
		// stored.
		String storedProgId = BankLogoHelper.getStoredProgramId();
		if (storedProgId != null)
		{
			menu.removeItem(R.id.menu_switch_bank);
		}

		super.onPrepareOptionsMenu(menu);

		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = true;
    	int itemId = item.getItemId();

    	// Switch bank clears the default program, the program id and the single program, then
    	// returns to MainActivity. It runs even when checkAppAccess would deny access.
    	if (itemId == R.id.menu_switch_bank)
    	{
    		UserSession.setDefaultProgram(getApplicationContext(), null);
    		UserSession.setProgramId(null);
    		UserSession.setSingleProgram(getApplicationContext(), null);

    		Intent mainIntent = new Intent(this, MainActivity.class);
    		startActivity(mainIntent);
    		finish();
    	}
    	else if (AppStatusChecker.checkAppAccess(activity))
    	{
    		if (itemId == R.id.menu_changeuser)
	    	{
	    		Intent signinIntent = new Intent(this, FirstLoginActivity.class);
	    		startActivity(signinIntent);
	    	}
	    	else if (itemId == R.id.menu_forgotpin)
	    	{
	    		Intent forgotPassIntent = new Intent(this, ForgotPwdActivity.class);
	    		startActivity(forgotPassIntent);
	    	}
	    	else if (itemId == R.id.menu_feedback)
	    	{
	    		Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
	    		startActivity(feedbackIntent);
	    	}
	    	else if (itemId == R.id.menu_faq)
	    	{
				// Without a wibmoProgram the FAQ item does nothing but is still reported as
				// handled.
				if (wibmoProgram != null)
				{
			    	Intent faqIntent = new Intent(this, DocShellActivity.class);
			    	faqIntent.putExtra("title", getString(R.string.label_faq));
		    		faqIntent.putExtra("urlToLoad", CoreHelper.getFaqUrl(this, wibmoProgram));
			    	startActivity(faqIntent);
				}
	    	}
	    	else if (itemId == R.id.menu_about)
	    	{
	    		UiUtils.openAbout(this);
	    	}
	    	else if (itemId == R.id.change_language)
	    	{
	    		LocaleHelper.showLanguagePicker(this);
	    	}
	    	else
	    	{
	    		// Ids not matched above go to the superclass, and its result is returned.
	    		handled = super.onOptionsItemSelected(item);
	    	}
    	}

    	return handled;
	}
}
