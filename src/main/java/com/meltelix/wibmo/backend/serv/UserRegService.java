/*
 * Declares unauthenticated Retrofit calls for registration under {geoId}/user/reg/{programId}: a
 * JSON-body register, plus form-encoded status check, MVC request and referral-code validation.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.RegistrationRequest;
import com.meltelix.wibmo.backend.pojo.RegistrationResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The user registration API service
 *
 */
public interface UserRegService {

  /**
   * The configured converter serializes the RegistrationRequest as the body.
   */
  @POST("{geoId}/user/reg/{programId}/register")
  Call<RegistrationResponse> register(
      @Path("geoId") String mcc,
      @Path("programId") String programId,
      @Body RegistrationRequest requestBody
  );

  /**
   * deviceDetails is sent as the query parameter moreInfo, written as true or false, while the map
   * supplies the form fields.
   */
  @FormUrlEncoded
  @POST("{geoId}/user/reg/{programId}/check")
  Call<Map<String, Boolean>> checkRegStatus(
      @Path("geoId") String mcc,
      @Path("programId") String programId,
      @FieldMap Map<String, Object> fields,
      @Query("moreInfo") boolean deviceDetails);

  /**
   * Sends form fields only, and the reply is parsed into a string-to-boolean map.
   */
  @FormUrlEncoded
  @POST("{geoId}/user/reg/{programId}/mvc/request")
  Call<Map<String, Boolean>> reqMVC(
      @Path("geoId") String mcc,
      @Path("programId") String programId,
      @FieldMap Map<String, String> fields);

  @FormUrlEncoded
  @POST("{geoId}/user/reg/{programId}/referralCode/validate")
  Call<Map<String, Boolean>> validateReferralCode(
      @Path("geoId") String mcc,
      @Path("programId") String programId,
      @FieldMap Map<String, String> fields);

}
