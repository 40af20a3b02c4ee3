/*
 * Sends four authenticated form posts to the endpoint from CoreHelper.getPostUrl. The four
 * operations are emailing an e-bill, creating a merchant short url, resolving a short url and
 * creating an e-card. Each method builds a URL-encoded body whose first field p names the server
 * operation, then adds the session's user id, token, user name and access data type, the device id
 * and a fixed deviceIDType of "3", and then its own fields. The body goes through
 * ServiceApiClient.postRequest. The reply is checked in a fixed order: a null reply throws
 * IOException, then an unreadable reply, then a missing status. Three methods read the reply as
 * JSON, while resolveShortUrl reads it with ServiceApiClient.parseProperties as a key/value map.
 */
package com.meltelix.wibmo.core;

import android.content.Context;

import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

public final class EBillApi {

    /**
     * Shared Gson taken from ServiceApiClient, used only to read the "status", "url" and
     * "shortUrl" members of JSON replies as strings.
     */
    private static Gson gson = ServiceApiClient.getGson();
    private static JsonParser jsonParser = ServiceApiClient.getJsonParser();

    /**
     * @param context
     * @param customerName
     * @param customerEmail
     * @param eBillUrl
     * @return true when the server reports success
     * @throws Exception
     */
    public static boolean sendEBillEmail(Context context, String customerName, String customerEmail, String eBillUrl) throws Exception {

        // Every request in this class posts to this same endpoint, and the server tells the
        // operations apart by the p field appended first.
        String api = CoreHelper.getPostUrl(context);
        StringBuilder qs = new StringBuilder();

        // Each pair is written as key=value followed by "&", so the body always ends with a
        // trailing "&". For example, with a user id of 42 the body starts "p=emailEBill&uid=42&".
        // Keys are passed through URLEncoder as well, and these plain ASCII names encode to
        // themselves.
        qs.append(URLEncoder.encode("p", "UTF-8")).append("=").
                append(URLEncoder.encode("emailEBill", "UTF-8")).append("&");
        qs.append(URLEncoder.encode("uid", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getUserId(), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("uToken", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("uAccessData", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("uAccessDataType", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("deviceID", "UTF-8")).append("=").
                append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(context).deviceId, "UTF-8")).append("&");
        qs.append(URLEncoder.encode("deviceIDType", "UTF-8")).append("=").
                append(URLEncoder.encode("3", "UTF-8")).append("&");
        // Caller strings are percent-encoded here, so "a b&c" becomes "a+b%26c" and cannot break
        // the pair structure. URLEncoder.encode throws NullPointerException on a null string, so
        // customerName, customerEmail and eBillUrl must be non-null, or the call fails before any
        // request is sent.
        qs.append(URLEncoder.encode("customerName", "UTF-8")).append("=").
                append(URLEncoder.encode(customerName, "UTF-8")).append("&");
        qs.append(URLEncoder.encode("customerEmail", "UTF-8")).append("=").
                append(URLEncoder.encode(customerEmail, "UTF-8")).append("&");
        qs.append(URLEncoder.encode("eBillUrl", "UTF-8")).append("=").
                append(URLEncoder.encode(eBillUrl, "UTF-8")).append("&");

        // The already-encoded body is sent as its UTF-8 bytes.
        String results = ServiceApiClient.postRequest(api, qs.toString().getBytes("utf-8"), false);

        // A null reply counts as a failed call and ends the method with IOException, before any
        // parsing.
        if (results == null) {
            throw new IOException("Unable to get acount details!");
        }

        JsonObject resObj = null;
        try {
            // This catch covers text that is not JSON and also valid JSON that is not an object,
            // such as an array, for which getAsJsonObject throws. Either way resObj is non-null
            // after this block.
            resObj = JsonParser.parseString(results).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Unable to process qrscan url! Bad response from server!");
        }
        // When the reply has no "status" member, resObj.get returns null and Gson's fromJson
        // returns null for a null element, which leads to the IOException below.
        String status = gson.fromJson(resObj.get("status"), String.class);
        if (status == null) {
            throw new IOException("Unable to authenticate!");
        }

        // Only the exact status "success" returns true. Any other status goes to
        // throwOnFailedJson and, if that returns, the method returns false.
        boolean success = false;
        if (status.equals("success")) {
            success = true;
        } else {
            UserSession.throwOnFailedJson(context, resObj);
        }

        return success;
    }

    /**
     * @param context
     * @param amount
     * @param venderName
     * @param transactionDate
     * @return the decoded short url
     * @throws Exception
     */
    public static String createMerchantShortUrl(Context context, String amount,
                                                String venderName, String transactionDate) throws Exception {

        String api = CoreHelper.getPostUrl(context);
        StringBuilder qs = new StringBuilder();

        qs.append(URLEncoder.encode("p", "UTF-8")).append("=").
                append(URLEncoder.encode("createMerchantShortUrl", "UTF-8")).append("&");
        qs.append(URLEncoder.encode("uid", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getUserId(), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("uToken", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("uAccessData", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("uAccessDataType", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("deviceID", "UTF-8")).append("=").
                append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(context).deviceId, "UTF-8")).append("&");
        qs.append(URLEncoder.encode("deviceIDType", "UTF-8")).append("=").
                append(URLEncoder.encode("3", "UTF-8")).append("&");
        // rec_name and rec_uas both carry the session user name, the same value already sent as
        // uAccessData.
        qs.append(URLEncoder.encode("rec_name", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("rec_uas", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("amount", "UTF-8")).append("=").
                append(URLEncoder.encode(amount, "UTF-8")).append("&");
        // The image and source fields carry fixed values that the caller cannot change.
        qs.append(URLEncoder.encode("image", "UTF-8")).append("=").
                append(URLEncoder.encode("https://static.example/person-icon.png?dl=1", "UTF-8")).append("&");
        // venderName is sent under trans_desc and transactionDate under transType, so the server
        // sees only these field names.
        qs.append(URLEncoder.encode("trans_desc", "UTF-8")).append("=").
                append(URLEncoder.encode(venderName, "UTF-8")).append("&");
        qs.append(URLEncoder.encode("transType", "UTF-8")).append("=").
                append(URLEncoder.encode(transactionDate, "UTF-8")).append("&");
        qs.append(URLEncoder.encode("source", "UTF-8")).append("=").
                append(URLEncoder.encode("mobile_app_android", "UTF-8")).append("&");

        String results = ServiceApiClient.postRequest(api, qs.toString().getBytes("utf-8"), false);

        if (results == null) {
            throw new IOException("Unable to get acount details!");
        }

        JsonObject resObj = null;
        try {
            resObj = JsonParser.parseString(results).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Unable to process qrscan url! Bad response from server!");
        }
        String status = gson.fromJson(resObj.get("status"), String.class);
        if (status == null) {
            throw new IOException("Unable to authenticate!");
        }
        String url = null;
        // A non-success status throws after throwOnFailedJson, so a non-success status never
        // yields a null return.
        if (status.equals("success")) {
            url = gson.fromJson(resObj.get("url"), String.class);
            url = URLDecoder.decode(url, "utf-8");
        } else {
            UserSession.throwOnFailedJson(context, resObj);
            throw new Exception("We had error !");
        }

        return url;
    }

    /**
     * Resolves a short url on the server.
     *
     * @param context
     * @param shortUrl
     * @return the decoded url, or null when the server reports an error
     * @throws Exception
     */
    public static String resolveShortUrl(Context context, String shortUrl) throws Exception {

        String api = CoreHelper.getPostUrl(context);
        StringBuilder qs = new StringBuilder();

        qs.append(URLEncoder.encode("p", "UTF-8")).append("=").
                append(URLEncoder.encode("getUrl", "UTF-8")).append("&");
        // uid and uToken are added only when a user id is set, so this request can go out without
        // a signed-in user id. The remaining session and device fields are sent in both cases.
        if (UserSession.getUserId() != null) {
            qs.append(URLEncoder.encode("uid", "UTF-8")).append("=").
                    append(URLEncoder.encode(UserSession.getUserId(), "UTF-8")).append("&");
            qs.append(URLEncoder.encode("uToken", "UTF-8")).append("=").
                    append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8")).append("&");
        }

        qs.append(URLEncoder.encode("uAccessData", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("uAccessDataType", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("deviceID", "UTF-8")).append("=").
                append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(context).deviceId, "UTF-8")).append("&");
        qs.append(URLEncoder.encode("deviceIDType", "UTF-8")).append("=").
                append(URLEncoder.encode("3", "UTF-8")).append("&");
        qs.append(URLEncoder.encode("shortUrl", "UTF-8")).append("=").
                append(URLEncoder.encode(shortUrl, "UTF-8")).append("&");

        String results = ServiceApiClient.postRequest(api, qs.toString().getBytes("utf-8"), false);

        if (results == null) {
            throw new IOException("Unable to get acount details!");
        }

        // This response is read with ServiceApiClient.parseProperties rather than as JSON, and "status" and
        // "url" are looked up as map keys.
        Map<String, String> data = ServiceApiClient.parseProperties(results);

        // A missing "status" key makes data.get return null, which takes the same IOException path
        // as a missing JSON member in the other methods.
        String status = data.get("status");
        if (status == null) {
            throw new IOException("Unable to authenticate!");
        }
        String url = null;
        if (status.equals("success")) {
            // Decoding also turns "+" into a space, so a literal "+" in the url has to arrive as
            // %2B. A success map without a "url" key makes URLDecoder.decode throw
            // NullPointerException.
            url = URLDecoder.decode(data.get("url"), "utf-8");
        } else {
            // A non-success status is handled by throwOnFailedMap, and url stays null, which matches
            // the documented null return.
            UserSession.throwOnFailedMap(context, data);
        }
        return url;
    }

    /**
     * This creates an e-card on the server and returns its decoded "shortUrl" member. A
     * non-success status throws after throwOnFailedJson.
     */
    public static String createWibmoECard(Context context, String amount,
                                          String venderName, String eTicketImgName) throws Exception {
        String api = CoreHelper.getPostUrl(context);
        StringBuilder qs = new StringBuilder();

        qs.append(URLEncoder.encode("p", "UTF-8")).append("=").
                append(URLEncoder.encode("createWibmoECard", "UTF-8")).append("&");
        qs.append(URLEncoder.encode("uid", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getUserId(), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("uToken", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("uAccessData", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("uAccessDataType", "UTF-8")).append("=").
                append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8")).append("&");
        qs.append(URLEncoder.encode("deviceID", "UTF-8")).append("=").
                append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(context).deviceId, "UTF-8")).append("&");
        qs.append(URLEncoder.encode("deviceIDType", "UTF-8")).append("=").
                append(URLEncoder.encode("3", "UTF-8")).append("&");
        qs.append(URLEncoder.encode("amount", "UTF-8")).append("=").
                append(URLEncoder.encode(amount, "UTF-8")).append("&");
        // venderName goes under transDesc and eTicketImgName under billNo. Note the camel-case
        // transDesc here, against trans_desc in createMerchantShortUrl.
        qs.append(URLEncoder.encode("transDesc", "UTF-8")).append("=").
                append(URLEncoder.encode(venderName, "UTF-8")).append("&");
        qs.append(URLEncoder.encode("billNo", "UTF-8")).append("=").
                append(URLEncoder.encode(eTicketImgName, "UTF-8")).append("&");

        String results = ServiceApiClient.postRequest(api, qs.toString().getBytes("utf-8"), false);

        if (results == null) {
            throw new IOException("Unable to get acount details!");
        }

        JsonObject resObj = null;
        try {
            resObj = JsonParser.parseString(results).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Unable to process qrscan url! Bad response from server!");
        }
        String status = gson.fromJson(resObj.get("status"), String.class);
        if (status == null) {
            throw new IOException("Unable to authenticate!");
        }
        String url = null;
        if (status.equals("success")) {
            // Unlike createMerchantShortUrl, the result comes from the "shortUrl" member. It is
            // decoded the same way, and a missing member likewise ends in a NullPointerException
            // from URLDecoder.decode.
            url = gson.fromJson(resObj.get("shortUrl"), String.class);
            url = URLDecoder.decode(url, "utf-8");
        } else {
            UserSession.throwOnFailedJson(context, resObj);
            throw new Exception("We had error !");
        }

        return url;
    }

}
