/*
 * Retrofit interface for in-app payment calls: updating an IAP transaction, and processing W2FA
 * and WPay authorisations that use request and response types from the inapp SDK package. Every
 * path starts with "/v2/". Retrofit treats a leading slash as rooted at the host, so any path
 * prefix on the base URL is dropped for these calls.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.IapTransactionUpdate;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faAuthRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faAuthResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayAuthRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayAuthResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IAPService {
    /**
     * Authorised by X-IAP-Token rather than the user id and token pair. The transaction type and
     * the transaction id are both path segments.
     */
    @POST("/v2/{geoId}/txn/iap/{iapTxnType}/update/{wIapTxnID}")
    Call<WibmoResponse> updateIAP(@Path("geoId") String geoId, @Path("iapTxnType") String TxnType,
                                  @Path("wIapTxnID") String WIapTxnId, @Body IapTransactionUpdate param,
                                  @Header("X-IAP-Token") String iapToken);

    /**
     * Uses the user auth headers, and the program id goes in the path after the w2fa segment.
     */
    @POST("/v2/{geoId}/txn/iap/w2fa/{programId}/process")
    Call<W2faAuthResponse> processW2fa(@Path("geoId") String geoId, @Path("programId") String program_id,
                                       @Body W2faAuthRequest request, @Header("X-Auth-UID") String userId,
                                       @Header("X-Auth-Token") String authToken);

    /**
     * Has the same shape as processW2fa, but under the wpay segment and with the WPay request and
     * response types.
     */
    @POST("/v2/{geoId}/txn/iap/wpay/{programId}/process")
    Call<WPayAuthResponse> processWPay(@Path("geoId") String geoId, @Path("programId") String program_id,
                                       @Body WPayAuthRequest request, @Header("X-Auth-UID") String userId,
                                       @Header("X-Auth-Token") String authToken);
}
