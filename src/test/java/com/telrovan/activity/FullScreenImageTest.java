package com.telrovan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;
import com.telrovan.R;
import com.telrovan.helper.KiaskIntializer;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FullScreenImageTest {
	private HttpServer server;

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	@Test
	public void aDoubleTapZoomsTheImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] image = png.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/photo.png");
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
			if (found) exchange.getResponseBody().write(image);
			exchange.close();
		});
		server.start();
		KiaskIntializer.initialise(RuntimeEnvironment.getApplication(), "key", "secret");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenImage.class)
				.putExtra("image", "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png%7C%7Cthumb.png");
		FullScreenImage activity = Robolectric.buildActivity(FullScreenImage.class, intent).setup().get();
		ImageViewTouch view = (ImageViewTouch) activity.findViewById(R.id.ivMediaViewImage);
		// Ion fetches when its drawable is first drawn; Robolectric renders no frames, so the test draws
		Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 500 && (view.getDrawable() == null || view.getDrawable().getIntrinsicWidth() <= 0); i++) {
			view.draw(screen);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertEquals(200, view.getDrawable().getIntrinsicWidth());
		assertEquals(1f, view.getScale(), 0.01f);

		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 120, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 140, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(view.getScale() > 1.5f);
	}
}
