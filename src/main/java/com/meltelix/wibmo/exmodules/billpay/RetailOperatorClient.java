/*
 * Fetches operator lists, circle lists, the operator for one number and recharge plans. Each is
 * fetched by a form-encoded POST to one service URL read from string resources, and the JSON
 * replies are parsed with Gson. The five operator maps and the circle map are static caches.
 * loadOperators and loadCircles fill whichever are still null and leave them null on failure, and
 * the getters return whatever is cached. Every fetch makes the same checks: a null reply or
 * non-object JSON becomes an IOException, and a status text must equal success, ignoring case,
 * before the array goes to the pojo parser. fetchPlans reports a non-success status as a
 * WibmoException.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.content.Context;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.exmodules.billpay.pojo.CircleList;
import com.meltelix.wibmo.exmodules.billpay.pojo.Operator;
import com.meltelix.wibmo.exmodules.billpay.pojo.RechargePlans;
import com.meltelix.wibmo.hdfc.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RetailOperatorClient {

    /**
     * Static caches keyed by the service name passed to fetchOperators; null means not loaded yet
     * or the last load failed, and the getters hand out null in that state.
     */
    private static Map<String, Operator> rcPreOperators;
    private static Map<String, Operator> rcPostOperators;
    private static Map<String, Operator> dataPreOperators;
    private static Map<String, Operator> dataPostOperators;
    private static Map<String, Operator> dthOperators;
    /**
     * Circle cache filled by loadCircles, with the same meaning for null.
     */
    private static Map<String, CircleList> circles;

    /**
     * Used to read the status message fields from parsed replies.
     */
    private static Gson gson = ServiceApiClient.getGson();
    private static JsonParser jsonParser = ServiceApiClient.getJsonParser();
    public static String serviceType = "Mobile";
    public static int serviceMode = 1;
    public static boolean useCache = false;

    /**
     * Issues up to five blocking POSTs in a row, one per map still null. Each failure is swallowed
     * on its own, so one service failing leaves the others to load, and a map already loaded is
     * not fetched again by this method.
     */
    public static void loadOperators(final Context activity) {
        if(rcPreOperators == null) {
            try {
                rcPreOperators = fetchOperators(activity, "rc-pre");
            } catch (Exception e) {
                // stays null, so the next call retries
            }
        }
        if(rcPostOperators == null) {
            try {
                rcPostOperators = fetchOperators(activity, "rc-post");
            } catch (Exception e) {
                // stays null, so the next call retries
            }
        }
        if(dataPreOperators == null) {
            try {
                dataPreOperators = fetchOperators(activity, "data-pre");
            } catch (Exception e) {
                // stays null, so the next call retries
            }
        }
        if(dataPostOperators == null) {
            try {
                dataPostOperators = fetchOperators(activity, "data-post");
            } catch (Exception e) {
                // stays null, so the next call retries
            }
        }
        if(dthOperators == null) {
            try {
                dthOperators = fetchOperators(activity, "dth");
            } catch (Exception e) {
                // stays null, so the next call retries
            }
        }
    }

    /**
     * One blocking POST when circles is null; a failure leaves it null for the next call.
     */
    public static void loadCircles(final Context activity) {
        if(circles == null) {
            try {
                circles = fetchCircles(activity);
            } catch (Exception e) {
                // stays null, so the next call retries
            }
        }
    }

    public static Map<String, CircleList>  getCircles() {
        return circles;
    }

    public static Map<String, Operator> getRcPreOperators() {
        return rcPreOperators;
    }

    public static Map<String, Operator> getRcPostOperators() {
        return rcPostOperators;
    }

    public static Map<String, Operator> getDataPreOperators() {
        return dataPreOperators;
    }

    public static Map<String, Operator> getDataPostOperators() {
        return dataPostOperators;
    }

    public static Map<String, Operator> getDthOperators() {
        return dthOperators;
    }

    /**
     * For serviceName "dth" the body is service=dth&method=getOperatorList&, with the trailing &
     * that every body in this class carries.
     */
    private static Map<String, Operator> fetchOperators(Context activity, String serviceName) throws Exception {
        String url = activity.getString(R.string.ex_module_retail_operator_service);
        String postsb = URLEncoder.encode("service", "UTF-8") + "=" + URLEncoder.encode(serviceName, "UTF-8") + "&" +
        URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("getOperatorList", "UTF-8") + "&";
        String response = ServiceApiClient.postRequest(url, postsb.getBytes("utf-8"), false);
        JsonObject object;
        if(response == null) {
            throw new IOException("Unable to process getOperatorList url!");
        } else {
            try {
                // The cast throws ClassCastException when the reply is valid JSON but not an
                // object, such as an array; this catch turns that and any parse error into
                // IOException.
                object = (JsonObject)JsonParser.parseString(response);
            } catch(Exception e) {
                throw new IOException("Unable to process getOperatorList url! Bad response from server!");
            }
        }

        // Gson returns null for an absent or JSON-null message field, so both end in the
        // null-message exception; any text other than success in some letter case, such as
        // "SUCCESS", fails next.
        String message = gson.fromJson(object.get("message"), String.class);
        if(message == null) {
            throw new IOException("Unable to process getOperatorList url ! null message");
        } else if(!message.equalsIgnoreCase("success")) {
            throw new IOException("Unable to process getOperatorList url ! bad message");
        }

        // A missing operators key gives null here, since get returns null and the cast lets it
        // through to the parser.
        JsonArray requestList = (JsonArray) object.get("operators");
        return Operator.parseOperators(requestList);
    }

    private static Map<String, CircleList> fetchCircles(Context activity) throws Exception {
        String url = activity.getString(R.string.ex_module_retail_operator_service);
        // Circles take no service parameter; the body is just method=GetCircleList&.
        String postsb = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("GetCircleList", "UTF-8") + "&";
        String response = ServiceApiClient.postRequest(url, postsb.getBytes("utf-8"), false);
        JsonObject object;
        if(response == null) {
            throw new IOException("Unable to process getOperatorList url!");
        } else {
            try {
                object = (JsonObject)JsonParser.parseString(response);
            } catch(Exception e) {
                throw new IOException("Unable to process getOperatorList url! Bad response from server!");
            }
        }

        String message = gson.fromJson(object.get("message"), String.class);
        if(message == null) {
            throw new IOException("Unable to process getOperatorList url ! null message");
        } else if(!message.equalsIgnoreCase("success")) {
            throw new IOException("Unable to process getOperatorList url ! bad message");
        }

        // Circles come from the circleDetailsList array rather than from operators.
        JsonArray requestList = (JsonArray) object.get("circleDetailsList");
        return CircleList.parseCircles(requestList);
    }

    // getOperator
    public static Operator fetchOperator(final Context activity, String serviceName, String mobileNumber) throws Exception {

        // Looks up the operator for one number. Each value is URL-encoded, so a number such as +91
        // 98 is sent as number=%2B91+98.
        String url = activity.getString(R.string.ex_module_retail_operator_service);
        String postsb = URLEncoder.encode("service", "UTF-8") + "=" + URLEncoder.encode(serviceName, "UTF-8") + "&" +
        URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("getOperator", "UTF-8") + "&" +
        URLEncoder.encode("number", "UTF-8") + "=" + URLEncoder.encode(mobileNumber, "UTF-8") + "&";
        String response = ServiceApiClient.postRequest(url, postsb.getBytes("utf-8"), false);
        JsonObject object;
        if(response == null) {
            throw new IOException("Unable to process getOperator url!");
        } else {
            try {
                object = (JsonObject)JsonParser.parseString(response);
            } catch(Exception e) {
                throw new IOException("Unable to process getOperator url! Bad response from server!");
            }
        }

        String message = gson.fromJson(object.get("message"), String.class);
        if(message == null) {
            throw new IOException("Unable to process getOperator url ! null message");
        } else if(!message.equalsIgnoreCase("success")) {
            throw new IOException("Unable to process getOperator url ! bad message");
        }

        JsonArray requestList = (JsonArray) object.get("operators");
        Map<String, Operator> map = Operator.parseOperators(requestList);
        // Returns the first entry in the parsed map's iteration order; an empty operators array
        // makes next() throw NoSuchElementException.
        String key = map.keySet().iterator().next();
        return map.get(key);
    }

    public static LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> fetchPlans(final Context activity, String serviceName, String operatorId, String circlePrefix, final int withCategory) throws Exception {
        String url = activity.getString(R.string.ex_module_retail_operator_service);
        StringBuilder postsb = new StringBuilder();
        postsb.append(URLEncoder.encode("service", "UTF-8"));
        postsb.append("=");
        postsb.append(URLEncoder.encode(serviceName, "UTF-8"));
        postsb.append("&");
        postsb.append(URLEncoder.encode("method", "UTF-8"));
        postsb.append("=");
        postsb.append(URLEncoder.encode("getPlans", "UTF-8"));
        postsb.append("&");
        postsb.append(URLEncoder.encode("operatorId", "UTF-8"));
        postsb.append("=");
        postsb.append(URLEncoder.encode(operatorId, "UTF-8"));
        postsb.append("&");
        postsb.append(URLEncoder.encode("circlePrefix", "UTF-8"));
        postsb.append("=");
        postsb.append(URLEncoder.encode(circlePrefix, "UTF-8"));
        postsb.append("&");
        // withCategory is sent as its decimal text, so 1 becomes withCategory=1.
        postsb.append(URLEncoder.encode("withCategory", "UTF-8"));
        postsb.append("=");
        postsb.append(URLEncoder.encode(String.valueOf(withCategory), "UTF-8"));
        postsb.append("&");
        String response = ServiceApiClient.postRequest(url, postsb.toString().getBytes("utf-8"), false);
        JsonObject object;
        if(response == null) {
            throw new IOException("Unable to process getOperator url!");
        } else {
            try {
                object = (JsonObject)JsonParser.parseString(response);
            } catch(Exception e) {
                throw new IOException("Unable to process getOperator url! Bad response from server!");
            }
        }

        // This endpoint reports status in responseMessage instead of message. A non-success reply
        // is thrown as a WibmoException carrying the server's text, not as an IOException.
        String message = gson.fromJson(object.get("responseMessage"), String.class);
        if(message == null) {
            throw new IOException("Unable to process getOperator url ! null message");
        } else if(!message.equalsIgnoreCase("success")) {
            throw new WibmoException(message);
        }

        JsonArray requestList = (JsonArray) object.get("planDetails");
        // The return value of parseCategories is not used; the result comes from firstCategory, so
        // it depends on state RechargePlans keeps between these two calls.
        RechargePlans.parseCategories(requestList);
        return RechargePlans.firstCategory();
    }
}
