/*
 * Declares authenticated Retrofit calls to read the card for an account and to block or unblock
 * it, both under the same wibmocard path.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.WibmoCardResponse;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WibmoCardResourceService {

	/**
	 * The boolean named status is sent as the more query parameter, and Retrofit percent-encodes
	 * all path values.
	 */
	@GET("{geoId}/am/wibmocard/{programId}/{pcAcNum}")
			//?more=true|false
	Call<WibmoCardResponse> getWibmoCard(
			@Path("geoId") String mcc, 
			@Path("programId") String programId, 
			@Path("pcAcNum") String pcAcNum,
			@Query("more") boolean status,
			@Header("X-Auth-UID") String XAuthUid,
            @Header("X-Auth-Token") String XAuthToken) ;
	
	/**
	 * A single form field named type selects the action sent to the blockunblock endpoint.
	 */
	@FormUrlEncoded
	@POST("{geoId}/am/wibmocard/{programId}/{pcAcNum}/blockunblock")
	Call<WibmoResponse> blockUnblockCard(
			@Path("geoId") String mcc,
			@Path("programId") String programId, 
			@Path("pcAcNum") String pcAcNum, 
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken,
			@Field("type") String type
			);
}
