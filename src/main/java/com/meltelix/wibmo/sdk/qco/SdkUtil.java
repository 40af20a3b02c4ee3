/*
 * Decodes the JSON bodies returned by the register and polling endpoints, using the Gson instance
 * that ServiceApiClient supplies. decodeInitPrePollRequest reduces a response to a success flag.
 * decodePollStatusRequest flattens one into a string map holding retrySec, status, a display
 * description and, for "RECIEVED", the result fields. Both throw when the response has no status.
 */
package com.meltelix.wibmo.sdk.qco;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class SdkUtil {

    private static Gson gson = ServiceApiClient.getGson();

    public static final String SUCCESS_STATUS = "SUCCESS";

    public static final String FAILURE_STATUS = "FAILURE";

    /**
     * A body that is not a JSON object makes getAsJsonObject throw, and a missing "status" field
     * becomes null through Gson and then an exception.
     */
    public static boolean decodeInitPrePollRequest(String response) throws Exception {

        JsonObject jsonObject = gson.fromJson(response, JsonElement.class).getAsJsonObject();
        String status = gson.fromJson(jsonObject.get("status"), String.class);
        if (status == null) {
            throw new Exception("Invalid response data");
        }
        // Only an exact "SUCCESS" yields true; "FAILURE" or any other status yields false.
        return status.equals(SUCCESS_STATUS) ? true : false;

    }


    public static Map<String, String> decodePollStatusRequest(String response) throws Exception {

        Map<String, String> postStatus = new HashMap<String, String>();
        JsonObject jsonObject = gson.fromJson(response, JsonElement.class).getAsJsonObject();
        String status = gson.fromJson(jsonObject.get("status"), String.class);
        if (status == null) {
            throw new Exception("Invalid response data");
        }
        // Stored as a string and null if the field is absent; the caller parses it as seconds.
        postStatus.put("retrySec", gson.fromJson(jsonObject.get("retrySec"), String.class));
        postStatus.put("status", status);

        // Known status codes get fixed texts, and any other code takes the server's "desc", which
        // may be null.
        if (status.equals("NOT_FOUND")) {
            postStatus.put("statusDesc", "Scan to complete from mobile");
        } else if (status.equals("PROCESSING")) {
            postStatus.put("statusDesc", "Processing on your device...");
        } else if (status.equals("ACCESSED")) {
            postStatus.put("statusDesc", "Authenticating on your device");
        } else if (status.equals("RECIEVED")) {
            postStatus.put("statusDesc", "Redirecting, please wait");

            // The response's "state" field is stored under the key "dataUserStatusCode", which is
            // the key the activity reads.
            postStatus.put("dataUserStatusCode", gson.fromJson(jsonObject.get("state"), String.class));
            postStatus.put("returnUrl", gson.fromJson(jsonObject.get("returnUrl"), String.class));
            postStatus.put("pickUpCode", gson.fromJson(jsonObject.get("pickUpCode"), String.class));
            postStatus.put("dssTxnId", gson.fromJson(jsonObject.get("dssTxnId"), String.class));
            postStatus.put("appTxnId", gson.fromJson(jsonObject.get("appTxnId"), String.class));
            postStatus.put("msgHash", gson.fromJson(jsonObject.get("msgHash"), String.class));

        } else {
            postStatus.put("statusDesc", gson.fromJson(jsonObject.get("desc"), String.class));
        }

        return postStatus;

    }



}
