package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * This class is responsible for holding the data related to different events that occur during transaction processing or User Interaction with the UI.
 * 
 * 
 */
public class WibmoEvent implements Serializable {
	
	/**
	 * Fixed at 1, so events serialized before a field change still load, and new fields come back
	 * with default values.
	 */
	private static final long serialVersionUID = 1L;

	/* Constants for Event Types */
    public static final int TYPE_TXN = 1;        //Events related to txn 
    public static final int TYPE_NON_TXN = 2;    //Events not related to any txn.
    public static final int TYPE_UI = 3;         //UI Actions
    public static final int TYPE_ATTEMPT = 4;    //for payment attempts
    public static final int TYPE_TIME = 5;    //to log time
    public static final int TYPE_PUSH_TRACKING = 6; //events related to push notification received and action taken or not.
    
    /**
	 * Constants for values related to STATUS	
	 */
	public static final String STATUS_INTERNAL_ERROR = "Internal Error";
	public static final String STATUS_PASS = "Pass";
	public static final String STATUS_FAILED = "Failed";
	public static final String STATUS_SYSTEM_ABORT = "System Abort";
	public static final String STATUS_ABORT = "Abort";
	public static final String STATUS_TIMEOUT = "Timeout";
	public static final String STATUS_DELIVERED = "Delivered";
	public static final String STATUS_ERRORED = "Errored";
	public static final String STATUS_OPENED= "Opened";
	public static final String STATUS_ATTEMPT= "Attempt";
    
    

    //Event Names as Per Wibmo App
    public static final String NAME_INSTALL_COUNT = "InstallCount";
    public static final String NAME_REG = "Registration";
    public static final String NAME_LOGIN="Login";
    
    public static final String NAME_IAP_PAY = "IAP-Pay";
    public static final String NAME_IAP_2FA = "IAP-2FA";
    public static final String NAME_CARD_QR_TXN = "CARD-QR-TXN";
    
    public static final String NAME_SENDMONEY="SendMoney";
    public static final String NAME_SENDMONEY_TO_ACCOUNT="SendMoney2Bank";
    public static final String NAME_CLAIMMONEY="ClaimMoney";
    public static final String NAME_LOADMONEY="LoadMoney";
    
    
    public static final String NAME_ACTION_PVC="PVC";
    public static final String NAME_ACTION_DVC="DVC";
    public static final String NAME_RECHARGE="Recharge_";
    
    public static final String NAME_UI_DASHBOARD="DashBoard";
    public static final String NAME_UI_DEALS="Deals";
    
    public static final String NAME_GCMEVENT="GCM_TRACKING";
    
    private static final String TAG = "pojo.WibmoEvent";
    
	
	private String txnId;
	
	private String formattedAmount;
	
	/**
	 * Kept apart from formattedAmount. Setting one does not update the other.
	 */
	private long amount;
	
	private String currency;
	
	/**
	 * A free String that is not checked against the STATUS_ constants.
	 */
	private String status;
	
	private String merchantName;
	
	private Date dateTime;
	
	/**
	 * Holds one of the TYPE_ constants, 1 to 6, not only the three listed. No check rejects other
	 * values.
	 */
	private int eventType;  //1 - Txn, 2 - Non Txn, 3 - UI Interaction
	
	/**
	 * A generic long. setValue stores its argument here as is.
	 */
	private long value;
	
	/**
	 * A free format data which can be passed along with the event
	 */
	private Map<String, Object> extraData;

	
	
	public Date getDateTime() {
		return dateTime;
	}

	/**
	 * Stores the given Date object itself, so later changes to that Date show up in this event.
	 */
	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public String getTxnId() {
		return txnId;
	}

	public void setTxnId(String txnId) {
		this.txnId = txnId;
	}

	public String getFormattedAmount() {
		return formattedAmount;
	}

	public void setFormattedAmount(String formattedAmount) {
		this.formattedAmount = formattedAmount;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}


	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	
	public long getValue() {
		return value;
	}

	public void setValue(long cashbackEarned) {
		this.value = cashbackEarned;
	}

	public Map<String, Object> getExtraData() {
		return extraData;
	}

	/**
	 * Serializing this event fails with NotSerializableException if any value in this map is not
	 * Serializable.
	 */
	public void setExtraData(Map<String, Object> extraData) {
		this.extraData = extraData;
	}

	
	
}
