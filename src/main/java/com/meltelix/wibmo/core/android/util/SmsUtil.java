/*
 * Sends SMS through the SIM slot chosen in UserSession and reports sent and delivered results as
 * toasts. sendSms picks an SmsManager, builds broadcast PendingIntents for the sentAction and
 * deliveredAction strings, and registers one receiver for each on the given context, keeping both
 * in static fields. unregisterSmsReceivers drops that pair and runs at the start of each send, so
 * at most one pair is registered at a time. The subscription helpers return data only from API 22
 * (LOLLIPOP_MR1).
 */
package com.meltelix.wibmo.core.android.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;

import java.util.List;

public final class SmsUtil {

    /**
     * True as initialized; when false, sendSms registers no receivers and sends without report
     * intents even if a report is requested.
     */
    private static boolean receiversEnabled = true;

    /**
     * Action strings for the report broadcasts; the PendingIntents and the IntentFilters both read
     * these fields, so they match at the time of each send.
     */
    public static String sentAction = "SMS_SENT";
    public static String deliveredAction = "SMS_DELIVERED";

    /**
     * Each sendSms call unregisters the earlier pair before it stores and registers its own.
     */
    private static BroadcastReceiver sentReceiver = null;
    private static BroadcastReceiver deliveredReceiver = null;

    private static void showToast(Context context, String message){
        UiUtils.showShortToast(context, message);
    }

    public static boolean supportsMultiSim(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean hasMultipleSims(Context context){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
            SubscriptionManager subscriptionManager =
                    SubscriptionManager.from(context);
            // Compares against the maximum number of active subscriptions the device supports, not
            // the number active now; below API 22 the result is false.
            if(subscriptionManager.getActiveSubscriptionInfoCountMax() > 1){
                return true;
            }
        }
        return false;
    }

    public static List<SubscriptionInfo> getActiveSubscriptions(Context context){
        // Stays null below API 22, and the manager's list can also be null when nothing is active,
        // so callers must check for null.
        List<SubscriptionInfo> subscriptions = null;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            SubscriptionManager subscriptionManager =
                    SubscriptionManager.from(context);
            subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
        }
        return subscriptions;
    }

    public static void logSubscriptions(Context context){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            SubscriptionManager subscriptionManager =
                    SubscriptionManager.from(context);
            List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
            if(null != subscriptions){
                for(int i = 0; i < subscriptions.size(); i++)
                {
                    SubscriptionInfo subscriptionInfo = subscriptions.get(i);
                    Logger.i("subscriptionInfo num: " + subscriptionInfo.getNumber());
                    Logger.i("subscriptionInfo CarrierName(): " + subscriptionInfo.getCarrierName());
                    Logger.i("subscriptionInfo SimSlotIndex: " + subscriptionInfo.getSimSlotIndex());
                    Logger.i("subscriptionInfo SubscriptionId: " + subscriptionInfo.getSubscriptionId());
                }
            }
        }
    }

    public static void sendSms(final Context context, String phoneNumber, String message, boolean requestReport)
    {
        SmsManager smsManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // -1 means no slot was chosen, and the default manager is used. A chosen slot with no
            // active subscription leaves smsManager null, which is handled below.
            int slotIndex = UserSession.getSimSlotIndex(context);
            if(-1 != slotIndex){
                SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotIndex);
                if(null != subscriptionInfo){
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionInfo.getSubscriptionId());
                    Logger.i("using SubscriptionId: " + subscriptionInfo.getSubscriptionId());
                }
            }else{
                smsManager = SmsManager.getDefault();
            }
        }else{
            smsManager = SmsManager.getDefault();
        }
        try
        {
            // The null case is reported to Bugsnag with the slot index, and then the default
            // manager is used so the message is still sent.
            if(null == smsManager){
                int slotIndex = UserSession.getSimSlotIndex(context);
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException("smsManager was null! " + slotIndex);
                Bugsnag.notify(illegalArgumentException);
                smsManager = SmsManager.getDefault();
            }
            // PendingIntents broadcast when the SMS is sent and when it is delivered
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(sentAction), 0);

            // Both intents use request code 0 and flags 0, so repeated sends get back the existing
            // PendingIntent for each action when one is still alive.
            PendingIntent deliveredPendingIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(deliveredAction), 0);

            unregisterSmsReceivers(context);
            //---when the SMS has been sent---
            sentReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    // Result codes not listed here produce no toast. Toasts use the context
                    // captured from sendSms, not the receiver's own argument.
                    switch (getResultCode())
                    {
                        case Activity.RESULT_OK:
                            showToast(context, "SMS sent");
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            showToast(context, "SMS not sent: Generic failure");
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            showToast(context, "SMS not sent: No service");
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            showToast(context, "SMS not sent: Null PDU");
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            showToast(context, "SMS not sent: Radio off");
                            break;
                    }
                }
            };
            if(receiversEnabled) context.registerReceiver(sentReceiver, new IntentFilter(sentAction));

            //---when the SMS has been delivered---
            deliveredReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    // Only OK and CANCELED produce a toast, and the texts come from string
                    // resources, unlike the sent-result messages.
                    switch (getResultCode())
                    {
                        case Activity.RESULT_OK:
                            showToast(context, context.getResources().getString(R.string.label_sms_sent));
                            break;
                        case Activity.RESULT_CANCELED:
                            showToast(context, context.getResources().getString(R.string.label_sms_not_sent));
                            break;
                    }
                }
            };
            if(receiversEnabled) context.registerReceiver(deliveredReceiver, new IntentFilter(deliveredAction));

            //---send the SMS---
            if(receiversEnabled && requestReport){
                // Report intents are passed only when receivers are enabled and a report was
                // requested; otherwise null intents mean no result toast follows.
                smsManager.sendTextMessage(phoneNumber, null, message, sentPendingIntent, deliveredPendingIntent);
            }else{
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            }
        }catch (Exception e) {
            // Any exception, such as sendTextMessage rejecting an empty message, shows a retry
            // toast and is logged; receivers registered above stay registered.
            UiUtils.showLongToast(context, context.getString(R.string.label_sms_failed_try_again));
            Logger.e("Error: ", e);
        }
    }

    public static void unregisterSmsReceivers(Context context){
        if (null != sentReceiver) {
            try{
                context.unregisterReceiver(sentReceiver);
            }catch(Throwable t){
                Logger.e("Error: ", t);
            }
            // The field is cleared even when unregistering throws, for example with a context
            // other than the one used to register, so a later call does not try again.
            sentReceiver = null;
        }
        if (null != deliveredReceiver) {
            try {
                context.unregisterReceiver(deliveredReceiver);
            }catch(Throwable t){
                Logger.e("Error: ", t);
            }
            deliveredReceiver = null;
        }
    }
}
