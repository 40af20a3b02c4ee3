package com.meltelix.wibmo.setting;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;

import org.robolectric.RuntimeEnvironment;

import stubs.wallet.WalletServer;

/** Test helper: the seeded wallet user logged in against the stand-in, and waits for background work. */
public final class SettingsHost {
    public static final String MOBILE = "9876543210";
    public static final String PIN = "1234";
    public static final String PROGRAM = com.meltelix.wibmo.main.BuildConfig.PROGRAM_ID;

    private SettingsHost() {
    }

    public static Context login() throws Exception {
        return login(MOBILE, PIN);
    }

    public static Context login(String mobile, String pin) throws Exception {
        WalletServer.stop(); // each test begins from the seed, whatever an earlier test left there
        WalletServer.start();
        // ButterKnife turns clicks back on with a runnable on the main looper; one an earlier test left
        // queued is dropped with that test's looper, which would leave every bound click ignored
        java.lang.reflect.Field clicks = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        clicks.setAccessible(true);
        clicks.setBoolean(null, true);
        // a phone that has been on for a while (the app's double-click guard counts from boot)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
        Context context = RuntimeEnvironment.getApplication();
        // the user granted what login asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // MyApplication sets up crash reporting on a background thread at start
        await("crash reporting set up", () -> {
            try {
                com.bugsnag.android.Bugsnag.getClient();
                return true;
            } catch (IllegalStateException e) {
                return false;
            }
        });
        UserSession.setCountryCode(context, "IN");
        UserSession.switchUser(context, mobile);
        UserSession.setProgramId(PROGRAM);
        WibmoApi.refreshProgramList(context);
        WibmoApi.loginWithPassword(context, pin, PROGRAM);
        UserSession.resolveBankAccount(context); // as the login screen does next
        return context;
    }

    /** The session lives in static fields that outlast the test's application: drop it for the next test. */
    public static void logout() {
        UserSession.clearSession();
        UserSession.setProgramId(null);
    }

    /** Runs the main looper until the condition holds (background calls post their results there). */
    public static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        throw new AssertionError("timed out waiting for " + what + " (last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                + ", last alert: " + (alert == null ? null : shadowOf(alert).getMessage()) + ")");
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lays the screen out at phone size (480x800) and leaves it in target/<name>.png (drawn under native graphics). */
    public static android.view.View phone(Activity screen, String name) throws Exception {
        android.view.View root = screen.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        try (java.io.OutputStream out = new java.io.FileOutputStream("target/" + name + ".png")) {
            shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return root;
    }
}
