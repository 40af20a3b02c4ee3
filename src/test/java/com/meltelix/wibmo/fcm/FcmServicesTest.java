package com.meltelix.wibmo.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.meltelix.wibmo.core.android.util.ActionActivity;
import com.meltelix.wibmo.main.MainActivity;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitRequest;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's FCM services: a push message becomes a notification through GcmHandler; a new token is registered and kept. */
@RunWith(RobolectricTestRunner.class)
public class FcmServicesTest {
    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void newTokenIsRegisteredAndStored() throws Exception {
        Context ctx = SettingsHost.login();
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT))
                .create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                ctx.getSharedPreferences("GCM_PREF", Context.MODE_PRIVATE).getString("registration_id", null));
    }

    @Test
    public void receivedMessageShowsItsNotificationWhoseTapOpensTheApp() {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", "1234567890")
                .putExtra("mp_message", "Cashback of Rs 50 credited");
        Robolectric.buildService(MyFcmListenerService.class, message).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Cashback of Rs 50 credited", String.valueOf(shadowOf(shown).getContentTitle()));

        // a push without an action opens the app on tap
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        ActionActivity target = Robolectric.buildActivity(ActionActivity.class, tap).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(target).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twoFactorPaymentPushWithTheLowercaseActionCarriesItsRequestToTheTap() {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", "1234567890")
                .putExtra("action", "ReqForIAP-w2fa")
                .putExtra("title", "Pay Acme Store")
                .putExtra("w2faInitRequest", "{\"merchantInfo\":{\"merName\":\"Acme Store\"}}")
                .putExtra("w2faInitResponse", "{\"wibmoTxnId\":\"TXN1\"}");
        Robolectric.buildService(MyFcmListenerService.class, message).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("Acme Store", ((W2faInitRequest) tap.getSerializableExtra("W2faInitRequest")).getMerchantInfo().getMerName());
    }
}
