/*
 * Loads the slide list for the club icon carousel from a program-specific URL and parses it with
 * the shared Gson instance. A null context skips the request and returns null. Otherwise a null
 * reply or a body Gson cannot parse throws IOException, and an empty body yields null from Gson.
 */
package com.meltelix.wibmo.wallet.other.club;

import android.content.Context;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.pojo.SlideInfo;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class SlideInfoClient {
    private static Gson gson = ServiceApiClient.getGson();
    private static JsonParser jsonParser = ServiceApiClient.getJsonParser();

    public static List<SlideInfo> getSlideInfoList(final Context context, final WibmoProgram program) throws Exception {

        // Stays null when context is null, so that case returns null instead of throwing.
        List<SlideInfo> slideInfoArrayList = null;
        if (context != null) {
            final String urlStr = CoreHelper.getWclubIconListUrl(context, program);
            // Passes false as the second argument, the same value MerchantClubClient keeps in its
            // ignoreCache field.
            final String result = ServiceApiClient.getRequest(urlStr, false);
            if (result == null) {
                throw new IOException("Unable to process getClubIconList submit url!");
            } else {
                final Type collectionType = new TypeToken<ArrayList<SlideInfo>>() {
                }.getType();

                final String trimmedResult = result.trim();
                try {
                    slideInfoArrayList = gson.fromJson(trimmedResult, collectionType);
                    if (slideInfoArrayList != null) {
                        new StringBuilder("slideInfoArrayList: ").append(slideInfoArrayList.size());
                    }
                } catch (final Exception err) {
                    // The parse error itself is not carried into this exception's message.
                    throw new IOException("Unable to process SlideInfo url! Bad response from server!");
                }
            }

        }
        return slideInfoArrayList;
    }

}
