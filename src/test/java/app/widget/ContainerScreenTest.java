package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.sdk.EngagementHost;
import app.sdk.SdkEntry;
import stubs.engagement.EngagementServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ContainerScreenTest {

    @BeforeClass
    public static void beforeTheAppStarts() {
        EngagementHost.beforeAppStart();
    }
    private EngagementServer server;

    @Before
    public void startSdkAndScreen() {
        server = EngagementHost.start();
        EngagementHost.clearContainers();
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
    }

    static Container open(Intent intent) {
        assertEquals(Container.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Container.class, intent).setup().get();
    }

    static <T> T content(Activity activity, Class<T> type) {
        return type.cast(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    private boolean shown(String contentId) {
        synchronized (server) {
            for (JsonObject r : server.actionResponses) {
                if (r.has("contentId") && contentId.equals(r.get("contentId").getAsString())) return true;
            }
        }
        return false;
    }

    @Test
    public void kbMessageListsArticlesAndOpensTheChosenOne() throws Exception {
        SdkEntry.trackEvent("promo.kb", new HashMap<String, Object>());
        Container kb = open(EngagementHost.nextStarted());
        ListView list = content(kb, ListView.class);
        assertEquals(2, list.getCount());
        com.meltelix.wibmo.setting.SettingsHost.phone(kb, "z1-kb-list");
        assertEquals("Adding money", list.getItemAtPosition(0));

        shadowOf(list).performItemClick(0);
        Container articleScreen = open(EngagementHost.nextStarted());
        com.meltelix.wibmo.setting.SettingsHost.phone(articleScreen, "z1-kb-article");
        ViewGroup article = content(articleScreen, ViewGroup.class);
        WebView page = (WebView) ((ViewGroup) article.getChildAt(1)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("/c3/api/v1/kbdoc/kb1?"));
        EngagementHost.await("the article's view report", () -> shown("kb1"));
    }

    @Test
    public void fullscreenMessageShowsItsContentAndATouchFollowsItsLink() {
        SdkEntry.trackEvent("promo.fullscreen", new HashMap<String, Object>());
        Container container = open(EngagementHost.nextStarted());
        WebView page = content(container, WebView.class);
        assertEquals("http://127.0.0.1:18095/c3/api/v1/kbdoc/kb2", shadowOf(page).getLastLoadedUrl());

        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent link = EngagementHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:18095/offers", link.getDataString());
        assertTrue(container.isFinishing());
    }

    @Test
    public void finishedContentWithInlineHtmlShowsItOnce() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        app.util.MemoryCache.put("content_template", "<object data=\"%z1.content.url%\"></object>");
        m.z1.widget.content.ContentView view = new m.z1.widget.content.ContentView(screen, "kb",
                "{\"id\":\"kb9\",\"title\":\"Fees\",\"creationDate\":\"2024-01-01\",\"content\":\"<p>No fees</p>\"}", "a1",
                m.z1.widget.content.ContentView.Strategy.content);
        view.activity = screen;
        view.setReady(true);
        view.setFinished(true);
        view.render();
        assertEquals("<object data=\"\"><p>No fees</p></object>", shadowOf(view.webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void thePageClosingItsContentFromTheBridgeThreadClosesItOnTheMainThread() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        m.z1.widget.content.ContentView view = new m.z1.widget.content.ContentView(screen, "kb", "{\"id\":\"kb2\"}", "a1",
                m.z1.widget.content.ContentView.Strategy.content);
        view.activity = screen;
        final boolean[] closedOnMain = {false};
        view.messenger = (type, message) -> closedOnMain[0] = android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
        view.render();
        Object bridge = shadowOf(view.webView).getJavascriptInterface("contentModel");
        java.lang.reflect.Method close = bridge.getClass().getMethod("close");
        close.setAccessible(true);
        Thread javaBridge = new Thread(() -> {
            try {
                close.invoke(bridge);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        javaBridge.start();
        javaBridge.join();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(closedOnMain[0]);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aMessageOfATypeThisAppDoesNotShowClosesItsScreen() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Container.class)
                .putExtra("__message_", "{\"type\":\"survey\",\"message\":\"Rate us\"}");
        assertTrue(open(intent).isFinishing());
    }
}
