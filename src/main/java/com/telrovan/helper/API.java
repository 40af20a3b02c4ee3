/*
 * Retrofit service interface for the backend; each method sends a form-encoded POST to a relative
 * path taken from the APIHelper constants and returns a Call that does nothing until it is
 * executed or enqueued. Values annotated with @Field travel in the request body, while @Query
 * values are appended to the URL. Each method carries at least one @Field, which Retrofit requires
 * for @FormUrlEncoded.
 */
package com.telrovan.helper;

import com.telrovan.models.BusinessResponse;
import com.telrovan.models.BusinessUpdateResponse;
import com.telrovan.models.GenericResponse;
import com.telrovan.models.LoginResponse;
import com.telrovan.models.RegistrationResponse;
import com.telrovan.models.UpdateResponse;
import com.telrovan.models.VendorResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * API Interface methods
 */
public interface API {

    /**
     * The Java parameter aggId is sent under the form name aggKey, the same name updateProfile and
     * searchOnline use for the aggregator key.
     */
    @FormUrlEncoded
    @POST(APIHelper.REGISTRATION)
    Call<RegistrationResponse> registration(@Field("aggKey") String aggId, @Field("aggSecret") String aggSecret,
                                            @Field("username") String username, @Field("password") String password,
                                            @Field("name") String name, @Field("deviceId") String deviceId,
                                            @Field("deviceOS") String deviceOS);

    /**
     * Sends only username and password, with no aggregator credentials.
     */
    @FormUrlEncoded
    @POST(APIHelper.LOGIN)
    Call<LoginResponse> login(@Field("username") String username, @Field("password") String password);

    /**
     * The argument is named userId but is sent as the form field username.
     */
    @FormUrlEncoded
    @POST(APIHelper.FETCH_PROFILE)
    Call<VendorResponse> fetchProfile(@Field("username") String userId);

    /**
     * Latitude and longitude go as strings, so the caller controls their formatting and precision.
     */
    @FormUrlEncoded
    @POST(APIHelper.UPDATE_PROFILE)
    Call<UpdateResponse> updateProfile(@Field("aggKey") String aggKey, @Field("aggSecret") String aggSecret,
                                       @Field("profilePic") String profilePic, @Field("email") String email,
                                       @Field("phoneNumber") String phoneNumber, @Field("name") String name,
                                       @Field("lat") String lat, @Field("lon") String lon);

    /**
     * Only the aggregator credentials go in the body; paging, location, the online flag and the
     * search text go in the URL. Retrofit skips a query parameter whose value is null, so a null
     * pageSize, lat or lon is simply not sent. The int pageNo is sent under the name offset.
     */
    @FormUrlEncoded
    @POST(APIHelper.SEARCH_ONLINE)
    Call<BusinessResponse> searchOnline(@Field("aggKey") String aggKey, @Field("aggSecret") String aggSecret,
                                        @Query("offset") int pageNo, @Query("pageSize") Integer pageSize,
                                        @Query("lat") String latitude, @Query("lon") String longitude,
                                        @Query("searchOnline") boolean onlineOrOffline, @Query("searchString") String searchString);

    /**
     * Passes six payment-result fields through unchanged as form fields; no aggregator key or
     * secret is attached.
     */
    @FormUrlEncoded
    @POST(APIHelper.CHARGE)
    Call<GenericResponse> charge(@Field("requestGeneratedId") String requestGeneratedId,
                                 @Field("wibmoTxnId") String wibmoTxnId,
                                 @Field("resCode") String resCode,
                                 @Field("dataPickupCode") String dataPickupCode,
                                 @Field("authHash") String authHash,
                                 @Field("resDesc") String resDesc);

    /**
     * The float rating is turned into text with its string form, so 4.5f is sent as "4.5".
     */
    @FormUrlEncoded
    @POST(APIHelper.RATE_BUSINESS)
    Call<BusinessUpdateResponse> rateBusiness(@Field("id") String businessId, @Field("rating") float rating);
}
