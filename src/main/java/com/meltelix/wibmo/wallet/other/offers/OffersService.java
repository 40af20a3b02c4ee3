/*
 * Static helpers that fetch offer data for a program with an HTTP GET through ServiceApiClient and
 * parse the trimmed body with the shared Gson instance. They return a list of offers, the partner
 * offers or a bill-pay offer. Each builds its URL through CoreHelper and turns a null reply into
 * an IOException. Each also rethrows any parse failure as an IOException carrying the parser's
 * message.
 */
package com.meltelix.wibmo.wallet.other.offers;

import android.content.Context;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.pojo.BillPayOfferBean;
import com.meltelix.wibmo.core.pojo.OffersBean;
import com.meltelix.wibmo.core.pojo.WibmoAppPartnerOffers;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class OffersService {

    private static JsonParser jsonParser = ServiceApiClient.getJsonParser();
    private static Gson gson = ServiceApiClient.getGson();
    /**
     * Never changed in this class, so every request is sent with caching off.
     */
    private static boolean useCache = false;

    public static List<OffersBean> fetchOffers(Context context,WibmoProgram program) throws Exception {

        List<OffersBean> offersList = null;

        // A null context returns null rather than throwing, before any request is made.
        if (context == null) {
            return null;
        }

        String url = CoreHelper.getOfferListUrl(context,program);
        String response = ServiceApiClient.getRequest(url, useCache);

        if (response == null) {
            throw new IOException("Unable to process getOfferList url! null reply");
        }


        final String res = response.trim();


        // The anonymous TypeToken keeps the element type ArrayList<OffersBean>, which a plain
        // class literal would lose to erasure.
        Type type = new TypeToken<ArrayList<OffersBean>>() {
        }.getType();

        try {
            offersList = (List<OffersBean>) gson.fromJson(res, type);
        } catch (Exception e) {
            throw new IOException("Unable to process getOfferList url! Bad json response from server! " + e);
        }

        return offersList;
    }

    public static WibmoAppPartnerOffers fetchPartnerOffers(Context con, WibmoProgram program) throws Exception {

        String response = ServiceApiClient.getRequest(CoreHelper.getPartnerOfferUrl(con,program), useCache);
        if (response == null) {
            throw new IOException("Unable to process PartnerOffer submit url! null reply");
        }

        String responseString = response.trim();
        Type type = new TypeToken<WibmoAppPartnerOffers>() {
        }.getType();

        try {

                WibmoAppPartnerOffers partnerOffers = gson.fromJson(responseString, type);

                return partnerOffers;

        } catch (Exception e) {
            // Unlike the other two, this message also carries the whole response body.
            throw new IOException("Unable to process res! Bad json response from server! " + e + "; " + responseString);
        }
    }

    public static BillPayOfferBean fetchBillPayOffer(Context con, WibmoProgram program) throws Exception {

        String response = ServiceApiClient.getRequest(CoreHelper.getOfferBillpayUrl(con,program), useCache);
        if (response == null) {
            throw new IOException("Unable to process BillPayOffer submit url! null reply");
        }

        String responseString = response.trim();

        try {

                // BillPayOfferBean is not generic, so its class is enough for Gson and no
                // TypeToken is needed.
                return gson.fromJson(responseString, BillPayOfferBean.class);

        } catch (Exception e) {
            throw new IOException("Unable to process res! Bad json response from server! " + e);
        }
    }
}
