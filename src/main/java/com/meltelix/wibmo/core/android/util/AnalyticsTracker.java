package com.meltelix.wibmo.core.android.util;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserInfo;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Firebase Analytics wrapper. Every method does nothing until initAnalytics has run.
 */
public final class AnalyticsTracker
{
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
    // Each property is set in its own try, so one failure does not stop the others. Mobile number
    // and account number are skipped when null.
    try
    {
      setUserProperty("user_last_postal_code", PhoneInfo.getInstance(context).postalCode);
    }
    catch (Exception e)
    {
      new StringBuilder("exception in accessing phone info:").append(e);
    }
    if (UserInfo.getMobileNumber(context) != null) {
      try
      {
        setUserProperty("user_mobile_number", UserInfo.getMobileNumber(context));
      }
      catch (Exception e)
      {
        new StringBuilder("exception in accessing phone info:").append(e);
      }
    }
    if (UserInfo.getPcAccountNumber() != null) {
      try
      {
        setUserProperty("user_pc_ac_number", UserInfo.getPcAccountNumber());
      }
      catch (Exception e)
      {
        new StringBuilder("exception in accessing phone info:").append(e);
      }
    }
  }
  
  /**
   * Logs eventName with a bundle of event and user fields. Optional fields are left out when null.
   * Any Throwable is reported to Bugsnag rather than thrown.
   */
  public static void logWibmoEvent(Context context, String eventName, WibmoEvent wibmoEvent)
  {
    if (!enabled) {
      return;
    }
    try
    {
      Bundle bundle = new Bundle(30);
      int eventType = wibmoEvent.getEventType();
      bundle.putInt("wibmoEventType", eventType);
      bundle.putLong("time", wibmoEvent.getDateTime().getTime());
      if (wibmoEvent.getTxnId() != null) {
        bundle.putString("txnId", wibmoEvent.getTxnId());
      }
      // Amount fields are added only for a nonzero amount with a known currency. "price" uses
      // integer division, so 12345 gives 123 while "amountImpl" keeps 12345.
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
      // Any non-empty value counts as verified. Null or empty gives "false".
      if ((UserInfo.getSimVerification() != null) && (!UserInfo.getSimVerification().isEmpty())) {
        bundle.putString("simVerified", "true");
      } else {
        bundle.putString("simVerified", "false");
      }
      if (UserInfo.getCustomerName(context) != null) {
        bundle.putString("custName", UserInfo.getCustomerName(context));
      }
      if (UserInfo.getUsername(context.getApplicationContext()) != null) {
        bundle.putString("username", UserInfo.getUsername(context.getApplicationContext()));
      }
      if (UserInfo.getPcAccountNumber() != null) {
        bundle.putString("pcAccountNumber", UserInfo.getPcAccountNumber());
      }
      if (UserInfo.getEmail(context) != null) {
        bundle.putString("email", UserInfo.getEmail(context));
      }
      if (UserInfo.getMobileNumber(context) != null) {
        bundle.putString("phone", UserInfo.getMobileNumber(context));
      }
      new StringBuilder("wibmoEvent.getExtraData():").append(wibmoEvent.getExtraData());
      // Extra entries are added last, so a key that matches a field above replaces it. A value
      // that is not a String fails the cast and drops the whole event.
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
      new StringBuilder("Error: ").append(e);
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
    // Twelve digits with no separators, to the minute, in the device's default time zone.
    String value = new SimpleDateFormat("yyyyMMddHHmm").format(date);
    analytics.setUserProperty(name, value);
  }
}
