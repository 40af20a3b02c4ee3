/*
 * Sends analytics to Mixpanel through one shared static client, and also builds per-intent data
 * maps for callers. init must run first: it creates the client, registers the username as a super
 * property and sets isInitialized. Until that flag is set, track, updateProfile and
 * trackWibmoEvent do nothing. updateProfile ties the Mixpanel identity to the account number and
 * fills the people profile, while trackWibmoEvent turns a WibmoEvent into a property map.
 * collectIntentData needs no client: it moves common fields and in-app state from an Intent into a
 * returned map and strips them from the Intent.
 */
package com.meltelix.wibmo.core.android.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.InAppUtil;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MixpanelTracker {

    /**
     * Set only at the end of init. It guards each tracking call, so a call made before init is
     * dropped instead of failing on the null client.
     */
    private static boolean isInitialized = false;
    private static MixpanelAPI mixpanel = null;

	/**
	 * Builds the client from the application context and the key resource. A second call reassigns
	 * the shared field.
	 */
	public static void init(final Application context) {
        mixpanel = MixpanelAPI.getInstance(context.getApplicationContext(), context.getString(R.string.mixpanel_dev_key));
        // Any failure while building or registering the username super property is swallowed, so
        // the flag is still set and tracking goes on without that property.
        try {
            JSONObject props = new JSONObject();
            props.put("Username", UserSession.getUserName(context.getApplicationContext()));
            mixpanel.registerSuperProperties(props);
        } catch (Throwable t) {
        }

        isInitialized = true;
	}

    public static void track(final String event) {
        if (isInitialized) {
            mixpanel.track(event);
        }
    }

    public static void updateProfile(final Context context) {
        if (isInitialized) {
            new StringBuilder("updateInfo ").append(UserSession.getPcAccountNumber2());

            // identify the user and alias the distinct id
            final String mpDistinctId = UserSession.getPcAccountNumber2();
            // The identify call and the read run under one lock on mixpanel, so the id passed to
            // getPeople().identify comes from the same state.
            synchronized (mixpanel) {
                mixpanel.identify(mpDistinctId);
                String identity = mixpanel.getDistinctId();
                mixpanel.getPeople().identify(identity);
            }

            // The alias uses the same account number as the identify call above. It is sent only
            // when that number differs from the id read back from getDistinctId(); when they are
            // equal, nothing is sent.
            final String aliasId = UserSession.getPcAccountNumber2();
            final String originalId = mixpanel.getDistinctId();
            // The account number must be non-null here, since calling equals on it throws
            // otherwise and nothing in this method catches that.
            if (aliasId.equals(originalId)) {
            } else {
                try {
                    JSONObject aliasProps = new JSONObject();
                    aliasProps.put("alias", aliasId);
                    aliasProps.put("original", originalId);
                    mixpanel.track("$create_alias", aliasProps);
                } catch (JSONException e) {
                }
                mixpanel.flush();
            }

            // Re-identifies the people profile under the account number itself, then sets the
            // profile fields. These set calls run whether or not an alias was sent.
            mixpanel.getPeople().identify(UserSession.getPcAccountNumber2());
            mixpanel.getPeople().set("$name", UserSession.getFullName(context));
            mixpanel.getPeople().set("$email", UserSession.getDefaultEmail(context));
            mixpanel.getPeople().set("$phone", UserSession.getDefaultMobile(context));
            mixpanel.getPeople().set("PcAccountNumber", UserSession.getPcAccountNumber2());
            mixpanel.getPeople().set("ProgramId", UserSession.getProgramIdValue());
            // ProgramName is set only when the program id is non-null and resolves to a program;
            // otherwise this call sets no ProgramName.
            if (UserSession.getProgramIdValue() != null && UserSession.getProgramById(UserSession.getProgramIdValue()) != null) {
                mixpanel.getPeople().set("ProgramName", UserSession.getProgramById(UserSession.getProgramIdValue()).getProgramName());
            }
            mixpanel.getPeople().set("ProductMode", context.getString(R.string.product_mode));
            mixpanel.getPeople().set("PostalCode", DeviceInfo2.getDeviceInfo(context).postalCode);

            // Registers the account number and program id as super properties, so later tracked
            // events carry them. A failure here is swallowed.
            try {
                JSONObject props = new JSONObject();
                props.put("PcAccountNumber", UserSession.getPcAccountNumber2());
                props.put("ProgramId", UserSession.getProgramIdValue());
                mixpanel.registerSuperProperties(props);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Builds the property map and sends it under eventName; fields marked Do not modify keep their
     * names. Any Throwable, for example from a null status, is reported to Bugsnag instead of
     * propagating to the caller.
     */
    public static void trackWibmoEvent(final Context context, final String eventName, final WibmoEvent wibmoEvent) {
        if (!isInitialized) {
            return;
        }

        try {
            final Map eventData = new HashMap<>(10);

            eventData.put("Event_Type", "" + wibmoEvent.getEventType()); /* Do not modify */
            // Event_Time is the event's date as epoch milliseconds.
            eventData.put("Event_Time", wibmoEvent.getDateTime().getTime()); /* Do not modify */
            if (wibmoEvent.getTxnId() != null) {
                eventData.put("TxnId", wibmoEvent.getTxnId()); /* Do not modify */
            }
            if (wibmoEvent.getFormattedAmount() != null) {
                // Only event type 1 passes the amount to trackCharge, divided by 100. With an integral
                // amount, 12345 gives 123 and the remainder is dropped. The check is on the
                // formatted amount, not on the raw amount.
                if (wibmoEvent.getEventType() == WibmoEvent.TYPE_TXN) {
                    mixpanel.getPeople().trackCharge(wibmoEvent.getAmount() / 100L, null);
                }
                eventData.put("Amount", wibmoEvent.getFormattedAmount()); /* Do not modify */
                eventData.put("AmountImpl", wibmoEvent.getAmount());
            }
            if (wibmoEvent.getCurrency() != null) {
                eventData.put("Currency", wibmoEvent.getCurrency()); /* Do not modify */
            }
            // Status becomes the string true only for an exact Pass. Any other value, such as
            // pass, gives false.
            if (wibmoEvent.getStatus().equals("Pass")) {
                eventData.put("Status", "true");
            }else {
                eventData.put("Status", "false");
            }
            if (wibmoEvent.getMerchantName() != null) {
                eventData.put("MerchantName", wibmoEvent.getMerchantName()); /* Do not modify */
            }
            eventData.put("CustName", UserSession.getFullName(context)); /* Do not modify */

            //for simphone verified
            if (UserSession.getCurrentTrustedPhone() == null || UserSession.getCurrentTrustedPhone().isEmpty()) {
                eventData.put("SimVerified", "false"); /* Do not modify */
            } else {
                eventData.put("SimVerified", "true"); /* Do not modify */
            }

            // Extra data is merged last, so any key it shares with a field above overrides that
            // field. For example, an extra Status replaces the computed one.
            if (wibmoEvent.getExtraData() != null) {
                eventData.putAll(wibmoEvent.getExtraData());
            }


            if ("Registration".equals(eventName) && wibmoEvent.getStatus().equals("Pass")) {
                mixpanel.trackMap(eventName, eventData);
            } else {
                mixpanel.trackMap(eventName, eventData);
            }

        } catch (Throwable t) {
            Bugsnag.notify(t);
        }
    }

    /**
     * With null data this returns an empty map and touches no state. Otherwise the common fields
     * are first put on the Intent and then read back, so the map's CustProgramId, PcAccountNumber
     * and Username hold the resolved values, not whatever the Intent carried before.
     */
    public static Map collectIntentData(final Activity activity, final Intent data, final String abortReasonCode, final String abortReasonName) {
        final Map mxData = new HashMap(9);
        if (data != null) {
            // add common fields to be posted with all intents
            data.putExtra("ProgramId", BankLogoHelper.resolveProgramId(activity));
            data.putExtra("PcAccountNumber", UserSession.getPcAccountNumber2());
            data.putExtra("Username", UserSession.getUserName(activity));

            final String breadCrumb = data.getStringExtra("BreadCrumb");
            if (breadCrumb != null) {
                InAppUtil.appendBreadCrumb(breadCrumb);
            }
            // The BinUsed extra replaces the last-BIN value. A missing extra stores null, so
            // BinUsed in the map becomes null.
            InAppUtil.setLastBinUsed(data.getStringExtra("BinUsed"));
            mxData.put("WalletPackage", "" + activity.getPackageName());
            mxData.put("WalletVersionCode", "" + ServiceApiClient.getAppVersionCode(activity));
            // After the append above, BreadCrumb holds the whole accumulated trail, not just this
            // Intent's part.
            mxData.put("BreadCrumb", InAppUtil.getBreadCrumb());
            mxData.put("BinUsed", InAppUtil.getLastBinUsed());
            mxData.put("ITPPassed", data.getStringExtra("ITPPassed"));
            mxData.put("CustProgramId", data.getStringExtra("ProgramId"));
            mxData.put("PcAccountNumber", data.getStringExtra("PcAccountNumber"));
            mxData.put("Username", data.getStringExtra("Username"));

            // Add abort data if it is not null
            if ((abortReasonName != null) && (abortReasonCode != null)) {
                mxData.put("abortReasonCode", abortReasonCode);
                mxData.put("abortReasonName", abortReasonName);
            }

            new StringBuilder("BreadCrumb: ").append(InAppUtil.getBreadCrumb());
            new StringBuilder("BinUsed: ").append(InAppUtil.getLastBinUsed());
            new StringBuilder("ITPPassed: ").append(data.getStringExtra("ITPPassed"));
            new StringBuilder("CustProgramId: ").append(data.getStringExtra("ProgramId"));
            new StringBuilder("Username: ").append(data.getStringExtra("Username"));

            // Clearing the trail and the BIN must come after they are read into the map; it resets
            // the shared in-app state for the next flow.
            InAppUtil.clearBreadCrumb();
            InAppUtil.setLastBinUsed(null);

            // The extras are removed, including the common fields added above, so the Intent
            // leaves with none of them. LastURL and Comments are dropped without being recorded.
            data.removeExtra("BreadCrumb");
            data.removeExtra("BinUsed");
            data.removeExtra("ITPPassed");
            data.removeExtra("ProgramId");
            data.removeExtra("PcAccountNumber");
            data.removeExtra("Username");
            data.removeExtra("LastURL");
            data.removeExtra("Comments");
        }

        return mxData;
    }

}
