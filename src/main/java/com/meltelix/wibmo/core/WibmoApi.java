/*
 * Wraps the app's backend REST calls in static methods: each network method builds a request from
 * UserSession values, DeviceInfo2 client, SIM and GPS data, and its own arguments, runs a blocking
 * Retrofit execute(), and turns the reply into a boolean, object or exception. A non-2xx reply
 * goes to throwResponseError, which maps 401 to WibmoAuthExpiredException, 400/403/404 to
 * WibmoException carrying the server text, and anything else to IOException. Many methods then
 * require a "000" result code in the body. Successful replies write back into UserSession (program
 * list and map, login state, balance, linked cards, history cache), so later calls rely on earlier
 * ones such as login having stored the user id and auth token. Blocking calls must run off the
 * main thread; syncContacts instead puts its work on an IO scheduler itself.
 */
package com.meltelix.wibmo.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.ChangePinRequest;
import com.meltelix.wibmo.backend.pojo.ChangePinResponse;
import com.meltelix.wibmo.backend.pojo.InvitationResponse;
import com.meltelix.wibmo.backend.pojo.LoginFromNewDeviceRequest;
import com.meltelix.wibmo.backend.pojo.LoginRequest;
import com.meltelix.wibmo.backend.pojo.LoginResponse;
import com.meltelix.wibmo.backend.pojo.MobileDeviceInfoRequest;
import com.meltelix.wibmo.backend.pojo.PCAccount;
import com.meltelix.wibmo.backend.pojo.RegistrationRequest;
import com.meltelix.wibmo.backend.pojo.RegistrationResponse;
import com.meltelix.wibmo.backend.pojo.SimAndDeviceData;
import com.meltelix.wibmo.backend.pojo.TransactionHistory;
import com.meltelix.wibmo.backend.pojo.TransactionHistoryResponse;
import com.meltelix.wibmo.backend.pojo.TransactionUpdateRequest;
import com.meltelix.wibmo.backend.pojo.ValidateInvitationResponse;
import com.meltelix.wibmo.backend.pojo.WibmoCard;
import com.meltelix.wibmo.backend.pojo.WibmoCardResponse;
import com.meltelix.wibmo.backend.pojo.WibmoPublicKey;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;
import com.meltelix.wibmo.backend.serv.CryptoService;
import com.meltelix.wibmo.backend.serv.ParamService;
import com.meltelix.wibmo.backend.serv.RegisterUserDeviceResourceService;
import com.meltelix.wibmo.backend.serv.UserAccountBalanceService;
import com.meltelix.wibmo.contacts.ContactsManager;
import com.meltelix.wibmo.core.android.Base64Hasher;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.pojo.ChangePwdReqBean;
import com.meltelix.wibmo.core.pojo.RegistrationReqBean;
import com.meltelix.wibmo.core.pojo.ReqInviteBean;
import com.meltelix.wibmo.core.pojo.TxnNotifyData;
import com.meltelix.wibmo.core.pojo.UserProfile;
import com.meltelix.wibmo.core.pojo.UserWibmoAccount;
import com.meltelix.wibmo.core.pojo.VerifyNewDeviceReq;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.core.pojo.WibmoRSAKeyInfo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.util.Base64;
import com.meltelix.wibmo.util.PhoneInfo;
import com.meltelix.wibmo.wallet.navdrawer.WalletCardLauncher;
import com.meltelix.wibmo.wallet.navdrawer.WalletHeaderState;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import retrofit2.Call;
import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

public final class WibmoApi {
    /**
     * Shared SHA-1 digest, created once when the class loads; it stays null if the platform has no
     * SHA-1. MessageDigest holds state between updates, so changePin2 locks on this object while
     * using it.
     */
    private static MessageDigest sha1Digest = null;

    static {
        try {
            sha1Digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ignore) {
        }
    }

    /**
     * Passes skipServer=false, so an in-memory list or the disk cache is used when present and the
     * server is asked only when both are empty.
     */
    public static boolean refreshProgramList(Context context) throws Exception {
        return syncProgramList(context, false, true);
    }

    /**
     * With skipServer=true the in-memory check and the disk cache are both bypassed and the list
     * always comes from the server; with false this behaves like refreshProgramList.
     */
    public static boolean refreshProgramListOrCache(Context context, boolean skipServer) throws Exception {
        return syncProgramList(context, skipServer, true);
    }

    /**
     * Returns true only when a fresh list came from the server. It returns false for an in-memory
     * hit, a disk-cache hit, countryCodeAvailable=false, or a null body. Example:
     * skipServer=false, empty session list, cache holding 5 programs gives 5 programs plus a
     * 5-entry id map, with no network call. Server and certificate failures are rethrown as
     * WibmoException with a user-facing message.
     */
    public static boolean syncProgramList(Context context, boolean skipServer, boolean countryCodeAvailable) throws Exception {
        // The session already holds a non-empty list, so nothing is loaded and the caller is told
        // no refresh happened.
        if ((!skipServer && UserSession.getProgramList() != null && !UserSession.getProgramList().isEmpty())) {
            return false;
        }

        if (!skipServer) { // try disk cache first
            ObjectInputStream ois = null;
            try {
                // The cache file holds a UTF timestamp followed by a serialized List, in the order
                // written at 188-189. Reads must keep that order. A missing file, a short file or
                // a wrong type throws here or below and lands in the catch at 140.
                ois = new ObjectInputStream(context.openFileInput("bank_list_cache"));

                UserSession.setBankListUpdateTime(ois.readUTF());
                // Unchecked cast. If the stored object is null, the size() call on the next line
                // throws, which also ends in the catch, so the server fetch runs.
                List<WibmoProgram> cachedPlist = (List<WibmoProgram>) ois.readObject();
                new StringBuilder("Got WibmoProgram list from disk cache ").append(cachedPlist.size());

                // an empty cache falls through to the server fetch
                if (cachedPlist != null && !cachedPlist.isEmpty()) {
                    UserSession.setProgramList(cachedPlist);

                    if (UserSession.getProgramList() != null) {
                        // Hashtable rejects null keys. Entries whose id is null therefore throw
                        // instead, and null entries are skipped.
                        Map<String, WibmoProgram> progMap = new Hashtable<String, WibmoProgram>();
                        for (int i = 0; i < UserSession.getProgramList().size(); i++) {
                            WibmoProgram pB = UserSession.getProgramList().get(i);

                            if (pB != null) {
                                if (pB.getProgramId() != null) {
                                    progMap.put(pB.getProgramId(), pB);
                                } else {
                                    // Caught at 140, which discards the whole cached list,
                                    // including the setProgramList already done at 120, and lets
                                    // the server copy replace it.
                                    throw new Exception("Program id was null");
                                }
                            }
                        }
                        UserSession.setProgramMap(progMap);
                    }
                    // A usable disk cache counts as "no refresh"; the network is not touched.
                    return false; // cache.. not need to refresh
                }

            } catch (Exception e) {
                // Undoes any list set at 120 before the map step failed, so the session never
                // keeps a list without its matching map.
                UserSession.setProgramList(null);
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // The request path needs the country code, so callers that have none stop here with
        // whatever the cache provided.
        if (!countryCodeAvailable) {
            return false;
        }

        ParamService pService = ServiceProvider.retrofit.create(ParamService.class);

        // The country code is lowercased for the path segment, e.g. "IN" becomes "in".
        Call<List<WibmoProgram>> srvCall = pService.getAvailablePrograms(UserSession.getCountryCode(context).toLowerCase());
        try {
            Response<List<WibmoProgram>> parsedResponse = srvCall.execute();
            new StringBuilder("isSuccessful: ").append(parsedResponse.isSuccessful());
            if (!parsedResponse.isSuccessful()) {
                // throwResponseError throws on every path, so control never continues past it; the
                // WibmoException it raises is rethrown at 212, and an IOException is turned into
                // the generic message at 213.
                throwResponseError(parsedResponse);
            } else {
                List<WibmoProgram> respBody = parsedResponse.body();
                if (respBody == null) {
                    return false;
                }
                new StringBuilder("size: ").append(respBody.size());
                UserSession.setProgramList(respBody);

                if (UserSession.getProgramList() != null) {
                    Map<String, WibmoProgram> progMap = new Hashtable<String, WibmoProgram>();
                    for (int i = 0; i < UserSession.getProgramList().size(); i++) {
                        WibmoProgram pB = UserSession.getProgramList().get(i);
                        // No null checks here, unlike the cache path. A null entry or null program
                        // id throws inside the try, and the catch at 213 turns that into the
                        // generic try-later message.
                        progMap.put(pB.getProgramId(), pB);
                    }
                    UserSession.setProgramMap(progMap);
                }

                ObjectOutputStream oos = null;
                try {
                    // MODE_PRIVATE replaces the previous file on each successful fetch, so the
                    // cache always mirrors the last server list.
                    oos = new ObjectOutputStream(context.openFileOutput("bank_list_cache", Context.MODE_PRIVATE));
                    if (UserSession.getProgramList() != null) {
                        new StringBuilder("Updating programList to disk cache ").append(UserSession.getProgramList().size());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
                        new StringBuilder("sdf date: ").append(sdf.format(new Date()));
                        oos.writeUTF(sdf.format(new Date()));
                        oos.writeObject(UserSession.getProgramList());
                    } else {
                        oos.writeObject(null);
                    }
                    oos.flush();
                } catch (IOException vex) {
                } catch (Throwable writeError) {
                    Bugsnag.notify(writeError);

                } finally {
                    if (oos != null) {
                        try {
                            oos.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return true;
            }

        } catch (SSLPeerUnverifiedException sslE) {
            throw new WibmoException(context.getString(R.string.error_bad_cert_path));
        } catch (WibmoException gex) {
            // WibmoException, including the one thrown by throwResponseError, is passed on
            // unchanged so the server's own text reaches the user.
            throw gex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }
        return false;
    }

    /**
     * Always throws and never returns. For 400/403/404 the error body is parsed as a JSON object:
     * its "message" is used if present, otherwise the first string in "errors". Example:
     * {"errors":["Bad PIN"]} gives WibmoException("Bad PIN"). A 401 gives
     * WibmoAuthExpiredException with "message", possibly null. Any other code gives IOException
     * with the HTTP reason phrase.
     */
    public static void throwResponseError(Response response) throws WibmoException, WibmoAuthExpiredException, IOException {
        Gson gson = ServiceApiClient.getGson();
        if (response.code() == 400 || response.code() == 403 || response.code() == 404) {
            JsonObject responseBody;
            try {
                // The error body is a stream and can be read only once. A null body, unreadable
                // text or JSON that is not an object all end as IOException.
                responseBody = (JsonObject) JsonParser.parseString(response.errorBody().string());
            } catch (Exception e) {
                throw new IOException("Unable to process errorBody! Bad response from server!");
            }
            // Gson returns null for a missing JSON element, so an absent "message" falls through
            // to the "errors" lookup.
            String errorMessage = gson.fromJson(responseBody.get("message"), String.class);

            if (errorMessage != null) {
                throw new WibmoException(errorMessage);
            } else {
                // If "errors" is also missing or empty, the index at 234 throws a runtime
                // exception instead of WibmoException.
                String[] errors = gson.fromJson(responseBody.get("errors"), String[].class);
                throw new WibmoException(errors[0]);
            }
        } else if (response.code() == 401) {
            JsonObject responseBody;
            try {
                responseBody = (JsonObject) JsonParser.parseString(response.errorBody().string());
            } catch (Exception e) {
                throw new IOException("Unable to process errorBody! Bad response from server!");
            }
            String errorMessage = gson.fromJson(responseBody.get("message"), String.class);

            throw new WibmoAuthExpiredException(errorMessage);
        } else {
            throw new IOException(response.message());
        }
    }

    /**
     * Logs in with username and salted password hash, proving device and SIM ownership where
     * possible. Result codes: "000" stores the session via onLoginSuccess and returns true; "101"
     * blocked, "055" account unavailable; "001" and "058" show the server text; "002" expired
     * salt; anything else gives the generic auth failure. Errors thrown before the call at 309,
     * such as a null salt, propagate unwrapped.
     */
    public static boolean loginWithPassword(Context context, String plainTextPassword, String bankID) throws Exception {
        String userName = UserSession.getUserName(context);
        String salt = UserSession.fetchSalt(context);
        // The salt is single-use. It is cleared from the session at once, while the local copy
        // still feeds the hash, the device proof and the SIM proof.
        UserSession.clearSalt();

        LoginRequest loginRequest = new LoginRequest();

        loginRequest.setUsername(userName);
        loginRequest.setPassword(ServerApi.hashPassword(salt, plainTextPassword));
        loginRequest.setSalt(salt);

        // Order matters: the device id is checked and the device proof loaded before signProof at
        // 272 needs the RSA key. SIM proof state is restored from preferences before getInstance
        // at 278.
        DeviceProof.verifyDeviceId(context);

        DeviceProof.loadDeviceProof(context);
        SimProofStore.restoreFromPrefs(context);

        loginRequest.setClientInfo(DeviceInfo2.getClientInfo(context));
        loginRequest.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(context));
        loginRequest.setGpsInfo(DeviceInfo2.getGpsInfo(context));

        // The device proof is the salt signed with the stored key. It is attached only when a
        // device id and a key both exist; otherwise the field stays unset.
        if (loginRequest.getSimAndDeviceData().getDeviceId() != null && DeviceProof.getRsaKey() != null) {
            loginRequest.getSimAndDeviceData().setDeviceIdProof(DeviceProof.signProof(context, salt));
        }
        // The trigger flag starts true and is cleared at 302 whenever the device reports a SIM id,
        // whether or not a SIM proof could be built. Only SIM-less requests keep it set.
        loginRequest.setTriggerDvcIfReq(true);
        if (loginRequest.getSimAndDeviceData().getSimId() != null) {

            // if sim is available prove its ownership
            if (SimProofStore.getInstance(context) != null && DeviceInfo2.isSimReady(context)) {
                SimAndDeviceData simAndDeviceData = loginRequest.getSimAndDeviceData();
                SimProofStore simProof = SimProofStore.getInstance(context);
                String simIdProof;
                if (!DeviceInfo2.isSimReady(context)) {
                    simIdProof = null;
                } else {
                    // A null salt cannot produce a proof. This is thrown before the try at 308, so
                    // it reaches the caller directly instead of the generic message.
                    if (salt == null) {
                        throw new WibmoAuthExpiredException("salt was null");
                    }
                    if (simProof.publicKey != null) {
                        SimProofStore.restoreFromPrefs(context);
                    }
                    // proof = key(prefix + hash(simId|salt))
                    StringBuilder proofBuilder = new StringBuilder();
                    proofBuilder.append(DeviceInfo2.getDeviceInfo(context).getSimId(context, false));
                    proofBuilder.append("|");
                    proofBuilder.append(salt);
                    String proofHash = Base64Hasher.hashBase64(proofBuilder.toString());
                    // Clearing the builder means the encrypted string holds only the
                    // digest-version prefix and the hash. Example: SIM id "8991" and salt "abc"
                    // hash the text "8991|abc"; that Base64 hash, prefixed, is RSA-encrypted with
                    // the stored public key.
                    proofBuilder.setLength(0);
                    simIdProof = Base64Hasher.encrypt(proofBuilder.append(Base64Hasher.getDigestVersion()).append(proofHash).toString(), Base64Hasher.rsaTransformation, simProof.publicKey);
                }
                simAndDeviceData.setSimIdProof(simIdProof);
            }
            loginRequest.setTriggerDvcIfReq(false);
        }

        loginRequest.setAppVersion(ServiceApiClient.getAppVersionCode(context));

        Call<LoginResponse> dataCall = ServiceProvider.authService().login(UserSession.getCountryCode(context).toLowerCase(), bankID, loginRequest);
        try {
            Response<LoginResponse> parsedResponse = dataCall.execute();

            new StringBuilder("isSuccessful: ").append(parsedResponse.isSuccessful());
            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                // The program id is stored as soon as the HTTP call succeeds, before the result
                // code is checked, so it is set even when the login is then rejected.
                UserSession.setProgramId(bankID);
                LoginResponse res = parsedResponse.body();
                // A null body makes getResCode throw, and the catch at 343 reports that as the
                // generic try-later message.
                if (!parsedResponse.isSuccessful() || !"000".equals(res.getResCode())) {
                    String resCode = res.getResCode();
                    String statusMsg = res.getResDesc();
                    if ("101".equals(resCode)) {
                        throw new WibmoException(context.getString(R.string.error_auth_account_blocked));
                    } else if ("055".equals(resCode)) {
                        throw new WibmoException(context.getString(R.string.error_auth_account_na));
                    } else if ("001".equals(resCode)) {
                        throw new WibmoException(statusMsg);
                    } else if ("058".equals(resCode)) {
                        throw new WibmoException(statusMsg);
                    } else if ("002".equals(resCode)) {
                        // The salt is cleared again so the next attempt fetches a new one.
                        UserSession.clearSalt();
                        throw new WibmoException(context.getString(R.string.error_auth_salt_expiry));
                    } else {
                        throw new WibmoException(context.getString(R.string.error_auth_failed));
                    }
                } else {
                    UserSession.onLoginSuccess(context, res);
                    return true;
                }
            }
        } catch (SSLPeerUnverifiedException sslE) {
            throw new WibmoException(context.getString(R.string.error_bad_cert_path));
        } catch (WibmoException wE) {
            throw wE;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }
        return false;

    }

    /**
     * Asks the server to send a device-verification code for the username and temporary login
     * token. It returns the reply's "sent" flag. There is no try block, so network errors
     * propagate raw, and a reply without "sent" fails when the null is unboxed.
     */
    public static boolean requestDeviceVerification(Context context, String pToken, String programId) throws Exception {
        HashMap<String, String> requestBody = new HashMap<String, String>(2);

        requestBody.put("username", UserSession.getUserName(context));
        requestBody.put("tempToken", pToken);

        Call<Map<String, Object>> srvCall =
                ServiceProvider.authService().reqDVC(UserSession.getCountryCode(context).toLowerCase(), programId, requestBody);
        Response<Map<String, Object>> parsedResponse = srvCall.execute();
        if (!parsedResponse.isSuccessful()) {
            throwResponseError(parsedResponse);
        } else {
            Map<String, Object> respBody = parsedResponse.body();
            Boolean sentStatus = (Boolean) respBody.get("sent");
            return sentStatus;
        }
        return false;
    }

    /**
     * Completes a login that needed device verification: the verification code and temp token from
     * vReq are sent with the trust flag and fresh device, SIM and GPS data. "000" stores the
     * session and returns true; "100" means a wrong code; "106" throws a retryable error. Other
     * codes go to UserSession.throwForResponseCode, and if that returns without throwing, the
     * method ends with false.
     */
    public static boolean loginFromNewDevice(Context context, String bankID, VerifyNewDeviceReq vReq) throws Exception {
        String userName = UserSession.getUserName(context);

        LoginFromNewDeviceRequest loginRequest = new LoginFromNewDeviceRequest();

        loginRequest.setUsername(userName);
        loginRequest.setDvc(vReq.getDeviceVerificationToken());
        loginRequest.setTempToken(vReq.getTempLoginToken());
        loginRequest.setUserId(UserSession.getUserId());
        loginRequest.setTrustThisDevice(vReq.isTrustDevice());

        loginRequest.setClientInfo(DeviceInfo2.getClientInfo(context));
        loginRequest.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(context));
        loginRequest.setGpsInfo(DeviceInfo2.getGpsInfo(context));

        Call<LoginResponse> dataCall = ServiceProvider.authService().completeLoginFromNewDevice(UserSession.getCountryCode(context).toLowerCase(), bankID, loginRequest);

        try {
            Response<LoginResponse> parsedResponse = dataCall.execute();

            new StringBuilder("isSuccessful: ").append(parsedResponse.isSuccessful());
            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                LoginResponse loginResponse = parsedResponse.body();
                if (!parsedResponse.isSuccessful() || !"000".equals(loginResponse.getResCode())) {
                    String resCode = loginResponse.getResCode();
                    String statusMsg = loginResponse.getResDesc();
                    if ("100".equals(resCode)) {
                        throw new WibmoException(context.getString(R.string.error_bad_dvc));
                    } else if ("106".equals(resCode)) {
                        WibmoException dvce = new WibmoException(context.getString(R.string.error_pvc_complete));
                        // Callers can read retryable to offer another attempt instead of
                        // abandoning the flow.
                        dvce.retryable = true;
                        throw dvce;
                    } else {
                        UserSession.throwForResponseCode(context, resCode, statusMsg);
                    }
                } else {
                    UserSession.onLoginSuccess(context, loginResponse);
                    return true;
                }
            }


        } catch (WibmoException wE) {
            // Anything else, including a certificate failure, becomes the generic message; there
            // is no separate certificate branch here.
            throw wE;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }
        return false;

    }

    /**
     * Tells the server to end the session for this user and device, with device id type "3". The
     * program id comes from BankLogoHelper, not the session. Success rests only on the HTTP
     * status; the reply body is not read, and a non-2xx reply throws from throwResponseError.
     */
    public static boolean logoutUser(Context context) throws Exception {
        HashMap<String, String> requestBody = new HashMap<String, String>(3);
        requestBody.put("username", UserSession.getUserName(context));
        requestBody.put("deviceId", DeviceInfo2.getDeviceInfo(context).deviceId);
        requestBody.put("deviceIdType", "3");

        String bankID = BankLogoHelper.resolveProgramId(context);
        Call<Map<String, Object>> srvCall =
                ServiceProvider.authService().logout(UserSession.getCountryCode(context).toLowerCase(), bankID, UserSession.getUserId(), UserSession.getAuthToken(), requestBody);
        Response<Map<String, Object>> parsedResponse = srvCall.execute();

        if (!parsedResponse.isSuccessful()) {
            throwResponseError(parsedResponse);
            return false;
        }
        return true;

    }

    /**
     * Returns true as soon as the preload is started, not when the image arrives, and false when
     * the account number or picture key is missing. The callback runs later: it stores the URL as
     * the user picture Uri and refreshes either the wallet card view or the drawer header.
     */
    public static boolean fetchProfilePhoto(final Activity activity) throws Exception {
        new StringBuilder("getPhoto for userID: ").append(UserSession.getUserId());

        // Read now and captured by the callback, which uses it to choose the view to refresh:
        // values 3 and 4 use WalletCardLauncher, any other value uses WalletHeaderState.
        final int uiNavigation = activity.getResources().getInteger(R.integer.ui_var_navigation);

        if (UserSession.getPcAccountNumber2() != null && UserProfile.getUserPicKey() != null) {
            final String picUrl = buildPhotoUrl(activity, UserSession.getPcAccountNumber2(), UserProfile.getUserPicKey());

            Runnable afterPicFetch = new Runnable() {
                @Override
                public void run() {
                    new StringBuilder("picPath: ").append(Uri.parse(picUrl));
                    UserSession.setUserPicUri(activity, Uri.parse(picUrl));

                    if (uiNavigation == 3 || uiNavigation == 4) {
                        WalletCardLauncher.refreshProfileImage(activity);

                    } else {
                        WalletHeaderState.loadProfileImage(activity);
                    }
                }
            };

            MyApplication.imageLoader.preload(activity, picUrl, afterPicFetch);
            return true;
        }
        return false;
    }

    /**
     * Builds base URL + program id + "/" + account + "/" + picture key + ".jpg", each part
     * URL-encoded. The program segment is added only when the session's program id resolves to a
     * known program. Example: program "p 1", account "123", key "k" gives base + "p+1/123/k.jpg".
     * Any exception, such as a null account or key, makes it return null.
     */
    public static String buildPhotoUrl(Context context, String vun, String userPic) {
        String picUrl = null;
        try {
            String url = CoreHelper.getPhotoUrl(context);

            StringBuilder picPathBuilder = new StringBuilder(url);
            String bankId = UserSession.getProgramIdValue();
            if (bankId != null) {
                WibmoProgram bank = UserSession.getProgramById(bankId);
                if (bank != null) {
                    picPathBuilder.append(URLEncoder.encode(bank.getProgramId(), "UTF-8")).append("/");
                }
            }
            picPathBuilder.append(URLEncoder.encode(vun, "UTF-8")).append("/").append(URLEncoder.encode(userPic, "UTF-8")).append(".jpg");

            picUrl = picPathBuilder.toString();
        } catch (Exception e) {
        }
        return picUrl;
    }

    /**
     * Uploads a new picture, already Base64-encoded by the caller, under the key "base64UserPic".
     * It returns false without a network call when there is no account number or no data, and
     * false for a null body. The reply must carry "000"; otherwise its description is thrown.
     */
    public static boolean updateProfilePhoto(Activity context, String encData) throws Exception {
        if (UserSession.getPcAccountNumber2() == null) {
            return false;
        }

        if (encData == null) {
            return false;
        }

        HashMap<String, String> requestBody = new HashMap<String, String>(1);
        requestBody.put("base64UserPic", encData);

        Call<WibmoResponse> call =
                ServiceProvider.userPhotoService().updateUserPic(UserSession.getUserId(), UserSession.getAuthToken(), UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getPcAccountNumber2(), requestBody);
        try {
            Response<WibmoResponse> parsedResponse = call.execute();

            new StringBuilder("isSuccessful: ").append(parsedResponse.isSuccessful());
            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                WibmoResponse wibResp = parsedResponse.body();
                if (wibResp == null) {
                    return false;
                }
                new StringBuilder("status: ").append(wibResp.getResCode()).append("///").append(wibResp.getResDesc());
                if (!parsedResponse.isSuccessful() || !"000".equals(wibResp.getResCode())) {
                    throw new WibmoException(wibResp.getResDesc());
                }
                return true;
            }
        } catch (WibmoException gex) {
            throw gex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }
        return false;
    }

    /**
     * Same checks and reply handling as updateProfilePhoto, but the request has no body; the
     * account number and session ids in the path identify the picture to remove.
     */
    public static boolean deleteProfilePhoto(Activity context) throws Exception {
        if (UserSession.getPcAccountNumber2() == null) {
            return false;
        }

        Call<WibmoResponse> call =
                ServiceProvider.userPhotoService().deleteUserPic(UserSession.getUserId(), UserSession.getAuthToken(), UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getPcAccountNumber2());
        try {
            Response<WibmoResponse> parsedResponse = call.execute();

            new StringBuilder("isSuccessful: ").append(parsedResponse.isSuccessful());
            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                WibmoResponse wibResp = parsedResponse.body();
                if (wibResp == null) {
                    return false;
                }
                new StringBuilder("status: ").append(wibResp.getResCode()).append("///").append(wibResp.getResDesc());
                if (!parsedResponse.isSuccessful() || !"000".equals(wibResp.getResCode())) {
                    throw new WibmoException(wibResp.getResDesc());
                }
                return true;
            }
        } catch (WibmoException gex) {
            throw gex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }
        return false;
    }

    /**
     * Returns false without a call unless the user is logged in with a token and the current
     * program has an account number. It copies the balance reply into the session: account object,
     * last-activity time, numeric and alphabetic currency codes, and formatted available and cash
     * balances. There is no try block, so network errors propagate raw.
     */
    public static boolean fetchAccountBalance(Context context) throws Exception {
        new StringBuilder("getAccount for userID: ").append(UserSession.getUserId());

        if (!UserSession.isLoggedIn() || UserSession.getAuthToken() == null) {
            return false;
        }

        String currentBankId = UserSession.getProgramIdValue();
        UserWibmoAccount uAcnt = UserSession.getBankAccount(currentBankId);
        if (uAcnt == null || uAcnt.getPcAccountNumber() == null) {
            return false;
        }

        UserAccountBalanceService pService = ServiceProvider.retrofit.create(UserAccountBalanceService.class);

        Call<PCAccount> srvCall =
                pService.fetchBalance(UserSession.getCountryCode(context).toLowerCase(), currentBankId, uAcnt.getPcAccountNumber(), UserSession.getUserId(), UserSession.getAuthToken());
        Response<PCAccount> parsedResponse = srvCall.execute();

        new StringBuilder("isSuccessful: ").append(parsedResponse.isSuccessful());
        if (!parsedResponse.isSuccessful()) {
            throwResponseError(parsedResponse);
        } else {
            PCAccount aBalance = parsedResponse.body();
            if (aBalance == null) {
                return false;
            }
            UserSession.setPcAccount(aBalance);
            new StringBuilder("AvailableBalance: ").append(aBalance.getAvailableBalanceFormatted());
            UserSession.setHistoryActivityTime(UiUtils.formatDate(aBalance.getLastActivityTime()));

            UserSession.setNumericCurrencyCode(aBalance.getCurrencyCode());
            UserSession.setAvailableBalance(aBalance.getAvailableBalanceFormatted());
            UserSession.setCashBalance(aBalance.getCashBalanceFormatted());
            UserSession.setCurrencyAlfCode(aBalance.getCurrencyAlfCode());

            // A currency code equal to the currency_rs_code resource sets the matching display
            // text, and a null code falls back to the alphabetic code. Any other non-null code
            // leaves the previous currency text unchanged.
            if (aBalance.getCurrencyCode() != null) {
                String rsCode = context.getString(R.string.currency_rs_code);
                if (aBalance.getCurrencyCode().equals(rsCode)) {
                    UserSession.setCurrencyText(context.getString(R.string.currency_rs_text));
                }
            } else {
                UserSession.setCurrencyText(UserSession.getCurrencyAlfCode());
            }

            UserSession.isHistoryCacheStale(context);
            return true;
        }
        return false;
    }

    /**
     * Fetches one month of history. It adds forceRefresh to the caller's map, so the map keeps
     * that key for later months. It returns a fixed-size list view of the server array, or null
     * when the array is null. A null body throws a NullPointerException that propagates.
     */
    private static List<TransactionHistory> fetchHistoryMonth(Map<String, String> params, Context context) throws Exception {
        try {
            params.put("forceRefresh", "true");
            Call<TransactionHistoryResponse> srvCall =
                    ServiceProvider.transactionHistoryService().fetchHistory(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getPcAccountNumber2(), params, UserSession.getUserId(), UserSession.getAuthToken());
            Response<TransactionHistoryResponse> parsedResponse = srvCall.execute();

            new StringBuilder("isSuccessful: ").append(parsedResponse.isSuccessful());
            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                TransactionHistoryResponse tHistResp = parsedResponse.body();
                TransactionHistory[] tHist = tHistResp.getTransactionHistory();

                if (tHist != null) {
                    List<TransactionHistory> txnList = Arrays.asList(tHist);
                    return txnList;
                }
            }
        } catch (WibmoAuthExpiredException authEx) {
            throw authEx;
        } catch (Exception ex) {
            throw ex;
        }
        return null;
    }

    /**
     * Collects history month by month, going backwards from the current month, and stops after
     * three months or once 100 entries are reached. The limit is checked only before each month,
     * so the total can go above 100. The entries are converted to WibmoTxn and written to the
     * history cache. Returns false only when there is no account number.
     */
    public static boolean loadTransactionHistory(Context context) throws Exception {
        if (UserSession.getPcAccountNumber2() == null) {
            return false;
        }

        Date lDate = new Date();
        Calendar lDateCal = new GregorianCalendar();
        lDateCal.setTime(lDate);

        Date nDate = shiftMonths(lDate, 3);
        Map<String, String> params = new HashMap<String, String>(2);

        Date tmpStart = lDate;

        List<TransactionHistory> tHistList = new ArrayList<>();
        // Example: run in month 6, it fetches months 6, 5 and 4. The next shift lands on nDate
        // itself, which is not before itself, so the loop ends.
        while (nDate.before(tmpStart) && tHistList.size() < 100) {
            lDateCal.setTime(tmpStart);

            // Calendar.MONTH counts from 0, so 1 is added to send 1-12. Year and month come from
            // the same calendar, so going back from January sends the previous year's December.
            params.put("month", String.valueOf(lDateCal.get(Calendar.MONTH) + 1));
            params.put("year", String.valueOf(lDateCal.get(Calendar.YEAR)));
            List<TransactionHistory> monthHistory = fetchHistoryMonth(params, context);
            if (monthHistory != null) {
                tHistList.addAll(monthHistory);
            }
            new StringBuilder("current size: ").append(tHistList.size());
            tmpStart = shiftMonths(tmpStart, 1);
        }

        // A pending reminder is treated as handled once the history has been loaded.
        if (UserSession.isReminderPending())
            UserSession.setReminderPending(false);

        int tHistSize = tHistList.size();
        final List<WibmoTxn> tHistListN = new ArrayList<>(tHistSize);

        for (int iter = 0; iter < tHistSize; iter++) {
            WibmoTxn wt = new WibmoTxn();
            TransactionHistory txn = tHistList.get(iter);

            // History columns are copied into WibmoTxn fields by position, not by field name: the
            // formatted date goes to merchantId, narration to orderId, reference number to email,
            // and so on. Anything reading these cached objects has to follow the same mapping.
            wt.merchantId = UiUtils.formatDate(txn.getDate());
            wt.orderId = txn.getNarration();
            wt.email = txn.getReferenceNumber();
            wt.transactionId = txn.getTransactionId();
            wt.phone = txn.getTransactionDesc();
            // The server can send the literal text "null"; it is shown as "N/A".
            if (wt.phone != null && wt.phone.equals("null"))
                wt.phone = "N/A";
            wt.customerName = txn.getTransactionTags();
            wt.bankCode = txn.getTransactionCategory();
            wt.remarks = txn.getTransactionFlow();
            wt.reversal = String.valueOf(txn.getReversal());
            wt.cardType = txn.getSfImplId();
            wt.reference = txn.getDfImplId();
            wt.receipt = String.valueOf(txn.getTransactionStatus());
            wt.cardNumber = txn.getEventId();

            wt.authCode = txn.getSenderAccessString();
            wt.gateway = txn.getRecipientAccessString();
            wt.walletId = txn.getSenderName();
            wt.callbackUrl = txn.getRecipientName();

            // Entries without a category default to "W".
            if (wt.bankCode == null) {
                wt.bankCode = "W";
            }

            // no flow from the server: derive it from the amounts
            if (wt.remarks == null) {
                // A withdrawal above zero with no deposit gives "O", a deposit with no withdrawal
                // gives "I", and any other mix, including both zero, gives "R". Example:
                // withdrawal "1,250.00" and deposit "0.00" parse to 1250 and 0, giving "O".
                // Unparseable text counts as 0, but a null amount string throws a
                // NullPointerException that is not caught here.
                double creditValue = 0;
                double debitValue = 0;
                try {
                    creditValue = Double.parseDouble(txn.getWithdrawalAmountFormatted().replaceAll(",", ""));
                } catch (NumberFormatException nfe) {
                }
                try {
                    debitValue = Double.parseDouble(txn.getDepositAmountFormatted().replaceAll(",", ""));
                } catch (NumberFormatException nfe) {
                }

                if (creditValue > 0 && debitValue == 0.0) {
                    wt.remarks = "O";
                } else if (debitValue > 0 && creditValue == 0.0) {
                    wt.remarks = "I";
                } else {
                    wt.remarks = "R";
                }
                new StringBuilder("TxnFlow: ").append(wt.remarks);
            }
            // These two fixed reference and event pairs are always treated as outgoing, whatever
            // flow the server sent or the amounts gave. The override runs before the reversal flip
            // below, so a reversed one ends as "I".
            if ("10010".equals(wt.reference) && "303003".equals(wt.cardNumber)) {
                wt.remarks = "O";
            }

            if ("10002".equals(wt.reference) && "303003".equals(wt.cardNumber)) {
                wt.remarks = "O";
            }

            // A reversal swaps incoming and outgoing; "R" stays as it is. reversal holds
            // String.valueOf of the server value, so only a true value matches.
            if ("true".equals(wt.reversal)) {
                if ("I".equals(wt.remarks)) {
                    wt.remarks = "O";
                } else if ("O".equals(wt.remarks)) {
                    wt.remarks = "I";
                }
            }

            // The final flow picks the status letter and which amount is shown: the deposit for
            // "I", the withdrawal for "O" and "R". A server flow other than these three leaves
            // both fields unset.
            if ("I".equals(wt.remarks)) {
                wt.statusCode = 'd';
                wt.currency = txn.getDepositAmountFormatted();
            } else if ("O".equals(wt.remarks)) {
                wt.statusCode = 'w';
                wt.currency = txn.getWithdrawalAmountFormatted();
            } else if ("R".equals(wt.remarks)) {
                wt.statusCode = 'r';
                wt.currency = txn.getWithdrawalAmountFormatted();
            }
            wt.status = txn.getAvailableBalanceFormatted();
            wt.description = txn.getCashLimitAmountFormatted();

            // The GPS time, latitude and longitude are copied only when the server sent a GPS
            // date.
            if (txn.getGpsDate() != null) {
                wt.date = new Date(txn.getGpsDate().getTime());
                wt.fee = txn.getGpsLat();
                wt.amount = txn.getGpsLon();
            }

            // The counterparty is the sender when a real sender account exists, otherwise the
            // recipient. The text "null" in any letter case counts as absent.
            if (txn.getSenderAccountNumber() != null && !txn.getSenderAccountNumber().equalsIgnoreCase("null")) {
                wt.provider = txn.getSenderAccountNumber();
                wt.note = txn.getSenderPicKey();
            } else if (txn.getRecipientAccountNumber() != null && !txn.getRecipientAccountNumber().equalsIgnoreCase("null")) {
                wt.provider = txn.getRecipientAccountNumber();
                wt.note = txn.getRecipientPicKey();
            }

            tHistListN.add(wt);
        }
        // the cache is written for a session that holds the wallet card: fetch it when no screen has yet
        if (UserSession.getLinkedCards() == null) {
            // Exceptions from fetchLinkedCards propagate out of this method and skip the cache
            // write. A "055" reply returns false and leaves the list null, which leads to the
            // delayed path below.
            fetchLinkedCards(context, true);
        }
        if (UserSession.getLinkedCards() != null) {
            UserSession.writeHistoryCache(context, tHistListN);
        } else {
            // retry once after 30 seconds
            new Thread() {
                // The thread does not fetch again. It only checks whether something else has
                // filled the linked cards in the meantime; if not, this history list is dropped.
                // The outer method has already returned true by then, and an interrupt just ends
                // the wait early.
                @Override
                public void run() {
                    try {
                        Thread.sleep(30 * 1000);

                    } catch (InterruptedException ie) {
                    }
                    if (UserSession.getLinkedCards() != null) {
                        UserSession.writeHistoryCache(context, tHistListN);
                    }
                }
            }.start();
        }

        return true;
    }

    /**
     * Moves the date back by inc months, keeping the time of day. Calendar clamps the day: the
     * 31st of a month whose previous month has 30 days becomes the 30th.
     */
    private static Date shiftMonths(Date end, int inc) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(end);
        calendar.add(Calendar.MONTH, -1 * inc);

        Date before = calendar.getTime();
        return before;
    }

    /**
     * Step one of the forgot-PIN flow. bank must be non-null. Any failure during execute is
     * reported to the error service and rethrown as IOException. A reply with "sent" false throws
     * IllegalArgumentException instead of returning false, and a missing "sent" fails on unboxing.
     */
    public static boolean requestForgotPinOtp(Context context, ChangePinRequest cpr, WibmoProgram bank) throws Exception {

        if (context == null) {
            return false;
        }

        Call<Map<String, Object>> srvCall =
                ServiceProvider.authService().reqForgotPinOTP(UserSession.getCountryCode(context).toLowerCase(), bank.getProgramId(), cpr);

        Response<Map<String, Object>> parsedResponse = null;
        try {
            parsedResponse = srvCall.execute();
        } catch (Throwable t) {
            Bugsnag.notify(new IOException("Bad Res! " + parsedResponse + "; error: " + t));
            throw new IOException("Bad response from server requestOTP!" + t);
        }

        if (!parsedResponse.isSuccessful()) {
            throwResponseError(parsedResponse);
        } else {
            Map<String, Object> respBody = parsedResponse.body();
            boolean sentStatus = (Boolean) respBody.get("sent");
            if (sentStatus) {
                return true;
            } else {
                throw new IllegalArgumentException("Sent status is false:");
            }
        }
        return false;
    }

    /**
     * Step two. Success means a description equal to "SUCCESS", compared with case. It then stores
     * the secret question and the validation token in cpr, and verifyForgotPinOtp and
     * resetForgotPin2 read that token. Any other description is thrown as
     * IllegalArgumentException.
     */
    public static boolean validateForgotPinOtp(Context context, String bankID, ChangePinRequest cpr) throws Exception {

        Call<ChangePinResponse> srvCall =
                ServiceProvider.authService().forgotPinOTPValidate(UserSession.getCountryCode(context).toLowerCase(), bankID, cpr);

        Response<ChangePinResponse> parsedResponse = srvCall.execute();
        if (!parsedResponse.isSuccessful()) {
            throwResponseError(parsedResponse);
        } else {
            ChangePinResponse respBody = parsedResponse.body();
            String statusMsg = respBody.getResDesc();
            if (statusMsg.equals("SUCCESS")) {
                String vToken = respBody.getValidationToken();
                String sqText = respBody.getSecretQuestion();
                cpr.setSecretQuestion(sqText);
                cpr.setValidationToken(vToken);
                return true;
            } else {
                throw new IllegalArgumentException(statusMsg);
            }
        }
        return false;
    }

    /**
     * Step three. It sends the token stored by validateForgotPinOtp and, on "000", replaces it in
     * cpr with the reply's token, which resetForgotPin2 then uses. Other codes throw the server
     * description.
     */
    public static boolean verifyForgotPinOtp(Context context, String bankID, ChangePinRequest cpr) throws Exception {
        Call<ChangePinResponse> srvCall =
                ServiceProvider.authService().forgotPinVerification(UserSession.getCountryCode(context).toLowerCase(), bankID, cpr.getValidationToken(), cpr);

        Response<ChangePinResponse> parsedResponse = srvCall.execute();
        if (!parsedResponse.isSuccessful()) {
            throwResponseError(parsedResponse);
        } else {
            ChangePinResponse respBody = parsedResponse.body();
            String resCode = respBody.getResCode();
            if ("000".equals(resCode)) {
                cpr.setValidationToken(respBody.getValidationToken());
                return true;
            } else {
                throw new IllegalArgumentException(respBody.getResDesc());
            }
        }
        return false;
    }

    /**
     * Final step. The new password is RSA-encrypted with the key from fetchPublicKey, and the key
     * reference is sent so the server can tell which key was used. The call carries the validation
     * token left in cpr by verifyForgotPinOtp; "000" returns true, anything else throws the server
     * description.
     */
    public static boolean resetForgotPin2(Context context, String bankID, ChangePinRequest cpr, WibmoRSAKeyInfo encArgs) throws Exception {
        PublicKey pub = Base64Hasher.decodePublicKey("RSA", encArgs.getRsaPubKey());
        byte[] passBytes = Base64Hasher.encryptWithKey(cpr.getNewPassword(), Base64Hasher.rsaTransformation, pub);

        cpr.setNewPassword(passBytes);
        cpr.setRsaPubKeyReference(encArgs.getRsaPubKeyReference());
        new StringBuilder("rsaPubKeyReference: ").append(encArgs.getRsaPubKeyReference());

        Call<ChangePinResponse> srvCall =
                ServiceProvider.authService().resetForgotPin(UserSession.getCountryCode(context).toLowerCase(), bankID, cpr.getValidationToken(), cpr);

        Response<ChangePinResponse> parsedResponse = srvCall.execute();
        if (!parsedResponse.isSuccessful()) {
            throwResponseError(parsedResponse);
        } else {
            ChangePinResponse respBody = parsedResponse.body();
            String status = respBody.getResCode();
            if ("000".equals(status)) {
                return true;
            } else {
                throw new IllegalArgumentException(respBody.getResDesc());
            }
        }
        return false;
    }


    /**
     * The current password is sent as the Base64 of its plain SHA-1 digest over UTF-8 bytes, with
     * no salt, unlike the login hash. The new password is RSA-encrypted with the fetched key.
     * Device, SIM and GPS data go with it. A null body returns false, and a non-"000" code throws
     * the server description.
     */
    public static boolean changePin2(Context context, ChangePwdReqBean creds, WibmoRSAKeyInfo encArgs) throws Exception {
        ChangePinRequest cpr = new ChangePinRequest();

        cpr.setUsername(UserSession.getUserName(context));

        byte[] aSalt;
        // The lock keeps two threads from mixing input in the shared digest. digest() also resets
        // it for the next caller.
        synchronized (sha1Digest) {
            aSalt = Base64.encode(sha1Digest.digest(creds.getPassword().getBytes("utf-8")));
        }

        String saltString = new String(aSalt);
        cpr.setCurrentPassword(saltString);

        PublicKey pub = Base64Hasher.decodePublicKey("RSA", encArgs.getRsaPubKey());
        byte[] passBytes = Base64Hasher.encryptWithKey(creds.getNewPassword(), Base64Hasher.rsaTransformation, pub);

        cpr.setNewPassword(passBytes);
        cpr.setRsaPubKeyReference(encArgs.getRsaPubKeyReference());

        cpr.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(context));
        cpr.setClientInfo(DeviceInfo2.getClientInfo(context));
        cpr.setGpsInfo(DeviceInfo2.getGpsInfo(context));

        Call<ChangePinResponse> srvCall =
                ServiceProvider.userProfileService().changePin(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getUserId(), UserSession.getAuthToken(), cpr);
        try {
            Response<ChangePinResponse> parsedResponse = srvCall.execute();

            new StringBuilder("isSuccessful: ").append(parsedResponse.isSuccessful());
            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                ChangePinResponse changePinResp = parsedResponse.body();
                if (changePinResp == null) {
                    return false;
                }
                if (!parsedResponse.isSuccessful() || !"000".equals(changePinResp.getResCode())) {
                    throw new WibmoException(changePinResp.getResDesc());
                }
                return true;
            }
        } catch (WibmoAuthExpiredException authEx) {
            // Expired-auth errors are rethrown as they are, ahead of the generic catch, so callers
            // can send the user back to login.
            throw authEx;
        } catch (WibmoException gex) {
            throw gex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }
        return false;
    }

    /**
     * Checks whether an account value is registered, sending access-data type 0. It returns the
     * server's map as received, or null for a null bank or empty body. Failures become
     * WibmoException.
     */
    public static Map<String, Boolean> checkRegistrationStatus(Context context, WibmoProgram bank, String userAccountVun) throws Exception {
        if (bank == null) {
            return null;
        }

        Map<String, Object> reqBody = new HashMap<String, Object>(2);
        reqBody.put("userAccessData", userAccountVun);
        reqBody.put("userAccessDataType", 0);

        Call<Map<String, Boolean>> srvCall =
                ServiceProvider.userRegService().checkRegStatus(UserSession.getCountryCode(context).toLowerCase(), bank.getProgramId(), reqBody, true);
        try {
            Response<Map<String, Boolean>> parsedResponse = srvCall.execute();

            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                Map<String, Boolean> regCheckResponse = parsedResponse.body();
                if (regCheckResponse == null) {
                    return null;
                }
                return regCheckResponse;
            }

        } catch (WibmoException gex) {
            throw gex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }
        return null;
    }

    /**
     * Returns the reply's "status" flag, or false for a null bank, an empty body or a reply
     * without "status".
     */
    public static boolean validateReferralCode2(Context context, WibmoProgram bank, String refCode) throws Exception {
        if (bank == null) {
            return false;
        }

        Map<String, String> reqBody = new HashMap<String, String>(1);
        reqBody.put("referralCode", refCode);

        Call<Map<String, Boolean>> srvCall =
                ServiceProvider.userRegService().validateReferralCode(UserSession.getCountryCode(context).toLowerCase(), bank.getProgramId(), reqBody);
        try {
            Response<Map<String, Boolean>> parsedResponse = srvCall.execute();

            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                Map<String, Boolean> checkResponse = parsedResponse.body();
                if (checkResponse == null) {
                    return false;
                }
                Boolean status = checkResponse.get("status");
                return (status != null) ? status : false;
            }

        } catch (WibmoException gex) {
            throw gex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }
        return false;
    }

    /**
     * Asks for a mobile verification code and returns the reply's "sent" flag. A missing flag
     * fails on unboxing and is reported as the generic message.
     */
    public static boolean requestMobileOtp(Context context, String mvn, WibmoProgram aBank) throws Exception {
        if (aBank == null) {
            return false;
        }

        Map<String, String> reqBody = new HashMap<String, String>(1);
        reqBody.put("mobile", mvn);

        Call<Map<String, Boolean>> srvCall =
                ServiceProvider.userRegService().reqMVC(UserSession.getCountryCode(context).toLowerCase(), aBank.getProgramId(), reqBody);
        try {
            Response<Map<String, Boolean>> parsedResponse = srvCall.execute();
            new StringBuilder("Response: ").append(parsedResponse.isSuccessful());
            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                Map<String, Boolean> statusResponse = parsedResponse.body();
                if (statusResponse == null) {
                    return false;
                }
                boolean status = statusResponse.get("sent");
                return status;
            }
        } catch (WibmoException gex) {
            throw gex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }
        return false;
    }

    /**
     * Builds a registration from the form bean. The PIN is RSA-encrypted with the fetched key and
     * sent with its key reference. Middle name, last name, photo and date of birth are set only
     * when present. Device, SIM and GPS data are added, and the program comes from the bean, which
     * must hold one. "000" returns true; any other code throws the server description.
     */
    public static boolean registerUser(Context context, RegistrationReqBean reqBean, WibmoRSAKeyInfo encArgs) throws Exception {
        RegistrationRequest regRequest = new RegistrationRequest();

        regRequest.setReferralCode(reqBean.getReferralCode());
        regRequest.setFirstName(reqBean.getFirstName());
        if (reqBean.getMiddleName() != null) {
            regRequest.setMiddleName(reqBean.getMiddleName());
        }
        if (reqBean.getLastName() != null) {
            regRequest.setLastName(reqBean.getLastName());
        }

        PublicKey pub = Base64Hasher.decodePublicKey("RSA", encArgs.getRsaPubKey());
        byte[] encAuthData = Base64Hasher.encryptWithKey(reqBean.getPassword(), Base64Hasher.rsaTransformation, pub);

        regRequest.setPin(encAuthData);
        regRequest.setKeyIdToEnc(encArgs.getRsaPubKeyReference());

        regRequest.setSecretQuestion(reqBean.getSecretQuestion());
        regRequest.setAnswerToSecretQuestion(reqBean.getSecretAnswer());
        regRequest.setMobileOtp(reqBean.getMbOtp());
        if (reqBean.isTrustDevice()) {
            regRequest.setDeviceTrusted(true);
        } else {
            regRequest.setDeviceTrusted(false);
        }
        if (reqBean.getUserPhoto() != null) {
            regRequest.setUserProfilePic(reqBean.getUserPhoto());
        }
        if (reqBean.getDobYYYYMMDD() != null) {
            regRequest.setDateOfBirthYYYYMMDD(reqBean.getDobYYYYMMDD());
        }

        regRequest.setMobile(reqBean.getMobile());
        regRequest.setEmail(reqBean.getEmailID());

        regRequest.setClientInfo(DeviceInfo2.getClientInfo(context));
        regRequest.setGpsInfo(DeviceInfo2.getGpsInfo(context));
        regRequest.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(context));

        Call<RegistrationResponse> srvCall =
                ServiceProvider.userRegService().register(UserSession.getCountryCode(context).toLowerCase(), reqBean.getWibmoProgram().getProgramId(), regRequest);
        try {
            Response<RegistrationResponse> parsedResponse = srvCall.execute();

            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                RegistrationResponse resp = parsedResponse.body();
                if (resp == null) {
                    return false;
                }
                if (!parsedResponse.isSuccessful() || !"000".equals(resp.getResCode())) {
                    throw new WibmoException(resp.getResDesc());
                }
                return true;
            }

        } catch (WibmoException gex) {
            throw gex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }

        return false;
    }

    /**
     * Fetches the server RSA key used by resetForgotPin2, changePin2 and registerUser. The result
     * code is compared case-insensitively, a null body gives null, and a non-"000" code throws its
     * description.
     */
    public static WibmoRSAKeyInfo fetchPublicKey(Context context, String bankID) throws Exception {
        CryptoService cryptoService = ServiceProvider.retrofit.create(CryptoService.class);

        Call<WibmoPublicKey> srvCall =
                cryptoService.getPublicKey(UserSession.getCountryCode(context).toLowerCase(), bankID);
        try {
            Response<WibmoPublicKey> parsedResponse = srvCall.execute();

            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                WibmoPublicKey wPubKey = parsedResponse.body();
                if (wPubKey == null) {
                    return null;
                }
                if (!"000".equalsIgnoreCase(wPubKey.getResCode())) {
                    throw new WibmoException(wPubKey.getResDesc());
                }
                return WibmoRSAKeyInfo.parse(wPubKey);
            }

        } catch (WibmoException gex) {
            throw gex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }
        return null;
    }

    /**
     * Sends the current GPS position for a transaction, identified by its id, type and location
     * posting key. Any non-null reply body counts as success; its result code is not checked.
     */
    public static boolean updateTxnLocation(Context context, TxnNotifyData args) throws Exception {
        TransactionUpdateRequest tuReq = new TransactionUpdateRequest();
        tuReq.setGpsInfo(DeviceInfo2.getGpsInfo(context));
        tuReq.setLocationPostingKey(args.getLocationPostingKey());
        tuReq.setTxnId(args.getTxnId());
        tuReq.setTxnType(args.getTxnType());

        Call<WibmoResponse> srvCall =
                ServiceProvider.transactionHistoryService().updateLocation(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), tuReq);
        try {
            Response<WibmoResponse> parsedResponse = srvCall.execute();

            new StringBuilder("isSuccessful: ").append(parsedResponse.isSuccessful());
            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                WibmoResponse respBody = parsedResponse.body();
                if (respBody != null) {
                    return true;
                }
            }

        } catch (WibmoException gex) {
            throw gex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }
        return false;
    }

    /**
     * Like updateTxnLocation, but it also sends the transaction posting key and the transfer
     * description. Success likewise means only a non-null body.
     */
    public static boolean updateTxnDetails(Context context, TxnNotifyData args) throws Exception {
        TransactionUpdateRequest tuReq = new TransactionUpdateRequest();
        tuReq.setGpsInfo(DeviceInfo2.getGpsInfo(context));
        tuReq.setTxnPostingKey(args.gettToken());
        tuReq.setTxnId(args.getTxnId());
        tuReq.setTxnType(args.getTxnType());
        tuReq.setTxnDesc(args.getTransferDescription());
        tuReq.setLocationPostingKey(args.getLocationPostingKey());

        Call<WibmoResponse> srvCall =
                ServiceProvider.transactionHistoryService().update(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), tuReq);
        try {
            Response<WibmoResponse> parsedResponse = srvCall.execute();

            new StringBuilder("isSuccessful: ").append(parsedResponse.isSuccessful());
            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                WibmoResponse respBody = parsedResponse.body();
                if (respBody != null) {
                    return true;
                }
            }

        } catch (WibmoException gex) {
            throw gex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }
        return false;
    }

    /**
     * Loads the user's wallet card. "000" replaces the session's linked cards with a one-element
     * list and sets the added-cards flag. "055" returns false and leaves the list untouched, and
     * other codes throw the server description. There is no try block, so network errors propagate
     * raw.
     */
    public static boolean fetchLinkedCards(Context mContext, boolean cardOnly) throws Exception {
        new StringBuilder("getLinkedCards for userID: ").append(UserSession.getUserId());

        if (UserSession.getPcAccountNumber2() == null) {
            return false;
        }

        Call<WibmoCardResponse> srvCall =
                ServiceProvider.wibmoCardResourceService().getWibmoCard(UserSession.getCountryCode(mContext).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getPcAccountNumber2(), cardOnly, UserSession.getUserId(), UserSession.getAuthToken());

        Response<WibmoCardResponse> parsedResponse = srvCall.execute();
        if (!parsedResponse.isSuccessful()) {
            throwResponseError(parsedResponse);
        } else {
            WibmoCardResponse wcResp = parsedResponse.body();
            if (wcResp == null) {
                throw new IOException("null reply linkedCards!");
            }

            if ("000".equals(wcResp.getResCode())) {
                WibmoCard wCard = wcResp.getWibmoCard();
                Credentials cred = new Credentials();
                cred.cardNumber = wCard.getCardnumber();
                cred.expiryMonth = wCard.getExpiryMM();
                cred.expiryYear = wCard.getExpiryYYYY();
                cred.cvv2 = wCard.getCvv2();
                cred.cardAssociationId = wCard.getCardAssociationId();
                cred.status = wCard.getStatus();
                // A new list each time, so repeated calls never build up duplicate cards.
                UserSession.setLinkedCards(new ArrayList<Credentials>(1));
                UserSession.getLinkedCards().add(cred);
                if (!UserSession.getAddedCards(mContext)) {
                    UserSession.setAddedCards(mContext, true);
                }
                return true;
            } else if ("055".equals(wcResp.getResCode())) {
                // account number unavailable
                return false;
            } else {
                throw new IllegalArgumentException(wcResp.getResDesc());
            }
        }
        return false;
    }

    /**
     * Sends "0" to block and "1" to unblock. On "000" the first linked card's local status is set
     * to 2 or 1, so the session matches without a refetch; fetchLinkedCards always stores exactly
     * one card. Other codes go to throwForResponseCode, and the method returns false if that does
     * not throw.
     */
    public static boolean blockUnblockCards(Context context, boolean isBlock) throws Exception {
        new StringBuilder("lockCards for userID: ").append(UserSession.getUserId()).append("; ").append(isBlock);

        String actField = isBlock ? "0" : "1";

        Call<WibmoResponse> srvCall =
                ServiceProvider.wibmoCardResourceService().blockUnblockCard(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getPcAccountNumber2(), UserSession.getUserId(), UserSession.getAuthToken(), actField);

        Response<WibmoResponse> parsedResponse = srvCall.execute();
        if (!parsedResponse.isSuccessful()) {
            throwResponseError(parsedResponse);
        } else {
            WibmoResponse wcResp = parsedResponse.body();
            if (wcResp == null) {
                throw new IOException("null body.. BlockUnblockCard!");
            }

            if ("000".equals(wcResp.getResCode())) {
                if (UserSession.getLinkedCards() != null) {
                    if (isBlock) {
                        UserSession.getLinkedCards().get(0).status = 2;
                    } else {
                        UserSession.getLinkedCards().get(0).status = 1;
                    }
                }
                return true;
            } else {
                UserSession.throwForResponseCode(context, wcResp.getResCode(), wcResp.getResDesc());
                return false;
            }
        }
        return false;
    }

    /**
     * Registers the push token for this device. It returns false without a call unless account
     * number, user id and auth token are all present. The request carries the OS API level as
     * text, client, SIM and GPS data, default and trusted phone numbers, and the subscriber id,
     * with the device marked as default. "000" marks the push registration done in the session;
     * other codes throw the server description.
     */
    public static boolean registerDevice2(Context cx, String gcmToken) throws Exception {
        if (UserSession.getPcAccountNumber2() == null) {
            return false;
        }
        if (UserSession.getUserId() == null) {
            return false;
        }
        if (UserSession.getAuthToken() == null) {
            return false;
        }

        MobileDeviceInfoRequest mReq = new MobileDeviceInfoRequest();
        mReq.setOsApiLevel("" + Build.VERSION.SDK_INT);
        mReq.setClientInfo(DeviceInfo2.getClientInfo(cx));
        mReq.setDefaultDevice(true);
        mReq.setDefaultMobile(UserSession.getDefaultMobile(cx));
        mReq.setVerifiedMobile(UserSession.getCurrentTrustedPhone());

        mReq.setDeviceRegistrationId(gcmToken);
        mReq.setDeviceRegistrationIdType("GCM");
        mReq.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(cx));
        mReq.setGpsInfo(DeviceInfo2.getGpsInfo(cx));

        mReq.setNetSubscriberId(DeviceInfo2.getDeviceInfo(cx).subscriberId);

        RegisterUserDeviceResourceService uService = ServiceProvider.retrofit.create(RegisterUserDeviceResourceService.class);
        Call<WibmoResponse> srvCall =
                uService.registerDevice(UserSession.getCountryCode(cx).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getPcAccountNumber2(), UserSession.getUserId(), UserSession.getAuthToken(), mReq);

        Response<WibmoResponse> parsedResponse = srvCall.execute();
        if (!parsedResponse.isSuccessful()) {
            throwResponseError(parsedResponse);
        } else {
            WibmoResponse regResp = parsedResponse.body();
            if (regResp == null) {
                return false;
            }
            String resCode = regResp.getResCode();
            String statusMsg = regResp.getResDesc();

            if (!"000".equals(resCode)) {
                throw new IllegalArgumentException(statusMsg);
            } else {
                UserSession.markGcmRegistered();
                return true;
            }
        }
        return false;
    }

    public static boolean sendInvitation(Context cx, ReqInviteBean inviteBean) throws Exception {
        // The LinkedHashMap keeps insertion order, so the body's fields go out as email, mobile,
        // name, comment. Success means a description equal to "SUCCESS"; anything else is thrown,
        // and a null body fails with a NullPointerException.
        Map<String, Object> reqBody = new LinkedHashMap<String, Object>();
        reqBody.put("email", inviteBean.getEmailID());
        reqBody.put("mobile", inviteBean.getMobile());
        reqBody.put("name", inviteBean.getName());
        reqBody.put("comment", inviteBean.getComment());

        Call<InvitationResponse> srvCall =
                ServiceProvider.registrationInviteService().invitationRequest(UserSession.getCountryCode(cx).toLowerCase(), inviteBean.getProgramID(), reqBody);
        Response<InvitationResponse> parsedResponse = srvCall.execute();
        if (!parsedResponse.isSuccessful()) {
            throwResponseError(parsedResponse);
        } else {
            InvitationResponse inResp = parsedResponse.body();
            String resDesc = inResp.getResDesc();

            if (resDesc.equals("SUCCESS")) {
                return true;

            } else {
                throw new IllegalArgumentException(resDesc);
            }
        }
        return false;
    }

    /**
     * Sends the invitation id and verification code and returns the program id from the reply.
     * That id can differ from the one passed in, and callers are expected to switch to it.
     */
    public static String validateInvitation2(Context cx, String programId, String pCode, String invID) throws Exception {
        Map<String, Object> reqBody = new LinkedHashMap<String, Object>();
        reqBody.put("invitationId", invID);
        reqBody.put("verificationCode", pCode);

        Call<ValidateInvitationResponse> srvCall =
                ServiceProvider.registrationInviteService().validateInvitation(UserSession.getCountryCode(cx).toLowerCase(), programId, reqBody);
        Response<ValidateInvitationResponse> parsedResponse = srvCall.execute();
        if (!parsedResponse.isSuccessful()) {
            throwResponseError(parsedResponse);
        } else {
            ValidateInvitationResponse invResp = parsedResponse.body();
            String newProgId = invResp.getProgramId();
            return newProgId;
        }
        return null;
    }

    /**
     * Runs ContactsManager.removeAccount2 on an IO thread and, when it succeeds, calls
     * setDeleteCustomContact on the main thread. The observer ignores errors and completion, so a
     * failure leaves no trace. The subscription is added to the caller's composite, so
     * unsubscribing it stops a pending main-thread callback.
     */
    public static void syncContacts(final Context context, rx.subscriptions.CompositeSubscription subscriptions) {
        subscriptions.add(Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber subscriber) {
                try {
                    ContactsManager.removeAccount2(context);
                    subscriber.onNext(new Boolean(true));

                } catch (Throwable e) {
                    subscriber.onError(e);

                } finally {
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Object credentials) {
                UserSession.setDeleteCustomContact(context);
            }
        }));
    }

    /**
     * Requests an OTP for changing a limit. stpLimit picks the ITP-limit endpoint, otherwise the
     * card-limit one. The card reference, device id and device id type "3" are sent. It returns
     * the reply's "sent" flag; a null reference returns false without a call, and a missing flag
     * is reported as the generic message.
     */
    public static boolean requestLimitOtp(Context context, String cardRef, boolean stpLimit) throws Exception {
        if (cardRef == null) {
            return false;
        }

        Map<String, String> reqBody = new HashMap<String, String>(2);
        reqBody.put("deviceId", DeviceInfo2.getDeviceInfo(context).deviceId);
        reqBody.put("deviceIdType", "3");

        Call<Map<String, Object>> call;
        if (stpLimit) {
            call = ServiceProvider.userPreferenceService().reqOTPForITPLimit(UserSession.getCountryCode(context).toLowerCase(), cardRef, UserSession.getUserId(), UserSession.getAuthToken(), reqBody);
        } else {
            call = ServiceProvider.userPreferenceService().reqOTPForCardLimit(UserSession.getCountryCode(context).toLowerCase(), cardRef, UserSession.getUserId(), UserSession.getAuthToken(), reqBody);
        }
        try {
            Response<Map<String, Object>> parsedResponse = call.execute();
            new StringBuilder("Response: ").append(parsedResponse.isSuccessful());
            if (!parsedResponse.isSuccessful()) {
                throwResponseError(parsedResponse);
            } else {
                Map<String, Object> statusResponse = parsedResponse.body();
                if (statusResponse == null) {
                    return false;
                }
                boolean status = (Boolean) statusResponse.get("sent");
                return status;
            }
        } catch (WibmoException gex) {
            throw gex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }
        return false;
    }

    /**
     * Passes the caller's map unchanged as the body and returns the reply's description text
     * rather than a result code, so the caller decides what counts as success. A null body or any
     * non-2xx reply propagates as an exception.
     */
    public static String updateBankCustomerId(Context context, Map map) throws Exception {
        Call<WibmoResponse> call = ServiceProvider.userPreferenceService().updateBankCustomerID(
                UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(), UserSession.getUserId(),
                UserSession.getAuthToken(), map);

        Response<WibmoResponse> resp = call.execute();
        if (!resp.isSuccessful()) {
            throwResponseError(resp);
        } else {
            WibmoResponse wibResp = resp.body();
            return wibResp.getResDesc();
        }
        return null;
    }
}
