package com.meltelix.wibmo.core.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.LocationTracker;
import com.meltelix.wibmo.core.android.login.LoginTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {
    @After
    public void logout() {
        UserSession.clearSession();
        UserSession.setProgramId(null);
        LocationTracker.lastKnownLocation = null;
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** The services the app started, by class name, once all of the given ones are among them. */
    static java.util.Map<String, Intent> started(Application app, Class<?>... services) throws Exception {
        java.util.Map<String, Intent> found = new java.util.HashMap<>();
        await("services started", () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) found.put(i.getComponent().getClassName(), i);
            for (Class<?> c : services) if (!found.containsKey(c.getName())) return false;
            return true;
        });
        return found;
    }

    /**
     * A pushed transaction notification that asks for the location: the delivery event goes to the
     * analytics, the balance is fetched again and a location fix is taken.
     */
    @Test
    public void aPushedTransactionRunsTheEventBalanceAndLocationServices() throws Exception {
        Application app = LoginTest.loggedIn();
        UserSession.setHistoryCacheFresh(true);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(19.07);
        here.setLongitude(72.87);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        Intent push = new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("action", "TxnNotification").putExtra("tracker_id", "TRK-77")
                .putExtra("title", "Paid Rs 120.00").putExtra("detail", "Paid Rs 120.00 to Book Nook")
                .putExtra("txnId", "TX9001").putExtra("txnType", "1")
                .putExtra("locationPosting", "true").putExtra("locationPostingKey", "LPK1");
        Robolectric.buildService(com.meltelix.wibmo.fcm.MyFcmListenerService.class, push).create().startCommand(0, 1);
        java.util.Map<String, Intent> started = started(app, CacheService.class, WibmoEventService.class, LocationUpdateService.class);

        Intent balance = started.get(CacheService.class.getName());
        assertEquals("DownloadAccountBalance", balance.getDataString());
        Robolectric.buildIntentService(CacheService.class, balance).create().handleIntent();
        await("the balance fetched", () -> !UserSession.isHistoryCacheFresh());

        Robolectric.buildIntentService(WibmoEventService.class, started.get(WibmoEventService.class.getName())).create().handleIntent();
        assertTrue(FirebaseAnalytics.getInstance(app).loggedEvents.stream().anyMatch(b -> "TRK-77".equals(b.getString("_event"))));

        Intent locate = started.get(LocationUpdateService.class.getName());
        Robolectric.buildService(LocationUpdateService.class, locate).create().startCommand(0, 1);
        await("a location fix", () -> LocationTracker.lastKnownLocation != null);
        assertEquals(19.07, LocationTracker.lastKnownLocation.getLatitude(), 0.001);
        assertFalse(LocationTracker.pollThread != null);
    }
}
