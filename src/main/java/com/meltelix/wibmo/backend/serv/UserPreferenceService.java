package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.UserCardTxnLimit;
import com.meltelix.wibmo.backend.pojo.UserItpLimit;
import com.meltelix.wibmo.backend.pojo.UserPreference;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * User Preference Service, it is used for getting and storing user preference
 * data of Wibmo.
 * 
 * 0+ getUserPreferences() - fetch user preferences
 * 0+ updateUserPreferences() - update user preferences
 */

public interface UserPreferenceService {

    //this method will be used to fetch user preferences.

    @GET("{geoId}/user/preference/{programId}/{pcAcNum}")
    Call<UserPreference> getUserPreferences(
            @Path("geoId") String mcc,
            @Path("programId") String programId,
            @Path("pcAcNum") String pcAcNum,
            @Header("X-Auth-UID")String XAuthUID,
            @Header("X-Auth-Token") String XAuthToken);

    //this method will be used to update user preferences.

    @PUT("{geoId}/user/preference/{programId}/{pcAcNum}")
    Call<UserPreference> updateUserPreferences(
            @Path("geoId") String mcc,
            @Path("programId") String programId,
            @Path("pcAcNum") String pcAcNum,
            @Header("X-Auth-UID")String XAuthUID,
            @Header("X-Auth-Token") String XAuthToken,
            @Body UserPreference requestBody);
    
    //this method will be used to store user's bankcustomerId.

    @FormUrlEncoded
    @POST("{geoId}/user/profile/{programId}/customerId/update")
    Call<WibmoResponse> updateBankCustomerID(
            @Path("geoId") String mcc,
            @Path("programId") String programId,
            @Header("X-Auth-UID")String XAuthUID,
            @Header("X-Auth-Token") String XAuthToken,
            @FieldMap Map<String, String> fields);

    //This method will be used to request OTP for setting the perferences of
    //ATM withdrawal limits
    @FormUrlEncoded
	@POST("{geoId}/user/preference/{programId}/otp/send")
	Call<Map<String, Object>> reqOTPForCardLimit(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken,
			@FieldMap Map<String, String>  fields);
    

    //this method will be used to update user ATM Withdrawal limits.
	@POST("{geoId}/user/preference/{programId}/{pcAcNum}/userCardTxnLimit/{cardId}")
	Call<WibmoResponse> updateUserCardLimit(
			@Path("geoId") String mcc,
            @Path("programId") String programId,
            @Path("pcAcNum") String pcAcNum,
            @Path("cardId") String cardID,
            @Header("X-Auth-UID") String XAuthUid,
            @Header("X-Auth-Token") String XAuthToken,
            @Header("otp") String OTP,
            @Body UserCardTxnLimit requestBody);

	
	//this method will be used to request OTP for setting the perferences of ITP limits
    @FormUrlEncoded
	@POST("{geoId}/user/preference/{programId}/userItpLimit/otp/send")
	Call<Map<String, Object>> reqOTPForITPLimit(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken,
			@FieldMap Map<String, String>  fields);


	//this method will be used to update user ITP Limits
	@POST("{geoId}/user/preference/{programId}/{pcAcNum}/userItpLimit/{cardId}")
	Call<WibmoResponse> updateUserItpLimit(
			@Path("geoId") String mcc,
            @Path("programId") String programId,
            @Path("pcAcNum") String pcAcNum,
            @Path("cardId") String cardID,
            @Header("X-Auth-UID") String XAuthUid,
            @Header("X-Auth-Token") String XAuthToken,
            @Header("otp") String OTP,
            @Body UserItpLimit requestBody);
}
