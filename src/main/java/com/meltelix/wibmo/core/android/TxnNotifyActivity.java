/*
 * Shows a transaction notification passed in the TxnNotifyData extra and lets the user edit its
 * transfer description. onNewIntent fills the fields both at creation and for later intents. Okay
 * posts a changed description on a background thread and closes, while the app button goes home.
 * Location tracking starts here when permission allows, and onStop always stops it.
 */
package com.meltelix.wibmo.core.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.MetaData;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.pojo.TxnNotifyData;
import com.meltelix.wibmo.hdfc.R;

import java.text.SimpleDateFormat;

public class TxnNotifyActivity extends WibmoNonLoggedinActivity {

	// SimpleDateFormat
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yy - hh:mm a");
	private View rootView = null;
	private TxnNotifyData txnData = null;
	private String pendingDescription = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme = false;
		doOnCreatePreChecks();

		LayoutInflater layoutInflater = getLayoutInflater();
		rootView = layoutInflater.inflate(R.layout.activity_txn_notify, null, false);
		setContentView(rootView);

		doOnCreatePostChecks();

		initCustomActionBar(false, true);

		// get our txn data
		onNewIntent(getIntent());

		Button okay = (Button) findViewById(R.id.txn_notify_btnOkay);
		UiUtils.styleButton(activity, okay);

		okay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText edit = (EditText) rootView.findViewById(R.id.txn_notify_td_value);
				String td = edit.getText().toString();
				// An empty field or an unchanged description sends nothing. finish runs in every
				// case, so the post may complete after the screen is gone.
				if (td.length() > 0) {
					if (!txnData.getTransferDescription().equals(td)) {
						// post save txn
						txnData.setTransferDescription(td);

						final TxnNotifyData snapshot = txnData;

						// do an async post
						Thread t = new Thread() {
							@Override
							public void run() {
								new StringBuilder("posting ").append(snapshot.getTxnId());
								try {
									// Failures are caught so the background thread ends quietly;
									// the new description stays on txnData either way.
									WibmoApi.updateTxnDetails(TxnNotifyActivity.this, txnData);
									new StringBuilder("done ").append(snapshot.getTxnId());
								} catch (Exception ee) {
									new StringBuilder("Error[").append(snapshot.getTxnId()).append("]: ").append(ee);
								}
							}
						};

						t.start();
					}
				}

				finish();
			}
		});

		Button app = (Button) findViewById(R.id.txn_notify_btnApp);
		UiUtils.styleButton(activity, app);

		app.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Go to app!
				UiUtils.goToHome(activity, null);
				finish();
			}
		});

		boolean startTracking = true;
		String locPerm = Manifest.permission.ACCESS_FINE_LOCATION;

		// Tracking is held back only when the permission is missing and consumeFirstPrompt returns
		// true. In every other case it starts at once, even without the permission.
		int permState = PermissionUtils.checkPermission(activity, locPerm);

		// No need to request if we already have the perm; only asked on the first prompt
		if (permState != PackageManager.PERMISSION_GRANTED
				&& PermissionUtils.consumeFirstPrompt(activity, getString(R.string.location_geo_tag_permission_rationale))) {

			startTracking = false;

			// When a rationale is due, nothing is requested and tracking stays off. Otherwise the
			// system prompt is shown and onCreate returns before doHouseKeeping, leaving the start
			// to onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, locPerm)) {
				// Rationale case: no request is made here and tracking is not started

			} else {
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 11);
				return;
			}
		}

		if (startTracking) {
			// finally send the start message
			LocationTracker.toggleTracking(this);
		}

		doHouseKeeping();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 11 from onCreate is handled: a grant starts tracking and a denial leaves it
		// off.
		if (requestCode == 11) {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// really now lets START
				LocationTracker.toggleTracking(this);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Lets not check for condition...just stop the tracking
		LocationTracker.stopTracking(this);
	}

	@Override
	public void onNewIntent(Intent intent) {

		Bundle bundle = intent.getExtras();

		// A missing or unreadable extra keeps any earlier txnData. A read failure is reported to
		// Bugsnag with that earlier value attached.
		if (bundle != null) {

			try {
				txnData = (TxnNotifyData) bundle.getSerializable("TxnNotifyData");
			} catch (Throwable t) {
				MetaData meta = new MetaData();
				meta.addToTab("data", "data", txnData);
				Bugsnag.notify(t, meta);
			}
		}

		// With no data at all the fields keep their layout text. The date is shown as weekday,
		// day, short month, two-digit year and 12-hour time with AM/PM.
		if (txnData != null) {
			new StringBuilder("We got data!").append(txnData.getTransferDescription());

			// stuff to UI
			((TextView) rootView.findViewById(R.id.txn_notify_amount)).setText(txnData.getAmount());
			((TextView) rootView.findViewById(R.id.txn_notify_narration)).setText(txnData.getNarration());
			((TextView) rootView.findViewById(R.id.txn_notify_date_value)).setText(dateFormat.format(txnData.getTime()));
			((TextView) rootView.findViewById(R.id.txn_notify_td_value)).setText(txnData.getTransferDescription());
		}
	}
}
