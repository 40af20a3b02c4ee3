/*
 * Declares Retrofit calls that replace or remove the photo for an account; both are addressed by
 * the same geoId, programId and pcAcNum path.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.WibmoResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Update User's photo.
 */
public interface UserPhotoService {

    /**
     * The parameter named phoneNumber fills the {pcAcNum} segment. The headers are listed first
     * here, but Retrofit binds parameters by annotation, not by position.
     */
    @FormUrlEncoded
    @POST("{geoId}/pic/{programId}/{pcAcNum}")
    Call<WibmoResponse> updateUserPic(
            @Header("X-Auth-UID") String XAuthUid,
            @Header("X-Auth-Token") String XAuthToken,
            @Path("geoId") String mcc,
            @Path("programId") String programId,
            @Path("pcAcNum") String phoneNumber,
            @FieldMap Map<String, String> fields);

    /**
     * A DELETE on the same URL as the update, with no body.
     */
    @DELETE("{geoId}/pic/{programId}/{pcAcNum}")
    Call<WibmoResponse> deleteUserPic(
            @Header("X-Auth-UID") String XAuthUid,
            @Header("X-Auth-Token") String XAuthToken,
            @Path("geoId") String mcc,
            @Path("programId") String programId,
            @Path("pcAcNum") String phoneNumber);

}
