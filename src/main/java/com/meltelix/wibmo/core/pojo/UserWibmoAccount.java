/*
 * Converts account associations from backend UserBankAccountAssociation objects or JSON objects
 * into holders of a program id and an account number. The list overloads call the single-item
 * parse for each element and skip items that come back null. The single-item parse returns null
 * when its input is null or when copying throws.
 */
package com.meltelix.wibmo.core.pojo;

import com.meltelix.wibmo.backend.pojo.UserBankAccountAssociation;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserWibmoAccount implements Serializable {
private static final String TAG = "pojo.UserWibmoAccount";
	
	/* Declare the version ID for the serialized form. */
	private static final long serialVersionUID = 1L;
	
	private static Gson gson = ServiceApiClient.getGson();
	
	private String programId;
	
	private String pcAccountNumber;
	
	/**
	 * A null array gives null, while an empty array gives an empty list.
	 */
	public static List<UserWibmoAccount> parse(UserBankAccountAssociation[] objs) {
		if (objs == null) {
			return null;
		}
		List<UserWibmoAccount> resultList = new ArrayList<UserWibmoAccount>();
		for (int i = 0; i < objs.length; i++) {
			UserWibmoAccount parseObj = parse(objs[i]);
			if (parseObj != null) {
				resultList.add(parseObj);
			}
		}
		return resultList;
	}

	public static UserWibmoAccount parse(UserBankAccountAssociation obj) {
		if (obj == null) {
			return null;
		}
		UserWibmoAccount parsedObj = new UserWibmoAccount();
		try {
			parsedObj.setProgramId(obj.getProgramId());
			parsedObj.setPcAccountNumber(obj.getPcAccNumber());	
		} catch (Exception e) {
			parsedObj = null;
		}
		return parsedObj;
	}
	
	public static List<UserWibmoAccount> parse(final JsonArray obj) {
		if (obj == null) {
			return null;
		}
		List<UserWibmoAccount> resultList = new ArrayList<UserWibmoAccount>();
		// Each element must be a JSON object, because the raw cast is only tested as each element
		// is assigned to o.
		for (JsonObject o : (Iterable<JsonObject>) (Iterable) obj) {
			UserWibmoAccount parseObj = parse(o);
			if (parseObj != null) {
				resultList.add(parseObj);
			}
		}
		return resultList;
	}

	/**
	 * Missing keys become null fields rather than errors, since obj.get returns null and Gson maps
	 * a null element to null.
	 */
	public static UserWibmoAccount parse(JsonObject obj) {
		if (obj == null) {
			return null;
		}
		UserWibmoAccount parsedObj = new UserWibmoAccount();
		try {
			parsedObj.setProgramId(gson.fromJson(obj.get("programId"), String.class));
			parsedObj.setPcAccountNumber(gson.fromJson(obj.get("pcAccountNumber"), String.class));
		} catch (Exception e) {
			parsedObj = null;
		}
		return parsedObj;
	}

	public UserWibmoAccount() {
		
	}

	public String getProgramId() {
		return programId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public String getPcAccountNumber() {
		return pcAccountNumber;
	}

	public void setPcAccountNumber(String pcAccountNumber) {
		this.pcAccountNumber = pcAccountNumber;
	}
	
	/**
	 * Joins both fields with a pipe, so program "P1" and account "1234" give "P1|1234", and an
	 * unset field prints as "null".
	 */
	@Override
	public String toString () { 
	    return programId+"|"+pcAccountNumber;
	}
}
