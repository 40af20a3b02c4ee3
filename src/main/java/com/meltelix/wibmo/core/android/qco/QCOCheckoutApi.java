/*
 * Posts a quick-checkout submission as a URL-encoded form and turns the server's JSON reply into
 * either true or an exception. parseCheckoutReq hands the fetched QR-URL JSON to
 * QCOCheckoutReq.parse. submitCheckout combines identity fields from UserSession and DeviceInfo2
 * with the user's choices held on a QCOCheckoutRes, posts them to the URL from CoreHelper, and
 * checks the reply's status. The shared JsonParser is taken once from ServiceApiClient when the
 * class loads.
 */
package com.meltelix.wibmo.core.android.qco;

import android.content.Context;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;

public final class QCOCheckoutApi {
	
	private static JsonParser jsonParser = ServiceApiClient.getJsonParser();
		
	
	public static QCOCheckoutReq parseCheckoutReq(JsonObject resObj) throws Exception {
		return QCOCheckoutReq.parse(resObj);
	}
	
	/**
	 * Returns true only on a success status; every other outcome throws, so callers never see
	 * false. A null reply, a reply that is not a JSON object and a missing status raise
	 * IOException; a non-success status raises WibmoException with a user-facing text.
	 */
	public static boolean submitCheckout(Context context, QCOCheckoutRes req) throws Exception {
		
		final String url = CoreHelper.getQcoSubmitUrl(context);
		StringBuilder sb = new StringBuilder();
		
		// Each key and value goes through URLEncoder with UTF-8 so spaces and reserved characters
		// cannot break the form body, and each pair except the last ends with an ampersand.
		sb.append(URLEncoder.encode("shortCode", "UTF-8")).append("=").append(URLEncoder.encode(req.transactionId, "UTF-8")).append("&");
		sb.append(URLEncoder.encode("userID", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getUserId(), "UTF-8")).append("&");
		sb.append(URLEncoder.encode("userToken", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8")).append("&");
		sb.append(URLEncoder.encode("userAccessData", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8")).append("&");
		sb.append(URLEncoder.encode("userAccessDataType", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8")).append("&");
		sb.append(URLEncoder.encode("country", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getCountryCode(context), "UTF-8")).append("&");
		
		// deviceID is left out when the device has no id, but deviceIDType is sent every time with
		// the fixed value 3.
		if (DeviceInfo2.getDeviceInfo(context).deviceId != null) {
			sb.append(URLEncoder.encode("deviceID", "UTF-8")).append("=")
					.append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(context).deviceId, "UTF-8")).append("&");
		}
		sb.append(URLEncoder.encode("deviceIDType", "UTF-8")).append("=".concat(URLEncoder.encode("3", "UTF-8"))).append("&");

		// Several request fields go out under other form names: status as emailID, message as
		// mobileNumber, cardId as shippingAddress, merchantId as paymentCard and amount as cvv.
		// QCOPagerAdapter.buildFragments fills status, message and cardId to match. Each pair is
		// skipped when its value is null.
		if (req.status != null) {
			sb.append(URLEncoder.encode("emailID", "UTF-8"))
			.append("=")
			.append(URLEncoder.encode(req.status, "UTF-8"))
			.append("&");			
		}
		
		if (req.message != null) {
			sb.append(URLEncoder.encode("mobileNumber", "UTF-8"))
			.append("=").append(URLEncoder.encode(req.message, "UTF-8"))
			.append("&");				
		}

		if (req.billingAddressId != null) {
			sb.append(URLEncoder.encode("billingAdrress", "UTF-8"))
			.append("=").append(URLEncoder.encode(req.billingAddressId, "UTF-8"))
			.append("&");			
		}

		if (req.cardId != null) {
			sb.append(URLEncoder.encode("shippingAddress", "UTF-8"))
			.append("=").append(URLEncoder.encode(req.cardId, "UTF-8"))
			.append("&");				
		}		
		
		if (req.merchantId != null) {
			sb.append(URLEncoder.encode("paymentCard", "UTF-8"))
			.append("=").append(URLEncoder.encode(req.merchantId, "UTF-8"))
			.append("&");			
		}

		if (req.amount != null) {
			sb.append(URLEncoder.encode("cvv", "UTF-8"))
			.append("=").append(URLEncoder.encode(req.amount, "UTF-8"))
			.append("&");				
		}		
		
		// These six flags are encoded with no null check, so each must be set before the call,
		// because URLEncoder.encode throws on a null value; shippingFlag is sent as piCheck and
		// emailFlag as shipAddressCheck.
		sb.append(URLEncoder.encode("piCheck", "UTF-8")).append("=").append(URLEncoder.encode(req.shippingFlag, "UTF-8")).append("&");
		sb.append(URLEncoder.encode("dobCheck", "UTF-8")).append("=").append(URLEncoder.encode(req.dobFlag, "UTF-8")).append("&");
		sb.append(URLEncoder.encode("billAddressCheck", "UTF-8")).append("=").append(URLEncoder.encode(req.billingFlag, "UTF-8")).append("&");
		sb.append(URLEncoder.encode("shipAddressCheck", "UTF-8")).append("=").append(URLEncoder.encode(req.emailFlag, "UTF-8")).append("&");
		sb.append(URLEncoder.encode("mobCheck", "UTF-8")).append("=").append(URLEncoder.encode(req.phoneFlag, "UTF-8")).append("&");
		sb.append(URLEncoder.encode("payCheck", "UTF-8")).append("=").append(URLEncoder.encode(req.cardFlag, "UTF-8")).append("&");
		
		if (req.paymentType != null) {
			sb.append(URLEncoder.encode("paymentType", "UTF-8"))
			.append("=").append(URLEncoder.encode(req.paymentType, "UTF-8"))
			.append("&");				
		}

		// This is the last pair, written without a trailing ampersand so the body does not end in
		// a separator.
		sb.append(URLEncoder.encode("pcAccountNumber", "UTF-8")).append("=").append(URLEncoder.encode(UserSession.getPcAccountNumber2(), "UTF-8"));
		
		final String data = sb.toString();
		
		String resp = ServiceApiClient.postRequest(url, data.getBytes("utf-8"), false);
		if (resp == null) {
			throw new IOException("Unable to process qco submit url!");
		}

		final JsonObject resObj;
		try {
			// The parse and the cast share one catch, so both malformed text and valid JSON that
			// is not an object, such as an array, become an IOException.
			resObj = (JsonObject) jsonParser.parse(resp);
		} catch (Exception e) {
			throw new IOException("Unable to process qrscan url! Bad response from server!");	
		} 

		final Gson gson = ServiceApiClient.getGson();
		String status = gson.fromJson(resObj.get("status"), String.class);
		
		if (status == null) {
			throw new IOException("Unable to process url submit! null status");
		} else if (!status.equals("success")) {
			// Known resCode values map to fixed messages; any other code, including a missing one,
			// gets the generic failure text. For example, status "failed" with resCode "101"
			// throws WibmoException with the blocked-account message.
			final String resCode = gson.fromJson(resObj.get("resCode"), String.class);
			final String message;
			if ("105".equals(resCode)) {
				message = "Request timed out! Please try again.";
			} else if ("101".equals(resCode)) {
				message = "Your account is blocked. Please call customer care.";
			} else if ("055".equals(resCode)) {
				message = "We are unable to process your request right now. Please try after some time.";
			} else if ("001".equals(resCode)) {
				message = "Bad input passed. Please try again.";
			} else {
				message = "Your request has failed! Please try again.";
			}				
			throw new WibmoException(message);				
		}
		return true;
	}
}
