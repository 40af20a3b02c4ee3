/*
 * Wraps runtime-permission checks and the prompts around them. checkPermission guards
 * ActivityCompat against failures. consumeFirstPrompt records in shared preferences whether a
 * permission's rationale was already shown. The dialog and snackbar helpers have the user confirm
 * an action or open this app's settings page.
 */
package com.meltelix.wibmo.core.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.Base64Hasher;
import com.meltelix.wibmo.hdfc.R;

public final class PermissionUtils {

  public static int checkPermission(Context context, String permission) {
    try {
      return ActivityCompat.checkSelfPermission(context, permission);
    } catch(Throwable t) {
      msg("Error: " + t);
      Bugsnag.notify(t);
      // If the check itself throws, the result depends on the platform: Marshmallow and later
      // report denied, because permissions there are granted at runtime, and earlier versions
      // report granted, because they were granted at install.
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
    }
  }


  /**
   * True only the first time for each permission, and the false flag is saved under a key derived
   * from the permission's hash. A storage failure also gives true, so the rationale is shown
   * rather than lost.
   */
  public static boolean consumeFirstPrompt(Activity context, String permission) {
    try {
      String key = "PromptPermissionRationalel|" + Base64Hasher.hashBase64(permission);
      SharedPreferences prefs = context.getSharedPreferences("PREMISSION_UTIL_PREF", 0);
      boolean show = prefs.getBoolean(key, true);
      if(show) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, false);
        // commit writes synchronously, so the flag is stored before true is returned.
        editor.commit();
        return true;
      }
      return false;
    } catch(Throwable t) {
      msg("Error: " + t);
      return true;
    }
  }


  /**
   * The action runs when the confirm dialog's button is clicked, not when the dialog is shown.
   */
  public static void showDialogThen(final Activity context, String msg, final Runnable postDialogAction) {
    com.meltelix.wibmo.core.android.UiUtils.showConfirmDialog(context, msg, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        postDialogAction.run();
      }
    });
  }


  public static boolean hasReadSmsPermission(Activity activity) {
    return checkPermission(activity, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The snackbar's Settings action opens the system details screen for this app's package, in a
   * new task.
   */
  public static void showSettingsSnackbar(final Activity activity, String msg) {
    Snackbar.make(activity.findViewById(android.R.id.content), msg , Snackbar.LENGTH_LONG).setAction(R.string.label_settings,
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setData(Uri.parse("package:" + activity.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivityForResult(i, 9);
              }
            }
    ).show();
  }

  // Debug trace; output is discarded.
  private static void msg(String text) {
  }

}
