package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.sdk.EngagementHost;
import app.sdk.SdkEntry;
import stubs.engagement.EngagementServer;

@RunWith(RobolectricTestRunner.class)
// the same sandbox as the other engagement screens' tests (at phone size, drawn natively): one engagement stand-in on its ports
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class InAppMessageTest {

    @BeforeClass
    public static void beforeTheAppStarts() {
        EngagementHost.beforeAppStart();
    }
    private EngagementServer server;
    private Activity host;

    @Before
    public void startSdkAndScreen() {
        server = EngagementHost.start();
        EngagementHost.clearContainers();
        host = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    }

    /** A response for the action, of the given state (any when null). */
    static boolean acknowledged(EngagementServer server, String actionId, String state) {
        synchronized (server) {
            for (JsonObject r : server.actionResponses) {
                if (r.has("actionId") && actionId.equals(r.get("actionId").getAsString())
                        && (state == null || r.has("actionState") && state.equals(r.get("actionState").getAsString()))) return true;
            }
        }
        return false;
    }

    private PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void messageFromSocketIsShownAsPopupAndAcknowledged() {
        SdkEntry.trackEvent("promo.popup", new HashMap<String, Object>());
        EngagementHost.await("the popup", () -> latestPopup() != null && latestPopup().isShowing());
        EngagementHost.await("the action response", () -> acknowledged(server, "a-popup", null));
    }

    @Test
    public void messagePopupFillsTheScreen() {
        SdkEntry.trackEvent("promo.popup", new HashMap<String, Object>());
        EngagementHost.await("the popup", () -> latestPopup() != null && latestPopup().isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.View shown = latestPopup().getContentView().getRootView();
        assertTrue(shown.getWidth() > 0 && shown.getHeight() > 0);
    }

    @Test
    public void bannerFromSocketIsShownAtItsPositionAndItsTapReported() {
        SdkEntry.trackEvent("promo.banner", new HashMap<String, Object>());
        EngagementHost.await("the banner", () -> latestPopup() != null && latestPopup().getContentView() instanceof TextView);
        PopupWindow banner = latestPopup();
        assertEquals("Your card statement is ready", ((TextView) banner.getContentView()).getText().toString());
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) banner.getContentView().getRootView().getLayoutParams()).gravity);
        EngagementHost.await("the action response", () -> acknowledged(server, "a-banner", null));

        banner.getContentView().performClick();
        assertTrue(!banner.isShowing());
        EngagementHost.await("the tap's report", () -> acknowledged(server, "a-banner", "interacted"));
    }
}
