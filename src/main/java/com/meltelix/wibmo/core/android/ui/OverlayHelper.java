package com.meltelix.wibmo.core.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;

/**
 * Helper class to display one-time only instructions screen to the user. 
 * All screen convered by a single overlay. This class keeps track of the screen displayed and on which screen displayed. 
 *
 */
public final class OverlayHelper {
	/**
	 * Process-wide guard allowing one overlay at a time. onShow sets it, and dismissal or the
	 * button clears it.
	 */
	public static boolean overlayDisplayed = false;
	
	// set to true to show overlays even if already shown
	private static boolean forceShow = false;
	private static boolean enabled = true;
	
	/**
	 * 
	 * @param overlayResId layout resource ID to display
	 */
	public static void markOverlayShown( Context c, int overlayResId) {
	  	if ( c != null ) {
  			SharedPreferences sp = c.getSharedPreferences("PREFS_OVERLAY", Context.MODE_PRIVATE);
  			SharedPreferences.Editor editor = sp.edit();
  			// One key per layout id. Layout id 42 is stored as "OVERLAY_SHOW_42".
  			editor.putBoolean("OVERLAY_SHOW_" + overlayResId, true);
  			// commit writes synchronously, so the mark is stored before this method returns.
  			editor.commit();
        }
	}
	
	/**
	 * clear saved preferences
	 */
	public static void clearOverlayPrefs( Context c) {
		// Unlike markOverlayShown, c must not be null here.
		SharedPreferences sp = c.getSharedPreferences("PREFS_OVERLAY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
	
	 
	/**
	 * Display the given overlay resource if not already display previously.
	 * Support only on full screen overlay.
	 * 
	 * @param activity
	 * @param overlayResId layout resource ID to be used
	 * @param runnable run after the overlay button is clicked, may be null
	 * @return true if displayed overlay, false otherwise
	 */
    public static boolean showOverlay(final Activity activity, final int overlayResId, final Runnable runnable) {
    	
        // check if enabled and not any other overlay is displayed
        if ( !enabled || overlayDisplayed ) {
          return false;
        }
        
        // force display regardless of saved state
        if ( !forceShow )  {
        	// Reading the saved mark needs the activity, so a null activity means no overlay.
        	if ( activity == null) return false;      	
        	SharedPreferences sp = activity.getSharedPreferences("PREFS_OVERLAY", Context.MODE_PRIVATE);
        	
        	// check if already displayed
        	boolean done = sp.getBoolean("OVERLAY_SHOW_" + overlayResId, false);
        	if ( done ) {
        		return false;
        	}         
        }

    	final Context c = activity;
        final Dialog dialog = new Dialog(c, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView( overlayResId);
        	
    	// set click listener on button
    	final View b = dialog.findViewById(R.id.got_it_button);
        // Passing a runnable relabels the button as "proceed".
        if((runnable != null)){
            ((Button) b).setText(activity.getString(R.string.label_cm_proceed));
        }
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                UiUtils.lockOrientation(activity);
                overlayDisplayed = true;
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                overlayDisplayed = false;
                // Any dismissal, including back, marks the overlay shown, so it will not appear
                // again unless forceShow is set.
                markOverlayShown(c, overlayResId);
                UiUtils.resetOrientation(activity);
            }
        });

        b.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v) {
                dialog.dismiss();
                overlayDisplayed = false;
                // The runnable runs only on a button press, never when the dialog is dismissed
                // another way.
                if((runnable != null)){
                    runnable.run();
                }
            }
        }); 
		// false is returned when show() throws. The error goes to Bugsnag.
		try {
			dialog.show();
		} catch (Throwable e) {
			Bugsnag.notify(e);
			return false;
		}
        return true;
    }

    public static boolean showOverlay(final Activity activity, final int overlayResId){
        return showOverlay(activity, overlayResId, null);
    }
}
