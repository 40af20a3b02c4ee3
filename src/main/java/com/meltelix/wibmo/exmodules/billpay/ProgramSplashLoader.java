/*
 * Splash activity that loads the program list and then routes the user onward. onCreate sets the
 * title from the destinationActivity extra. loadProgram then refreshes the programs off the main
 * thread, resolves the current program id, applies its theme, and delivers the outcome on the main
 * thread. There, a missing id opens MainActivity, and an mVisa or recharge destination opens that
 * screen. A content URI reads a phone number from a contact, asking for READ_CONTACTS first if
 * needed, and anything else opens the recharge screen. Failures and an empty program list show a
 * retry dialog that reruns loadProgram.
 */
package com.meltelix.wibmo.exmodules.billpay;

import rx.schedulers.Schedulers;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.MetaData;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MainActivity;

import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ProgramSplashLoader extends WibmoNonLoggedinActivity {

	/**
	 * Intent data captured by loadProgram; a content-scheme URI here selects the contact-reading
	 * path.
	 */
	private Uri dataUri;
	/**
	 * Value of the destinationActivity extra, compared case-insensitively against string resources
	 * both for the title and for routing in onNext.
	 */
	private String destination;

	public ProgramSplashLoader() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();

		setContentView(R.layout.activity_processing);

		doOnCreatePostChecks();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			destination = extras.getString("destinationActivity");
			// With extras but no destination, or a destination matching neither label, the title
			// is left unchanged; only the absence of all extras defaults it to recharge.
			if (destination != null) {
				if (destination.equalsIgnoreCase(getString(R.string.label_mvisa))) {
					setTitle(getString(R.string.label_mvisa));
				} else if (destination.equalsIgnoreCase(getString(R.string.recharge_text))) {
					setTitle(getString(R.string.label_recharge));
				}
			}
		} else {
			setTitle(getString(R.string.label_recharge));
		}

		doHouseKeeping();

		loadProgram();
	}

	private void loadProgram() {
		dataUri = getIntent().getData();
		final Activity host = this;

		// The block below runs on the IO scheduler because the refresh may block. Results are
		// observed on the main thread so onNext can start activities and show dialogs.
		Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> fn) {
				try {
				// Guarantees a country code exists, falling back to the default_country_instance
				// string, before the program list is refreshed.
				if (UserSession.getCountryCode(host) == null) {
					UserSession.setCountryCode(host, host.getString(R.string.default_country_instance));
				}

				try {
					// A failed refresh is passed to onError, which shows the retry dialog, and
					// returns before any program or theme lookup.
					WibmoApi.refreshProgramList(host);
				} catch (Exception ex) {
                    Log.e(getClass().getSimpleName(), "Error: " + ex);
					fn.onError(ex);
					return;
				}

                // Stored on the activity so onNext can later choose between MainActivity and the
                // recharge flows.
                programId = BankLogoHelper.resolveProgramId(host);
                Log.d("ProgramSplashLoader", "programId: " + programId + " ");
                if (programId != null) {
                    wibmoProgram = UserSession.getProgramById(programId);

                    Log.d("ProgramSplashLoader", "wibmoProgram: " + wibmoProgram + " ");
                    if (wibmoProgram != null) {
                        ThemeHelper.applyTheme(wibmoProgram.getThemeId());
                    }
                    // Default theme when the program defines none
                    if (ThemeHelper.getCurrentTheme() == null) {
                        if ("6019".equals(programId)) {
                            ThemeHelper.applyTheme("HDFC");
                        } else {
                            ThemeHelper.applyTheme("WIBMO");
                        }
                    }
                }

                // The emitted value carries no information; onNext uses it only as a signal and
                // reads its state from UserSession and the fields.
                fn.onNext(new Boolean(true));

                } catch (Throwable t) {
					fn.onError(t);
                } finally {
					fn.onCompleted();
                }
            }
		}).subscribeOn(Schedulers.io())
		  .observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<Object>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				showError(e);
			}

			@Override
			public void onNext(Object object) {
				// A refresh that succeeded but left no programs is treated as a failure. Passing
				// null makes showError skip the crash report and only show the dialog.
				if (UserSession.getProgramList() == null || UserSession.getProgramList().isEmpty()) {
					showError(null);
				} else {
					// Without a resolvable program id the user lands on MainActivity in a cleared
					// task and this splash closes.
					if (programId == null) {
						Intent intent = new Intent(ProgramSplashLoader.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					} else {
						Log.i("ProgramSplashLoader", "destinationActivity: " + destination);
						if (destination != null && destination.equalsIgnoreCase(getString(R.string.label_mvisa))) {
							finish();
							UiUtils.openMVisaMerchantHome(getActivity());
							return;
						} else if (destination != null && destination.equalsIgnoreCase(getString(R.string.recharge_text))) {
							finish();
							openRechargeScreen();
							return;
						} else {
							// Only URIs whose text starts with the content scheme reach the
							// contact path. On that path this activity is finished by
							// readContactNumber, not here.
							if (dataUri != null && dataUri.toString().startsWith(ContentResolver.SCHEME_CONTENT)) {
								if(PermissionUtils.checkPermission(ProgramSplashLoader.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
									readContactNumber();
								} else {
									PermissionUtils.showDialogThen(ProgramSplashLoader.this,
											getString(R.string.contacts_disp_contact_permission_rationale),
											new Runnable() {
												@Override
												public void run() {
													// Request code 12 must match the check in
													// onRequestPermissionsResult, which continues to
													// readContactNumber when the permission is granted.
													ActivityCompat.requestPermissions(ProgramSplashLoader.this,
															new String[]{Manifest.permission.READ_CONTACTS},
															12);
												}
											});
								}
							} else {
								openRechargeScreen();
								finish();
							}
						}
					}
					ThemeHelper.clearThemeChanged();
				}
			}
		});
		compositeSubscription.add(subscription);
	}

	/**
	 * Reports a non-null error to Bugsnag, adding operator, SIM serial and connectivity data for
	 * host-resolution and no-route failures. It then shows a non-cancelable dialog whose retry
	 * button reruns loadProgram and whose cancel button exits the process.
	 */
	private void showError(Throwable error) {
		if (error != null) {
			Log.e(getClass().getSimpleName(), "Error: " + error + " ");
			if (error instanceof UnknownHostException
					|| error instanceof NoRouteToHostException) {
				MetaData metaData = new MetaData();
				// Collecting device details can itself fail; that failure is recorded in the same
				// tab so the original error is still reported.
				try {
					DeviceInfo2 deviceInfo = DeviceInfo2.getDeviceInfo(this);
					metaData.addToTab("data", "Operator", deviceInfo.getNetworkOperatorName() + ";" + deviceInfo.networkOperator);
					metaData.addToTab("data", "SimSrNum", deviceInfo.simSerialNumber);
					metaData.addToTab("data", "isWifi", DeviceInfo2.isNetworkConnected(this));
				} catch (Throwable e) {
					Log.e(getClass().getSimpleName(), "Error: " + e + " ");
					metaData.addToTab("data", "error", e.toString());
				}
				Bugsnag.notify(error, metaData);
			} else {
				Bugsnag.notify(error);
			}
		}
		final String msg = getString(R.string.label_unable_to_reach_server);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setPositiveButton(getString(com.telrovan.R.string.label_try_again), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						loadProgram();
					}
				})
				.setCancelable(false)
				.setNegativeButton(getString(com.telrovan.R.string.label_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (dialog != null) {
							try {
								dialog.dismiss();
							} catch (IllegalArgumentException ex) {
								Log.e(getClass().getSimpleName(), "Error: " + ex + " ");
							}
						}
						System.exit(-1);
					}
				});
		Dialog waitUpdateDialog = builder.create();
		// If showing the dialog throws, the message falls back to a long toast and the activity
		// closes, so the user is never left on a blank splash.
		try {
			waitUpdateDialog.show();
		} catch (Throwable t) {
			Log.e(getClass().getSimpleName(), "Error: " + t + " ");
			Bugsnag.notify(t);
			UiUtils.showLongToast(getApplicationContext(), msg);
			finish();
		}
	}

	/**
	 * The ui_var_billpay integer resource picks the screen: value 3 opens
	 * RechargeAmountActivityV1A2, any other value opens RechargeActivity. Finishing this activity
	 * is left to the caller.
	 */
	private void openRechargeScreen() {
		Intent intent;
		if (activity.getResources().getInteger(R.integer.ui_var_billpay) == 3) {
			intent = new Intent(activity, RechargeAmountActivityV1A2.class);
		} else {
			intent = new Intent(activity, RechargeActivity.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 12) {
			// Exactly one result is expected, since only READ_CONTACTS was requested. Denial or an
			// empty result from a cancelled request shows a snackbar pointing to settings and
			// leaves this activity open.
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				readContactNumber();
			} else {
				PermissionUtils.showSettingsSnackbar(activity, getString(R.string.contacts_disp_contact_permission_missing_msg));
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Reads the DATA1 column of the first row at the intent URI and keeps the text between the
	 * recharge action prefix and its sub-marker. For example, prefix + "9876543210" + marker
	 * yields "9876543210", which is normalized and sent as rc-pre action_data to this package's
	 * .recharge action.
	 */
	private void readContactNumber() {
		Uri uri = getIntent().getData();
		Log.d("ProgramSplash", "uri: " + uri.toString());
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, null, null, null, null);
			// A null cursor or an empty result falls back to the plain recharge screen.
			if (cursor == null || cursor.isAfterLast()) {
				openRechargeScreen();
			} else {
				cursor.moveToFirst();
				String actionData = cursor.getString(cursor.getColumnIndex("DATA1"));
				actionData = actionData.substring(getString(R.string.label_contact_recharge_action).length(),
						actionData.indexOf(getString(R .string.label_contact_recharge_action_sub)));
				Log.d("ProgramSplash", "Contact number: " + UiUtils.normalizePhone(actionData));
				actionData = UiUtils.normalizePhone(actionData);
				final String REFERRING_PKG_EXTRA = getApplicationContext().getPackageName();
				Intent intent = new Intent(REFERRING_PKG_EXTRA + ".recharge");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("action_data", actionData);
				intent.putExtra("service", "rc-pre");
				startActivity(intent);
			}
			// Both branches close the splash, and the finally block closes the cursor on every
			// path, including exceptions.
			finish();
		} catch (Exception e) {
			Log.e("ProgramSplash", "Error: " + e + " ");
			openRechargeScreen();
			finish();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
