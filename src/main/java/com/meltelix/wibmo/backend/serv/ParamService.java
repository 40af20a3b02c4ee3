/*
 * One unauthenticated GET that lists the WibmoProgram entries available for a geo. The geoId is
 * its only input.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.core.pojo.WibmoProgram;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ParamService {
    @GET("{geoId}/program/list")
    Call<List<WibmoProgram>> getAvailablePrograms(@Path("geoId") String geoId);
}
