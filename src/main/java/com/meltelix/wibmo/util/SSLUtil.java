package com.meltelix.wibmo.util;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust managers for the app's HTTPS clients: the platform's default ones (the system's CA store),
 * or those of a BKS trust store shipped as a raw resource.
 */
public class SSLUtil {
    public static TrustManager[] loadTrustManagerDefault(Context context) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }

    public static TrustManager[] loadTrustManagerFromRawBks(Context context, int rawResId, char[] password) throws Exception {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("BKS");
        } catch (KeyStoreException e) {
            // a JVM without Android's BouncyCastle provider
            keyStore = KeyStore.getInstance("BKS", new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
        InputStream in = context.getResources().openRawResource(rawResId);
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        return factory.getTrustManagers();
    }
}
