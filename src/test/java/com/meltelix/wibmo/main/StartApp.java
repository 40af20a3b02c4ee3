package com.meltelix.wibmo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.meltelix.wibmo.core.android.reg.SelectWibmoProgram;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;

/**
 * The start (README): starts the stand-in servers, creates MyApplication from the manifest,
 * resumes MainActivity, follows its routing to the first screen and leaves that screen as
 * target/start-screen.png and its visible text as target/start-screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** What escapes any thread; recorded from before the application is created. */
    private static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private static Thread.UncaughtExceptionHandler before;

    @BeforeClass
    public static void recordUncaught() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            uncaught.add(e);
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace();
        });
    }

    @AfterClass
    public static void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void start() throws Exception {
        stubs.wallet.WalletServer.start();
        stubs.chat.ChatServer.start();
        stubs.engagement.EngagementServer.start();

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = nextStarted();
        assertNotNull("MainActivity routed nowhere", next);
        // Without a saved user the routing leads to the welcome pages (one program) or the
        // program selection (several).
        String target = next.getComponent().getClassName();
        assertTrue(target, target.equals(WelcomeActivityV2.class.getName()) || target.equals(SelectWibmoProgram.class.getName()));
        Activity first = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View root = first.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder(first.getClass().getName()).append('\n');
        visibleText(root, text);
        Files.write(new File("target/start-screen.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        assertFalse(text.toString().trim().isEmpty());
        // MainActivity routes only after the start's threads end (MyApplication.isStartupDone)
        assertEquals("uncaught on a start thread", "[]", uncaught.toString());
    }

    /** Runs the main looper until an activity is started, for up to 60 s. */
    static Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(100);
        }
        return null;
    }

    private static void visibleText(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) visibleText(g.getChildAt(i), out);
        }
    }
}
