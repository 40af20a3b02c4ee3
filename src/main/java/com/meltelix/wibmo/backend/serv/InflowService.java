/*
 * Retrofit interface for money coming into an account: loading funds, listing unclaimed P2P funds
 * for an account number and claiming them. Every call carries X-Auth-UID and X-Auth-Token. The
 * unclaimed-fund URL is shared, and the HTTP method decides whether it reads or claims.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.ClaimFundRequest;
import com.meltelix.wibmo.backend.pojo.LoadFundRequest;
import com.meltelix.wibmo.backend.pojo.UnclaimedFund;
import com.meltelix.wibmo.backend.pojo.UserAddFundsResponse;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface InflowService {

    /**
     * Posts the LoadFundRequest as the body. The reply is typed as UserAddFundsResponse.
     */
    @POST("{geoId}/txn/inflow/{programId}/loadFund")
    Call<UserAddFundsResponse> loadFund(@Path("geoId") String geoId,@Path("programId") String programId, @Body LoadFundRequest loadFundRequest,@Header("X-Auth-UID") String userId,
                                        @Header("X-Auth-Token") String authToken);

    /**
     * POST to the same path that getUnclaimedList reads with GET. The ClaimFundRequest body says
     * what to claim for account pcAcNum.
     */
    @POST("{geoId}/txn/unclaimed/p2p/{programId}/{pcAcNum}")
    Call<WibmoResponse> claimFunds(@Path("geoId") String geoId,@Path("programId") String programId,@Path("pcAcNum") String pcAcNum, @Body ClaimFundRequest claimFundRequest, @Header("X-Auth-UID") String userId,
                                   @Header("X-Auth-Token") String authToken);

    /**
     * GET on the shared unclaimed path. It returns the list of UnclaimedFund entries for the
     * account in the path.
     */
    @GET("{geoId}/txn/unclaimed/p2p/{programId}/{pcAcNum}")
    Call<List<UnclaimedFund>> getUnclaimedList(@Path("geoId") String geoId,@Path("programId") String programId, @Path("pcAcNum") String pcAcNum, @Header("X-Auth-UID") String userId,
                                               @Header("X-Auth-Token") String authToken);
}
