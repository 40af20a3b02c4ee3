/*
 * Routes dashboard and navigation-menu selections to the screen or slide action that each
 * dashboard item describes. fetchDashItems downloads the item list as JSON and, when asked, stores
 * it in the shared static dashItems. navigateToCategory maps a menu id to a fixed item id string,
 * findItemById looks that item up in the stored list, and openDashItem either starts a
 * confirmation activity or hands the item's action to SlideActionHandler. Menu navigation does
 * nothing until a fetch with override set has stored a list.
 */
package com.meltelix.wibmo.wallet.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.android.slide.SlideActionHandler;
import com.meltelix.wibmo.core.android.util.UiHelper;
import com.meltelix.wibmo.core.pojo.DashItemInfo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.other.offers.KiaskConfirmActivity;
import com.meltelix.wibmo.wallet.other.offers.OfferConfirmActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class DashItemRouter {
  private static Gson gson = ServiceApiClient.getGson();
  /**
   * Never changed in this class, so every fetch passes false to getRequest.
   */
  private static boolean forceRefresh = false;
  /**
   * Set only by fetchDashItems with override true, and it can become null again if a reply parses
   * to null.
   */
  private static List<DashItemInfo> dashItems = null;

  /**
   * Menu ids not listed here fall to default and do nothing. An item string missing from the list
   * also does nothing, because findItemById returns null and openDashItem ignores a null item.
   */
  public static void navigateToCategory(Activity activity, int categoryMenuItem) {
    if (dashItems != null) {
      switch (categoryMenuItem) {
        case R.id.nav_shopping:
          openDashItem(activity, findItemById("shopping"));
          break;
        case R.id.nav_travel:
          openDashItem(activity, findItemById("travel"));
          break;
        case R.id.nav_movies:
          openDashItem(activity, findItemById("movies"));
          break;
        case R.id.nav_dining:
          openDashItem(activity, findItemById("dining"));
          break;
        case R.id.nav_gifting:
          openDashItem(activity, findItemById("gift"));
          break;
        case R.id.nav_taxi:
          openDashItem(activity, findItemById("taxi"));
          break;
        case R.id.nav_grocery:
          openDashItem(activity, findItemById("grocery"));
          break;
        default:
      }

    }
  }

  /**
   * Scans in order and returns the first item whose id equals the target exactly, case included.
   * Returns null when no list is stored or nothing matches.
   */
  private static DashItemInfo findItemById(String targetId) {
    if (dashItems != null) {
      for (int i = 0; i < dashItems.size(); ++i) {
        if (dashItems.get(i).getId().equals(targetId)) {
          return dashItems.get(i);
        }

        new StringBuilder("id[").append(i).append("] ").append(dashItems.get(i).getId());
      }
    }

    return null;
  }

  /**
   * Items with a disclaimer go through a confirmation screen first. The exception is action code
   * 25 while UiHelper.themeApplied is set, which runs the slide action directly, as items without
   * a disclaimer do. Both confirmation activities get the same four extras: actionCode,
   * actionData, slideJson and actionId.
   */
  public static void openDashItem(Activity activity, DashItemInfo item) {
    if (activity != null && item != null) {
      if (item.isShowDisclaimer()) {
        new StringBuilder(" action data is ").append(item.getActionCode());
        if (item.getActionCode() == 25) {
          if (!UiHelper.themeApplied) {
            Intent intent = new Intent(activity, KiaskConfirmActivity.class);
            intent.putExtra("actionCode", item.getActionCode());
            intent.putExtra("actionData", item.getActionData());
            intent.putExtra("slideJson", item.getSlideJson());
            intent.putExtra("actionId", item.getId());
            activity.startActivity(intent);
          } else {
            SlideActionHandler
                .handleSlideAction(activity, item.getActionCode(), item.getActionData(),
                    item.getSlideJson());
          }
        } else {
          Intent intent = new Intent(activity, OfferConfirmActivity.class);
          intent.putExtra("actionCode", item.getActionCode());
          intent.putExtra("actionData", item.getActionData());
          intent.putExtra("slideJson", item.getSlideJson());
          intent.putExtra("actionId", item.getId());
          activity.startActivity(intent);
        }
      } else {
        SlideActionHandler
            .handleSlideAction(activity, item.getActionCode(), item.getActionData(),
                item.getSlideJson());
      }
    }

  }

  /**
   * Returns null without making a request when context is null. A null reply, or JSON that Gson
   * can't parse into a list of DashItemInfo, becomes an IOException. The parsed list is returned
   * whether or not override stores it.
   */
  public static List<DashItemInfo> fetchDashItems(Context context, String url, boolean override)
      throws Exception {
    List dashItemsInfo = null;
    if (context == null) {
      return null;
    } else {
      String ret = ServiceApiClient.getRequest(url, forceRefresh);
      if (ret == null) {
        throw new IOException("Unable to process getDashItemInfo url! null reply");
      } else {
        Type listType = (new TypeToken<ArrayList<DashItemInfo>>() {
        }).getType();
        // Gson returns null for an empty or blank body, so this method can return null, and with
        // override set that null replaces the stored list.
        ret = ret.trim();

        try {
          dashItemsInfo = gson.fromJson(ret, listType);
        } catch (Exception e) {
          throw new IOException(
              "Unable to process getDashItemInfo url! Bad json response from server! " + e);
        }

        if (dashItemsInfo != null) {
          new StringBuilder("myDashItemInfoList: ").append(dashItemsInfo.size());
        }

        if (override) {
          dashItems = dashItemsInfo;
        }

        return dashItemsInfo;
      }
    }
  }
}
