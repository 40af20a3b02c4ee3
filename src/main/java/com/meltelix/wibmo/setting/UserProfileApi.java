/*
 * Reads and updates the signed-in user's profile through blocking Retrofit calls built from the
 * session's country code, program id, user id and auth token. fetchUserProfile also records the
 * profile's picture key in a static slot on UserProfile, so other code can read it without holding
 * the object. Both methods rethrow session-expiry and Wibmo errors unchanged and replace any other
 * exception with a generic try-again message.
 */
package com.meltelix.wibmo.setting;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.pojo.UserProfile;
import com.telrovan.R;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public final class UserProfileApi {

    /**
     * Returns the profile body, or null when a 2xx reply has no body. In that case the stored
     * picture key keeps its previous value.
     */
    public static UserProfile fetchUserProfile(Context context) throws Exception {
            
            UserProfile userProfile = null;

            Call<UserProfile>                       call = ServiceProvider.userProfileService().getUserProfile(
                                                                    UserSession.getCountryCode(context).toLowerCase(),
                                                                    UserSession.getProgramIdValue(),
                                                                    UserSession.getUserId(),
                                                                    UserSession.getAuthToken()
                                                                );
            Response<UserProfile>                   apiResponse = null;
            
            try {                           
                apiResponse = call.execute();
                new StringBuilder().append("isSuccessful: ").append(apiResponse.isSuccessful()).toString();
                
                if(!apiResponse.isSuccessful()) {
                    
                    WibmoApi.throwResponseError(apiResponse);
                    
                }
                else {
                    
                    userProfile = apiResponse.body();
                    if(userProfile == null) {
                    
                    }
                    else {
                        // The setter is static, so the key outlives this returned object and is
                        // replaced on each successful fetch.
                        UserProfile.setUserPicKey(userProfile.getPicKey());
                    }
                }
            }
            catch(WibmoAuthExpiredException  ex)  {
            
                throw ex;
            }
            catch(WibmoException ex) {
                
                throw ex;
            }
            catch(Exception         ex)  {
                    
                throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
            }
            return userProfile;
        }

        /**
         * Sends the whole profile object and reports the backend's "status" flag from the map
         * body. A 2xx reply with no body gives false.
         */
        public static boolean updateUserProfile2(Context context, UserProfile userProfile) throws Exception {
            boolean success = false;

            // The call is built outside the try block, so an exception while reading session
            // values reaches the caller unwrapped.
            Call<Map<String, Boolean>> call = ServiceProvider.userProfileService().updateUserProfile(
                                                                UserSession.getCountryCode(context).toLowerCase(),
                                                                UserSession.getProgramIdValue(),
                                                                UserSession.getUserId(),
                                                                UserSession.getAuthToken(),
                                                                userProfile
                                                                );
            Response<Map<String, Boolean>>                   apiResponse = null;
            
            try {                           
                apiResponse = call.execute();
                new StringBuilder().append("isSuccessful: ").append(apiResponse.isSuccessful()).toString();
                
                if(!apiResponse.isSuccessful()) {
                    
                        WibmoApi.throwResponseError(apiResponse);
                    
                }
                else {
                    
                    Map<String, Boolean> updateResponse = apiResponse.body();
                    // For example, a body of {"status": true} returns true and {"status": false}
                    // returns false.
                    success = updateResponse == null ? false : updateResponse.get("status");
                }
            }
            catch(WibmoAuthExpiredException  ex)  {
            
                throw ex;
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
