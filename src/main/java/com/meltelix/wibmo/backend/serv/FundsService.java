/*
 * Two unauthenticated GETs that list group types, one under /sf and one under /df. In each, the
 * merchantId parameter fills the {programId} path segment.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.DFGroupTypeV2;
import com.meltelix.wibmo.backend.pojo.SFGroupTypeV2;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface FundsService {

    @GET("{geoId}/sf/{programId}/group")
    Call<List<SFGroupTypeV2>> getSFGroupType(@Path("geoId") String geoId, @Path("programId") String merchantId);

    @GET("{geoId}/df/{programId}/group")
    Call<List<DFGroupTypeV2>> getDFGroupType(@Path("geoId") String geoId, @Path("programId") String merchantId);
}
