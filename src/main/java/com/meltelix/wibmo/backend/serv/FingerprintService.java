/*
 * Retrofit interface with one authenticated call that enrolls a fingerprint. It posts a
 * FingerprintEnrollRequest body together with X-Auth-UID and X-Auth-Token, and the reply comes
 * back as a raw String-to-Object map read by key.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.FingerprintEnrollRequest;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface FingerprintService {
    @POST("{geoId}/user/auth/{programId}/fingerprint/enroll")
    Call<Map<String, Object>> enroll(@Path("geoId") String geoId,
                                     @Path("programId") String programId,
                                     @Header("X-Auth-UID") String userId,
                                     @Header("X-Auth-Token") String authToken,
                                     @Body FingerprintEnrollRequest fingerprintEnrollRequest);
}
