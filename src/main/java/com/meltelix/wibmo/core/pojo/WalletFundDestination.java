/*
 * Builds a wallet fund destination from a JSON object through inherited setters, storing
 * walletDfId as the favourite id along with the name and dfGpId. Missing keys leave the fields
 * null, null input gives null, and this method does not catch Gson errors.
 */
package com.meltelix.wibmo.core.pojo;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class WalletFundDestination extends FavFundDestination {

	public static WalletFundDestination load(JsonObject obj) {
		if (obj == null) {
			return null;
		}
		Gson gson = ServiceApiClient.getGson();
		WalletFundDestination parsedObj = new WalletFundDestination();
		parsedObj.setFavId(gson.fromJson(obj.get("walletDfId"), String.class));
		parsedObj.setName(gson.fromJson(obj.get("name"), String.class));
		parsedObj.setDfGpId(gson.fromJson(obj.get("dfGpId"), String.class));
		return parsedObj;
	}
}
