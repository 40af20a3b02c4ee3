/*
 * Retrofit interface for payment cards linked to the account number pcAcNum: adding, deleting and
 * listing them. Each call sends X-Auth-UID and X-Auth-Token, and the account number is always a
 * path segment.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.PaymentCard;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface LinkedCardService {
    /**
     * Posts the whole PaymentCard as the body and gets back the PaymentCard the server stores.
     */
    @POST("{geoId}/user/linkedcard/{programId}/{pcAcNum}/add")
    public Call<PaymentCard> add(@Path("geoId") String geoId,@Path("programId") String programId,@Path("pcAcNum") String pcAcNum,@Body PaymentCard card,@Header("X-Auth-UID") String authUserId,
                                 @Header("X-Auth-Token") String authToken);

    /**
     * A plain DELETE with no body, so the card is identified only by the cardId path segment. The
     * reply is an untyped map.
     */
    @DELETE("{geoId}/user/linkedcard/{programId}/{pcAcNum}/{cardId}")
    public Call<Map<String, Object>> delete(@Path("geoId") String geoId,@Path("programId") String programId,@Path("pcAcNum")String pcAcNum,@Path("cardId") String cardId,@Header("X-Auth-UID") String authUserId,
                                            @Header("X-Auth-Token") String authToken);

    /**
     * Lists every card linked to the account as typed PaymentCard entries.
     */
    @GET("{geoId}/user/linkedcard/{programId}/{pcAcNum}")
    public Call<List<PaymentCard>> getAll(@Path("geoId") String geoId,@Path("programId") String programId,@Path("pcAcNum") String pcAcNum,@Header("X-Auth-UID") String authUserId,
                                          @Header("X-Auth-Token") String authToken);
}
