package com.meltelix.wibmo.sdk.qco;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes the JSON replies of the registration and status-polling endpoints.
 */
public class SdkUtil {

    private static Gson gson = ServiceApiClient.getGson();

    public static final String SUCCESS_STATUS = "SUCCESS";

    public static final String FAILURE_STATUS = "FAILURE";

    /**
     * Returns true only when "status" equals "SUCCESS" exactly; any other value gives false. A
     * missing status throws.
     */
    public static boolean decodeInitPrePollRequest(String response) throws Exception {

        JsonObject jsonObject = gson.a(response, JsonElement.class).h();
        String status = gson.a(jsonObject.a("status"), String.class);
        if (status == null) {
            throw new Exception("Invalid response data");
        }
        return status.equals(SUCCESS_STATUS) ? true : false;

    }


    /**
     * The map always holds "status" and "retrySec", where retrySec may be null, plus a
     * "statusDesc". A "RECIEVED" status adds the transaction fields, stored under the key names
     * used below.
     */
    public static Map<String, String> decodePollStatusRequest(String response) throws Exception {

        Map<String, String> postStatus = new HashMap<String, String>();
        JsonObject jsonObject = gson.a(response, JsonElement.class).h();
        String status = gson.a(jsonObject.a("status"), String.class);
        if (status == null) {
            throw new Exception("Invalid response data");
        }
        // This is kept as text; the caller parses it as whole seconds.
        postStatus.put("retrySec", gson.a(jsonObject.a("retrySec"), String.class));
        postStatus.put("status", status);

        if (status.equals("NOT_FOUND")) {
            postStatus.put("statusDesc", "Scan to complete from mobile");
        } else if (status.equals("PROCESSING")) {
            postStatus.put("statusDesc", "Processing on your device...");
        } else if (status.equals("ACCESSED")) {
            postStatus.put("statusDesc", "Authenticating on your device");
        } else if (status.equals("RECIEVED")) {
            postStatus.put("statusDesc", "Redirecting, please wait");

            postStatus.put("dataUserStatusCode", gson.a(jsonObject.a("state"), String.class));
            postStatus.put("returnUrl", gson.a(jsonObject.a("returnUrl"), String.class));
            postStatus.put("pickUpCode", gson.a(jsonObject.a("pickUpCode"), String.class));
            postStatus.put("dssTxnId", gson.a(jsonObject.a("dssTxnId"), String.class));
            postStatus.put("appTxnId", gson.a(jsonObject.a("appTxnId"), String.class));
            postStatus.put("msgHash", gson.a(jsonObject.a("msgHash"), String.class));

        } else {
            // Statuses without a fixed text take the server's "desc", which may be null.
            postStatus.put("statusDesc", gson.a(jsonObject.a("desc"), String.class));
        }

        return postStatus;

    }



}
