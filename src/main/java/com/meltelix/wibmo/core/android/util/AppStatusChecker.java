/*
 * Decides whether the current screen may proceed, using the session's downloaded parameter map and
 * remote config flags. checkAppAccess is the entry point: it may queue a forced parameter download
 * when isRefreshDue says the map is stale, then blocks access if isUpdateRequired finds the
 * installed build too old, or if maintenance is flagged. isRefreshDue can shorten its wait while
 * isInFutureDowntime reports the clock inside a scheduled downtime window. Parse and lookup
 * failures are reported to Bugsnag and treated as "no", so missing parameters never block the
 * user.
 */
package com.meltelix.wibmo.core.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.service.CacheService;
import com.meltelix.wibmo.hdfc.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public final class AppStatusChecker {
  /**
   * Minute precision pattern shared by the downtime bounds in the parameter map and the
   * current-time truncation in isInFutureDowntime.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");

  /**
   * Returns true to let the caller continue, false when an update dialog or toast, or a
   * maintenance alert, has been shown instead; the resource override short-circuits every other
   * check, including the refresh scheduling.
   */
  public static boolean checkAppAccess(final Activity activity) {
    Context context = activity.getApplicationContext();
    if (context.getResources().getBoolean(R.bool.enable_instance_param_override)) { //hack for overriding instance parameters
      return true;
    }
    // The download is only queued; the checks below still use the parameters already in the
    // session.
    if (AppStatusChecker.isRefreshDue()) { // if it is due  then schedule update
      CacheService.enqueueDownload(context, "DownloadParamsForce");
    }

    boolean isUpdateRequired = AppStatusChecker.isUpdateRequired(context);
    if (isUpdateRequired) {
      final String errorMessage = context.getString(R.string.error_updated_app);
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
      alertBuilder
          .setMessage(errorMessage)
          .setCancelable(false)
          .setPositiveButton(activity.getString(com.telrovan.R.string.label_ok),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  Context context = activity.getApplicationContext();
                  UiUtils.openPlayStore(context);
                }
              })
          .setNegativeButton(activity.getString(com.telrovan.R.string.label_cancel),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  if (dialog != null) {
                    try {
                      dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                      // ignored
                    }
                  }
                }
              });
      // The dialog is shown only while the activity is alive; a finishing activity or a failed
      // show falls back to a long toast so the message still reaches the user.
      Dialog dialog = alertBuilder.create();
      boolean showFailed = false;
      if (!activity.isFinishing()) {
        try {
          dialog.show();
        } catch (Throwable e) {
          Bugsnag.notify(e);
          showFailed = true;
        }
      } else {
        showFailed = true;
      }
      if (showFailed) {
        // fall back to a plain message when the dialog could not be shown
        UiUtils.showLongToast(activity.getApplicationContext(), errorMessage);
      }
      // Access is denied whether or not the user later taps OK, which only opens the Play Store.
      return false;
    } else {
      if (RemoteConfigFlags.isAppUnderMaintenance()) { //check for downtime
        UiUtils.showAlert(activity, RemoteConfigFlags.getMaintenanceMessage());
        return false;
      }
    }
    return true;
  }

  /**
   * Compares the installed version code with minAndroidVersion from the parameter map, e.g.
   * installed 120 against minimum 125 gives true. A missing or non-numeric minimum makes parseLong
   * throw, which is reported and leaves the result false.
   */
  private static boolean isUpdateRequired(Context context) {
    boolean isUpdateRequired = false;
    Map<String, String> params = UserSession.getParams();
    if (params == null || params.isEmpty()) {
      return isUpdateRequired;
    }
    try {
      long minAndroidVersion = Long.parseLong(params.get("minAndroidVersion"));
      long currentVersion = ServiceApiClient.getAppVersionCode(context);
      isUpdateRequired = currentVersion < minAndroidVersion;
    } catch (Throwable e) {
      Bugsnag.notify(e);
    }
    return isUpdateRequired;
  }


  /**
   * Due when DownloadTime plus refreshIntervalInMin minutes lies in the past; DownloadTime is
   * compared with System.currentTimeMillis, so it is read as epoch milliseconds. With a 30 minute
   * interval the gap is 30 * 60 * 1000 = 1,800,000 ms. A missing map, DownloadTime or interval
   * returns false.
   */
  public static boolean isRefreshDue() {
    boolean isRefreshingDue = false;
    Map<String, String> params = UserSession.getParams();
    if (params == null || params.isEmpty()) {
      return isRefreshingDue;
    }

    String downloadTimeStr = params.get("DownloadTime");
    if (downloadTimeStr == null) {
      return isRefreshingDue;
    }
    long downloadTime = Long.parseLong(downloadTimeStr);
    String refreshIntervalStr = params.get("refreshIntervalInMin");
    if (refreshIntervalStr == null) {
      return isRefreshingDue;
    }

    long refreshInterval = Long.parseLong(refreshIntervalStr) * 60 * 1000;
    long nextRefreshTime = downloadTime + refreshInterval;
    try {
      if (nextRefreshTime < System.currentTimeMillis()) {
        isRefreshingDue = true;
      } else {
        // Inside a scheduled downtime window a second interval applies from the same download
        // time, e.g. 60 minute normal and 10 minute downtime intervals with 15 minutes elapsed
        // gives due only because of the downtime rule.
        if (isInFutureDowntime()) {
          String refreshInMinutesDuringDowntimeStr = params.get("downtimeRefreshIntervalInMin");

          long refreshIntervalDuringDowntime = Long.parseLong(refreshInMinutesDuringDowntimeStr) * 60 * 1000;
          long nextRefreshTimeDuringDowntime = downloadTime + refreshIntervalDuringDowntime;
          if (nextRefreshTimeDuringDowntime < System.currentTimeMillis()) {
            isRefreshingDue = true;
          }
        }
      }
    } catch (Throwable e) {
      Bugsnag.notify(e);
    }

    return isRefreshingDue;
  }

  /**
   * True only when the current minute lies strictly between futureDowntimeStartTime and
   * futureDowntimeEndTime, both in yyyyMMddHHmm form; landing exactly on either bound gives false.
   * A missing or malformed bound throws inside the try and yields false.
   */
  private static boolean isInFutureDowntime() {
    boolean isInFutureDowntime = false;
    Map<String, String> params = UserSession.getParams();
    if (params == null || params.isEmpty()) {
      return isInFutureDowntime;
    }
    try {
      String futureDowntimeStartTimeStr = params.get("futureDowntimeStartTime");
      String futureDowntimeEndTimeStr = params.get("futureDowntimeEndTime");

      Date futureDowntimeStartTimeD = dateFormat.parse(futureDowntimeStartTimeStr);
      Date futureDowntimeEndTimeD = dateFormat.parse(futureDowntimeEndTimeStr);
      // Formatting and reparsing drops seconds and milliseconds, so the current time is compared
      // at the same minute precision as the bounds.
      Date currentTimeD = dateFormat.parse(dateFormat.format(new Date()));
      long futureDowntimeStartTime = futureDowntimeStartTimeD.getTime();
      long futureDowntimeEndTime = futureDowntimeEndTimeD.getTime();
      long currentTime = currentTimeD.getTime();

      if (currentTime > futureDowntimeStartTime && currentTime < futureDowntimeEndTime) {
        isInFutureDowntime = true;
      }
    } catch (Throwable e) {
      Bugsnag.notify(e);
    }
    return isInFutureDowntime;
  }
}
