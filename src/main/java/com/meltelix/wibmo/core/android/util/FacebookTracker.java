/*
 * Wraps the Facebook SDK: initFacebook initialises it and creates a shared logger, activateApp
 * reports app activation, and logEvent sends a named event, initialising first when the logger is
 * still null. Each method catches any Throwable and reports it to Bugsnag, so SDK failures never
 * reach the caller.
 */
package com.meltelix.wibmo.core.android.util;

import android.app.Activity;
import android.app.Application;

import com.bugsnag.android.Bugsnag;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public final class FacebookTracker
{
  private static boolean enabled = true;
  private static AppEventsLogger facebookLogger = null;
  
  public static void initFacebook(Application application)
  {
    try
    {
      FacebookSdk.sdkInitialize(application.getApplicationContext());
      facebookLogger = AppEventsLogger.newLogger(application.getApplicationContext());
      return;
    }
    catch (Throwable e)
    {
      Bugsnag.notify(e);
    }
  }
  
  public static void activateApp(Activity activity)
  {
    try
    {
      AppEventsLogger.activateApp(activity);
      return;
    }
    catch (Throwable e)
    {
      Bugsnag.notify(e);
    }
  }
  
  public static void logEvent(Activity activity, String eventName)
  {
    try
    {
      if (facebookLogger == null) {
        initFacebook(activity.getApplication());
      }
      // If lazy initialisation failed, the logger is still null here and the resulting
      // NullPointerException goes to Bugsnag.
      facebookLogger.logEvent(eventName);
      return;
    }
    catch (Throwable e)
    {
      Bugsnag.notify(e);
    }
  }
}
