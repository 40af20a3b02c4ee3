/*
 * Connects the app to the Zineone SDK through SdkEntry. initialize starts the SDK with a key from
 * resources and the stored account as user id, then sets the flag that the other calls check.
 * parseZineoneData turns a received message string into a flat string map. trackEvent maps a
 * WibmoEvent plus session details to Zineone event parameters.
 */
package com.meltelix.wibmo.core.android.util;

import android.app.Application;
import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;
import java.util.Map;

import app.sdk.SdkEntry;

public final class ZineoneHelper {

    /**
     * Set only by initialize. identifySession, registerPush and trackEvent do nothing until
     * then.
     */
    private static boolean initialized = false;

    public static void initialize(Application application){
        String account = GcmHandler.getStoredAccountNumber(application.getApplicationContext());

        // The SDK is initialised before setUserId is called with the stored account; with no
        // account, no user id is set.
        SdkEntry.init(application.getString(R.string.zineone_dev_key), application);

        if (account != null) {
            SdkEntry.setUserId(account);
        }
        initialized = true;
    }

    public static Map< String, String> parseZineoneData(String msgRecievedIn)
    {
        String id = "z1";
        LinkedTreeMap gcmMessageC;
        // Keeps the text after the first '=' up to, but not including, the last character, and
        // that text must be a JSON object; with no '=', indexOf gives -1 and the text starts at
        // index 0.
        msgRecievedIn = msgRecievedIn.substring(msgRecievedIn.indexOf("=") + 1, msgRecievedIn.length() - 1);

        ServiceApiClient.getJsonParser();
        gcmMessageC = ServiceApiClient.getGson().fromJson(
                JsonParser.parseString(msgRecievedIn).getAsJsonObject(), LinkedTreeMap.class);

        Logger.d("zineoneData: " + gcmMessageC);
        Map< String, String> cvParsedData = new HashMap<String,String>(10);
        Object nestedData = null;
        // Top-level keys: z1image becomes offerImageUrl, a nested object is held back for the
        // second loop, and every other value is copied under its own key. Other values must be
        // strings for the casts to succeed, and if there are several nested objects only the last
        // one seen is kept.
        for (Object var: gcmMessageC.keySet())
        {
            if(!var.equals(null))
            {
                if(var.equals(id + "image"))
                {
                    cvParsedData.put("offerImageUrl", (String) gcmMessageC.get(var));
                }
                else
                {
                    if(gcmMessageC.get(var).getClass().toString().contains("LinkedTreeMap"))
                    {
                        Logger.d("Class val" + gcmMessageC.get(var));
                        nestedData = gcmMessageC.get(var);
                    }
                    else
                        cvParsedData.put((String) var, (String) gcmMessageC.get(var));
                }
            }
        }
        LinkedTreeMap nestedMap = (LinkedTreeMap) nestedData;
        // Entries of the nested object are flattened into the same map, with category renamed to
        // ticker and message renamed to detail; these can overwrite top-level keys of the same
        // name.
        for(Object var: nestedMap.keySet())
        {
            if(var != null) {
                if (var.equals("category"))
                {
                    cvParsedData.put("ticker", (String) nestedMap.get(var));
                }
                else if (var.equals("message"))
                {
                    cvParsedData.put("detail", (String) nestedMap.get(var));
                }
                else
                {
                    cvParsedData.put((String) var, (String) nestedMap.get(var));
                }
            }
        }
        return cvParsedData;
    }

    public static void identifySession(Context context){
        if(initialized){
            // Send user identification to Zineone infra.
            String accountNumber = GcmHandler.getStoredAccountNumber(context);
            // Reads the stored account again instead of reusing the value from initialize, so an
            // account changed since then is picked up.
            SdkEntry.setUserId(accountNumber);
        }
    }

    public static void registerPush(String regId){
        if(initialized){
            // Registers the given registration id together with the launcher icon resource.
            SdkEntry.registerPush(regId, Integer.valueOf(R.drawable.ic_launcher));
        }
    }

    /**
     * Sends nothing before initialize. A null status is sent as a failure. A null date throws,
     * which is reported to Bugsnag and drops the event.
     */
    public static void trackEvent(Context context, String zineoneEventName, WibmoEvent wibmoEvent){
        if(initialized){
            try{
                Map<String, Object> params = new HashMap<String, Object>(10);
                params.put("Event_Type", "" + wibmoEvent.getEventType());
                params.put("Event_Time", wibmoEvent.getDateTime().getTime());
                if(wibmoEvent.getTxnId() != null){
                    params.put("TxnId", wibmoEvent.getTxnId());
                }
                // Amount keys are sent only for a nonzero amount that has a currency; 2500 gives
                // Price 25.0, amountImpl 2500 and the formatted string.
                if(wibmoEvent.getAmount() != 0 && wibmoEvent.getCurrency() != null){
                    params.put("Currency", wibmoEvent.getCurrency());
                    params.put("Price", wibmoEvent.getAmount() / 100.0);
                    params.put("amount", wibmoEvent.getFormattedAmount());
                    params.put("amountImpl", wibmoEvent.getAmount());
                }
                if("Pass".equals(wibmoEvent.getStatus())){
                    params.put("Status", "true");
                }else{
                    params.put("Status", "false");
                }
                if(wibmoEvent.getMerchantName() != null){
                    params.put("MerchantName", wibmoEvent.getMerchantName());
                }
                params.put("CustName", UserSession.getFullName(context));
                // SimVerified is true only when the session's trusted phone is non-null and
                // non-empty.
                if(UserSession.getCurrentTrustedPhone() != null && !UserSession.getCurrentTrustedPhone().isEmpty()){
                    params.put("SimVerified", "true");
                }else{
                    params.put("SimVerified", "false");
                }
                if(wibmoEvent.getExtraData() != null){
                    // Extra data is added last, so it replaces any key of the same name set above;
                    // for example, a Status entry here overrides the computed one.
                    params.putAll(wibmoEvent.getExtraData());
                }
                SdkEntry.trackEvent(zineoneEventName, params);
            }catch(Throwable t){
                Logger.e("Error: ", t);
                Bugsnag.notify(t);
            }
        }
    }

}
