/*
 * Posts a form-encoded setDefaultBankForAccessString request that sets the default program for an
 * email access string, then reads the status from the JSON reply. The body is built from session
 * credentials, the device id and the email. It is posted through ServiceApiClient.postRequest to
 * CoreHelper's post URL, and the reply is parsed with the shared JsonParser and Gson. A "success"
 * status returns true. Any other status is passed to UserSession.throwOnFailedJson, and the method
 * returns false if that call returns.
 */
package com.meltelix.wibmo.setting.email;

import android.content.Context;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.qco.QCOEmailData;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Update the default bank for an access string.
 */
public final class DefaultBankUpdater {
    /**
     * The parser and Gson are taken once, at class load, from ServiceApiClient, and every call
     * shares them.
     */
    private static JsonParser jsonParser = ServiceApiClient.getJsonParser();
    private static Gson gson = ServiceApiClient.getGson();

    public static boolean setDefaultBank(Context context, QCOEmailData emailData, WibmoProgram wibmoProgram)
            throws Exception {
        String postUrl = CoreHelper.getPostUrl(context);
        StringBuilder sb = new StringBuilder();
        sb.append(URLEncoder.encode("p", "UTF-8"))
                .append("=").append(URLEncoder.encode("setDefaultBankForAccessString", "UTF-8"))
                .append("&").append(URLEncoder.encode("uid", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"))
                .append("&").append(URLEncoder.encode("uToken", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"))
                .append("&").append(URLEncoder.encode("uAccessData", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8"))
                .append("&").append(URLEncoder.encode("uAccessDataType", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8"))
                .append("&");
        // deviceID is added only when the device info has one, while deviceIDType is always sent
        // as "3".
        if (DeviceInfo2.getDeviceInfo(context).deviceId != null) {
            sb.append(URLEncoder.encode("deviceID", "UTF-8"))
                    .append("=").append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(context).deviceId, "UTF-8"))
                    .append("&");
        }
        sb.append(URLEncoder.encode("deviceIDType", "UTF-8"))
                .append("=").append(URLEncoder.encode("3", "UTF-8"))
                .append("&")
                .append(URLEncoder.encode("editAccessData", "UTF-8"))
                .append("=").append(URLEncoder.encode(emailData.emailId, "UTF-8"))
                .append("&")
                .append(URLEncoder.encode("editAccessDataType", "UTF-8"))
                .append("=").append(URLEncoder.encode("1", "UTF-8"))
                .append("&")
                .append(URLEncoder.encode("defaultProgramID", "UTF-8"))
                .append("=");
        // The program id is sent as both defaultProgramID and defaultBankId. A null program sends
        // both fields with no value, and the request still goes out.
        if (wibmoProgram != null) {
            sb.append(URLEncoder.encode(wibmoProgram.getProgramId(), "UTF-8"));
        } else {
            sb.append(URLEncoder.encode("", "UTF-8"));
        }
        sb.append("&")
                .append(URLEncoder.encode("defaultBankId", "UTF-8"))
                .append("=");
        if (wibmoProgram != null) {
            sb.append(URLEncoder.encode(wibmoProgram.getProgramId(), "UTF-8"));
        } else {
            sb.append(URLEncoder.encode("", "UTF-8"));
        }
        // Every field, including the last, is followed by "&", so the body ends with a trailing
        // separator.
        sb.append("&");
        String postData = sb.toString();

        byte[] postBytes = postData.getBytes("utf-8");

        String responseStr = ServiceApiClient.postRequest(postUrl, postBytes, false);
        if (responseStr == null) {
            throw new IOException("Unable to process setDefaultBankForAccessString submit url! null " +
                    "reply");
        }

        JsonObject root;
        try {
            // A reply that is malformed, or that parses to something other than an object such as
            // an array, fails here and is reported as an IOException.
            root = (JsonObject) jsonParser.parse(responseStr);
        } catch (Exception e) {
            throw new IOException("Unable to process setDefaultBankForAccessString url! Bad " +
                    "response from server!");
        }

        // A missing status field gives null, which is reported as an IOException instead of going
        // through throwOnFailedJson.
        final String status = gson.fromJson(root.get("status"), String.class);
        if (status == null) {
            throw new IOException("Unable to process setDefaultBankForAccessString submit! null " +
                    "status");
        }

        if (!status.equals("success")) {
            UserSession.throwOnFailedJson(context, root);
            return false;
        }

        return true;
    }
}
