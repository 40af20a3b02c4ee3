/*
 * Retrofit interface for a user's saved addresses under {geoId}/user/reg/{programId}/address, plus
 * one call under the linked-card path that attaches a billing address to a card account. Every
 * method sends X-Auth-UID and X-Auth-Token, and most methods return the single Address the server
 * echoes back.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.Address;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface BillingAddressService {
    @POST("{geoId}/user/reg/{programId}/address")
    public Call<Address> add(@Path("geoId") String geoId,@Path("programId") String programId,@Body Address address,@Header("X-Auth-UID") String authUserId,
                     @Header("X-Auth-Token") String authToken);

    @PUT("{geoId}/user/reg/{programId}/address/{addressId}")
    public Call<Address> edit(@Path("geoId") String geoId,@Path("programId") String programId,@Body Address address,@Path("addressId") String addressId,@Header("X-Auth-UID") String authUserId,
                      @Header("X-Auth-Token") String authToken);

    @HTTP(method = "DELETE", path = "{geoId}/user/reg/{programId}/address/{addressId}",hasBody = true)
    public Call<Address> delete(@Path("geoId") String geoId,@Path("programId") String programId,@Body Address address,@Path("addressId") String addressId,@Header("X-Auth-UID") String authUserId,
                        @Header("X-Auth-Token") String authToken);

    @GET("{geoid}/user/reg/{programid}/address/{addressId}")
    public Call<Address> getAddressById(@Path("geoid") String geoId,@Path("programid") String programId, @Path("addressId") String addressId,
                                        @Header("X-Auth-UID") String userId, @Header("X-Auth-Token") String authToken);

    /**
     * Form-encoded POST on the linked-card path for account pcAcNum, with the address details
     * supplied as form fields rather than an Address body.
     */
    @FormUrlEncoded
    @POST("{geoId}/user/linkedcard/{programId}/{pcAcNum}/billingAddress/update")
    public Call<Address> map(@Path("geoId") String geoId,@Path("programId") String programId,@Path("pcAcNum") String pcAcNum,@Header("X-Auth-UID") String authUserId,
                      @Header("X-Auth-Token") String authToken,@FieldMap Map<String, String> param);

    @HTTP(method = "DELETE", path = "{geoId}/user/reg/{programId}/address/{addressId}/{cardId}", hasBody = true)
    public Call<Address> unlink(@Path("geoId") String geoId,@Path("programId") String programId,@Body Address address,@Path("addressId") String addressId,@Path("cardId") String cardId, @Header("X-Auth-UID") String authUserId,
                        @Header("X-Auth-Token") String authToken);

    @GET("{geoid}/user/reg/{programid}/address")
    public Call<List<Address>> getAllAddress(@Path("geoid") String geoId,@Path("programid") String programId, @Header("X-Auth-UID") String userId, @Header("X-Auth-Token") String authToken);

}
