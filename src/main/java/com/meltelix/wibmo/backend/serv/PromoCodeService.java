/*
 * Retrofit interface for the promo engine under "v2/{geoId}/promo/{programId}", with cancel,
 * reserve and update calls of identical shape. Each sends X-Auth-UID, X-Auth-Token and X-Txn-Token
 * headers with a PromoEngineRequest body. Unlike the "/v2/" paths elsewhere, these have no leading
 * slash, so Retrofit resolves them relative to the base URL's path.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.PromoEngineRequest;
import com.meltelix.wibmo.backend.pojo.PromoEngineResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PromoCodeService {
    /**
     * Posts to /cancel. Its headers, body and response type are the same as reserve and update, so
     * only the last path segment tells the three apart.
     */
    @POST("v2/{geoId}/promo/{programId}/cancel")
    Call<PromoEngineResponse> cancel(@Path("geoId") String geoId, @Path("programId") String programId,
                                     @Header("X-Auth-UID") String userId,
                                     @Header("X-Auth-Token") String authToken,
                                     @Header("X-Txn-Token") String trxToken,
                                     @Body PromoEngineRequest promoEngineRequest);

    /**
     * Posts to /reserve. The X-Txn-Token header value is taken from the trxToken argument.
     */
    @POST("v2/{geoId}/promo/{programId}/reserve")
    Call<PromoEngineResponse> reserve(@Path("geoId") String geoId, @Path("programId") String programId,
                                      @Header("X-Auth-UID") String userId,
                                      @Header("X-Auth-Token") String authToken,
                                      @Header("X-Txn-Token") String trxToken,
                                      @Body PromoEngineRequest promoEngineRequest);

    /**
     * Posts to /update with the same three headers and the same request and response types as
     * cancel and reserve.
     */
    @POST("v2/{geoId}/promo/{programId}/update")
    Call<PromoEngineResponse> update(@Path("geoId") String geoId, @Path("programId") String programId,
                                     @Header("X-Auth-UID") String userId,
                                     @Header("X-Auth-Token") String authToken,
                                     @Header("X-Txn-Token") String trxToken,
                                     @Body PromoEngineRequest promoEngineRequest);

}
