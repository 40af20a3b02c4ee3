package com.meltelix.wibmo.setting;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test stand-in for the phone's "AndroidKeyStore" (Robolectric has none): key pairs made by the JVM's EC
 * generator and kept in memory under their alias; the certificate only carries the public key.
 */
public final class DeviceKeyStore extends Provider {
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    public DeviceKeyStore() {
        super("AndroidKeyStore", 1.0, "test stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Registers a fresh stand-in for this test's class loader. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
        KEYS.clear();
    }

    public static void uninstall() {
        Security.removeProvider("AndroidKeyStore");
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", new org.bouncycastle.jce.provider.BouncyCastleProvider());
                ec.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = ec.generateKeyPair();
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            final KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new Certificate("X.509") {
                @Override
                public byte[] getEncoded() {
                    return pair.getPublic().getEncoded();
                }

                @Override
                public void verify(PublicKey key) {
                }

                @Override
                public void verify(PublicKey key, String sigProvider) {
                }

                @Override
                public String toString() {
                    return "certificate of " + alias;
                }

                @Override
                public PublicKey getPublicKey() {
                    return pair.getPublic();
                }
            };
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[]{c};
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
