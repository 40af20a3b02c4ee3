package app.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.meltelix.wibmo.hdfc.R;

import java.util.function.BooleanSupplier;

import stubs.engagement.EngagementServer;

/** Test helper: the engagement stand-in and the SDK started as ZineoneHelper starts it. */
public final class EngagementHost {

    public static EngagementServer start() {
        EngagementServer server = EngagementServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        SdkEntry.init(app.getString(R.string.zineone_dev_key), app);
        await("the session and its socket", () -> Session.getInstance().originReady && server.socketOpen());
        return server;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
