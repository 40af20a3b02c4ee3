/*
 * Checks and looks up scanned QR urls. isValidQrUrl accepts a url only when it parses, its path
 * starts with "/t/" and the whole string starts with the prefix string resource; each rejection
 * shows the same bad-url long toast and returns false. fetchQrUrlDetails posts the url with
 * session, country and device fields to CoreHelper.getQrScanUrl and returns the parsed JSON reply.
 * The two methods are independent: fetchQrUrlDetails does not call isValidQrUrl itself.
 */
package com.meltelix.wibmo.core;

import android.app.Activity;
import android.content.Context;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.hdfc.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public final class QrUrlClient {

    private static JsonParser jsonParser = ServiceApiClient.getJsonParser();
    private static Gson gson = ServiceApiClient.getGson();

    /**
     * Both tests must hold. A "/t/" path on a url that does not begin with the prefix resource
     * fails the second test, and a url that begins with the prefix but has another path fails the
     * first.
     */
    public static boolean isValidQrUrl(Activity activity, String qrUrl) {
        URL url;
        try {
            url = new URL(qrUrl);
        } catch (MalformedURLException e) {
            UiUtils.showLongToast(activity, activity.getString(R.string.label_bad_url_passed));
            return false;
        }
        // getPath gives an empty string when nothing follows the host, and an empty path fails the
        // "/t/" test.
        String path = url.getPath();
        String qrStartUrl = activity.getString(R.string.qco_startswith_url);
        if (path.startsWith("/t/")) {
            if (!qrUrl.startsWith(qrStartUrl)) {
                //Wrong server case
                UiUtils.showLongToast(activity, activity.getString(R.string.label_bad_url_passed));
                return false;
            }
            return true;
        }
        UiUtils.showLongToast(activity, activity.getString(R.string.label_bad_url_passed));
        return false;
    }

    /**
     * This posts to CoreHelper.getQrScanUrl with its own field names (userID, userToken) and adds the
     * country code.
     */
    public static JsonObject fetchQrUrlDetails(Context context, String qrUrl) throws Exception {
        String fetchQrUrl = CoreHelper.getQrScanUrl(context);
        StringBuilder qs = new StringBuilder();
        qs.append(URLEncoder.encode("url", "UTF-8")).append("=")
                .append(URLEncoder.encode(qrUrl, "UTF-8")).append("&");
        qs.append(URLEncoder.encode("userID", "UTF-8")).append("=")
                .append(URLEncoder.encode(UserSession.getUserId(), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("userToken", "UTF-8")).append("=")
                .append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("userAccessData", "UTF-8")).append("=")
                .append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("userAccessDataType", "UTF-8")).append("=")
                .append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("country", "UTF-8")).append("=")
                .append(URLEncoder.encode(UserSession.getCountryCode(context), "UTF-8")).append("&");
        // deviceID is added only when the device id is non-null, which keeps URLEncoder from
        // throwing on it. The user id, token, user name, access type and country have no such
        // check and must be non-null.
        if(DeviceInfo2.getDeviceInfo(context).deviceId != null) {
            qs.append(URLEncoder.encode("deviceID", "UTF-8")).append("=")
                    .append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(context).deviceId, "UTF-8")).append("&");
        }
        qs.append(URLEncoder.encode("deviceIDType", "UTF-8")).append("=")
                .append(URLEncoder.encode("3", "UTF-8")).append("&");

        String resStr = ServiceApiClient.postRequest(fetchQrUrl, qs.toString().getBytes("utf-8"), false);
        if (resStr == null) {
            throw new IOException("Unable to process qrscan url!");
        }
        JsonObject resObj = null;
        try {
            resObj = JsonParser.parseString(resStr).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Unable to process qrscan url! Bad response from server!");
        }
        // A reply with no "status" member throws IOException here, before resCode is looked at.
        String status = gson.fromJson(resObj.get("status"), String.class);
        if (status == null) {
            throw new IOException("Unable to process qrscan url! null status");
        }
        // A resCode of "404" means an expired URL. Other failures go to throwOnFailedJson and,
        // if that returns, resObj is still returned.
        if (!status.equals("success")) {
            // resCode is read as a string, so a numeric 404 in the JSON matches "404" as well as a
            // quoted one.
            String resCode = gson.fromJson(resObj.get("resCode"), String.class);
            gson.fromJson(resObj.get("statusDesc"), String.class);
            if ("404".equals(resCode)) {
                throw new WibmoException("We are sorry, looks like your URL has expired!");
            } else {
                UserSession.throwOnFailedJson(context, resObj);
            }
        }
        // On success the whole reply object is returned, and callers read the members they need
        // from it.
        return resObj;
    }
}
