/*
 * Retrofit interface for mVisa transactions on account pcAcNum, with a /init call and a /process
 * call. Each has its own request and response types and the same user auth headers. Both paths
 * begin with "/v2/", so Retrofit resolves them from the host root and ignores any path on the base
 * URL.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.MvisaInitRequest;
import com.meltelix.wibmo.backend.pojo.MvisaInitResponse;
import com.meltelix.wibmo.backend.pojo.MvisaProcessRequest;
import com.meltelix.wibmo.backend.pojo.MvisaProcessResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface MVisaService {
    /**
     * Posts the MvisaInitRequest to the /init sub-path. The reply is mapped to MvisaInitResponse.
     */
    @POST("/v2/{geoId}/txn/mvisa/{programId}/{pcAcNum}/init")
    Call<MvisaInitResponse> init(@Path("geoId") String geoId,
                           @Path("programId") String program_id,
                           @Path("pcAcNum") String pcAcNum,
                           @Body MvisaInitRequest request,
                           @Header("X-Auth-UID") String userId,
                           @Header("X-Auth-Token") String authToken);

    /**
     * Same path and headers as init, but ending in /process, with its own request and response
     * types.
     */
    @POST("/v2/{geoId}/txn/mvisa/{programId}/{pcAcNum}/process")
    Call<MvisaProcessResponse> process(@Path("geoId") String geoId,
                             @Path("programId") String program_id,
                             @Path("pcAcNum") String pcAcNum,
                             @Body MvisaProcessRequest request,
                             @Header("X-Auth-UID") String userId,
                             @Header("X-Auth-Token") String authToken);
}
