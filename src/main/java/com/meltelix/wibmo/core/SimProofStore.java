/*
 * Builds the sim proof string used to verify a phone's sim with the server, and keeps the RSA key
 * for it per sim id. requestPublicKeyForPvc fetches an RSA public key, its reference and an AES
 * key into a VerifyNewPhoneReq, and saveSimProof stores the keys in prefs under the current sim id
 * with the RSA key AES-encrypted. restoreFromPrefs decrypts the stored keys into an instance kept
 * in the static cache, which getInstance returns. createSimProof on that instance hashes sim and
 * session data, RSA-encrypts it and swaps in the key returned by the server's compress call.
 * checkSimChange drops the cached and stored keys when the sim id recorded in prefs differs from
 * the current one.
 */
package com.meltelix.wibmo.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.CompressPayloadRequest;
import com.meltelix.wibmo.backend.pojo.GenPublicKeyForPVCResponse;
import com.meltelix.wibmo.backend.pojo.LoginResponse;
import com.meltelix.wibmo.backend.pojo.PayloadCompressionResponse;
import com.meltelix.wibmo.backend.pojo.SimAndDeviceData;
import com.meltelix.wibmo.core.android.Base64Hasher;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.ExpoBackOffStore;
import com.meltelix.wibmo.core.pojo.VerifyNewPhoneReq;
import com.meltelix.wibmo.core.pojo.VerifyNewPhoneRes;
import com.meltelix.wibmo.util.Base64;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.telrovan.R;
import com.prefs.PrefsEditorHolder;

import java.security.Key;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

import retrofit2.Response;

/**
 * Responsible to create sim proof for given sim
 *
 */
public class SimProofStore {

    /**
     * Maps a sim id to its restored instance. Only restoreFromPrefs fills it; clearCache and
     * checkSimChange empty it, and saveKeys removes one sim.
     */
    private static final HashMap<String, SimProofStore> cache = new HashMap<>();

    private String rsaKeyString;
    private String aesKeyString;
    /**
     * RSA public key used by createSimProof. It is set by the two-argument constructor or by
     * restoreFromPrefs, and left null by the no-argument constructor.
     */
    Key publicKey;

    private static JsonParser jsonParser = null;
    private static Gson gson = null;

    static {
        // A failure while getting the shared parser or Gson is reported through Bugsnag.notify
        // rather than stopping the class from loading, and the failing field stays null.
        try {
            jsonParser = ServiceApiClient.getJsonParser();
            gson = ServiceApiClient.getGson();
        } catch (Throwable e) {
            Bugsnag.notify(e);
        }
    }

    public static void clearCache() {
        cache.clear();
    }

    // on a sim change clears the back off, the cache and the keys stored for the old sim
    public static void checkSimChange(Context context){
        PrefsEditorHolder sp = new PrefsEditorHolder(context);
        if (DeviceInfo2.getDeviceInfo(context) != null) {
            String currentSim = DeviceInfo2.getDeviceInfo(context).getSimId(context, false);
            final String knownSim = sp.getString("KEY_LAST_KNOWN_SIM", null);
            // A change is detected only when both the stored and the current sim ids are non-null
            // and differ. On a first run with nothing stored, the method only records the current
            // id.
            if(knownSim !=null && currentSim != null && !knownSim.equals(currentSim)) {
                ExpoBackOffStore.clearBackOff(context, "Sim Verification Reminder");
                cache.clear();
                // Calling saveKeys with null keys writes null under the old sim's key names, which
                // SharedPreferences treats as removal. It also drops that sim from the cache.
                saveKeys(context, null, null, knownSim);
            }
            // The current sim id is written whenever it differs from the stored one, including the
            // first time, so the next call compares against it.
            if(currentSim !=null && !currentSim.equals(knownSim)){
                SharedPreferences.Editor editor = PrefsEditorHolder.getEditor();
                editor.putString("KEY_LAST_KNOWN_SIM", currentSim);
                editor.commit();
            }
        }
    }

    public SimProofStore() {
    }

    public SimProofStore(String rsaKey, String aesKey) throws Exception{
        this.rsaKeyString = rsaKey;
        this.aesKeyString = aesKey;
        // Decoding can throw for a malformed key string, in which case no instance is created.
        this.publicKey = Base64Hasher.decodePublicKey("RSA", rsaKeyString);
    }

    /**
     * Request public key from server
     *
     * @param context
     * @throws Exception
     */
    public static boolean requestPublicKeyForPvc(Context context,
                                                 VerifyNewPhoneReq creq) throws Exception{

        boolean success = false;

        try {

            SimAndDeviceData simAndDeviceData = DeviceInfo2.getSimAndDeviceData(context);

            // The user token is sent only for a logged-in session, and the temp login token only
            // when a request object is given; otherwise null is passed for each.
            String userToken = UserSession.isLoggedIn() ? UserSession.getAuthToken() : null;
            String tempLoginToken = (creq != null) ? creq.getTempLoginToken() : null;

            Response<GenPublicKeyForPVCResponse> response = ServiceProvider.authService().
                    genPublicKeyForPVC(UserSession.getCountryCode(context).toLowerCase(),
                                        UserSession.getProgramIdValue(), simAndDeviceData,
                                        UserSession.getUserId(), userToken, tempLoginToken).execute();
            new StringBuilder("isSuccessful: ").append(response.isSuccessful());

            // If throwResponseError returns instead of throwing, the method reports false.
            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return success;
            }

            GenPublicKeyForPVCResponse keyResponse = response.body();
            // An empty body returns false and leaves creq unchanged.
            if(keyResponse == null){
                return false;
            }

            // These values carry the later steps: createSimProof appends the key reference to the
            // proof, and checkPvcStatus sends it as keyToken.
            creq.setRsaPubKey(keyResponse.getRsaPubKey());
            creq.setRsaPubKeyReference(keyResponse.getRsaPubKeyReference());
            creq.setAesKeyForRsa(keyResponse.getAesKeyForRsa());

            success = true;
        } catch(WibmoException we){
            throw we;
        } catch(Exception e){
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }

        return success;
    }

    public static VerifyNewPhoneRes checkPvcStatus(Context context,
                                                   VerifyNewPhoneReq creq) throws Exception{

        try {
            Map<String, String> payload = new HashMap<>(1);
            payload.put("keyToken", creq.getRsaPubKeyReference());
            Response<LoginResponse> response = ServiceProvider.authService().
                    pvcStatus(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), payload).execute();
            VerifyNewPhoneRes status = new VerifyNewPhoneRes();
            new StringBuilder("isSuccessful: ").append(response.isSuccessful());
            if (!response.isSuccessful()) {
                new StringBuilder("failed message: ").append(response.message());
                status.setStatus(false);
                // 404 is taken as the sms not having reached yet
                if(response.code() == 404){
                    status.setSmsReached(false);
                } else {
                    status.setSmsReached(true);
                }
            } else {
              // Any successful HTTP response sets both flags true, even with a null body or a
              // resCode other than "000". Only "000" passes the reply to
              // UserSession.onLoginSuccess.
              LoginResponse loginResponse = response.body();
                status.setSmsReached(true);
                status.setStatus(true);
                if(loginResponse!= null
                        && "000".equals(loginResponse.getResCode())){
                    UserSession.onLoginSuccess(context, loginResponse);
                }
            }

            return status;
        } catch(WibmoException we){
            throw we;
        } catch(Exception e){
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }

    private static String compressPayload2(Context context, String payload) throws Exception{

        try {

            // The encrypted proof is sent as an SMS-type payload together with client and sim
            // data, and the returned getKeyForPayload value takes the proof's place in
            // createSimProof. A failed or empty response throws a plain Exception, which the catch
            // turns into the generic WibmoException.
            CompressPayloadRequest creq = new CompressPayloadRequest();
            creq.setClientInfo(DeviceInfo2.getClientInfo(context));
            creq.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(context));
            creq.setPayloadData(payload);
            creq.setPayLoadType("SMS");

            Response<PayloadCompressionResponse> response = ServiceProvider.authService().
                    compressPayload(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), creq).execute();

            new StringBuilder("isSuccessful: ").append(response.isSuccessful());
            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                throw new Exception("resCode: " + response.code() + "; resDesc " + response.message());
            }

            PayloadCompressionResponse payloadResponse = response.body();
            if(payloadResponse == null){
                throw new Exception("null response");
            }

            return payloadResponse.getKeyForPayload();

        } catch(WibmoException we){
            throw we;
        } catch(Exception e){
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }

    public final String createSimProof(Context context, VerifyNewPhoneReq creq, int type) throws Exception {

        // The result has three space-separated parts: the type, the server key for the encrypted
        // hash and the RSA key reference. With a server key K and a reference R, type 1 gives "1 K
        // R".
        StringBuilder payload = new StringBuilder();
        payload.append(type).append(' ');

        StringBuilder tmp = new StringBuilder();
        tmp.append(DeviceInfo2.getDeviceInfo(context).getSimId(context, false));
        tmp.append("|");

        // type 1 uses the user token, other types the device id and temp login token
        if(type == 1){
            tmp.append(UserSession.getAuthToken());
        } else {
            tmp.append(DeviceInfo2.getDeviceInfo(context).deviceId);
            tmp.append("|");
            tmp.append(creq.getTempLoginToken());
        }

        // The joined string is simId|authToken for type 1, or simId|deviceId|tempLoginToken
        // otherwise, and it is hashed. The builder is then cleared and reused to put a random
        // token in front of the hash. The result is encrypted with this instance's publicKey.
        String hash = Base64Hasher.hashBase64(tmp.toString());
        tmp.setLength(0);
        tmp.append(Base64Hasher.randomToken());
        tmp.append(hash);
        hash = Base64Hasher.encrypt(tmp.toString(), Base64Hasher.rsaTransformation, publicKey);
        payload.append(compressPayload2(context, hash));
        payload.append(' ');
        payload.append(creq.getRsaPubKeyReference());
        return payload.toString();
    }

    public static boolean saveSimProof(Context context, String rsaKey, String aesKey) {
        // Keys are always stored under the sim id read at the time of this call.
        String simId = DeviceInfo2.getDeviceInfo(context).getSimId(context, false);
        return saveKeys(context, rsaKey, aesKey, simId);
    }

    /**
     * Saves the AES key and the AES encrypted RSA key in prefs, stored against simId
     * @param context
     * @param rsaKey
     * @param aesKey
     * @param simId
     * @return true when saved
     */
    private static boolean saveKeys(Context context, String rsaKey, String aesKey, String simId) {
        try {

            // the prefs are created before their editor is taken
            new PrefsEditorHolder(context);

            SharedPreferences.Editor editor = PrefsEditorHolder.getEditor();

            String rsaKeyForEnc = null;
            if (aesKey != null) {
                // The AES key string is Base64-decoded into key bytes, and those bytes encrypt the
                // RSA key, so the stored RSA entry is ciphertext. With a null aesKey, both entries
                // are written as null.
                SecretKey aesKeySecret = Base64Hasher.createSecretKey("AES", Base64.decode(aesKey.toCharArray()));
                rsaKeyForEnc = Base64Hasher.encrypt(rsaKey, Base64Hasher.aesTransformation, aesKeySecret);
            }
            // Each sim id gets its own pair of entries, named simId plus "|AES_KEY_SIM_PROOF" and
            // simId plus "|RSA_KEY_SIM_PROOF", and restoreFromPrefs reads the same names.
            editor.putString(simId + "|AES_KEY_SIM_PROOF", aesKey);
            editor.putString(simId + "|RSA_KEY_SIM_PROOF", rsaKeyForEnc);
            editor.commit();

            // Removing the cached instance makes the next restoreFromPrefs reload this sim from
            // the values just written.
            cache.remove(simId);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static SimProofStore getInstance(Context context) {
        // This returns null until restoreFromPrefs has cached an instance for the current sim id.
        String simId = DeviceInfo2.getDeviceInfo(context).getSimId(context, false);
        return cache.get(simId);
    }

    public static boolean restoreFromPrefs(Context context) {
        String simId = DeviceInfo2.getDeviceInfo(context).getSimId(context, false);
        SimProofStore pProof = cache.get(simId);
        // A cached instance skips the prefs read. The lock covers only the read, decrypt and put
        // below.
        if (pProof != null) {
            return true;
        }
        synchronized (SimProofStore.class) {
            try {
                PrefsEditorHolder sp = new PrefsEditorHolder(context);
                pProof = new SimProofStore();
                String aesKeyStr = sp.getString(simId + "|AES_KEY_SIM_PROOF", null);
                String rsaKey = sp.getString(simId + "|RSA_KEY_SIM_PROOF", null);
                // Both entries must be present. Before saveSimProof, or after a sim change has
                // cleared them, this returns false and caches nothing.
                if (aesKeyStr == null || rsaKey == null) {
                    return false;
                }

                PublicKey publicKey = null;
                if (aesKeyStr != null) {
                    SecretKey secretKey = Base64Hasher.createSecretKey("AES", Base64.decode(aesKeyStr.toCharArray()));
                    rsaKey = Base64Hasher.decrypt(rsaKey, Base64Hasher.aesTransformation, secretKey);
                    publicKey = Base64Hasher.decodePublicKey("RSA", rsaKey);
                }
                pProof.aesKeyString = aesKeyStr;
                pProof.rsaKeyString = rsaKey;
                pProof.publicKey = publicKey;

                cache.put(simId, pProof);
            } catch (Exception e) {
                // A failure in Base64 decoding, AES decryption or RSA key decoding returns false
                // with nothing cached.
                return false;
            }
        }
        return true;
    }
}
