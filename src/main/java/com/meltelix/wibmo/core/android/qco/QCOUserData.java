/*
 * Holds the user's stored checkout profile and builds it from a JSON object, passing cards,
 * mobiles, personal information and addresses to their own parsers and splitting the addresses
 * into billing and shipping lists.
 */
package com.meltelix.wibmo.core.android.qco;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QCOUserData implements Serializable {
	private static final long serialVersionUID = 1L;

	String ageRange;
	String dob;

	List<QCOMobileData> mobileList;
	List<QCOCardData> cardList;

	private List<QCOAddrData> addressList;
	List<QCOAddrData> billingAddressList;
	List<QCOAddrData> shippingAddressList;
	QCOPiData personalInformation;

	/**
	 * Returns null for null input; keys that are absent reach the element parsers as null. Type 1
	 * goes to billing, type 2 to shipping and any other type to both. An entry with
	 * preferredBilling is inserted at the front of each list it joins, so the last such entry ends
	 * up first. For example, A (type 1), B (type 1, preferred) and C (type 3, preferred) give
	 * billing [C, B, A] and shipping [C].
	 */
	public static QCOUserData fromJson(JsonObject json) {
		if (json == null) { return null; }

		QCOUserData userData = new QCOUserData();
		Gson gson = ServiceApiClient.getGson();

		userData.ageRange = gson.fromJson(json.get("ageRange"), String.class);
		userData.dob = gson.fromJson(json.get("dob"), String.class);

		userData.cardList = QCOCardData.parseList((JsonArray) json.get("cardList"));
		userData.mobileList = QCOMobileData.fromJsonArray((JsonArray) json.get("mobile"));

		JsonObject object = (JsonObject) json.get("personalInformation");
		userData.personalInformation = QCOPiData.fromJson(object);

		List<QCOAddrData> addrData = userData.addressList = QCOAddrData.parseList((JsonArray) json.get("addressList"));
		// When parseList yields null, both split lists stay null, and QCOPagerAdapter null-checks
		// them before use.
		if (addrData != null) {
			userData.billingAddressList = new ArrayList<QCOAddrData>();
			userData.shippingAddressList = new ArrayList<QCOAddrData>();
			for (int i = 0; i < addrData.size(); i++) {
				QCOAddrData data = addrData.get(i);
				// equals is called on data.type, so type must be non-null for every address.
				if (data.type.equals(1)) {// billing address
					if (data.preferredBilling) {
						userData.billingAddressList.add(0, data);
					} else {
						userData.billingAddressList.add(data);
					}
				} else if (data.type.equals(2)) { // shipping address
					if (data.preferredBilling) {
						userData.shippingAddressList.add(0, data);
					} else {
						userData.shippingAddressList.add(data);
					}
				} else { // any other type: both billing and shipping
					if (data.preferredBilling) {
						userData.billingAddressList.add(0, data);
						userData.shippingAddressList.add(0, data);
					} else {
						userData.billingAddressList.add(data);
						userData.shippingAddressList.add(data);
					}
				}
			}
		}
		return userData;
	}
}
