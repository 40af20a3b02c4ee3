/*
 * Declares authenticated Retrofit calls to list and delete trusted devices for a program; both use
 * the same device path and the same auth header pair.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.core.pojo.TrustedDevice;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface UserDeviceResourceService {

    /**
     * The leading slash resolves from the base URL's host root, and the converter turns the body
     * into a list of TrustedDevice.
     */
    @GET("/{geoId}/user/device/{programId}")
    Call<List<TrustedDevice>> getTrustedDevicesList(
            @Path("geoId") String mcc,
            @Path("programId") String programId,
            @Header("X-Auth-UID") String XAuthUid,
            @Header("X-Auth-Token") String XAuthToken);

    /**
     * Delete is a form-encoded POST whose map entries are sent as form fields.
     */
    @FormUrlEncoded
    @POST("/{geoId}/user/device/{programId}/delete")
    Call<WibmoResponse> deleteTrustedDevicesList(
            @Path("geoId") String mcc,
            @Path("programId") String programId,
            @Header("X-Auth-UID") String XAuthUid,
            @Header("X-Auth-Token") String XAuthToken,
            @FieldMap Map<String, String> fields
    );
}
