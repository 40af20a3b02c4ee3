package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class Address extends WibmoResponse implements Serializable {
    static final long serialVersionUID = 1L;

    private String addressId;
    private String addressType;
    private String aliasName;
    private String city;
    private String countryCode;
    private String district;
    private float gpsAccuracy;
    private double gpsLat;
    private double gpsLon;
    private String landmark;
    private String line1;
    private String line2;
    private String recipientContactCountryCode;
    private String recipientContactNumber;
    private String recipientName;
    private String state;
    private String streetInfo;
    private String userId;
    private String zipCode;
    private boolean shippingAddressEnabled;

    public String getAddressId() {
        return addressId;
    }

    public String getAddressType() {
        return addressType;
    }

    public void setAddressType(String addressType) {
        this.addressType = addressType;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public float getGpsAccuracy() {
        return gpsAccuracy;
    }

    public double getGpsLat() {
        return gpsLat;
    }

    public double getGpsLon() {
        return gpsLon;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getRecipientContactCountryCode() {
        return recipientContactCountryCode;
    }

    public String getRecipientContactNumber() {
        return recipientContactNumber;
    }

    public void setRecipientContactNumber(String recipientContactNumber) {
        this.recipientContactNumber = recipientContactNumber;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStreetInfo() {
        return streetInfo;
    }

    public void setStreetInfo(String streetInfo) {
        this.streetInfo = streetInfo;
    }

    public String getUserId() {
        return userId;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public boolean isShippingAddressEnabled() {
        return shippingAddressEnabled;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public void setGpsLat(double gpsLat) {
        this.gpsLat = gpsLat;
    }

    public void setGpsLon(double gpsLon) {
        this.gpsLon = gpsLon;
    }

    public void setGpsAccuracy(float gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setShippingAddressEnabled(boolean shippingAddressEnabled) {
        this.shippingAddressEnabled = shippingAddressEnabled;
    }

    public void setRecipientContactCountryCode(String recipientContactCountryCode) {
        this.recipientContactCountryCode = recipientContactCountryCode;
    }
}
