package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import app.sdk.EngagementHost;
import app.util.StorageUtils;
import stubs.engagement.EngagementServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class FaqTest {

    @BeforeClass
    public static void beforeTheAppStarts() {
        EngagementHost.beforeAppStart();
    }

    private static ListView openFaq(Application app) {
        Intent faq = new Intent(app, Container.class).putExtra("__message_", "{\"type\":\"faq\"}");
        Container screen = ContainerScreenTest.open(faq);
        EngagementHost.await("the FAQ list", () -> ContainerScreenTest.content(screen, Object.class) instanceof ListView);
        return ContainerScreenTest.content(screen, ListView.class);
    }

    private static void awaitSync(Application app) {
        EngagementHost.await("the FAQ sync", () -> {
            try {
                // The list starts a new sync only once the last one's task has finished.
                Field task = FaqWidget.class.getDeclaredField("syncTask");
                task.setAccessible(true);
                return "done".equals(StorageUtils.getPreference(app, "faqinfo", "status"))
                        && ((AsyncTask<?, ?, ?>) task.get(FaqWidget.instance)).getStatus() == AsyncTask.Status.FINISHED;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void faqListIsSyncedToTheDeviceAndAnEntryOpensItsArticle() throws Exception {
        EngagementHost.start();
        EngagementHost.clearContainers();
        Application app = RuntimeEnvironment.getApplication();
        ListView list = openFaq(app);
        assertEquals(4, list.getCount());
        com.meltelix.wibmo.setting.SettingsHost.phone((android.app.Activity) list.getContext(), "z1-faq");
        assertEquals("Adding money", list.getItemAtPosition(0));

        awaitSync(app);
        assertTrue(new File(app.getFilesDir(), "faq.kb3").exists());
        assertTrue(StorageUtils.getPreference(app, "faqinfo", "ts_device") != null);

        shadowOf(list).performItemClick(0);
        WebView article = ContainerScreenTest.content(ContainerScreenTest.open(EngagementHost.nextStarted()), WebView.class);
        assertTrue(shadowOf(article).getLastLoadedUrl().contains("/c3/api/v1/kbdoc/kb1?"));
    }

    @Test
    public void aChangedArticleIsSyncedAgainAndOfflineTheStoredTextEntriesShow() throws Exception {
        EngagementServer server = EngagementHost.start();
        EngagementHost.clearContainers();
        Application app = RuntimeEnvironment.getApplication();
        openFaq(app);
        awaitSync(app);
        server.updateDoc("kb3", "Card limits", "<p>New daily limits</p>");
        openFaq(app);
        EngagementHost.await("the changed article on the device", () -> {
            try {
                return String.valueOf(StorageUtils.readMapFromFile(app, "faq.kb3").get("content")).contains("New daily limits");
            } catch (Exception e) {
                return false;
            }
        });

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        ListView offline = openFaq(app);
        assertEquals(3, offline.getCount());
        assertEquals("Card limits", offline.getItemAtPosition(2));
    }
}
