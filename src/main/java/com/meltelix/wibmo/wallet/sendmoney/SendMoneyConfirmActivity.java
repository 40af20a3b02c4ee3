/*
 * Shows a send-money confirmation screen to a logged-in user and submits the payment when Pay is
 * pressed. The request comes either from a "url" extra parsed into a SendMoneyReq or from a
 * serialized "SendMoneyReq" extra. The send call runs on an IO thread and its result comes back on
 * the main thread, where the response's action picks the next screen. Separately, the screen asks
 * for fine location permission and starts location tracking once it is granted, then stops
 * tracking in onStop.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.LocationTracker;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.pojo.SendMoneyReq;
import com.meltelix.wibmo.core.pojo.SendMoneyRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.WalletFundApi;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendMoneyConfirmActivity extends WibmoLoggedinNonTopLevelActivity {

	private View container = null;
	/**
	 * Filled in onCreate; if it is still null after reading the extras, the screen shows a toast
	 * and finishes.
	 */
	SendMoneyReq request = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		doOnCreatePreChecks();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// The original extras and data go to the login flow so this screen can be reopened with
		// the same input; returning here skips setting the layout.
		if (!UserSession.isLoggedIn()) {
			UiUtils.goToLoginWithCallback(this, SendMoneyConfirmActivity.class, extras, intent.getData());
			return;
		}

		setContentView(R.layout.activity_view_send_money_confirm_qr);
		doOnCreatePostChecks();

		initCustomActionBar(false, true);
		useDialogForWait = true;

		container = activityContainer;

		// A "url" extra takes precedence over the serialized request, and a parse failure closes
		// the screen with the exception message appended to the toast.
		if (extras != null) {
			String url = extras.getString("url");
			if (url != null) {
				try {
					request = SendMoneyReq.parseFromUrl(url);
				} catch (IllegalArgumentException e) {
					UiUtils.showLongToast(this, getString(R.string.label_bad_input) + e.getMessage());
					finish();
					return;
				}
			} else
				request = (SendMoneyReq) extras.getSerializable("SendMoneyReq");
		}

		// Covers both missing extras and extras that hold neither key.
		if (request == null) {
			UiUtils.showLongToast(this, getString(R.string.label_bad_req_no_data));
			finish();
			return;

		}

		UiUtils.fillSendMoneyConfirm(container, request);

		Button b = (Button) container.findViewById(R.id.smc_btnCancel);
		UiUtils.styleButtonByType(activity, b, 'N');
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		b = (Button) container.findViewById(R.id.smc_btnPay);
		UiUtils.styleButtonByType(activity, b, 'P');
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Activity activity = SendMoneyConfirmActivity.this;
				// Captured as a final local so the background call and the result handler both use
				// the request as it stood when Pay was clicked.
				final SendMoneyReq request = SendMoneyConfirmActivity.this.request;

				Observable<SendMoneyRes> sendObservable = Observable.create(new Observable.OnSubscribe<SendMoneyRes>() {
					@Override
					public void call(Subscriber<? super SendMoneyRes> subscriber) {
						try {
							subscriber.onNext(WalletFundApi.sendFundToPc(activity, request));
						} catch (Throwable t) {
							subscriber.onError(t);
						} finally {
							subscriber.onCompleted();
						}
					}
				});

				// The wait indicator is shown before subscribing, and both onError and onNext hide
				// it again.
				showWait(true);

				Subscription subscription = sendObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Observer<SendMoneyRes>() {
							@Override
							public void onCompleted() {
							}

							@Override
							public void onError(Throwable t) {
								showWait(false);
								UiUtils.handleError(activity, t, true);
							}

							@Override
							public void onNext(SendMoneyRes res) {
								showWait(false);
								// Action 8 opens the instruction screen with both the request and
								// the response; any other action opens the status screen with only
								// the response.
								if (res.getAction() == 8) {
									Intent i = new Intent(activity, SendMoneyShowInstActivity.class);
									i.putExtra("com.meltelix.pc.android.sendmoney.SendMoneyReq", request);
									i.putExtra("com.meltelix.pc.android.sendmoney.SendMoneyRes", res);
									activity.startActivity(i);
								} else {
									Intent i = new Intent(activity, SendMoneyStatusActivity.class);
									i.putExtra("com.meltelix.pc.android.sendmoney.SendMoneyRes", res);
									activity.startActivity(i);
								}
							}
						});
				// Added to the shared compositeSubscription held by the base activity.
				compositeSubscription.add(subscription);
			}
		});

		doHouseKeeping();

		// Without the permission, a true result from consumeFirstPrompt returns before tracking
		// starts. The system request is made only when no rationale is due, and tracking then
		// starts from onRequestPermissionsResult.
		if (PermissionUtils.checkPermission(activity,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (PermissionUtils.consumeFirstPrompt(activity,
					getString(R.string.location_geo_tag_permission_rationale))) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
						Manifest.permission.ACCESS_FINE_LOCATION)) {
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							11);
				}
				return;
			}
		}

		LocationTracker.toggleTracking(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Matches the request code passed in onCreate; tracking starts only if there is
			// exactly one result and it is a grant.
			case 11:
				if (grantResults.length == 1
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					LocationTracker.toggleTracking(this);
				}
				return;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
	}

	@Override
	protected void onStop() {
		// Stops the tracking that onCreate or the permission callback may have started.
		LocationTracker.stopTracking(this);
		super.onStop();
	}
}
