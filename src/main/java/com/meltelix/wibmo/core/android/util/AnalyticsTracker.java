/*
 * Sends app events and user properties to Firebase Analytics, but only after initAnalytics has
 * run; until then every public method returns at once. The enabled flag and the analytics instance
 * are static state that initAnalytics sets together. logWibmoEvent flattens a WibmoEvent plus
 * fields read from UserSession into a Bundle and logs it under the given name, reporting any
 * failure to Bugsnag instead of throwing. setUserProperties pushes the postal code, mobile number
 * and account number as user properties through setUserProperty, each in its own try block so one
 * failure does not stop the rest.
 */
package com.meltelix.wibmo.core.android.util;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class AnalyticsTracker
{
  /**
   * Every public method checks this first, so calls made before initAnalytics are dropped without
   * error.
   */
  private static boolean enabled = false;
  private static FirebaseAnalytics analytics;
  
  public static void initAnalytics(Application application)
  {
    enabled = true;
    analytics = FirebaseAnalytics.getInstance(application);
  }
  
  public static void setUserProperties(Context context)
  {
    if (!enabled) {
      return;
    }
    try
    {
      // Any exception from the device info lookup or the property call is ignored, so the mobile
      // and account properties are still attempted.
      setUserProperty("user_last_postal_code", DeviceInfo2.getDeviceInfo(context).postalCode);
    }
    catch (Exception e)
    {
    }
    if (UserSession.getDefaultMobile(context) != null) {
      try
      {
        setUserProperty("user_mobile_number", UserSession.getDefaultMobile(context));
      }
      catch (Exception e)
      {
      }
    }
    if (UserSession.getPcAccountNumber2() != null) {
      try
      {
        setUserProperty("user_pc_ac_number", UserSession.getPcAccountNumber2());
      }
      catch (Exception e)
      {
      }
    }
  }
  
  public static void logWibmoEvent(Context context, String eventName, WibmoEvent wibmoEvent)
  {
    if (!enabled) {
      return;
    }
    try
    {
      // The capacity is only an initial size hint; the Bundle grows if the event carries more
      // extra data.
      Bundle bundle = new Bundle(30);
      int eventType = wibmoEvent.getEventType();
      bundle.putInt("wibmoEventType", eventType);
      bundle.putLong("time", wibmoEvent.getDateTime().getTime());
      if (wibmoEvent.getTxnId() != null) {
        bundle.putString("txnId", wibmoEvent.getTxnId());
      }
      // Money fields are added only when the amount is non-zero and a currency is set. "price" is
      // the amount integer-divided by 100, so 12345 gives 123, while "amountImpl" keeps the raw
      // 12345.
      if ((wibmoEvent.getAmount() != 0L) && (wibmoEvent.getCurrency() != null))
      {
        bundle.putString("currency", wibmoEvent.getCurrency());
        bundle.putLong("price", wibmoEvent.getAmount() / 100L);
        bundle.putString("amount", wibmoEvent.getFormattedAmount());
        bundle.putLong("amountImpl", wibmoEvent.getAmount());
      }
      if (wibmoEvent.getStatus() != null) {
        bundle.putString("status", wibmoEvent.getStatus());
      }
      if (wibmoEvent.getMerchantName() != null) {
        bundle.putString("merchantName", wibmoEvent.getMerchantName());
      }
      // Any non-empty status string counts as verified; null or empty gives "false".
      if ((UserSession.getSimProofValidationStatus() != null) && (!UserSession.getSimProofValidationStatus().isEmpty())) {
        bundle.putString("simVerified", "true");
      } else {
        bundle.putString("simVerified", "false");
      }
      if (UserSession.getFullName(context) != null) {
        bundle.putString("custName", UserSession.getFullName(context));
      }
      if (UserSession.getUserName(context.getApplicationContext()) != null) {
        bundle.putString("username", UserSession.getUserName(context.getApplicationContext()));
      }
      if (UserSession.getPcAccountNumber2() != null) {
        bundle.putString("pcAccountNumber", UserSession.getPcAccountNumber2());
      }
      if (UserSession.getDefaultEmail(context) != null) {
        bundle.putString("email", UserSession.getDefaultEmail(context));
      }
      if (UserSession.getDefaultMobile(context) != null) {
        bundle.putString("phone", UserSession.getDefaultMobile(context));
      }
      new StringBuilder("wibmoEvent.getExtraData():").append(wibmoEvent.getExtraData());
      // Extra data is written last, so a key such as "status" here overwrites the value set above.
      // Each value is cast to String; a non-String value throws ClassCastException, which the
      // catch below reports.
      if (wibmoEvent.getExtraData() != null)
      {
        for (String key : wibmoEvent.getExtraData().keySet()) {
          bundle.putString(key, (String)wibmoEvent.getExtraData().get(key));
        }
      }
      analytics.logEvent(eventName, bundle);
    }
    catch (Throwable e)
    {
      // Catching Throwable covers a null wibmoEvent or a failed session lookup as well; the event
      // is then not logged at all.
      Bugsnag.notify(e);
    }
  }
  
  public static void setUserProperty(String name, String value)
  {
    if (!enabled) {
      return;
    }
    analytics.setUserProperty(name, value);
  }
  
  public static void setUserDateProperty(String name, Date date)
  {
    if (!enabled) {
      return;
    }
    // The pattern keeps minute precision and drops seconds, using the device's default time zone
    // and locale; a new formatter is made on each call.
    String value = new SimpleDateFormat("yyyyMMddHHmm").format(date);
    analytics.setUserProperty(name, value);
  }
}
