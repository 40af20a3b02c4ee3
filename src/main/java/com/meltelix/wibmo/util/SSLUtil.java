package com.meltelix.wibmo.util;

import android.content.Context;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The platform's default trust managers (the system's CA store).
 */
public class SSLUtil {
    public static TrustManager[] loadTrustManagerDefault(Context context) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }
}
