/*
 * Forwards app events to analytics and engagement trackers off the caller's thread. enqueueEvent
 * stamps the event and puts it with its name into an intent. onHandleIntent, which IntentService
 * calls one intent at a time on its worker thread, routes the event by type. Transaction and
 * non-transaction events go to all six trackers. UI, attempt, time and push-tracking events go
 * only to the two AnalyticsTracker classes.
 */
package com.meltelix.wibmo.core.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.meltelix.wibmo.core.android.util.AnalyticsTracker;
import com.meltelix.wibmo.core.android.util.AnalyticsTracker2;
import com.meltelix.wibmo.core.android.util.AppsFlyerHelper;
import com.meltelix.wibmo.core.android.util.IntercomHelper;
import com.meltelix.wibmo.core.android.util.MixpanelTracker;
import com.meltelix.wibmo.core.android.util.ZineoneHelper;
import com.meltelix.wibmo.core.pojo.WibmoEvent;

import java.util.Date;

public class WibmoEventService extends IntentService {

    public WibmoEventService() {
        super(WibmoEventService.class.getSimpleName());
    }

    public static void enqueueEvent(Context context, String name, WibmoEvent event) {
        // The time is set when the event is queued, not when it is handled, and a time already on
        // the event is kept.
        if (event.getDateTime() == null) {
            event.setDateTime(new Date());
        }

        Intent intent = new Intent(context, WibmoEventService.class);
        intent.putExtra("WibmoEvent", event);
        intent.putExtra("EventName", name);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String eventName = intent.getStringExtra("EventName");
        WibmoEvent wibmoEvent = (WibmoEvent) intent.getExtras().getSerializable("WibmoEvent");

        // Intents lacking either extra are ignored.
        if (eventName == null || wibmoEvent == null) {
            return;
        }

        Context context = getApplicationContext();

        if (wibmoEvent.getEventType() == WibmoEvent.TYPE_NON_TXN || wibmoEvent.getEventType() == WibmoEvent.TYPE_TXN) {
            IntercomHelper.logEvent2(eventName, wibmoEvent);
            AppsFlyerHelper.trackEvent(context, eventName, wibmoEvent);
            AnalyticsTracker2.sendEvent(eventName, wibmoEvent);
            MixpanelTracker.trackWibmoEvent(context, eventName, wibmoEvent);
            AnalyticsTracker.logWibmoEvent(context, eventName, wibmoEvent);
            ZineoneHelper.trackEvent(context, eventName, wibmoEvent);
        } else if (wibmoEvent.getEventType() == WibmoEvent.TYPE_UI
                || wibmoEvent.getEventType() == WibmoEvent.TYPE_ATTEMPT || wibmoEvent.getEventType() == WibmoEvent.TYPE_TIME) {
            AnalyticsTracker2.sendEvent(eventName, wibmoEvent);
            AnalyticsTracker.logWibmoEvent(context, eventName, wibmoEvent);
        } else if (wibmoEvent.getEventType() == WibmoEvent.TYPE_PUSH_TRACKING) {
            AnalyticsTracker2.sendEvent(eventName, wibmoEvent);
            AnalyticsTracker.logWibmoEvent(context, eventName, wibmoEvent);
        } else {
            // Any other event type reaches no tracker.
            new StringBuilder().append("Unknown Event : ").append(wibmoEvent.getEventType());
        }
    }
}
