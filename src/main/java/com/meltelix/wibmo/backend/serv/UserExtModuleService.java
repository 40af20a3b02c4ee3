/*
 * Declares one authenticated, form-encoded Retrofit POST to the processNetSafeSSO endpoint,
 * returning a NetSafeSSORes.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.NetSafeSSORes;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface UserExtModuleService {
	/**
	 * All body content comes from the map, with each entry encoded as one form field.
	 */
	@FormUrlEncoded
	@POST("{geoId}/user/module/{programId}/processNetSafeSSO")
	Call<NetSafeSSORes> processNetSafeSSO(
			@Path("geoId") String mcc,
			@Path("programId") String programId, 
			@Header("X-Auth-UID") String XAuthUid,
			@Header("X-Auth-Token") String xAuthToken,
			@FieldMap Map<String, String> fields);
}
