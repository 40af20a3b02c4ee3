/*
 * Holds the app-wide theme in static fields shared by every activity. applyTheme records the new
 * and previous theme and, after its first call, raises a change flag when the theme differs.
 * applyActivityTheme sets the matching style on an activity and then calls restartIfRequired,
 * which consumes the flag by relaunching a fresh task. The flag is set only by applyTheme and
 * cleared by restartIfRequired or clearThemeChanged.
 */
package com.meltelix.wibmo.core.android.image;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.widget.ImageView;

import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

public final class ThemeHelper {
	private static String previousTheme;
	private static String currentTheme;
	/**
	 * Once set, the flag stays true until restartIfRequired or clearThemeChanged clears it;
	 * applying the same theme again does not clear it.
	 */
	private static boolean themeChanged;
	
	private static boolean firstTheme = true;
	
	/**
	 * The first call never raises the flag. For example, applyTheme("A"), then applyTheme("A"),
	 * then applyTheme("B") leaves the flag false, then false, then true. A later call after a null
	 * theme also raises it.
	 */
	public static void applyTheme(String theme) {
		
		previousTheme = currentTheme;
		currentTheme = theme;
		
		if (!firstTheme) {
			if (previousTheme != null) {
				if (!previousTheme.equals(currentTheme)) {
					themeChanged = true;
				}
			} else {
				themeChanged = true;
			}						
		} else {
			firstTheme = false;
		}
		
	}
	
	public static void applyActivityTheme(Activity activity) {
		activity.setTheme(getThemeResId());
		ThemeHelper.restartIfRequired(activity);
	}
	
	/**
	 * A null or unrecognised theme gives the default style.
	 */
	public static int getThemeResId() {
		int themeResId = R.style.WibmoTheme;
		if (currentTheme != null) {
			if ("WIBMO".equals(currentTheme)) {
				// default
				themeResId = R.style.WibmoTheme;
			} else if ("HDFC".equals(currentTheme)) {
				themeResId = R.style.HDFCTheme;
			} else if ("IDBI".equals(currentTheme)) {
				themeResId = R.style.IDBITheme;
			} else if ("KOTAK".equals(currentTheme)) {
				themeResId = R.style.KotakTheme;
			} else if ("BOB".equals(currentTheme)) {
				themeResId = R.style.BOBTheme;
			} else if ("FEDERAL".equals(currentTheme)) {
                themeResId = R.style.FederalTheme;
            }
		}
		
		return themeResId;
	}
		
	public static void restartIfRequired(Activity activity) {
		// The flag is cleared before the restart so that the recreated activity's own
		// applyActivityTheme call does not restart again.
		if (themeChanged) {		
			// clear the flag
			themeChanged = false;
			
			// Really Restart 
						
		    Intent homeIntent = new Intent(activity, WelcomeActivityV2.class);
		    // NEW_TASK with CLEAR_TASK clears the current task, so the new stack starts with the
		    // welcome screen at its root.
		    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		    // A new instance of the same activity class is placed on top of the welcome screen,
		    // carrying the original intent's extras when there are any.
		    Intent parentIntent = new Intent(activity, activity.getClass());
		    
		    if (activity.getIntent() != null
		    		&& activity.getIntent().getExtras() != null) {
			    parentIntent.putExtras(activity.getIntent().getExtras());
		    }
		    TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
		    stackBuilder.addNextIntent(homeIntent);
		    stackBuilder.addNextIntent(parentIntent);
		    stackBuilder.startActivities();
		}
	}
	
	public static String getCurrentTheme() {
		return currentTheme;
	}
	
	public static boolean isThemeChanged() {
		return themeChanged;
	}	

	public static void clearThemeChanged() {
		themeChanged = false;
	}

	/**
	 * With style "2", the wibmo logo goes in rightLogoView and the program logo in leftLogoView;
	 * other styles swap the two. Without a program, leftLogoView gets the wibmo logo and
	 * rightLogoView the resolved nav icon.
	 */
	public static void setIapLogos(Activity activity, ImageView leftLogoView, ImageView rightLogoView, WibmoProgram wibmoProgram) {
		new StringBuilder("Theme 4 IAP: ").append(wibmoProgram!=null? (Object) wibmoProgram.getThemeId() : (Object) wibmoProgram);
		if (wibmoProgram != null) {

			new StringBuilder("LogoStyleId: ").append(wibmoProgram.getLogoStyleId());

			// the view that receives the program logo
			ImageView programLogoView = leftLogoView;
			if("2".equals(wibmoProgram.getLogoStyleId()))
			{
				BankLogoHelper.setLogoImage(rightLogoView);
			}else {
				BankLogoHelper.setLogoImage(leftLogoView);
				programLogoView = rightLogoView;
			}

			// The program logo is loaded through the image loader from one fixed drawable, not
			// from the program's logo id.
			ImageSetterPojo imsPojo = new ImageSetterPojo();
			imsPojo.view = programLogoView;
			MyApplication.imageLoader.fetchImage(R.drawable.progam_logo_for_iap, imsPojo);

		} else {
			BankLogoHelper.setLogoImage(leftLogoView);
			rightLogoView.setImageResource(BankLogoHelper.getNavIcon(activity));
		}
	}

}
