/*
 * Declares Retrofit calls for transaction history: an authenticated, form-encoded fetch for one
 * account, and two JSON-body updates that share a request type and differ only in their path
 * suffix.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.TransactionHistoryResponse;
import com.meltelix.wibmo.backend.pojo.TransactionUpdateRequest;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface TransactionHistoryService {

    /**
     * The map supplies the form body and the two headers carry the auth pair. Unlike the update
     * calls, the account number is a path segment here.
     */
    @FormUrlEncoded
    @POST("{geoId}/txn/{programId}/history/{pcAcNum}")
    Call<TransactionHistoryResponse> fetchHistory(
    		@Path("geoId") String mcc,
            @Path("programId") String programId,
            @Path("pcAcNum") String pcAcNum,
            @FieldMap Map<String, String> fields,
            @Header("X-Auth-UID") String XAuthUid,
            @Header("X-Auth-Token") String XAuthToken);
    
    /**
     * No auth headers are attached, and the TransactionUpdateRequest is serialized by the
     * configured converter.
     */
    @POST ("{geoId}/txn/{programId}/history/update")
    Call<WibmoResponse> update(
            @Path("geoId") String mcc,
            @Path("programId") String programId,
            @Body TransactionUpdateRequest requestBody);
    
    @POST ("{geoId}/txn/{programId}/history/update/location")
    Call<WibmoResponse> updateLocation(
            @Path("geoId") String mcc,
            @Path("programId") String programId,
            @Body TransactionUpdateRequest requestBody);
}
