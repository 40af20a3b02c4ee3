package com.meltelix.wibmo.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import stubs.wallet.WalletServer;

/** Signs the seeded user in through the app's own login call, against the wallet stand-in. */
final class WalletLogin {
    static final String MOBILE = "9876543210";

    static Context login() throws Exception {
        settle(false);
        WalletServer.stop(); // each test begins from the seed, whatever an earlier test left there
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
        // Robolectric plays no media it has not been told about: let the app's sounds "play".
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        // PreventDoubleClick counts from boot: let its two minutes pass.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        return ctx;
    }

    /** The wallet's balance as the server has it now. */
    static double balance(Context ctx) throws Exception {
        WibmoApi.fetchAccountBalance(ctx);
        return Double.parseDouble(UserSession.getAvailableBalance().replace(",", ""));
    }

    /** The home of the theme, as MainActivity opens it after a login. */
    static Activity home(Context ctx) throws Exception {
        Class<? extends Activity> cls = UserSession.getThemeActivityClass(ctx);
        Activity home = track(Robolectric.buildActivity(cls).setup());
        await("the home's balance", () -> !"NA".equals(UserSession.getAvailableBalance()) && UserSession.getAvailableBalance() != null);
        return home;
    }

    private static final java.util.List<ActivityController<?>> OPEN = new java.util.ArrayList<>();

    static <T extends Activity> T track(ActivityController<T> screen) {
        OPEN.add(screen);
        return screen.get();
    }

    /**
     * The session lives in static fields that outlast the test's application: drop it for the next test, after
     * closing the screens and letting the background calls they started end.
     */
    static void logout() {
        for (ActivityController<?> screen : OPEN) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        OPEN.clear();
        settle(false);
        UserSession.clearSession();
        UserSession.setProgramId(null);
    }

    /** The app's background calls (RxJava actions) running now. */
    private static final java.util.concurrent.atomic.AtomicInteger RUNNING = new java.util.concurrent.atomic.AtomicInteger();

    static {
        rx.functions.Func1<rx.functions.Action0, rx.functions.Action0> before = rx.plugins.RxJavaHooks.getOnScheduleAction();
        rx.plugins.RxJavaHooks.setOnScheduleAction(scheduled -> {
            rx.functions.Action0 action = before == null ? scheduled : before.call(scheduled);
            return () -> {
                RUNNING.incrementAndGet();
                try {
                    action.call();
                } finally {
                    RUNNING.decrementAndGet();
                }
            };
        });
    }

    /**
     * Waits (up to 30 s) until none of the app's background calls runs: they write their results into the
     * session's static fields. With screens, the main looper runs meanwhile, so that what the calls post there
     * (and the calls that starts) is done too.
     */
    static void settle(boolean screens) {
        org.robolectric.shadows.ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
        for (int i = 0, quiet = 0; i < 600 && quiet < 2; i++) {
            quiet = RUNNING.get() == 0 && (!screens || main.isIdle()) ? quiet + 1 : 0;
            if (screens) main.idle();
            java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L);
        }
    }

    /** Runs the main looper until the condition holds; background calls finish on their own threads. */
    static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits for the screen the activity starts next (for a result or not) and creates it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        try {
            await(expected.getSimpleName() + " to be started", () -> shadow.peekNextStartedActivity() != null);
        } catch (AssertionError e) {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            throw new AssertionError(e.getMessage() + "; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                    + "; last dialog: " + (dialog == null ? null : text(dialog.getWindow().getDecorView())));
        }
        Intent intent = shadow.getNextStartedActivity();
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        return track(Robolectric.buildActivity(expected, intent).setup());
    }

    /** Passes the finished screen's result back to the one that started it. */
    static void back(Activity caller, Activity finished) {
        ShadowActivity s = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), s.getResultCode(), s.getResultIntent());
    }

    /** The text of every visible TextView under the view, one a line. */
    static String text(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The position of the grid or list item whose text contains the label. */
    static int position(android.widget.AdapterView<?> list, String label) throws Exception {
        int[] at = {-1};
        await(label + " in the list", () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (String.valueOf(list.getAdapter().getItem(i)).contains(label)
                        || text(list.getAdapter().getView(i, null, list)).contains(label)) at[0] = i;
            }
            return at[0] >= 0;
        });
        return at[0];
    }

    static void tap(android.widget.AdapterView<?> list, String label) throws Exception {
        int i = position(list, label);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    static void clickText(android.view.View root, String label) {
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) {
            root.performClick();
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) clickText(((android.view.ViewGroup) root).getChildAt(i), label);
        }
    }

}
