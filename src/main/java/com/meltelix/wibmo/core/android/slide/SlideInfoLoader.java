/*
 * Downloads a program's slide list and parses the JSON array into SlideInfo objects. loadSlides
 * only works out the default list url and hands off to loadSlidesFromUrl. The result is returned
 * only after the request completes, which is why SlidePagerFragment calls these on an io thread.
 */
package com.meltelix.wibmo.core.android.slide;

import android.content.Context;

import com.meltelix.wibmo.core.pojo.SlideInfo;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class SlideInfoLoader {

     /**
      * Gson instance shared from ServiceApiClient, taken once when the class loads.
      */
     private static Gson gson = com.meltelix.wibmo.core.ServiceApiClient.getGson();
     private static JsonParser jsonParser = com.meltelix.wibmo.core.ServiceApiClient.getJsonParser();

     public static List<SlideInfo> loadSlides(Context ctx, WibmoProgram theProgram) throws Exception {

          // A null context or program gives null, not an exception; callers treat null as no
          // slides.
          if(ctx == null || theProgram == null) {
               return null;
          }

          String listUrl = com.meltelix.wibmo.core.CoreHelper.getSlideListUrl(ctx, theProgram);  
          
          return loadSlidesFromUrl(ctx, theProgram, listUrl);
     }

     public static List<SlideInfo> loadSlidesFromUrl(Context ctx, WibmoProgram theProgram, String listUrl) throws Exception {

          if(ctx == null || theProgram == null || listUrl == null) {
               return null;
          }

          // The list is fetched with a POST whose body is the fixed UTF-8 bytes of "a=b". A null
          // response becomes an IOException just below.
          String slideListJson = com.meltelix.wibmo.core.ServiceApiClient.postRequest(listUrl, ("a=b").getBytes("utf-8"), false);

          if (slideListJson == null) {
               throw new IOException("Unable to process updateOfferList submit url!");
          }

          Type collectionType = new TypeToken<ArrayList<SlideInfo>>(){}.getType();
          List<SlideInfo> info = null; 
          
          // Trimmed before parsing, and any parse error is rethrown as IOException, so callers see
          // one exception type for both network and format failures.
          slideListJson = slideListJson.trim();

          try {
	          info = gson.fromJson(slideListJson,collectionType);	          
          }
          catch(Exception e) {
	          	throw new IOException("Unable to process SlideInfo url! Bad response from server!");
          }
                             
          // slideListJson is never null here, so this returns Gson's result as is, which may
          // itself be null.
          return slideListJson != null ? info : null;
     }        
}
