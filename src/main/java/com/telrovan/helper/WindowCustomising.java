package com.telrovan.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.telrovan.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class WindowCustomising 
{
	/**
	 * Reads the platform's status_bar_height dimension; returns 0 when the identifier lookup finds
	 * nothing.
	 */
	public static int getStatusBarHeight(Context context) 
	{
	      int result = 0;
	      int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) 
	      {
	          result = context.getResources().getDimensionPixelSize(resourceId);
	      }
	      return result;
	}
	
	/**
	 * The context must be an Activity, or the cast throws ClassCastException.
	 */
	public static void setStatusBarTint(Context context)
	{
		// create our manager instance after the content view is set
		SystemBarTintManager tintManager = new SystemBarTintManager((Activity) context);
		// enable status bar tint
		tintManager.setStatusBarTintEnabled(true);
		// enable navigation bar tint
		tintManager.setNavigationBarTintEnabled(true);
		// set a custom tint color for all system bars
		int tintColor = context.getResources().getColor(R.color.color_primary_dark);
		// Each bar's view is touched only when the manager reports that bar as available.
		tintManager.setTintColor(tintColor);
	}
}
