/*
 * Declares Retrofit calls for a user's profile: the secret question, profile update, referral
 * codes, merchant details and enrolment, and PIN change. Every call except getUserSecretQuestion
 * sends the X-Auth-UID and X-Auth-Token headers. JSON-body calls rely on the configured converter,
 * while form-encoded ones take a string map.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.ChangePinRequest;
import com.meltelix.wibmo.backend.pojo.ChangePinResponse;
import com.meltelix.wibmo.backend.pojo.ChangeSecretQuestionRequest;
import com.meltelix.wibmo.backend.pojo.MerchantSignupDetails;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;
import com.meltelix.wibmo.core.pojo.UserProfile;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The user profile API service
 */
public interface UserProfileService {

	/**
	 * An unauthenticated GET whose body is parsed into a string-to-string map.
	 */
	@GET("{geoId}/user/profile/{programId}/secretQuestion")
	Call<Map<String, String>> getUserSecretQuestion(
			@Path("geoId") String mcc,
			@Path("programId") String programId);

	/**
	 * An authenticated JSON POST carrying a ChangeSecretQuestionRequest, unlike the
	 * unauthenticated read above.
	 */
	@POST("{geoId}/user/profile/{programId}/secretQuestion/change")
	Call<WibmoResponse> updateUserSecretQuestion(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken,
			@Body ChangeSecretQuestionRequest requestBody);

	/**
	 * Sends the whole UserProfile as the body and parses the reply into a string-to-boolean map.
	 */
	@POST("{geoId}/user/profile/{programId}/update")
	Call<Map<String, Boolean>> updateUserProfile(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken,
			@Body UserProfile requestBody);

	/**
	 * A form-encoded check whose fields come from the map; the reply is parsed as a
	 * string-to-boolean map.
	 */
	@FormUrlEncoded
	@POST("{geoId}/user/profile/{programId}/referralCode/check")
	Call<Map<String, Boolean>> checkReferralCode(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken,
			@FieldMap Map<String, String> fields);

	/**
	 * An authenticated GET whose body the converter turns into a UserProfile.
	 */
	@GET("{geoId}/user/profile/{programId}")
	Call<UserProfile> getUserProfile(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken);
	
	/**
	 * The account segment here is {accNo}, filled from accNo, rather than {pcAcNum}.
	 */
	@GET("{geoId}/p2merchant/{programId}/getDetails/{accNo}")
	Call<MerchantSignupDetails> fetchMerchantDetails(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@Path("accNo") String accNo,
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken);
	
	/**
	 * Update and enroll send the same MerchantSignupDetails body and differ only in the final path
	 * segment.
	 */
	@POST("{geoId}/p2merchant/{programId}/update")
	Call<WibmoResponse> updateMerchantDetails(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken,
			@Body MerchantSignupDetails requestBody);
	
	@POST("{geoId}/p2merchant/{programId}/enroll")
	Call<WibmoResponse> enrollAsMerchant(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken,
			@Body MerchantSignupDetails requestBody);

	/**
	 * The reply is parsed into a map whose values may be of any type.
	 */
	@GET("{geoId}/user/profile/{programId}/referralCode/{pcAcNum}")
	Call<Map<String, Object>> getReferralCode(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@Path("pcAcNum") String pcAcNum,
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken);

	/**
	 * The form-encoded counterpart of getReferralCode, on the same path plus /update.
	 */
	@FormUrlEncoded
	@POST("{geoId}/user/profile/{programId}/referralCode/{pcAcNum}/update")
	Call<WibmoResponse> updateReferralCode(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@Path("pcAcNum") String pcAcNum,
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken,
			@FieldMap Map<String, String> fields);

	/**
	 * The parameter named program fills {programId}, and the converter serializes the
	 * ChangePinRequest body.
	 */
	@POST("{geoId}/user/profile/{programId}/changePIN")
	Call<ChangePinResponse> changePin(
			@Path("geoId") String mcc,
			@Path("programId") String program, 
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken,
			@Body ChangePinRequest requestBody);

}
