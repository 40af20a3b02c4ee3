/*
 * Carries a mobile client's device description: subscriber id, default and verified mobile
 * numbers, OS API level, SIM and device data, GPS and client info, a device registration id with
 * its type, and whether this is the default device. Every accessor is a plain get and set pair
 * with no checks, so any object field stays null unless the caller fills it.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class MobileDeviceInfoRequest implements Serializable {

	static final long serialVersionUID = 1L;
	
	private String netSubscriberId;
	private String defaultMobile; 
    private String verifiedMobile;
    /**
     * Held as a String rather than a number, so comparing levels needs parsing; plain string
     * comparison orders "9" after "10".
     */
    private String osApiLevel;
    
    private SimAndDeviceData simAndDeviceData;
    private GpsInfo gpsInfo;
    private ClientInfo clientInfo;
    private String deviceRegistrationId;
    /**
     * Kept apart from deviceRegistrationId; the two are set through separate setters and nothing
     * here checks that both are present.
     */
    private String deviceRegistrationIdType;
    /**
     * Defaults to false when never set.
     */
    private boolean defaultDevice;

	public String getNetSubscriberId() {
		return netSubscriberId;
	}
	public void setNetSubscriberId(String netSubscriberId) {
		this.netSubscriberId = netSubscriberId;
	}
	public String getDefaultMobile() {
		return defaultMobile;
	}
	public void setDefaultMobile(String defaultMobile) {
		this.defaultMobile = defaultMobile;
	}
	public String getVerifiedMobile() {
		return verifiedMobile;
	}
	public void setVerifiedMobile(String verifiedMobile) {
		this.verifiedMobile = verifiedMobile;
	}
	public ClientInfo getClientInfo() {
		return clientInfo;
	}
	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}
	public GpsInfo getGpsInfo() {
		return gpsInfo;
	}
	public void setGpsInfo(GpsInfo gpsInfo) {
		this.gpsInfo = gpsInfo;
	}
	public SimAndDeviceData getSimAndDeviceData() {
		return simAndDeviceData;
	}
	public void setSimAndDeviceData(SimAndDeviceData simAndDeviceData) {
		this.simAndDeviceData = simAndDeviceData;
	}
	public String getDeviceRegistrationId() {
		return deviceRegistrationId;
	}
	public void setDeviceRegistrationId(String deviceRegistrationId) {
		this.deviceRegistrationId = deviceRegistrationId;
	}
	public String getDeviceRegistrationIdType() {
		return deviceRegistrationIdType;
	}
	public void setDeviceRegistrationIdType(String deviceRegistrationIdType) {
		this.deviceRegistrationIdType = deviceRegistrationIdType;
	}
	public boolean isDefaultDevice() {
		return defaultDevice;
	}
	public void setDefaultDevice(boolean defaultDevice) {
		this.defaultDevice = defaultDevice;
	}
	public String getOsApiLevel() {
		return osApiLevel;
	}
	public void setOsApiLevel(String osApiLevel) {
		this.osApiLevel = osApiLevel;
	}
	
}
