/*
 * Sends account requests to the server as URL-encoded form posts and loads the per-program
 * instance parameters. Each of the three account calls builds a key=value& body from UserSession
 * and device data and posts it through ServiceApiClient. It then maps the JSON reply's status
 * field to true, to UserSession.throwOnFailedJson, or to false. hashPassword shares one static
 * SHA-1 digest and supplies the salted password form for deleteUser. refreshInstanceParams fills
 * UserSession's params from a private disk cache or from a downloaded JSON file, then writes the
 * result back to that cache as a timestamp followed by the map.
 */
package com.meltelix.wibmo.core;

import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.Base64Hasher;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.pojo.ChangePwdReqBean;
import com.meltelix.wibmo.core.pojo.RegWithAnotherBankBean;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.core.pojo.WibmoRSAKeyInfo;
import com.meltelix.wibmo.util.Base64;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

public final class ServerApi {

    /**
     * Shared by every hashPassword call. MessageDigest keeps internal state, so it is only used
     * inside that synchronized method, where each digest() call also resets it.
     */
    private static MessageDigest sha1Digest = null;
    static {
        try {
            sha1Digest = MessageDigest.getInstance("SHA-1");
        } catch ( NoSuchAlgorithmException e ) {
        }
    }

    private static JsonParser jsonParser = ServiceApiClient.getJsonParser();
    /**
     * Used here to read single JSON fields such as status and resDesc as Strings, and to turn the
     * instance-param JSON into a map.
     */
    private static Gson gson = ServiceApiClient.getGson();

    /**
     * Asks the server to register the current user under another program. The password is sent
     * RSA-encrypted, and the reply's status decides whether the method returns true, lets
     * throwOnFailedJson throw, or returns false.
     */
    public static boolean regWithAnotherBank(Context ctx, RegWithAnotherBankBean regBean, WibmoRSAKeyInfo ki, WibmoProgram program) throws Exception {
        String urlString = CoreHelper.getRegistrationUrl(ctx);
        StringBuilder data = new StringBuilder();

        // Each pair is an encoded key, '=', an encoded value and '&', so the finished body keeps a
        // trailing '&' after its last pair.
        data.append(URLEncoder.encode("p", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode("regWithAnotherBank", "UTF-8"));
        data.append("&");

        data.append(URLEncoder.encode("uAccessData", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode(UserSession.getUserName(ctx), "UTF-8"));
        data.append("&");

        data.append(URLEncoder.encode("currentPassword", "UTF-8"));
        data.append("=");
        // The password is never sent in plain text here. It is encrypted with the server-issued
        // key in ki, and rsaPubKeyReference below tells the server which key pair to use.
        PublicKey pk = Base64Hasher.decodePublicKey("RSA", ki.getRsaPubKey());
        data.append(URLEncoder.encode(Base64Hasher.encrypt(regBean.getPassword(), Base64Hasher.rsaTransformation, pk), "UTF-8"));
        data.append("&");

        data.append(URLEncoder.encode("rsaPubKeyReference", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode(ki.getRsaPubKeyReference(), "UTF-8"));
        data.append("&");

        // The invitation code is optional and is left out of the body entirely when it is null.
        if (regBean.getInvitationCode() != null) {
            data.append(URLEncoder.encode("invitationCode", "UTF-8"));
            data.append("=");
            data.append(URLEncoder.encode(regBean.getInvitationCode(), "UTF-8"));
            data.append("&");
        }

        // deviceID is sent only when the device info has one, while deviceIDType is always sent
        // with a fixed value.
        if (DeviceInfo2.getDeviceInfo(ctx).deviceId != null) {
            data.append(URLEncoder.encode("deviceID", "UTF-8"));
            data.append("=");
            data.append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(ctx).deviceId, "UTF-8"));
            data.append("&");
        }

        data.append(URLEncoder.encode("deviceIDType", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode("3", "UTF-8"));
        data.append("&");

        data.append(URLEncoder.encode("newProgramId", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode(program.getProgramId(), "UTF-8"));
        data.append("&");

        // All keys and values are already percent-encoded at this point, so the UTF-8 bytes are
        // plain ASCII.
        byte[] dataB = data.toString().getBytes("utf-8");

        // A null reply, an unparseable body and a missing status each become an IOException, so
        // only a readable status reaches the success check.
        String responseString = ServiceApiClient.postRequest(urlString, dataB, false);
        if (responseString == null) {
            throw new IOException("no reply!");
        }
        JsonObject resObj;
        try {
            resObj = JsonParser.parseString(responseString).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Bad response from server! regWithAnotherBank" + e);
        }
        String status = gson.fromJson(resObj.get("status"), String.class);
        if (status == null) {
            throw new IOException("null status; regWithAnotherBank!" + status);
        }
        if (status.equals("success")) {
            return true;
        } else {
            // Any status other than "success" goes to throwOnFailedJson, and false is returned
            // only if that call returns without throwing.
            UserSession.throwOnFailedJson(ctx, resObj);
        }
        return false;
    }


    /**
     * Deletes the signed-in user. It authenticates with the session's uid and token plus the
     * password, which is salted and hashed when salting is enabled for this context.
     */
    public static boolean deleteUser(Context ctx, ChangePwdReqBean regBean) throws Exception {
        String urlString = CoreHelper.getRegistrationUrl(ctx);
        StringBuilder data = new StringBuilder();

        data.append(URLEncoder.encode("p", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode("deleteUser", "UTF-8"));
        data.append("&");

        data.append(URLEncoder.encode("uid", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"));
        data.append("&");

        data.append(URLEncoder.encode("uToken", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));
        data.append("&");

        data.append(URLEncoder.encode("uAccessData", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode(UserSession.getUserName(ctx), "UTF-8"));
        data.append("&");

        data.append(URLEncoder.encode("uAccessDataType", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8"));
        data.append("&");

        data.append(URLEncoder.encode("programId", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode(UserSession.getProgramIdValue(), "UTF-8"));
        data.append("&");

        boolean useSalt = CoreHelper.isSaltEnabled(ctx);
        String salt = null;
        if (useSalt) {
            // The salt is read and then cleared from the session before the request is sent, so a
            // later call has to obtain a new salt.
            salt = UserSession.fetchSalt(ctx);
            UserSession.clearSalt();
        }

        String currentPassword = null;
        if (useSalt) {
            // With salting on, the server receives hashPassword(salt, password) and the salt
            // itself, not the raw password.
            currentPassword = hashPassword(salt, regBean.getPassword());
        } else {
            currentPassword = regBean.getPassword();
        }

        data.append(URLEncoder.encode("password", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode(currentPassword, "UTF-8"));
        data.append("&");

        // The salt field is added only when one was fetched. With salting off, the body carries
        // the raw password and no salt.
        if (salt != null) {
            data.append(URLEncoder.encode("salt", "UTF-8"));
            data.append("=");
            data.append(URLEncoder.encode(salt, "UTF-8"));
            data.append("&");
        }

        if (DeviceInfo2.getDeviceInfo(ctx).deviceId != null) {
            data.append(URLEncoder.encode("deviceID", "UTF-8"));
            data.append("=");
            data.append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(ctx).deviceId, "UTF-8"));
            data.append("&");
        }

        data.append(URLEncoder.encode("deviceIDType", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode("3", "UTF-8"));
        data.append("&");

        byte[] dataB = data.toString().getBytes("utf-8");

        String responseString = ServiceApiClient.postRequest(urlString, dataB, false);
        if (responseString == null) {
            throw new IOException("no reply!");
        }
        JsonObject resObj;
        try {
            resObj = JsonParser.parseString(responseString).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Bad response from server!" + e);
        }
        String status = gson.fromJson(resObj.get("status"), String.class);
        if (status == null) {
            throw new IOException("Unable to get reply from server!" + status);
        }
        if (status.equals("success")) {
            return true;
        } else {
            // If throwOnFailedJson returns, the server's resDesc text is raised as an
            // IllegalArgumentException. false is returned only when resDesc is also absent.
            UserSession.throwOnFailedJson(ctx, resObj);
            String resDesc = gson.fromJson(resObj.get("resDesc"), String.class);
            if (resDesc != null) {
                throw new IllegalArgumentException(resDesc);
            }
        }
        return false;
    }

    // Base64(SHA-1(Base64(SHA-1(password)) + "|" + salt))
    public static synchronized String hashPassword(String encodedSalt, String password) throws UnsupportedEncodingException {
        // Inner step: SHA-1 over the UTF-8 password bytes, Base64-encoded to text so it can be
        // joined to the salt with '|'.
        String pwd = new String(Base64.encode(sha1Digest.digest(password.getBytes("utf-8"))));
        String pwd2 = pwd + '|' + encodedSalt;
        return new String(Base64.encode(sha1Digest.digest(pwd2.getBytes("utf-8"))));
    }

    /**
     * Removes one access entry from the signed-in user's account. It uses the same form-post and
     * status handling as the other account calls, but sends to the general post URL.
     */
    public static boolean deleteUserAccess(Context ctx) throws Exception {
        new StringBuilder("linkFBAccount for userID: ").append(UserSession.getUserId());

        String urlString = CoreHelper.getPostUrl(ctx);
        StringBuilder data = new StringBuilder();

        data.append(URLEncoder.encode("p", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode("deleteUserAccessString", "UTF-8"));
        data.append("&");

        data.append(URLEncoder.encode("uid", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"));
        data.append("&");

        data.append(URLEncoder.encode("uToken", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));
        data.append("&");

        data.append(URLEncoder.encode("deleteAccessData", "UTF-8"));
        data.append("=");
        // The entry removed is the session's last selected program, sent with a fixed access-data
        // type.
        data.append(URLEncoder.encode(UserSession.getLastSelectedProgram(), "UTF-8"));
        data.append("&");

        data.append(URLEncoder.encode("deleteAccessDataType", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode("4", "UTF-8"));
        data.append("&");

        if (DeviceInfo2.getDeviceInfo(ctx).deviceId != null) {
            data.append(URLEncoder.encode("deviceID", "UTF-8"));
            data.append("=");
            data.append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(ctx).deviceId, "UTF-8"));
            data.append("&");
        }

        data.append(URLEncoder.encode("deviceIDType", "UTF-8"));
        data.append("=");
        data.append(URLEncoder.encode("3", "UTF-8"));
        data.append("&");

        byte[] dataB = data.toString().getBytes("utf-8");

        String responseString = ServiceApiClient.postRequest(urlString, dataB, false);
        if (responseString == null) {
            throw new IOException("Unable to get acount details!");
        }
        JsonObject resObj;
        try {
            resObj = JsonParser.parseString(responseString).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Bad response from server!" + e);
        }
        String status = gson.fromJson(resObj.get("status"), String.class);
        if (status == null) {
            throw new IOException("Unable to get reply from server!" + status);
        }
        if (status.equals("success")) {
            return true;
        } else {
            UserSession.throwOnFailedJson(ctx, resObj);
        }
        return false;
    }

    /**
     * Non-forced refresh, so a usable disk cache is preferred over a download.
     */
    public static boolean loadInstanceParams(Context context) throws Exception {
        return refreshInstanceParams(context, false);
    }

    /**
     * Returns true only when parameters were downloaded. It returns false when they were already
     * in memory, restored from disk, or when no program id or URL could be found.
     */
    public static boolean refreshInstanceParams(Context context, boolean force) throws Exception {
        // Nothing is loaded while the session already holds a non-empty params map, even when
        // force is true.
        if (UserSession.getParams() == null || UserSession.getParams().isEmpty()) {
            if (!force) {
                ObjectInputStream ois = null;
                try {
                    // The cache file holds a long timestamp followed by the serialized map. The
                    // timestamp is read only to skip past it.
                    ois = new ObjectInputStream(context.openFileInput("instance_param_cache"));
                    ois.readLong();
                    @SuppressWarnings("unchecked")
                    Map<String, String> instanceParamList = (Map<String, String>) ois.readObject();
                    new StringBuilder("Got instanceParams list from disk cache!! ").append(instanceParamList.size());
                    // An empty map, a missing file or any read error falls through to the download
                    // below. A stale cache is never rejected by age here.
                    if (instanceParamList != null && !instanceParamList.isEmpty()) {
                        // Restored from disk cache; no download happened
                        UserSession.setParams(context, instanceParamList);
                        return false;
                    }
                } catch (Exception e) {
                } finally {
                    if (ois != null) {
                        try {
                            ois.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            // Without a program id there is no parameter URL, so the method gives up quietly
            // without throwing.
            String programId = BankLogoHelper.resolveProgramId(context);
            if (programId == null) {
                return false;
            }

            String urlString = CoreHelper.getParamJsonUrl(context, programId);

            if (urlString == null || urlString.isEmpty()) {
                return false;
            }

            String responseString = ServiceApiClient.getRequest(urlString, false);
            if (responseString == null) {
                throw new IOException("Unable to get instance param!");
            }
            JsonObject resObj;
            try {
                resObj = JsonParser.parseString(responseString).getAsJsonObject();
            } catch (Exception e) {
                throw new IOException("Unable to get reply from server! Bad response from server!" + e);
            }


            Map<String, String> params = new HashMap<String, String>();
            // The top-level JSON object is flattened into the map, and DownloadTime adds the local
            // fetch time in epoch milliseconds.
            params.putAll(gson.fromJson(resObj, Map.class));
            params.put("DownloadTime", "" + System.currentTimeMillis());

            // Save InstanceParams in memory
            UserSession.setParams(context, params);

            // Save InstanceParams in disk cache
            ObjectOutputStream oos = null;
            try {
                // MODE_PRIVATE replaces any earlier cache file. The write order of timestamp then
                // map matches the readLong/readObject order above.
                oos = new ObjectOutputStream(context.openFileOutput("instance_param_cache", Context.MODE_PRIVATE));
                if (UserSession.getParams() != null) {
                    new StringBuilder("Updating instance param to disk cache ").append(UserSession.getParams().size());
                    oos.writeLong(System.currentTimeMillis());
                    oos.writeObject(UserSession.getParams());
                } else {
                    oos.writeUTF("");
                    oos.writeObject(null);
                }
                oos.flush();
            } catch (IOException e) {
            } catch (Throwable e) {
                // IOExceptions while writing are ignored, and any other throwable is only reported
                // to Bugsnag, so a failed cache write never fails the refresh.
                Bugsnag.notify(e);
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Reached only after a successful download, whether or not the disk cache was written.
            return true;
        }

        return false;
    }

}
