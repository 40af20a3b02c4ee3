/*
 * Retrofit interface for authentication under {geoId}/user/auth/{programId}: login, new-device
 * login completion, logout, salt and DVC requests, the forgot-PIN calls and the PVC calls. login,
 * completeLoginFromNewDevice, getSalt, reqDVC and the OTP request and validation calls send no
 * user auth headers. logout and genPublicKeyForPVC carry X-Auth-UID and X-Auth-Token. Some calls
 * instead take an X-Auth-Temp-Token header. JSON-style bodies use @Body objects, while logout,
 * reqDVC, getSalt and pvcStatus send form maps.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.ChangePinRequest;
import com.meltelix.wibmo.backend.pojo.ChangePinResponse;
import com.meltelix.wibmo.backend.pojo.CompressPayloadRequest;
import com.meltelix.wibmo.backend.pojo.GenPublicKeyForPVCResponse;
import com.meltelix.wibmo.backend.pojo.LoginFromNewDeviceRequest;
import com.meltelix.wibmo.backend.pojo.LoginRequest;
import com.meltelix.wibmo.backend.pojo.LoginResponse;
import com.meltelix.wibmo.backend.pojo.PayloadCompressionResponse;
import com.meltelix.wibmo.backend.pojo.SimAndDeviceData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface AuthService {
    /**
     * Takes no user headers, because it is the call that produces the session credentials. The
     * LoginRequest is serialized as the request body.
     */
    @POST("{geoId}/user/auth/{programId}/login")
    Call<LoginResponse> login(@Path("geoId") String geoId, @Path("programId") String programId, @Body LoginRequest login);

    /**
     * Carries no auth headers either. The whole new-device payload goes in the body and the reply
     * has the same LoginResponse type as a normal login.
     */
    @POST("{geoId}/user/auth/{programId}/completeLoginFromNewDevice")
    Call<LoginResponse> completeLoginFromNewDevice(@Path("geoId") String geoId,
                                                   @Path("programId") String programId, @Body LoginFromNewDeviceRequest loginFromNewDeviceRequest);

    /**
     * The only call here that puts the user headers on a form-encoded request. The remaining
     * logout parameters go as form fields.
     */
    @FormUrlEncoded
    @POST("{geoId}/user/auth/{programId}/logout")
    Call<Map<String, Object>> logout(@Path("geoId") String geoId, @Path("programId") String programId,
                                     @Header("X-Auth-UID") String userId,
                                     @Header("X-Auth-Token") String authToken,
                                     @FieldMap Map<String, String> param);

    /**
     * Form-encoded with no auth headers. The server reply is returned as a raw map.
     */
    @FormUrlEncoded
    @POST("{geoId}/user/auth/{programId}/reqDVC")
    Call<Map<String, Object>> reqDVC(@Path("geoId") String geoId, @Path("programId") String programId, @FieldMap Map<String, String> param);

    /**
     * Same unauthenticated form shape as reqDVC, posted to /salt. Callers read the returned map by
     * key.
     */
    @FormUrlEncoded
    @POST("{geoId}/user/auth/{programId}/salt")
    Call<Map<String, Object>> getSalt(@Path("geoId") String geoId, @Path("programId") String programId, @FieldMap Map<String, String> param);

    /**
     * Authorised only by the X-Auth-Temp-Token header rather than the user id and token pair, with
     * the ChangePinRequest as the body.
     */
    @POST("{geoId}/user/auth/{programId}/forgotPin/verify")
    Call<ChangePinResponse> forgotPinVerification(@Path("geoId") String geoId,
                                                  @Path("programId") String programId, @Header("X-Auth-Temp-Token") String tempToken,
                                                  @Body ChangePinRequest changePinRequest);

    /**
     * Sends the ChangePinRequest with no auth header of any kind, and the reply is an untyped map.
     */
    @POST("{geoId}/user/auth/{programId}/forgotPin/otp/request")
    Call<Map<String, Object>> reqForgotPinOTP(@Path("geoId") String geoId,
                                              @Path("programId") String programId,
                                              @Body ChangePinRequest changePinRequest);

    /**
     * Like the OTP request it carries no headers, but it returns a typed ChangePinResponse.
     */
    @POST("{geoId}/user/auth/{programId}/forgotPin/otp/validate")
    Call<ChangePinResponse> forgotPinOTPValidate(@Path("geoId") String geoId,
                                                 @Path("programId") String programId,
                                                 @Body ChangePinRequest changePinRequest);

    /**
     * Has the same header and body shape as forgotPinVerification, posted to the /reset sub-path.
     */
    @POST("{geoId}/user/auth/{programId}/forgotPin/reset")
    Call<ChangePinResponse> resetForgotPin(@Path("geoId") String geoId,
                                           @Path("programId") String programId,
                                           @Header("X-Auth-Temp-Token") String tempToken,
                                           @Body ChangePinRequest changePinRequest);

    /**
     * Posts a CompressPayloadRequest without auth headers and maps the reply to
     * PayloadCompressionResponse.
     */
    @POST("{geoId}/user/auth/{programId}/pvc/compressPayload")
    Call<PayloadCompressionResponse> compressPayload(@Path("geoId") String geoId,
                                                     @Path("programId") String programId,
                                                     @Body CompressPayloadRequest compressPayloadRequest);

    /**
     * Form-encoded and unauthenticated. It returns a LoginResponse, the same type as login, rather
     * than a separate status type.
     */
    @FormUrlEncoded
    @POST("{geoId}/user/auth/{programId}/pvc/status")
    Call<LoginResponse> pvcStatus(@Path("geoId") String geoId,
                                  @Path("programId") String programId,
                                  @FieldMap Map<String, String> param);

    /**
     * The only method that sends all three auth headers together. Retrofit omits a header whose
     * value is null, so callers may leave out whichever token they do not hold.
     */
    @POST("{geoId}/user/auth/{programId}/pvc/genPublicKeyForPVC")
    Call<GenPublicKeyForPVCResponse> genPublicKeyForPVC(@Path("geoId") String geoId,
                                                        @Path("programId") String programId,
                                                        @Body SimAndDeviceData simAndDeviceData, @Header("X-Auth-UID") String userId,
                                                        @Header("X-Auth-Token") String authToken, @Header("X-Auth-Temp-Token") String tempToken);
}
