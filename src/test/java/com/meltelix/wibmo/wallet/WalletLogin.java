package com.meltelix.wibmo.wallet;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.wallet.WalletServer;

/** Signs the seeded user in through the app's own login call, against the wallet stand-in. */
final class WalletLogin {
    static final String MOBILE = "9876543210";

    static Context login() throws Exception {
        WalletServer.start();
        Application ctx = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(ctx).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        UserSession.setCountryCode(ctx, "IN");
        UserSession.switchUser(ctx, MOBILE);
        // The steps of the login screen's LoginCall, without its screen.
        UserSession.clearSession();
        UserSession.setProgramId(null);
        WibmoApi.refreshProgramList(ctx);
        String programId = BankLogoHelper.resolveProgramId(ctx);
        if (!WibmoApi.loginWithPassword(ctx, "1234", programId)) throw new AssertionError("login refused");
        UserSession.resolveBankAccount(ctx);
        UserSession.setHistoryCacheFresh(true);
        return ctx;
    }

    /** The session lives in static fields that outlast the test's application: drop it for the next test. */
    static void logout() {
        UserSession.clearSession();
        UserSession.setProgramId(null);
    }

    /** Runs the main looper until the condition holds; background calls finish on their own threads. */
    static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
