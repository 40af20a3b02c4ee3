/*
 * Deletes both back-off entries kept for one key, stored as "key|VALUE" and "key|NEXT_TARGET" in a
 * private shared-preferences file; it returns true whatever commit reports.
 */
package com.meltelix.wibmo.core.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class ExpoBackOffStore
{
  public static boolean clearBackOff(Context context, String key)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences("PREFS_EXPO_BACK_OFF", 0).edit();
    editor.remove(key + "|VALUE");
    editor.remove(key + "|NEXT_TARGET");
    editor.commit();
    return true;
  }
}
