/*
 * Fetches the secret questions offered for a program, and submits a change of the user's secret
 * question together with a salted password hash. The question list is cached in a static field
 * after the first non-null parse, and later calls with any context are served from it.
 * updateSecretQuestion consumes the session salt and hashes the password with a shared SHA-1
 * digest. It then fills in the user name and device data and posts the request. Both methods run
 * blocking Retrofit calls and wrap unexpected failures in a generic WibmoException.
 */
package com.meltelix.wibmo.setting;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.ChangeSecretQuestionRequest;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.pojo.SecretQuestion;
import com.meltelix.wibmo.util.Base64;
import com.telrovan.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public final class SecretQuestionApi {
    
    
    /**
     * One SHA-1 instance is shared by all callers and created once at class load. It is only used
     * inside a block synchronized on itself, because a MessageDigest carries state between the
     * bytes fed in and the digest produced.
     */
    private static MessageDigest        sha1Digest      = null;

    static {
    
        try {

            sha1Digest          = MessageDigest.getInstance("SHA-1");
        }
        catch(NoSuchAlgorithmException ex) {
    
        }
    }

    
    /**
     * Process-wide cache of the parsed questions. Only fetchSecretQuestions assigns it, so once it
     * is set every later call gets that first list, whatever the program.
     */
    private static List<SecretQuestion> secretQuestions          = null;
    
        public static List<SecretQuestion> fetchSecretQuestions(Context context) throws Exception {
            if(secretQuestions != null) {
                return secretQuestions;
            }
            
            // The session program id is preferred and BankLogoHelper's resolution is the fallback.
            // If both are null, the method returns null without any network call.
            String          programId           = UserSession.getProgramIdValue();
            if(programId == null) {
                
                programId       = BankLogoHelper.resolveProgramId(context);
            }
            if(programId == null) {
                return null;
            }

            Call<Map<String,String>>               call = ServiceProvider.userProfileService().getUserSecretQuestion(
                                                                    UserSession.getCountryCode(context).toLowerCase(),
                                                                    programId
                                                                );
            Response<Map<String, String>>                   apiResponse = null;
            
            try {                           
                apiResponse = call.execute();
                new StringBuilder().append("isSuccessful: ").append(apiResponse.isSuccessful()).toString();
                
                if(!apiResponse.isSuccessful()) {
                    
                    WibmoApi.throwResponseError(apiResponse);
                    
                }
                else {
                    
                    Map<String,String>                 retMap       = apiResponse.body();
                    if(retMap == null) {
                    
                    }
                    else {
                        
                            // Only a non-null body is parsed and cached. An empty body leaves the
                            // cache null, so the next call goes to the network again.
                            secretQuestions = SecretQuestion.parse(context, retMap);
                    }
                }
            }
            catch(WibmoException ex) {
                
                throw ex;
            }
            catch(Exception         ex)  {
                    
                throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
            }
            return secretQuestions;
        }


        public static boolean updateSecretQuestion(Context context, ChangeSecretQuestionRequest request) throws Exception {
            boolean success = false;

            // The salt is read from the session and then cleared, so it is consumed by this
            // update. It is also sent in the request next to the hashed value.
            String salt = UserSession.fetchSalt(context);
            UserSession.clearSalt();
            request.setSalt(salt);

            // SHA-1 of the password, then SHA-1 again of that hash joined with the salt
            byte[]              hashedPassword;
            String              encodedHash;
            // Holding the lock across both digest() calls keeps another thread from feeding bytes
            // into the shared instance between them. Each digest is 20 bytes and is Base64-encoded
            // before further use.
            synchronized (sha1Digest) {
                hashedPassword                   = sha1Digest.digest(request.getPassword().getBytes("utf-8"));
                encodedHash             = new String(Base64.encode(hashedPassword));
                String          toBeHashed2     = encodedHash + "|" + request.getSalt();
                hashedPassword                   = sha1Digest.digest(toBeHashed2.getBytes("utf-8"));
            }
            // The final hash no longer touches the digest, so it is encoded outside the lock and
            // replaces the plain password in the request.
            encodedHash             = new String(Base64.encode(hashedPassword));
            request.setPassword(encodedHash);


            request.setUsername(UserSession.getUserName(context));
            request.setClientInfo(DeviceInfo2.getClientInfo(context));
            request.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(context));

            // The program id here always comes from BankLogoHelper, not from the session value
            // that fetchSecretQuestions tries first.
            Call<WibmoResponse> call  = ServiceProvider.userProfileService().updateUserSecretQuestion(
                                                                UserSession.getCountryCode(context).toLowerCase(),
                                                                BankLogoHelper.resolveProgramId(context),
                                                                UserSession.getUserId(),
                                                                UserSession.getAuthToken(),
                                                                request
                                                                );
            Response<WibmoResponse>                   apiResponse = null;
            
            try {                           
                apiResponse = call.execute();
                new StringBuilder().append("isSuccessful: ").append(apiResponse.isSuccessful()).toString();
                
                if(!apiResponse.isSuccessful()) {
                    
                        WibmoApi.throwResponseError(apiResponse);
                    
                }
                else {
                    
                    WibmoResponse wibmoResponse = apiResponse.body();
                    // True only when the body is present and its result code is "000". A 2xx reply
                    // with another code returns false rather than throwing.
                    success = wibmoResponse == null ? false : apiResponse.isSuccessful() && "000".equals(wibmoResponse.getResCode());
                }
            }
            catch(WibmoException ex) {
                
                throw ex;
            }
            catch(Exception         ex)  {
                    
                throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
            }
            return success;
        }
    
}
