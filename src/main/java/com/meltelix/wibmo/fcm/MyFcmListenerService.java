/*
 * Handles incoming Firebase push messages. The data payload is reparsed by ZineoneHelper when it
 * holds a nested message object, copied into a Bundle and reported as a delivered push-tracking
 * event when it carries a tracker id. It is then always handed to GcmHandler.handleMessage.
 */
package com.meltelix.wibmo.fcm;

import android.os.Bundle;

import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.util.GcmHandler;
import com.meltelix.wibmo.core.android.util.ZineoneHelper;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class MyFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();

        Map<String, String> dataMap = message.getData();

        String dataStr = dataMap.toString();
        // The check runs on the map's text form, where a key named message whose value starts with
        // a brace shows as "message={", as in {message={"a":1}}.
        if (dataStr.contains("message={")) {
            dataMap = ZineoneHelper.parseZineoneData(dataStr);
        }
        Bundle data = toBundle(dataMap);

        String trackerId = data.getString("tracker_id");
        // A tracking event is queued only for a non-empty tracker_id; the message itself is
        // handled either way.
        if (trackerId != null && !trackerId.isEmpty()) {
            WibmoEvent wibmoEvent = new WibmoEvent();
            wibmoEvent.setEventType(WibmoEvent.TYPE_PUSH_TRACKING);
            wibmoEvent.setStatus(WibmoEvent.STATUS_DELIVERED);
            wibmoEvent.setDateTime(new Date());
            WibmoEventService.enqueueEvent(getApplicationContext(), data.getString("tracker_id"), wibmoEvent);
        }
        GcmHandler.handleMessage(getApplicationContext(), data);
    }

    private static Bundle toBundle(Map<String, String> map) {
        // Every key and value is copied as a string, so the Bundle holds exactly the entries of
        // the map.
        Bundle result = new Bundle(map.size());
        String key = null;
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            new StringBuilder().append("Key").append(key).append("val:").append(map.get(key));
            key = iterator.next();
            result.putString(key, map.get(key));
        }
        return result;
    }
}
