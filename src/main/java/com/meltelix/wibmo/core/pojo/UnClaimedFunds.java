/*
 * Turns unclaimed fund records from either of two sources, backend UnclaimedFund objects or Gson
 * JSON trees, into flat holders ready for display. Each list overload walks its input, calls the
 * matching single-item parse, and keeps only the items that come back non-null, so one bad record
 * is dropped instead of failing the whole list. The single-item parse fills a fresh object inside
 * a try and throws it away on any exception. No parse sets the error message or confirmation code
 * fields, so the caller sets them.
 */
package com.meltelix.wibmo.core.pojo;

import com.meltelix.wibmo.backend.pojo.UnclaimedFund;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Unclaimed funds sent by others to you.
 * 
 */
public class UnClaimedFunds implements Serializable {
private static final String TAG = "pojo.UnClaimedFunds";
	
	/* Declare the version ID for the serialized form. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by every JSON parse call, and taken from ServiceApiClient once when the class loads.
	 */
	private static Gson gson = ServiceApiClient.getGson();

	private String accessData;

	private String amount;

	private String claimLastDate;

	private long giftOrCash;

	private String senderComments;

	private String senderName;

	private String txnDate;

	private String txnId;
	
	private String errorMsg;
	
	private String confirmationCode;
	
	/**
	 * A null array gives null, not an empty list, while an empty array gives an empty list.
	 */
	public static List<UnClaimedFunds> parse(UnclaimedFund[] objs) {
		if (objs == null) {
			return null;
		}
		List<UnClaimedFunds> unclaimedList = new ArrayList<UnClaimedFunds>();
		for (int i = 0; i < objs.length; i++) {
			UnClaimedFunds parseObj = parse(objs[i]);
			if (parseObj != null) {
				unclaimedList.add(parseObj);
			}
		}
		return unclaimedList;
	}

	/**
	 * The amount comes from the formatted amount and both dates pass through UiUtils.formatDate,
	 * unlike the JSON path, which copies the strings unchanged.
	 */
	public static UnClaimedFunds parse(UnclaimedFund obj) {
		if (obj == null) {
			return null;
		}
		UnClaimedFunds parsedObj = new UnClaimedFunds();
		try {
			parsedObj.setAccessData(obj.getAccessData());
			parsedObj.setAmount(obj.getAmountFormatted());
			parsedObj.setClaimLastDate(UiUtils.formatDate(obj.getClaimLastDate()));
			parsedObj.setGiftOrCash(obj.getSentAsGiftOrCash());
			parsedObj.setSenderComments(obj.getSenderComments());
			parsedObj.setSenderName(obj.getSenderName());
			parsedObj.setTxnDate(UiUtils.formatDate(obj.getTransactionDate()));
			parsedObj.setTxnId(obj.getTransactionId());
		} catch (Exception e) {
			// Any exception from a getter or formatter stops the copy, and the half-filled object
			// is thrown away, so callers only ever see null.
			parsedObj = null;
		}
		return parsedObj;
	}

	public static List<UnClaimedFunds> parse(final JsonArray obj) {
		if (obj == null) {
			return null;
		}
		List<UnClaimedFunds> unclaimedList = new ArrayList<UnClaimedFunds>();
		// Each element must be a JSON object, because the raw cast is unchecked and each element
		// is only tested when it is assigned to o, which is outside the single-item try.
		for (JsonObject o : (Iterable<JsonObject>) (Iterable) obj) {
			UnClaimedFunds parseObj = parse(o);
			if (parseObj != null) {
				unclaimedList.add(parseObj);
			}
		}
		return unclaimedList;
	}

	public static UnClaimedFunds parse(JsonObject obj) {
		if (obj == null) {
			return null;
		}
		UnClaimedFunds parsedObj = new UnClaimedFunds();
		try {
			// A missing key gives null from obj.get, and Gson returns null for a null element, so
			// absent string fields are stored as null.
			parsedObj.setAccessData(gson.fromJson(obj.get("accessData"), String.class));
			parsedObj.setAmount(gson.fromJson(obj.get("amount"), String.class));
			parsedObj.setClaimLastDate(gson.fromJson(obj.get("claimLastDate"), String.class));
			// giftOrCash is read as a Long and unboxed for the long setter, so a missing or null
			// value throws and the catch below drops the whole record.
			parsedObj.setGiftOrCash(gson.fromJson(obj.get("giftOrCash"), Long.class));
			parsedObj.setSenderComments(gson.fromJson(obj.get("senderComments"), String.class));
			parsedObj.setSenderName(gson.fromJson(obj.get("senderName"), String.class));
			parsedObj.setTxnDate(gson.fromJson(obj.get("txnDate"), String.class));
			parsedObj.setTxnId(gson.fromJson(obj.get("txnId"), String.class));
		} catch (Exception e) {
			parsedObj = null;
		}
		return parsedObj;
	}

	
	public UnClaimedFunds() {
		
	}

	public String getAccessData() {
		return accessData;
	}

	public void setAccessData(String accessData) {
		this.accessData = accessData;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getClaimLastDate() {
		return claimLastDate;
	}

	public void setClaimLastDate(String claimLastDate) {
		this.claimLastDate = claimLastDate;
	}

	public long getGiftOrCash() {
		return giftOrCash;
	}

	public void setGiftOrCash(long giftOrCash) {
		this.giftOrCash = giftOrCash;
	}

	public String getSenderComments() {
		return senderComments;
	}

	public void setSenderComments(String senderComments) {
		this.senderComments = senderComments;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getTxnDate() {
		return txnDate;
	}

	public void setTxnDate(String txnDate) {
		this.txnDate = txnDate;
	}

	public String getTxnId() {
		return txnId;
	}

	public void setTxnId(String txnId) {
		this.txnId = txnId;
	}

	public String getConfirmationCode() {
	    return confirmationCode;
	}

	public void setConfirmationCode(String confirmationCode) {
	    this.confirmationCode = confirmationCode;
	}

	 public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
