package com.lanmetra.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.ShowLanmeTraActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(shadows = LanmeTraTest.PlayedAudio.class)
public class LanmeTraTest {

	/** Keeps the PCM that AudioTrack.write(short[]) plays. */
	@Implements(AudioTrack.class)
	public static class PlayedAudio extends ShadowAudioTrack {
		static final List<short[]> played = new ArrayList<>();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			short[] copy = new short[size];
			System.arraycopy(data, offset, copy, 0, size);
			synchronized (played) {
				played.add(copy);
			}
			return size;
		}
	}

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<byte[]> received = new ArrayList<>();
	private final List<Integer> errors = new ArrayList<>();

	@After
	public void tearDown() {
		if (LanmeTra.shared() != null) LanmeTra.shared().onDestroy();
		ShadowAudioRecord.clearSource();
		PlayedAudio.played.clear();
	}

	@Test
	public void theScreenFindsTheKeyRefusedAndStaysSilent() throws Exception {
		// the user has granted what the SDK checks, so only the key stands in the way
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
				"android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.READ_PHONE_STATE",
				"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
		ShowLanmeTraActivity screen = Robolectric.buildActivity(ShowLanmeTraActivity.class).setup().get();
		com.meltelix.wibmo.setting.SettingsHost.phone(screen, "quick-pay"); // its request button shows at phone size
		assertTrue(screen.findViewById(R.id.req_qrcode).getHeight() > 20);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(NBRecord.shared());
		assertTrue(PlayedAudio.played.isEmpty());
		try {
			new LanmeTra(screen, Integer.parseInt(screen.getString(R.string.lanmetra_appid)), screen.getString(R.string.lanmetra_appkey));
			fail();
		} catch (LanmeTra.NBException e) {
			assertEquals("INVALID APPKEY", e.getMessage());
		}
	}

	@Test
	public void soundCarriesTheBytes() throws Exception {
		short[] pcm = sendAndCapture("SendQRCode".getBytes());
		listenTo(pcm, 1);
		assertEquals(0, errors.size());
		assertArrayEquals("SendQRCode".getBytes(), received.get(0));
	}

	@Test
	public void aDamagedFrameIsAReadError() throws Exception {
		short[] pcm = sendAndCapture("SendQRCode".getBytes());
		for (int i = pcm.length / 2; i < pcm.length / 2 + 882; i++) pcm[i] = 0;
		listenTo(pcm, 1);
		assertEquals(0, received.size());
		assertEquals(LanmeTra.NB_ERROR_READ_ERROR, (int) errors.get(0));
	}

	/** The key is refused; the test begins behind that check, where the SDK would go on after it. */
	private short[] sendAndCapture(byte[] data) throws Exception {
		try {
			new LanmeTra(activity, 1, "any key");
		} catch (LanmeTra.NBException refused) {
		}
		LanmeTra lanmeTra = LanmeTra.shared();
		lanmeTra.mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		NBLoopControl.shared().execute();
		lanmeTra.setLanmeTraListener(new LanmeTra.LanmeTraListener() {
			public void OnReceiveData(byte[] bytes) {
				received.add(bytes);
			}

			public void OnReceiveError(int code, String description) {
				errors.add(code);
			}
		});
		lanmeTra.send(data);
		for (int i = 0; i < 500 && PlayedAudio.played.isEmpty(); i++) Thread.sleep(10);
		return PlayedAudio.played.get(0);
	}

	private void listenTo(final short[] pcm, int results) throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int at = -4000;

			public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, at++) buffer[offset + i] = at >= 0 && at < pcm.length ? pcm[at] : 0;
				return size;
			}
		});
		LanmeTra.shared().startListening();
		for (int i = 0; i < 500 && received.size() + errors.size() < results; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
