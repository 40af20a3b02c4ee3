/*
 * Posts a performMasterPassSSO form request built from the session's credentials, account number
 * and device id, and returns the redirection URL from the JSON reply. The logout URL in the same
 * reply is stored in a static field. As a result, logout works only after a sign-on in the same
 * process, and it targets the most recent one.
 */
package com.meltelix.wibmo.setting.masterpass;

import android.content.Context;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.hdfc.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * MP single sign-on service.
 */
public final class MasterpassSso {
    /**
     * Taken once from ServiceApiClient and shared by all calls.
     */
    private static JsonParser jsonParser = ServiceApiClient.getJsonParser();

    /**
     * Overwritten by every performSso that reaches its end, and set to null when the reply has no
     * logoutUrl. logout reads it.
     */
    private static String logoutUrl;

    /**
     * Performs MasterPass single sign-on and remembers the logout URL from the reply.
     *
     * @param ctx context
     * @return the URL to post to for single-sign-on.
     */
    public static String performSso(Context ctx) throws Exception {
        String postUrl = CoreHelper.getPostUrl(ctx);

        StringBuilder sb = new StringBuilder();
        sb.append(URLEncoder.encode("p", "UTF-8"));
        sb.append("=").append(URLEncoder.encode("performMasterPassSSO", "UTF-8"));
        sb.append("&");
        // A missing user id throws here, before any session value is read or anything is sent.
        if (UserSession.getUserId() == null) {
            throw new WibmoAuthExpiredException("Please login");
        }
        sb.append(URLEncoder.encode("uid", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"));
        sb.append("&");
        sb.append(URLEncoder.encode("uToken", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));
        sb.append("&");
        sb.append(URLEncoder.encode("uAccessData", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getUserName(ctx), "UTF-8"));
        sb.append("&");
        sb.append(URLEncoder.encode("uAccessDataType", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8"));
        sb.append("&");
        sb.append(URLEncoder.encode("pcAccountNumber", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getPcAccountNumber2(), "UTF-8"));
        sb.append("&");

        // deviceID is optional, while deviceIDType is always "3".
        if (DeviceInfo2.getDeviceInfo(ctx).deviceId != null) {
            sb.append(URLEncoder.encode("deviceID", "UTF-8")).append("=").append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(ctx).deviceId, "UTF-8"));
            sb.append("&");
        }

        sb.append(URLEncoder.encode("deviceIDType", "UTF-8")).append("=").append(URLEncoder.encode("3", "UTF-8"));
        sb.append("&");

        String postData = sb.toString();

        byte[] postBytes = postData.getBytes("utf-8");

        String responseStr = ServiceApiClient.postRequest(postUrl, postBytes, false);
        if (responseStr == null) {
            throw new IOException("null reply; performMasterPassSSO!");
        }

        Gson gson = ServiceApiClient.getGson();
        JsonObject root;
        try {
            root = (JsonObject) jsonParser.parse(responseStr);
        } catch (Exception e) {
            throw new IOException("Unable to process performMasterPassSSO! Bad response from server!");
        }

        final String status = gson.fromJson(root.get("status"), String.class);
        if (status == null) {
            throw new IOException("Unable to performMasterPassSSO! null status");
        }

        // If throwOnFailedJson returns instead of throwing, execution continues and reads
        // redirectionUrl from the same reply.
        if (!status.equals("success")) {
            UserSession.throwOnFailedJson(ctx, root);
        }

        String redirectionUrl = gson.fromJson(root.get("redirectionUrl"), String.class);
        if (redirectionUrl == null) {
            // A reply without redirectionUrl falls back to the vcard_external_link string
            // resource.
            redirectionUrl = ctx.getString(R.string.vcard_external_link);
        }

        String logoutUrl = gson.fromJson(root.get("logoutUrl"), String.class);

        MasterpassSso.logoutUrl = logoutUrl;

        return redirectionUrl;
    }

    /**
     * Logs out of Masterpass using the logout URL from the last sign-on.
     *
     * @return false if no logout URL is known, true otherwise.
     */
    public static boolean logout() {
        // Returns true whenever a URL is stored, even if the GET fails, because errors are
        // swallowed. The field is left as it is, so repeated calls send the same request again.
        if (logoutUrl != null) {
            try {
                ServiceApiClient.executeGet(logoutUrl, false);
            } catch (Exception e) {
                // ignored
            }
            return true;
        }
        return false;
    }
}
