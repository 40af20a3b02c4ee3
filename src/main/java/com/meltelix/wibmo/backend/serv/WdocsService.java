/*
 * Declares one Retrofit GET that fetches a static referrer offer JSON document.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.ReferrerOffer;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The Wdocs's APIs service
 */
public interface WdocsService {

	/**
	 * The mcc and programId values choose the folder that holds referrerOffer.json.
	 */
	@GET("wdocs/{geoId}/{programId}/offers/referrerOffer.json")
	Call<ReferrerOffer> getReferrerOffer(@Path("geoId") String mcc,
			@Path("programId") String programId);

}
