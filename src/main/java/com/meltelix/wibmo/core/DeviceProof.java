package com.meltelix.wibmo.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.prefs.PrefsEditorHolder;
import com.meltelix.wibmo.core.android.Base64Hasher;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * Keys are cached in static fields shared by all callers. clearCachedKeys makes the next load
 * reread preferences.
 */
public class DeviceProof {
	private static String rsaKeyText = null;
	private static Key rsaKey = null;
	
	private static String aesKeyText = null;	// Base 64
	private static Key aesKey = null;
	
	private static String pendingToken = null;
	
	public static void clearCachedKeys() {
		rsaKeyText = null;
		rsaKey = null;
		aesKeyText = null;
		aesKey = null;
		pendingToken = null;
	}

	/**
	 * Verify that the device has not changed since the last session.  If it has, remove all
	 * existing shared preferences. On a new install the current device id is stored.
	 * <p>
	 * Returns true only if the stored device id matches the current one.
	 */
	public static boolean verifyDeviceId(Context context) {
		boolean ret = false;
		
		// Wipe out all preferences if we do not get the same thing for deviceId.
		String deviceId = DeviceInfo2.getDeviceInfo(context).deviceId;
		String lastKnownId = new PrefsEditorHolder(context).getString("LAST_KNOWN_DEVICE_ID", null);
		// On first run the current id is recorded and false is returned, so a new install never
		// counts as verified.
		if (lastKnownId == null) {
			SharedPreferences.Editor editor = PrefsEditorHolder.getEditor();
			editor.putString("LAST_KNOWN_DEVICE_ID", deviceId);
			editor.commit();
		}
		else if (!deviceId.equals(lastKnownId)) {
			// A changed device id clears every preference, including the stored device-proof keys,
			// and returns false.
			new PrefsEditorHolder(context);
			SharedPreferences.Editor editor = PrefsEditorHolder.getEditor();
			editor.clear();
			editor.commit();
		}
		else {
			ret = true;
		}
		
		return ret;
	}
	
	public static boolean storeDeviceProof(Context context, String rsaKeyText, String aesKeyText) {
		boolean ret = false;
		
		try {
			
			SharedPreferences.Editor editor = new PrefsEditorHolder(context).getEditor();
			
			String encryptedRsaKey = null;
	    	// Without an AES key, null is stored in place of the RSA key.
	    	if (aesKeyText != null) {
	    		SecretKey key = Base64Hasher.createSecretKey("AES", Base64.decode(aesKeyText.toCharArray()));
	    		encryptedRsaKey = Base64Hasher.encrypt(rsaKeyText, Base64Hasher.aesTransformation, key);
	    	}
			
			// The AES key is stored as given. An exception before commit writes nothing and
			// returns false.
			editor.putString("AES_KEY_DEVICE_PROOF", aesKeyText);
			editor.putString("RSA_KEY_DEVICE_PROOF", encryptedRsaKey);
			editor.commit();
			ret = true;
			
		} catch (Exception ex) {
			ret = false;
		}
	
		return ret;
	}
	
	/**
	 * Side effect: this initializes the static rsaKey member variable
	 */
	public static boolean loadDeviceProof(Context context) {
		boolean ret = true;
		
		// Preferences are read only while rsaKey is unset. After that, true is returned at once.
		if (rsaKey == null) {
    		synchronized (DeviceProof.class) {
    			try {
    				PrefsEditorHolder prefHolder = new PrefsEditorHolder(context);
    				
    				aesKeyText = prefHolder.getString("AES_KEY_DEVICE_PROOF", null);
    				rsaKeyText = prefHolder.getString("RSA_KEY_DEVICE_PROOF", null);
    				
    	    		// With no stored AES key, rsaKey stays null and the method still returns true.
    	    		if (aesKeyText != null) {
    	        		SecretKey key = Base64Hasher.createSecretKey("AES", Base64.decode(aesKeyText.toCharArray()));
    	        		rsaKeyText = Base64Hasher.decrypt(rsaKeyText, Base64Hasher.aesTransformation, key);
    	        		rsaKey = Base64Hasher.decodePublicKey("RSA", rsaKeyText);
    	    		}

    				
    			} catch (Exception ex) {
    				ret = false;
    			}
    		}
		}
		
		return ret;
	}
	
	public static Key getRsaKey() {
		return rsaKey;
	}
	
	/**
	 * Hash the device Id with the salt and encrypt it using the RSA key in the device proof.
	 */
	public static String signProof(Context context, String salt) throws WibmoAuthExpiredException, UnsupportedEncodingException {
		if (salt == null)
			throw new WibmoAuthExpiredException("salt was null");
		
		// The key is loaded on first use.
		Key key = rsaKey;
		if (key == null) {
			loadDeviceProof(context);
			key = rsaKey;
		}
		if (key == null)
			throw new WibmoAuthExpiredException("device proof not available");

		// The plaintext is deviceId|salt, e.g. "abc|xyz". Its hash is prefixed with the secret
		// suffix before RSA encryption.
		StringBuilder sb = new StringBuilder();
		sb.append(DeviceInfo2.getDeviceInfo(context).deviceId);
		sb.append('|');
		sb.append(salt);

		String base64 = Base64Hasher.hashBase64(sb.toString());

		sb.setLength(0);
		sb.append(Base64Hasher.getDigestVersion());
		sb.append(base64);

		String encrypted = Base64Hasher.encrypt(sb.toString(), Base64Hasher.rsaTransformation, key);

		return encrypted;
	}
}
