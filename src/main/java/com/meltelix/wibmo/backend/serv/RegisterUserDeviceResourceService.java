/*
 * Declares one Retrofit POST that registers device details under an account; the returned Call
 * sends nothing until it is executed or enqueued.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.MobileDeviceInfoRequest;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RegisterUserDeviceResourceService {

	/**
	 * The leading slash makes Retrofit resolve this path from the base URL's host root, dropping
	 * any path the base URL carries.
	 */
	@POST("/{geoId}/user/device/{programId}/{pcAcNum}/registerDevice")
	Call<WibmoResponse> registerDevice(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@Path("pcAcNum") String pcAcNum, 
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String XAuthToken,
			@Body MobileDeviceInfoRequest requestBody
			) ;
}
