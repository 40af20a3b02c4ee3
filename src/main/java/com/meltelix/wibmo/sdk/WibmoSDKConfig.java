package com.meltelix.wibmo.sdk;

/**
 * Where the in-app payment client sends its init calls: the Wibmo IAP domain set by the app at
 * start ({@code R.string.iap_domain_to_post}).
 */
public class WibmoSDKConfig {
    private static String wibmoDomain;

    public static String getWibmoDomain() {
        return wibmoDomain;
    }

    public static void setWibmoDomain(String domain) {
        wibmoDomain = domain;
    }
}
