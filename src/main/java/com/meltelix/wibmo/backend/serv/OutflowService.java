/*
 * Retrofit interface for money leaving the account: sending funds, sending to a bank account and
 * asking for the status of a bank transfer. Every call is a POST with a JSON body and X-Auth-UID
 * and X-Auth-Token headers. The two bank calls share the SendMoneyToBankRequest body type.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.BankTransferTxnStatus;
import com.meltelix.wibmo.backend.pojo.SendMoneyRequest;
import com.meltelix.wibmo.backend.pojo.SendMoneyToBankRequest;
import com.meltelix.wibmo.backend.pojo.UserSendFundResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface OutflowService {

    /**
     * Posts a SendMoneyRequest and returns UserSendFundResponse, the same response type as the
     * bank-account transfer.
     */
    @POST("{geoId}/txn/outflow/{programId}/sendFund")
    Call<UserSendFundResponse> sendFund(@Path("geoId") String geoId, @Path("programId") String programId,
                                        @Body SendMoneyRequest sendMoneyRequest, @Header("X-Auth-UID") String userId,
                                        @Header("X-Auth-Token") String authToken);

    /**
     * Sends a SendMoneyToBankRequest and returns the same UserSendFundResponse type as sendFund.
     */
    @POST("{geoId}/txn/outflow/{programId}/sendFundToBankAccount")
    Call<UserSendFundResponse> sendFundToBankAccount(@Path("geoId") String geoId,
                                                     @Path("programId") String programId,
                                                     @Body SendMoneyToBankRequest sendMoneyToBankRequest, @Header("X-Auth-UID") String userId,
                                                     @Header("X-Auth-Token") String authToken);

    /**
     * Despite querying status, it is a POST that reuses SendMoneyToBankRequest as its body rather
     * than taking an id in the path. The reply is a BankTransferTxnStatus.
     */
    @POST("{geoId}/txn/outflow/{programId}/getBankAccountTransferStatus")
    Call<BankTransferTxnStatus> sendFundToBankAccountStatus(@Path("geoId") String geoId,
                                                            @Path("programId") String programId,
                                                            @Body SendMoneyToBankRequest sendMoneyToBankRequest, @Header("X-Auth-UID") String userId,
                                                            @Header("X-Auth-Token") String authToken);

}
