package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import app.sdk.EngagementHost;
import app.util.StorageUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaqTest {

    @Test
    public void faqListIsSyncedToTheDeviceAndAnEntryOpensItsArticle() throws Exception {
        EngagementHost.start();
        EngagementHost.clearContainers();
        Application app = RuntimeEnvironment.getApplication();
        Intent faq = new Intent(app, Container.class).putExtra("__message_", "{\"type\":\"faq\"}");
        Container screen = ContainerScreenTest.open(faq);
        EngagementHost.await("the FAQ list", () -> ContainerScreenTest.content(screen, Object.class) instanceof ListView);
        ListView list = ContainerScreenTest.content(screen, ListView.class);
        assertEquals(3, list.getCount());
        assertEquals("Adding money", list.getItemAtPosition(0));

        EngagementHost.await("the FAQ sync", () -> {
            try {
                return "done".equals(StorageUtils.getPreference(app, "faqinfo", "status"));
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(new File(app.getFilesDir(), "faq.kb3").exists());
        assertTrue(StorageUtils.getPreference(app, "faqinfo", "ts_device") != null);

        shadowOf(list).performItemClick(0);
        WebView article = ContainerScreenTest.content(ContainerScreenTest.open(EngagementHost.nextStarted()), WebView.class);
        assertTrue(shadowOf(article).getLastLoadedUrl().contains("/c3/api/v1/kbdoc/kb1?"));
    }
}
