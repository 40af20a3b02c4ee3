/*
 * Makes two network calls: requestEbillInit fetches JSON from the e-bill URL plus a path and
 * parses it into EbillInitRes, and postToMerchant posts data to the merchant return URL taken from
 * a WPayInitRequest. Both turn a null reply into an IOException. The post goes through an
 * OkHttpClient built on first use and cached in a static field, with TLS set up from trust
 * managers loaded by SSLUtil. The Gson instance, client, trust managers and SSL context are all
 * static and shared by every call.
 */
package com.meltelix.wibmo.core.android.util;

import android.content.Context;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.pojo.EbillInitRes;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.util.SSLUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public final class MerchantHttp
{
  private static Gson gson = ServiceApiClient.getGson();
  
  private static OkHttpClient httpClient = null;
  
  private static TrustManager[] trustManagers;
  private static SSLContext sslContext;
  
  public static EbillInitRes requestEbillInit(Context context, String path)
    throws Exception
  {
    String url = CoreHelper.getEbillFetchUrl(context) + path;
    String response = ServiceApiClient.getRequest(url, false);
    if (response == null) {
      throw new IOException("no reply! processEBillPushNotification");
    }
    EbillInitRes ebillInitRes;
    try
    {
      // Gson returns null rather than throwing for an empty body, so callers can receive a null
      // result.
      ebillInitRes = gson.fromJson(response, EbillInitRes.class);
    }
    catch (Exception e)
    {
      // The parse error is kept only as message text, not as the exception's cause.
      throw new IOException("Bad response from server! processEBillPushNotification " + e);
    }
    return ebillInitRes;
  }
  
  public static boolean postToMerchant(Context context, WPayInitRequest request, String data)
    throws Exception
  {
    boolean posted = false;
    String merchantReturnUrl = request.getMerchantReturnUrl();
    // The data is sent as UTF-8 bytes with ServiceApiClient.formMediaType as its content type.
    byte[] body = data.getBytes("utf-8");
    String response = ServiceApiClient.executePost(buildHttpClient(context), merchantReturnUrl, body, false, ServiceApiClient.formMediaType);
    if (response == null) {
      throw new IOException("Unable to postToMerchant!");
    }
    // By this point the response is known to be non-null, so the method either throws or returns
    // true.
    if (response != null) {
      posted = true;
    }
    return posted;
  }
  
  private static OkHttpClient buildHttpClient(Context context)
  {
    // After the first successful build the cached client is reused; if a build fails, httpClient
    // stays null and the next call tries again.
    if (httpClient != null) {
      return httpClient;
    }
    X509TrustManager trustManager = null;
    try
    {
      if (trustManagers == null) {
        // Trust managers are loaded once and kept even if a later step of the build fails.
        trustManagers = SSLUtil.loadTrustManagerDefault(context);
      }
      if (trustManagers != null) {
        // Only the first trust manager is used, because OkHttp's two-argument sslSocketFactory
        // needs the X509TrustManager that matches the socket factory.
        trustManager = (X509TrustManager)trustManagers[0];
      }
      sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, trustManagers, new SecureRandom());
      SSLSocketFactory socketFactory = sslContext.getSocketFactory();
      // Connect and write time out after 30 seconds, reads after 90 seconds.
      OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(90L, TimeUnit.SECONDS);
      if (trustManager != null) {
        builder.sslSocketFactory(socketFactory, trustManager);
      } else {
        builder.sslSocketFactory(socketFactory);
      }
      httpClient = builder.build();
    }
    catch (Exception e)
    {
    }
    return httpClient;
  }
}
