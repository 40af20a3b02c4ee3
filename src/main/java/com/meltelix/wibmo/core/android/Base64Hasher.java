/*
 * Hashes and encrypts text for the app: hashBase64 Base64-encodes a digest of UTF-8 text.
 * decodePublicKey and createSecretKey build keys. encrypt, decrypt and encryptWithKey run a named
 * Cipher transformation over text. The static digest, picked once when the class loads, and the iv
 * array are shared by every caller, and getDigestVersion reports which digest was picked.
 */
package com.meltelix.wibmo.core.android;

import com.meltelix.wibmo.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Base64Hasher {

	/**
	 * Set together with digest below: "2" for SHA-256, "1" for SHA-1, and null if neither
	 * algorithm exists.
	 */
	private static String digestVersion = null;
	private static MessageDigest digest = null;

	static {
		try {
			// Prefer SHA-256; the version string tells which digest is in use.
			digest = MessageDigest.getInstance("SHA-256");
			digestVersion = "2";
		} catch (NoSuchAlgorithmException e) {

			try {
				digest = MessageDigest.getInstance("SHA-1");
				digestVersion = "1";

			} catch (NoSuchAlgorithmException e2) {
			}
		}
	}

	public static String rsaTransformation = "RSA/ECB/PKCS1Padding";
	public static String aesTransformation = "AES/CBC/PKCS5Padding";
	private static byte[] iv = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public static String hashBase64(String s) throws UnsupportedEncodingException {
		if (s == null) {
			return null;
		}

		// MessageDigest keeps state between calls, so the shared instance is used only under the
		// class lock.
		synchronized (Base64Hasher.class) {
			return new String(Base64.encode(digest.digest(s.getBytes("utf-8"))));
		}
	}

	public static PublicKey decodePublicKey(String algo, String b64key) throws Exception {

		if (b64key == null) {
			throw new NullPointerException("b64key cant be null");
		}

		byte[] keyder = Base64.decode(b64key.toCharArray());
		X509EncodedKeySpec x509ks = new X509EncodedKeySpec(keyder);

		return KeyFactory.getInstance(algo).generatePublic(x509ks);
	}

	public static SecretKey createSecretKey(String algo, byte[] keyder) throws Exception {
		return new SecretKeySpec(keyder, algo);
	}

	public static String encrypt(String s, String transform, Key key) {
		String result = null;
		try {
			// A bare "RSA" is refused. The catch below turns this into a null result, so callers
			// must pass a full transformation such as rsaTransformation.
			if ("RSA".equals(transform)) {
				throw new IllegalArgumentException("Do not pass just algo pass with padding and blocking stuff!");
			}

			Cipher cipher = Cipher.getInstance(transform);
			// Any transformation containing AES gets the shared iv; others, such as RSA ones, are
			// initialised without one.
			if (transform.indexOf("AES") != -1) {
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}
			byte[] tobebase64 = cipher.doFinal(s.getBytes("utf-8"));

			result = new String(Base64.encode(tobebase64));
		} catch (Exception e) {
		}

		// Null when any step fails, including a null s, an unknown transformation or a bad key.
		return result;
	}

	public static String decrypt(String s, String transform, Key key) {
		String result = null;
		try {

			// s must be Base64 ciphertext made with the same transformation and key; any decode,
			// padding or key failure leaves result null.
			byte[] tbd = Base64.decode(s.toCharArray());

			Cipher cipher = Cipher.getInstance(transform);
			if (transform.indexOf("AES") != -1) {
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key);
			}
			byte[] tobeutf8 = cipher.doFinal(tbd);
			result = new String(tobeutf8, "utf-8");

		} catch (Exception e) {
		}

		return result;
	}

	/** The raw cipher bytes of s (UTF-8) under key, for requests that carry bytes. */
	public static byte[] encryptWithKey(String s, String transform, Key key) throws Exception {
		// Same setup as encrypt, but it returns the raw bytes and lets failures reach the caller
		// instead of returning null.
		Cipher cipher = Cipher.getInstance(transform);
		if (transform.indexOf("AES") != -1) {
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		} else {
			cipher.init(Cipher.ENCRYPT_MODE, key);
		}
		return cipher.doFinal(s.getBytes("utf-8"));
	}

	/** A fresh random token (16 hex digits) to put in front of a hash before encryption. */
	public static String randomToken() {
		// Eight random bytes make sixteen hex digits. %02x prints each byte unsigned with a
		// leading zero, so byte -1 gives ff and byte 5 gives 05.
		byte[] b = new byte[8];
		new java.security.SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	public static String getDigestVersion() {
		return digestVersion;
	}
}
