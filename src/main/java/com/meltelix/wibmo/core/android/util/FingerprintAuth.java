/*
 * Supplies the Android Keystore pieces for signing transactions with an EC key stored under the
 * alias "key_for_auth", for use with FingerprintManager on API 23 and above. The three getters
 * wrap provider lookups and turn checked exceptions into RuntimeException. initSignature loads the
 * keystore and binds a Signature to that private key, returning false when the key has been
 * permanently invalidated. signTransaction signs "userName|transaction|deviceId" with the
 * Signature held by a CryptoObject and returns the result as Base64 text. hasAuthKey reports
 * whether a certificate with a public key exists for the alias.
 */
package com.meltelix.wibmo.core.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public final class FingerprintAuth
{
  @TargetApi(23)
  public static FingerprintManager getFingerprintManager(Context context)
  {
    return context.getSystemService(FingerprintManager.class);
  }
  
  @TargetApi(23)
  public static boolean isFingerprintAvailable(Context context)
  {
    for (;;)
    {
      try
      {
        return getFingerprintManager(context).isHardwareDetected();
      }
      // treated as no fingerprint hardware
      catch (SecurityException e) {}
      return false;
    }
  }
  
  public static KeyStore getKeyStore()
  {
    try
    {
      return KeyStore.getInstance("AndroidKeyStore");
    }
    catch (KeyStoreException e)
    {
      throw new RuntimeException("Failed to get an instance of KeyStore: " + e, e);
    }
  }
  
  public static KeyPairGenerator getKeyPairGenerator()
  {
    try
    {
      // Key pairs come from the AndroidKeyStore provider, so generated keys live in the same store
      // that initSignature and hasAuthKey read.
      return KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
    }
    catch (NoSuchAlgorithmException|NoSuchProviderException e)
    {
      throw new RuntimeException("Failed to get an instance of KeyPairGenerator: " + e, e);
    }
  }
  
  public static Signature getEcdsaSignature()
  {
    try
    {
      return Signature.getInstance("SHA256withECDSA");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException("Failed to get an instance of Signature: " + e, e);
    }
  }
  
  @TargetApi(23)
  public static boolean initSignature(KeyStore keyStore, Signature signature)
  {
    boolean initialized = false;
    try
    {
      // A KeyStore must be loaded before any lookup; without this, getKey throws
      // KeyStoreException. The Android keystore takes no input stream, hence null.
      keyStore.load(null);
      // The alias must match the one hasAuthKey checks and the one used when the key pair was
      // generated; no password is used.
      PrivateKey privateKey = (PrivateKey)keyStore.getKey("key_for_auth", null);
      signature.initSign(privateKey);
      initialized = true;
    }
    // the key was invalidated; report the signature as not initialized
    catch (KeyPermanentlyInvalidatedException e) {}catch (KeyStoreException|CertificateException|UnrecoverableKeyException|IOException|NoSuchAlgorithmException|InvalidKeyException e)
    {
      throw new RuntimeException("Failed to init Cipher: " + e, e);
    }
    return initialized;
  }
  
  @TargetApi(23)
  public static String signTransaction(Context context, String transaction, FingerprintManager.CryptoObject cryptoObject)
  {
    String signed = null;
    Signature signature = cryptoObject.getSignature();
    try
    {
      // The signed text is userName|transaction|deviceId, so user "u1", transaction "T9" and
      // device "d7" give "u1|T9|d7"; a verifier must rebuild the same string and encode it as
      // UTF-8.
      StringBuilder authTxn = new StringBuilder();
      authTxn.append(UserSession.getUserName(context)).append("|");
      authTxn.append(transaction).append("|");
      authTxn.append(DeviceInfo2.getDeviceInfo(context).deviceId);
      new StringBuilder("authTxn: ").append(authTxn.toString());
      signature.update(authTxn.toString().getBytes("utf-8"));
      byte[] signatureBytes = signature.sign();
      signed = new String(Base64.encode(signatureBytes));
    }
    catch (SignatureException e)
    {
      throw new RuntimeException(e);
    }
    catch (Exception e)
    {
      signed = null;
    }
    return signed;
  }
  
  @TargetApi(23)
  public static boolean hasAuthKey(KeyStore keyStore)
  {
    try
    {
      keyStore.load(null);
      // The key's presence is judged by its certificate: a missing alias gives a null certificate
      // and so false.
      Certificate certificate = keyStore.getCertificate("key_for_auth");
      PublicKey publicKey = certificate != null ? certificate.getPublicKey() : null;
      return publicKey != null;
    }
    catch (KeyStoreException|CertificateException|IOException|NoSuchAlgorithmException e)
    {
      throw new RuntimeException("Failed to init Cipher: " + e, e);
    }
  }
}
