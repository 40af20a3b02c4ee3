/*
 * Turns JSON from the service into trusted device records holding an id, a name and a type. The
 * array form walks the elements in order and parses each through the object form. Either form
 * returns null for null input.
 */
package com.meltelix.wibmo.core.pojo;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class TrustedDevice {

    private String deviceId;
    private String deviceName;
    private String deviceType;

    /**
     * The list keeps array order and length. Each element is cast to JsonObject, so a JSON null or
     * any non-object element throws ClassCastException.
     */
    public static List<TrustedDevice> parse(JsonArray array) {

        if (array == null) {
            return null;
        }

        List<TrustedDevice> list = new ArrayList<TrustedDevice>(array.size());
        JsonObject jsonObject = null;
        for (int i = 0; i < array.size(); i++) {
            jsonObject = (JsonObject) array.get(i);
            list.add(TrustedDevice.parse(jsonObject));
        }

        return list;
    }

    /**
     * Reads the keys "deviceName", "deviceID" and "deviceType" through the shared Gson, so key
     * case must match. A missing key gives a null field, because Gson returns null for a null
     * element.
     */
    public static TrustedDevice parse(JsonObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        Gson gson = ServiceApiClient.getGson();
        TrustedDevice device = new TrustedDevice();
        device.setDeviceName(gson.fromJson(jsonObject.get("deviceName"), String.class));
        device.setDeviceId(gson.fromJson(jsonObject.get("deviceID"), String.class));
        device.setDeviceType(gson.fromJson(jsonObject.get("deviceType"), String.class));

        return device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }


}
