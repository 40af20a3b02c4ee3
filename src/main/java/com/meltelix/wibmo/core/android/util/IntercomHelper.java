/*
 * Wraps the Intercom SDK behind static calls that do nothing until initialize has run, so callers
 * need not check setup themselves. initialize stores the application and sets the shared
 * initialized flag, then hides in-app messages. The other methods push tokens, register or reset
 * users, update user attributes from UserSession and log events built from WibmoEvent, each
 * guarded by that flag.
 */
package com.meltelix.wibmo.core.android.util;

import android.app.Application;
import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;
import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.HashMap;
import java.util.Map;

public final class IntercomHelper {
  /**
   * Kept from initialize because the push client needs an application to send the token.
   */
  private static Application application;

  /**
   * Gate read by every other method; it is never set back to false.
   */
  private static boolean initialized = false;

  /**
   * The flag must be set before setMessageVisibility is called, otherwise that call would be
   * skipped by its own guard and messages would stay visible.
   */
  public static void initialize(Application application) {
    IntercomHelper.application = application;
    boolean enabled = true;
    Intercom.initialize(application, application.getString(R.string.intercom_api_key), application.getString(R.string.intercom_app_id));
    IntercomHelper.initialized = enabled;
    // initially hide in-app messages
    setMessageVisibility(false);
  }

  public static void sendPushToken(String deviceToken) {
    if (initialized) {
      IntercomPushClient intercomPushClient = new IntercomPushClient();
      intercomPushClient.sendTokenToIntercom(application, deviceToken);
    }
  }

  public static void setMessageVisibility(boolean visible) {
    if (initialized) {
      if (visible) {
        Intercom.client().setInAppMessageVisibility(Intercom.VISIBLE);
      } else {
        Intercom.client().setInAppMessageVisibility(Intercom.GONE);
      }
    }
  }

  public static void showMessageComposer() {
    if (initialized) {
      Intercom.client().displayMessageComposer();
    }
  }

  public static void showConversationsList() {
    if (initialized) {
      Intercom.client().displayConversationsList();
    }
  }

  /**
   * Throws IllegalArgumentException for a null user id, but only once initialized; before that the
   * call returns silently.
   */
  public static void registerIdentifiedUser2() {
    if (initialized) {
      String userId = UserSession.getUserId();
      if (userId == null) {
        throw new IllegalArgumentException("user id was nul!!");
      }
      Registration registration = new Registration().withUserId(userId);
      Intercom.client().registerIdentifiedUser(registration);
    }
  }

  /**
   * Sends name and email at the top level and the remaining fields under custom_attributes.
   * ProgramName is added only when a program id exists and the session can resolve it to a
   * program. SDK failures during the update are swallowed.
   */
  public static void updateUserAttributes(Context context) {
    if (initialized) {
      Map<String, Object> customData = new HashMap<>();
      customData.put("name", UserSession.getFullName(context));
      customData.put("email", UserSession.getDefaultEmail(context));
      Map<String, Object> customAttr = new HashMap<>();
      customAttr.put("PcAccountNumber", UserSession.getPcAccountNumber2());
      customAttr.put("ProgramId", UserSession.getProgramIdValue());
      if (UserSession.getProgramIdValue() != null && UserSession.getProgramById(UserSession.getProgramIdValue()) != null) {
        customAttr.put("ProgramName", UserSession.getProgramById(UserSession.getProgramIdValue()).getProgramName());
      }
      customAttr.put("Mobile", UserSession.getDefaultMobile(context));
      customAttr.put("ProductMode", context.getString(R.string.product_mode));
      customAttr.put("PostalCode", DeviceInfo2.getDeviceInfo(context).postalCode);
      customData.put("custom_attributes", customAttr);
      try {
        Intercom.client().updateUser(customData);
      } catch (Throwable e) {
        // ignored
      }
    }
  }

  public static void resetUser() {
    if (initialized) {
      Intercom.client().reset();
    }
  }

  public static void registerUnidentifiedUser2() {
    if (initialized) {
      Intercom.client().registerUnidentifiedUser();
    }
  }

  /**
   * Builds event metadata from the non-null WibmoEvent fields and sends it; any failure, including
   * a null event or date, is reported to Bugsnag instead of thrown.
   */
  public static void logEvent2(String eventName, WibmoEvent wibmoEvent) {
    if (initialized) {try {
      Map<String, Object> metaData = new HashMap<>(10);
      // Converted from milliseconds to whole seconds by integer division, e.g. 5,999 ms becomes 5.
      metaData.put("order_date", wibmoEvent.getDateTime().getTime() / 1000);
      if (wibmoEvent.getTxnId() != null) {
        metaData.put("order_number", wibmoEvent.getTxnId());
      }
      if (wibmoEvent.getFormattedAmount() != null) {
        metaData.put("txn_amount", wibmoEvent.getFormattedAmount());
      }
      // A price entry needs both a non-zero amount and a currency; either missing leaves it out
      // while txn_amount may still be sent.
      if (wibmoEvent.getAmount() != 0 && wibmoEvent.getCurrency() != null) {
        Map<String, java.io.Serializable> amount = new HashMap<>();
        amount.put("currency", wibmoEvent.getCurrency());
        amount.put("amount", wibmoEvent.getAmount());
        metaData.put("price", amount);
      }
      if (wibmoEvent.getStatus() != null) {
        metaData.put("status", wibmoEvent.getStatus());
      }
      if (wibmoEvent.getMerchantName() != null) {
        metaData.put("merchant", wibmoEvent.getMerchantName());
      }
      // Sent as the strings "true" or "false", with an empty trusted phone counted the same as
      // none.
      if (UserSession.getCurrentTrustedPhone() == null || UserSession.getCurrentTrustedPhone().isEmpty()) {
        metaData.put("sim_verified", "false");
      } else {
        metaData.put("sim_verified", "true");
      }
      Intercom.client().logEvent(eventName, metaData);
    } catch (Throwable e) {
      Bugsnag.notify(e);
    }
    }
  }

  public static boolean isInitialized() {
    return initialized;
  }
}
