/*
 * Starts the AppsFlyer SDK with a developer key from resources and forwards app events to it.
 * initialize must run first, because it sets the static initialized flag that setCustomerId and
 * trackEvent check; until then both do nothing. trackEvent turns a WibmoEvent into AppsFlyer's
 * af_* parameter map and uses the same event names as ZineoneHelper.
 */
package com.meltelix.wibmo.core.android.util;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;

import java.util.HashMap;
import java.util.Map;


public final class AppsFlyerHelper {

    private static boolean initialized = false;

    public static void initialize(Application application){
        // When an account number is stored, it becomes the customer user id before tracking
        // starts; with none, no id is set here.
        String account = GcmHandler.getStoredAccountNumber(application.getApplicationContext());

        if (account != null) {
            AppsFlyerLib.getInstance().setCustomerUserId(account);
        }

        //initialize:
        AppsFlyerLib af = AppsFlyerLib.getInstance();
        String devKey = application.getString(R.string.appsflye_dev_key);
        // The library restores its saved properties and registers its lifecycle callbacks once per
        // process when tracking starts.
        af.startTracking(application, devKey);

        AppsFlyerLib.getInstance().setGCMProjectNumber("YOUR_GCM_SENDER_ID");
        AppsFlyerLib.getInstance().setCurrencyCode("INR");
        // The flag is set last, so a throw earlier in this method leaves setCustomerId and
        // trackEvent inactive.
        initialized = true;
    }

    public static void setCustomerId(){
        if(initialized){
            AppsFlyerLib.getInstance().setCustomerUserId(UserSession.getPcAccountNumber2());
        }
    }

    /**
     * Uses the same event names as ZineoneHelper. A null status is sent as a failure.
     */
    public static void trackEvent(Context context, String zineoneEventName, WibmoEvent wibmoEvent){
        if(initialized){
            try{
                // Any throwable raised while building or sending the map, including one from a
                // null event or date, is caught below, logged and sent to Bugsnag, so the event is
                // dropped without reaching the caller.
                Map<String, Object> map = new HashMap<String, Object>(10);
                map.put("af_content_type", "" + wibmoEvent.getEventType());
                map.put("af_event_end", wibmoEvent.getDateTime().getTime());
                if(wibmoEvent.getTxnId() != null){
                    map.put("af_receipt_id", wibmoEvent.getTxnId());
                }
                // Amounts are held in hundredths, so 12345 is sent as 123.45: as af_revenue for
                // transaction events and as af_price for others, next to the preformatted string.
                // With no formatted amount, no amount keys are sent.
                if(wibmoEvent.getFormattedAmount() != null){
                    if(wibmoEvent.getEventType() == WibmoEvent.TYPE_TXN){
                        map.put("af_revenue", wibmoEvent.getAmount() / 100.0);
                    }else{
                        map.put("af_price", wibmoEvent.getAmount() / 100.0);
                    }
                    map.put("af_param_2", wibmoEvent.getFormattedAmount());
                }
                // The event's own currency wins; otherwise the session's code is used, and if both
                // are null af_currency is left out.
                if(wibmoEvent.getCurrency() != null){
                    map.put("af_currency", wibmoEvent.getCurrency());
                }else{
                    if(UserSession.getCurrencyAlfCode() != null){
                        map.put("af_currency", UserSession.getCurrencyAlfCode());
                    }
                }
                if("Pass".equals(wibmoEvent.getStatus())){
                    map.put("af_success", "true");
                }else{
                    map.put("af_success", "false");
                }
                if(wibmoEvent.getMerchantName() != null){
                    map.put("af_param_1", wibmoEvent.getMerchantName());
                }
                // A passed Registration is renamed to AppsFlyer's standard completion event, while
                // a failed one keeps the Registration name.
                if("Registration".equals(zineoneEventName)
                        && "Pass".equals(wibmoEvent.getStatus())){
                    AppsFlyerLib.getInstance().trackEvent(context, "af_complete_registration", map);
                }else{
                    AppsFlyerLib.getInstance().trackEvent(context, zineoneEventName, map);
                }
            }catch(Throwable t){
                Logger.e("Error: ", t);
                Bugsnag.notify(t);
            }
        }
    }

}
