/*
 * Asks the server to set which program serves one mobile access string by default. It posts a
 * hand-built URL-encoded form to the core post URL and reads a JSON status reply. Session
 * identity, the account's access data and the device id come from UserSession and DeviceInfo2. The
 * method returns true on "success", hands other statuses to UserSession.throwOnFailedJson, and
 * throws IOException when the reply is absent, unparsable or has no status.
 */
package com.meltelix.wibmo.setting.mobile;

import android.content.Context;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.qco.QCOMobileData;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;

public final class DefaultBankUpdater {
    private static Gson gson;
    private static JsonParser jsonParser;
    static {
        gson = com.meltelix.wibmo.core.ServiceApiClient.getGson();
        jsonParser = ServiceApiClient.getJsonParser();
    }

    public static boolean setDefaultBank(Context context, QCOMobileData accessString, WibmoProgram wibmoProgram) throws Exception {
        String url = CoreHelper.getPostUrl(context);

        // Pairs are joined as key=value&, and every key and value goes through URLEncoder, so
        // reserved characters in tokens or numbers cannot split the form.
        StringBuilder sb = new StringBuilder();
        sb.append(URLEncoder.encode("p", "UTF-8"));
        sb.append("=");
        sb.append(URLEncoder.encode("setDefaultBankForAccessString", "UTF-8"));

        sb.append("&");
        sb.append(URLEncoder.encode("uid", "UTF-8"));
        sb.append("=");
        sb.append(URLEncoder.encode(UserSession.getUserId() , "UTF-8"));

        sb.append("&");
        sb.append(URLEncoder.encode("uToken", "UTF-8"));
        sb.append("=");
        sb.append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));

        sb.append("&");
        sb.append(URLEncoder.encode("uAccessData", "UTF-8"));
        sb.append("=");
        sb.append(URLEncoder.encode(UserSession.getUserName(context) , "UTF-8"));

        sb.append("&");
        sb.append(URLEncoder.encode("uAccessDataType", "UTF-8"));
        sb.append("=");
        sb.append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8"));

        sb.append("&");
        // The deviceID pair and its own trailing separator are added only when a device id exists,
        // so a missing id leaves no empty key and no doubled &.
        if(DeviceInfo2.getDeviceInfo(context).deviceId != null) {
            sb.append(URLEncoder.encode("deviceID", "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(context).deviceId, "UTF-8"));

            sb.append("&");
        }
        sb.append(URLEncoder.encode("deviceIDType", "UTF-8"));
        sb.append("=");
        sb.append(URLEncoder.encode("3", "UTF-8"));

        sb.append("&");
        sb.append(URLEncoder.encode("editAccessData", "UTF-8"));
        sb.append("=");
        sb.append(URLEncoder.encode(accessString.mobileNumber, "UTF-8"));

        sb.append("&");
        sb.append(URLEncoder.encode("editAccessDataType", "UTF-8"));
        sb.append("=");
        sb.append(URLEncoder.encode("0", "UTF-8")); // mobile only

        sb.append("&");
        sb.append(URLEncoder.encode("defaultProgramID", "UTF-8"));
        sb.append("=");
        // With no program, defaultProgramID and defaultBankId are both sent empty; otherwise both
        // carry the same program id.
        if(wibmoProgram != null){
            sb.append(URLEncoder.encode(wibmoProgram.getProgramId(), "UTF-8"));
        } else{
            sb.append(URLEncoder.encode("", "UTF-8"));
        }

        sb.append("&");
        sb.append(URLEncoder.encode("defaultBankId", "UTF-8"));
        sb.append("=");
        if(wibmoProgram != null){
            sb.append(URLEncoder.encode(wibmoProgram.getProgramId(), "UTF-8"));
        } else {
            sb.append(URLEncoder.encode("", "UTF-8"));
        }

        sb.append("&");

        // A null from postRequest is turned into an IOException, so callers see a single failure
        // type for a missing reply.
        byte[] data = sb.toString().getBytes("utf-8");
        String json = ServiceApiClient.postRequest(url, data, false);
        if (json == null) throw new IOException("null reply setDefaultBankForAccessString!");

        Gson gson = ServiceApiClient.getGson();
        JsonObject jobj = null;
        // A reply that is not valid JSON, or is JSON but not an object, fails the parse or the
        // cast and is reported as a bad response.
        try {
            jobj = (JsonObject) JsonParser.parseString(json);
        } catch (Exception ex) {
            throw new IOException("Unable to process setDefaultBankForAccessString url! Bad response from server!");
        }
        // Gson yields null when the status key is absent, which leads to the null-status
        // IOException below.
        String status = gson.fromJson(jobj.get("status"), String.class);
        if (status != null) {
            if (status.equals("success")) {
                return true;
            } else {
                // Any other status goes to throwOnFailedJson; false is returned only if that call
                // does not throw.
                UserSession.throwOnFailedJson(context, jobj);
            }
        } else {
            throw new IOException("Unable to process url submit! null status");
        }

        return false;
    }
}
