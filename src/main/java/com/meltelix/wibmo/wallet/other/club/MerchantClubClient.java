/*
 * Static helpers that fetch JSON lists for the merchant club from program-specific URLs and parse
 * them with the shared Gson instance. Each method follows the same steps: get a URL from
 * CoreHelper, GET it through ServiceApiClient with the ignoreCache flag, trim the body and
 * deserialize it into a typed list. A null reply and a body Gson cannot parse are both reported as
 * IOException. Gson yields null for an empty body, so a returned list can be null and callers need
 * to check it.
 */
package com.meltelix.wibmo.wallet.other.club;

import android.content.Context;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.pojo.MerchantAppPartner;
import com.meltelix.wibmo.core.pojo.MerchantCategory;
import com.meltelix.wibmo.core.pojo.MerchantDetails;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class MerchantClubClient {

        private static Gson gson = ServiceApiClient.getGson();
        private static JsonParser jsonParser = ServiceApiClient.getJsonParser();
        /**
         * Passed as the second argument of every request made here; it starts false and nothing
         * shown changes it.
         */
        private static boolean ignoreCache = false;

        public static List<MerchantCategory> getMerchantCategories(final Context context, final WibmoProgram program) throws Exception {
            // Category list URL for the given program; the reply must be a JSON array of
            // categories.
            final String urlStr = CoreHelper.getPartnerCategoryUrl(context, program);
            final String res = ServiceApiClient.getRequest(urlStr, ignoreCache);
            if (res == null) {
                throw new IOException("Unable to process Partnerlistv2 url! null reply");
            } else {
                final String trimmedRes = res.trim();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // MerchantCategory objects rather than generic maps.
                final Type collectionType = new TypeToken<List<MerchantCategory>>() {}.getType();
                List<MerchantCategory> merchantCategoryList;
                try {
                    merchantCategoryList = gson.fromJson(trimmedRes, collectionType);
                } catch (final Exception err) {
                    // Only the cause's toString is kept, inside the message text.
                    throw new IOException("Unable to process res! Bad json response from server! " + err);
                }
                return merchantCategoryList;
            }
        }

        public static List<MerchantDetails> getMerchantDetailsByPartner(final String partnerId, final Context context, final WibmoProgram program) throws Exception {
            String urlStr = CoreHelper.getProgramUrl(context, program);
            // For example, a program URL ending in "/prog" and partnerId "42" gives
            // "/prog/partners/42/apps.json" as the tail of the request URL.
            urlStr = urlStr + "/partners/" + partnerId + "/" + "apps.json";
            return fetchMerchantDetails(urlStr);
        }

        /**
         * Public so a caller holding a complete URL can fetch details directly;
         * getMerchantDetailsByPartner builds its URL and delegates here.
         */
        public static List<MerchantDetails> fetchMerchantDetails(final String urlStr) throws Exception {
                final String res = ServiceApiClient.getRequest(urlStr, ignoreCache);
                if (res == null) {
                    throw new IOException("Unable to process PartnerDetailsV2 submit url! null reply");
                } else {
                    final String trimmedRes = res.trim();
                    final Type collectionType = new TypeToken<List<MerchantDetails>>() {}.getType();
                    List<MerchantDetails> merchantDetailsList;
                    try {
                        merchantDetailsList = gson.fromJson(trimmedRes, collectionType);
                    } catch (final Exception err) {
                        throw new IOException("Unable to process res! Bad json response from server! " + err);
                    }
                    return merchantDetailsList;
                }

        }

        public static List<MerchantAppPartner> getMerchantAppPartners(final Context context, final WibmoProgram program) throws Exception {

            final String urlStr = CoreHelper.getPartnerListUrl(context, program);

            final String res = ServiceApiClient.getRequest(urlStr, ignoreCache);
            if (res == null) {
                throw new IOException("Unable to process getPartnerList submit url! null reply");
            } else {
                final String trimmedRes = res.trim();
                // Asking for ArrayList makes Gson build that concrete class; it is returned
                // through the List type.
                final Type collectionType = new TypeToken<ArrayList<MerchantAppPartner>>() {}.getType();
                List<MerchantAppPartner> merchantAppPartnerList;
                try {
                    merchantAppPartnerList = gson.fromJson(trimmedRes, collectionType);
                } catch (final Exception err) {
                    throw new IOException("Unable to process res! Bad json response from server! " + err);
                }
                if (merchantAppPartnerList != null) {
                    new StringBuilder("merchantAppPartnerList: ").append(merchantAppPartnerList.size());
                }
                return merchantAppPartnerList;
            }
        }

}
