package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class GpsInfo implements Serializable {
    static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    private float accuracy;
    private long gpstime;
    private String postalCode;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public long getGpstime() {
        return gpstime;
    }

    public void setGpstime(long gpstime) {
        this.gpstime = gpstime;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
