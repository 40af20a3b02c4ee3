/*
 * Retrofit interface for managing a user's access strings under
 * {geoId}/user/accessstring/{programId}: adding, deleting, listing, verifying by email or mobile,
 * requesting an MVC and marking one as primary. Each method only describes a request, and nothing
 * is sent until the returned Call is executed or enqueued. Every call carries the X-Auth-UID and
 * X-Auth-Token headers. Paths have no leading slash, so Retrofit resolves them against the base
 * URL's path rather than the host root.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.AccessStringInfoData;
import com.meltelix.wibmo.backend.pojo.VerificationResponse;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface AccessStringService {

    @FormUrlEncoded
    @POST("{geoId}/user/accessstring/{programId}")
    Call<Map<String, Object>> addAccessString(@Header("X-Auth-UID") String userId,
                                              @Header("X-Auth-Token") String authToken,
                                              @Path("geoId") String geoId,
                                              @Path("programId") String programId,
                                              @FieldMap Map<String, String> param);

    @DELETE("{geoId}/user/accessstring/{programId}")
    Call<Map<String, Object>> deleteAccessString(@Header("X-Auth-UID") String userId,
                                                 @Header("X-Auth-Token") String authToken,
                                                 @Path("geoId") String geoId,
                                                 @Path("programId") String programId,
                                                 @QueryMap Map<String, String> param);

    /**
     * Same form-encoded shape as the add call, but it posts to the email verification sub-path and
     * the reply is mapped to a typed VerificationResponse.
     */
    @FormUrlEncoded
    @POST("{geoId}/user/accessstring/{programId}/verify/email")
    Call<VerificationResponse> sendEmailForVerification(@Header("X-Auth-UID") String userId,
                                                        @Header("X-Auth-Token") String authToken,
                                                        @Path("geoId") String geoId,
                                                        @Path("programId") String programId,
                                                        @FieldMap Map<String, String> param);

    /**
     * Mobile counterpart of the email verification call: the same headers, the same form map and
     * the same VerificationResponse result, on the /verify/mobile sub-path.
     */
    @FormUrlEncoded
    @POST("{geoId}/user/accessstring/{programId}/verify/mobile")
    Call<VerificationResponse> processMobileVerification(@Header("X-Auth-UID") String userId,
                                                         @Header("X-Auth-Token") String authToken,
                                                         @Path("geoId") String geoId,
                                                         @Path("programId") String programId,
                                                         @FieldMap Map<String, String> param);

    /**
     * Form-encoded POST to the /mvc sub-path. It returns an untyped map, like the add and delete
     * calls.
     */
    @FormUrlEncoded
    @POST("{geoId}/user/accessstring/{programId}/mvc")
    Call<Map<String, Object>> reqMVC(@Header("X-Auth-UID") String userId,
                                     @Header("X-Auth-Token") String authToken,
                                     @Path("geoId") String geoId,
                                     @Path("programId") String programId,
                                     @FieldMap Map<String, String> param);

    @GET("{geoId}/user/accessstring/{programId}")
    Call<List<AccessStringInfoData>> getAccessString(@Header("X-Auth-UID") String userId,
                                                     @Header("X-Auth-Token") String authToken,
                                                     @Path("geoId") String geoId,
                                                     @Path("programId") String programId,
                                                     @Query("type") String type);

    /**
     * Form-encoded POST to /makeprimary. The map holds whatever identifies the access string to
     * promote, and the reply is an untyped map.
     */
    @FormUrlEncoded
    @POST("{geoId}/user/accessstring/{programId}/makeprimary")
    Call<Map<String, Object>> makePrimaryAccess(@Header("X-Auth-UID") String userId,
                                                @Header("X-Auth-Token") String authToken,
                                                @Path("geoId") String geoId,
                                                @Path("programId") String programId,
                                                @FieldMap Map<String, String> param);
}
