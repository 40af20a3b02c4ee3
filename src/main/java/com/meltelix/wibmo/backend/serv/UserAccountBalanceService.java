/*
 * Declares one authenticated Retrofit GET that returns an account's balance as a PCAccount.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.PCAccount;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface UserAccountBalanceService {

    /**
     * Retrofit percent-encodes path values and throws if any of them is null.
     */
    @GET("{geoId}/user/balance/{programId}/{pcAcNum}")
    Call<PCAccount> fetchBalance(@Path("geoId") String mcc,
            @Path("programId") String programId,
            @Path("pcAcNum") String pcAcNum, @Header("X-Auth-UID") String XAuthUid,
            @Header("X-Auth-Token") String XAuthToken);


}
