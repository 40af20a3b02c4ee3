/*
 * Provides two UI shortcuts: passing three resource colours to KiaskIntializer as its theme, and
 * opening a dashboard item through DashItemRouter with action code 25 and the disclaimer shown.
 * Neither method keeps state; each reads what it needs from the context or activity passed in.
 */
package com.meltelix.wibmo.core.android.util;

import android.app.Activity;
import android.content.Context;

import com.meltelix.wibmo.core.pojo.DashItemInfo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.other.DashItemRouter;
import com.telrovan.helper.KiaskIntializer;

public final class UiHelper {
  public static boolean themeApplied;

  public static void applyKiaskTheme(Context context) {
    KiaskIntializer.setTheme(context.getResources().getColor(R.color.primary_image_tint),
        context.getResources().getColor(com.telrovan.R.color.default_text_color_light),
        context.getResources().getColor(com.telrovan.R.color.default_text_color_light));
  }

  public static void openDashboardItem(Activity activity) {
    DashItemInfo dashItemInfo = new DashItemInfo();
    dashItemInfo.setActionCode(25);
    dashItemInfo.setShowDisclaimer(true);
    DashItemRouter.openDashItem(activity, dashItemInfo);
  }
}
