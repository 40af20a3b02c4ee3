/*
 * Waits for a URL sent from a nearby device through the LanmeTra SDK, and offers camera QR
 * scanning both by button and as an automatic fallback. onCreate builds the SDK client, starts
 * listening, sends a "SendQRCode" request and starts a timer thread. That thread repeats the
 * request after 2 s and opens the scanner 1.5 s later if nothing has arrived. SDK data beginning
 * with "http" and scanner results both go through handleScannedUrl, which opens
 * ShowUrlFetchWaitActivity for URLs matching either configured prefix. The volatile flags stopped
 * and dataReceived are shared between the UI callbacks and the timer thread.
 */
package com.meltelix.wibmo.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.scan.ScanReader;
import com.meltelix.wibmo.core.android.scan.ScanResult;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;
import com.lanmetra.sdk.LanmeTra;

import java.util.Collections;
import java.util.Set;

/**
 * Gets a QR URL from a nearby device over LanmeTra and falls back to camera scanning.
 */
public class ShowLanmeTraActivity extends WibmoLoggedinNonTopLevelActivity {
	private View container = null;
	private Context context = null;
	private LanmeTra lanmeTra = null;
	/**
	 * Set by handleScannedUrl and read by the timer thread. Volatile makes each read see the
	 * latest write across threads.
	 */
	volatile boolean dataReceived = false;
	/**
	 * Set in onStop. Once it is true, the timer thread neither re-requests nor opens the scanner.
	 */
	volatile boolean stopped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		Bundle bundle = getIntent().getExtras();
		doOnCreatePreChecks();

		setContentView(R.layout.activity_show_near_bytes);
		doOnCreatePostChecks();

		initCustomActionBar(false, true);
		Button button = (Button) findViewById(R.id.scan_qrcode);
		UiUtils.styleButton(activity, button);
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				final ScanReader scanReader = new ScanReader(ShowLanmeTraActivity.this);
				final Set<String> countableFormats = Collections.singleton("QR_CODE");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						scanReader.scan(countableFormats);
					}
				});
			}
		});
		ImageView requestButton = (ImageView) findViewById(R.id.req_qrcode);
		requestButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				requestQrCode();
			}
		});
		// An NBException from any SDK call in this block skips the rest of it, including the timer
		// thread, leaving the scan button as the only path. If the constructor threw, lanmeTra
		// stays null, which requestQrCode and the lifecycle methods check for.
		try {
			// The app id string resource is parsed with Integer.parseInt, so it must hold a
			// decimal integer.
			lanmeTra = new LanmeTra(this, Integer.parseInt(getString(R.string.lanmetra_appid)), getString(R.string.lanmetra_appkey));
			lanmeTra.startListening();
			lanmeTra.setLanmeTraListener(new LanmeTra.LanmeTraListener() {
				@Override
				public void OnReceiveError(int i, String s) {
				}

				@Override
				public void OnReceiveData(byte[] bytes) {
					String qrUrl = LanmeTra.bytesToString(bytes);
					// Other payloads are ignored and leave dataReceived false, so the timed
					// fallback still runs.
					if (qrUrl.startsWith("http")) {
						handleScannedUrl(qrUrl);
					}
				}

			});
			stopped = false;
			dataReceived = false;
			// The request is sent at t=0 and again at t=2 s if nothing has arrived. At t=3.5 s the
			// scanner opens if data is still missing. stopped is checked at both points, so
			// leaving the screen cancels both.
			requestQrCode();
			// retry the request once, then fall back to camera scanning if nothing arrived
			Thread thread = new Thread(){
				@Override
				public void run(){
					try {
						sleep(2000);
					} catch (InterruptedException e) {
					}
					if(!stopped) {
						if(!dataReceived) {
							requestQrCode();
						}
						try {
							sleep(1500);
						} catch (InterruptedException e) {
						}
						if(!stopped && !dataReceived) {
							final ScanReader scanReader = new ScanReader(ShowLanmeTraActivity.this);
							final Set<String> countableFormats = Collections.singleton("QR_CODE");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									scanReader.scan(countableFormats);
								}
							});
						}
					}
				}
			};
			thread.start();
		} catch (LanmeTra.NBException e) {
		}

		doHouseKeeping();
	}

	/**
	 * Sends the fixed "SendQRCode" string as bytes. It does nothing while lanmeTra is null.
	 */
	final void requestQrCode() {
		byte[] data = LanmeTra.stringToBytes("SendQRCode");
		if(lanmeTra != null)
			lanmeTra.send(data);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.close_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		if (item.getItemId() == android.R.id.home) {
			finish();
			res = true;
		}
		else {
			// menu_close finishes the activity but still falls through to super for the return
			// value.
			if (item.getItemId() == R.id.menu_close) {
				finish();
			}
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// After a restore, the SDK's shared instance is reused when one exists; otherwise the
		// instance from onCreate stays.
		if (LanmeTra.shared() != null) {
			lanmeTra = LanmeTra.shared();
		}
	}

	public void onResume() {
		super.onResume();
		if(lanmeTra != null)
			lanmeTra.onResume();
	}

	public void onPause() {
		super.onPause();
		if(lanmeTra != null)
			lanmeTra.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		if(lanmeTra != null)
			lanmeTra.onDestroy();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case ScanReader.REQUEST_CODE: {
				ScanResult result = ScanReader.getResult(requestCode, resultCode, intent);
				// A null result or null contents, such as a cancelled scan, only shows the
				// cancelled toast.
				if (result != null && result.contents != null) {
					String qrUrl = result.contents;
					handleScannedUrl(qrUrl);
				} else {
					UiUtils.showLongToast(this, getString(R.string.label_scan_cancelled));
					return;
				}
			}
			break;
			default:
				break;
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		stopped = true;
	}

	/**
	 * dataReceived is set before the prefix check, so even a rejected URL stops the fallback
	 * scanner. For example, a scanned URL matching neither prefix shows label_bad_url_ebill_qr and
	 * keeps this screen open.
	 */
	final void handleScannedUrl(String qrUrl) {
		dataReceived = true;
		String qcoUrl = getString(R.string.qco_startswith_url);
		String ebillUrl = getString(R.string.ebill_startswith_url);
		if (qrUrl.startsWith(qcoUrl) || qrUrl.startsWith(ebillUrl)) {
			Intent intent = new Intent(this, ShowUrlFetchWaitActivity.class);
			intent.putExtra("url", qrUrl);
			startActivity(intent);
			// Finishing after starting the next activity keeps this screen out of the back stack.
			finish();
		}
		else {
			UiUtils.showLongToast(this, getString(R.string.label_bad_url_ebill_qr));
		}
	}
}
