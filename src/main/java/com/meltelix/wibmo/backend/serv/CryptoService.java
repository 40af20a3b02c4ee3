/*
 * Single GET that fetches a WibmoPublicKey for a geo and program. The Java parameter named
 * merchantId fills the {programId} path segment.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.WibmoPublicKey;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface CryptoService {

    @GET("{geoId}/crypto/{programId}/publicKey")
    Call<WibmoPublicKey> getPublicKey(@Path("geoId") String geoId,@Path("programId") String merchantId);
}
