package com.meltelix.wibmo.core.android.util;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerLib$1;
import com.appsflyer.AppsFlyerLib$2;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.a_2;
import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up the AppsFlyer library and maps WibmoEvent fields to its event parameters. trackEvent
 * does nothing until initialize has run.
 */
public final class AppsFlyerHelper {

    private static boolean initialized = false;

    public static void initialize(Application application){
        String account = GcmHandler.getStoredAccountNumber(application.getApplicationContext());

        if (account != null) {
            // The customer id is set before the library setup below runs.
            AppsFlyerLib.a().c(account);
        }

        //initialize:
        AppsFlyerLib af = AppsFlyerLib.a();
        String devKey = application.getString(R.string.appsflye_dev_key);
        // This block runs only while af.g is null. On API 14+ it assigns af.g, so there it runs
        // once per process.
        if (af.g == null) {
            AppsFlyerProperties properties = AppsFlyerProperties.a();
            // restore properties saved in the AppsFlyer preferences
            String savedProperties = application.getApplicationContext().getSharedPreferences("appsflyer-data", 0)
                    .getString("savedProperties", null);
            if (savedProperties != null) {
                try {
                    JSONObject saved = new JSONObject(savedProperties);
                    Iterator<String> keys = saved.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Saved values only fill keys that are still unset, so properties already
                        // in memory win.
                        if (properties.a.get(key) == null) {
                            properties.a.put(key, saved.getString(key));
                        }
                    }
                } catch (JSONException e) {
                    a_2.c();
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                com.appsflyer.g.a(application);
                af.g = new AppsFlyerLib$1(af);
                com.appsflyer.g lifecycle = com.appsflyer.g.a();
                com.appsflyer.g.a callback = af.g;
                lifecycle.a.add(callback);
            } else {
                a_2.a();
                af.a(application.getApplicationContext(), null, null);
            }
        }
        Context applicationContext = application.getApplicationContext();
        String projectNumber = AppsFlyerProperties.a().a("GCM_PROJECT_ID");
        // The background fetch starts only when a project id is configured and no token is stored.
        if(null != projectNumber && null == AppsFlyerProperties.a().a("GCM_TOKEN")){
            Thread t = new Thread(new AppsFlyerLib$2(af, applicationContext, projectNumber));
            t.start();
        }

        AppsFlyerLib.a("AppsFlyerKey", devKey);
        com.appsflyer.j.a(devKey);

        AppsFlyerLib.a().a("YOUR_GCM_SENDER_ID");
        AppsFlyerLib.a().c();
        AppsFlyerLib.a().d("INR");
        AppsFlyerLib.a().b();
        initialized = true;
    }

    public static void setCustomerId(){
        if(initialized){
            AppsFlyerLib.a().c(UserSession.getPcAccountNumber2());
        }
    }

    /**
     * Uses the same event names as ZineoneHelper. A null status throws and the event is dropped
     * after reporting.
     */
    public static void trackEvent(Context context, String zineoneEventName, WibmoEvent wibmoEvent){
        if(initialized){
            try{
                Map<String, Object> map = new HashMap<String, Object>(10);
                map.put("af_content_type", "" + wibmoEvent.getEventType());
                map.put("af_event_end", wibmoEvent.getDateTime().getTime());
                if(wibmoEvent.getTxnId() != null){
                    map.put("af_receipt_id", wibmoEvent.getTxnId());
                }
                if(wibmoEvent.getFormattedAmount() != null){
                    // Event type 1 reports the amount as af_revenue, other types as af_price. Both
                    // use the raw amount divided by 100.
                    if(wibmoEvent.getEventType() == 1){
                        map.put("af_revenue", wibmoEvent.getAmount() / 100);
                    }else{
                        map.put("af_price", wibmoEvent.getAmount() / 100);
                    }
                    map.put("af_param_2", wibmoEvent.getFormattedAmount());
                }
                if(wibmoEvent.getCurrency() != null){
                    map.put("af_currency", wibmoEvent.getCurrency());
                }else{
                    if(UserSession.getAppVersion() != null){
                        map.put("af_currency", UserSession.getAppVersion());
                    }
                }
                if(wibmoEvent.getStatus().equals("Pass")){
                    map.put("af_success", "true");
                }else{
                    map.put("af_success", "false");
                }
                if(wibmoEvent.getMerchantName() != null){
                    map.put("af_param_1", wibmoEvent.getMerchantName());
                }
                // Only a successful Registration is renamed to af_complete_registration. A failed
                // one keeps its name.
                if("Registration".equals(zineoneEventName)
                        && wibmoEvent.getStatus().equals("Pass")){
                    AppsFlyerLib.a().a(context, "af_complete_registration", map);
                }else{
                    AppsFlyerLib.a().a(context, zineoneEventName, map);
                }
            }catch(Throwable t){
                Logger.e("Error: ", t);
                Bugsnag.notify(t);
            }
        }
    }

}
