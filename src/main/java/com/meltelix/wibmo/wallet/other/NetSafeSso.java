/*
 * Talks to the backend for the NetSafe single sign-on session. fetchRedirectionUrl requests the
 * session synchronously using values from the user session and keeps its log-off URL in a static
 * field. logOff later calls that URL, so it acts only after a successful fetch.
 */
package com.meltelix.wibmo.wallet.other;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.NetSafeSSORes;
import com.meltelix.wibmo.backend.serv.UserExtModuleService;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public final class NetSafeSso {
  private static String logOffUrl;
  private static JsonParser jsonParser = ServiceApiClient.getJsonParser();

  public NetSafeSso() {
  }

  /**
   * Blocks on a network call, so it must run off the main thread. The country code is sent
   * lowercased.
   */
  public static String fetchRedirectionUrl(Context context) throws Exception {
    Map extFields = new HashMap(1);
    extFields.put("pcAccountNo", UserSession.getPcAccountNumber2());
    UserExtModuleService userExtModuleService = ServiceProvider.retrofit
        .create(UserExtModuleService.class);
    Call<NetSafeSSORes> call = userExtModuleService
        .processNetSafeSSO(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(),
            UserSession.getUserId(), UserSession.getAuthToken(), extFields);
    // execute runs the request on the calling thread and returns only once the reply arrives.
    Response response = call.execute();
    if (!response.isSuccessful()) {
      WibmoApi.throwResponseError(response);
      return null;
    } else {
      NetSafeSSORes res = (NetSafeSSORes) response.body();
      // Stored for logOff. Each successful fetch overwrites the previous value, and logOff never
      // clears it, so repeated calls reuse the same URL.
      logOffUrl = res.getLogOffURL();
      return res.getRedirectionURL();
    }
  }

  /**
   * Returns true whenever a log-off URL is stored, even if the GET fails, and false if no fetch
   * has succeeded yet.
   */
  public static boolean logOff() {
    if (logOffUrl != null) {
      try {
        ServiceApiClient.executeGet(logOffUrl, false);
      } catch (Exception e) {
        // ignored: log-off is best effort
      }

      return true;
    } else {
      return false;
    }
  }
}
