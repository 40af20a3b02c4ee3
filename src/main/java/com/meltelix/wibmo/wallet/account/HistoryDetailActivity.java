/*
 * Shows one transaction that arrives in the launching intent as the serializable "WibmoTxn" extra.
 * onCreate fills the labelled text views from its fields. For a successful transaction whose
 * reference is "10004", it also starts two independent background requests, one for card details
 * and one for card transaction details, and applies their results on the main thread. Every
 * subscription is added to the inherited compositeSubscription. The txn read in onCreate is shared
 * state: onStart needs it to request the map once, and onMapReady uses it to place a marker or
 * hide the map.
 */
package com.meltelix.wibmo.wallet.account;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.WibmoTxn;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.CardDetails;
import com.meltelix.wibmo.wallet.WalletFundApi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * This class shows the transaction detail
 * 
 */

public class HistoryDetailActivity extends WibmoLoggedinNonTopLevelActivity implements OnMapReadyCallback {

	/**
	 * Set to activityContainer after setContentView; onMapReady finds the area text and map
	 * divider lines through it.
	 */
	private View contentView = null;
	/**
	 * Stays null when the intent has no extras or no "WibmoTxn" entry; in that case the detail
	 * fields keep their layout defaults and no map is requested.
	 */
	WibmoTxn txn = null;
	/**
	 * Makes onStart request the map only the first time it runs for this instance, so later
	 * restarts do not register the callback again.
	 */
	private boolean started = false;
	/**
	 * Assigned only when txn is present; the card callbacks and the cancel flow look up their
	 * views through it.
	 */
	FrameLayout ecardLayout = null;
	/**
	 * Nothing here changes it, so it stays false and is passed unchanged to setTxnIcon.
	 */
	private boolean imageFlag = false;

	/**
	 * Kept so onMapReady can hide this fragment when the transaction carries no usable
	 * coordinates.
	 */
	private MapFragment mapFragment = null;
	/**
	 * Checked in onStart before requesting the map; onMapReady works with its own parameter of the
	 * same name.
	 */
	private GoogleMap map;
	private ImageView txnImage;
	private ImageView txnImageUnderlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.doOnCreatePreChecks();
		animateContent = false;
		setContentView(R.layout.fragment_wallet_account_history_detail);
		contentView = activityContainer;
		this.doOnCreatePostChecks();
		initCustomActionBar(false, true);

		// If the layout lacks the top paper edge view, the activity finishes at once and nothing
		// else is set up.
		if (findViewById(R.id.am_hdetail_paper_top) == null) {
			this.finish();
			return;
		}

		// A boolean resource decides whether both paper edge views are shown or removed from
		// layout.
		if (!getResources().getBoolean(R.bool.enable_paper_edge_txn_detail)) {
			findViewById(R.id.am_hdetail_paper_top).setVisibility(View.GONE);
			findViewById(R.id.am_hdetail_paper_bottom).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.am_hdetail_paper_top).setVisibility(View.VISIBLE);
			findViewById(R.id.am_hdetail_paper_bottom).setVisibility(View.VISIBLE);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			txn = (WibmoTxn) extras.getSerializable("WibmoTxn");

		if (txn != null) {
			TextView tv = null;
			tv = (TextView) findViewById(R.id.am_hdetail_na_value);
			tv.setText(txn.orderId);

			// A null phone is shown as the N/A label instead of empty text.
			tv = (TextView) findViewById(R.id.am_hdetail_td_value);
			if (txn.phone != null)
				tv.setText(txn.phone);
			else
				tv.setText(R.string.label_na);

			tv = (TextView) findViewById(R.id.am_hdetail_amt_value);
			// When the currency text equals the rupee text, the currency symbol is shown instead of
			// the text itself.
			if (getString(R.string.currency_rs_text).equals(UserSession.getCurrencyText()))
				tv.setText(getString(R.string.currency_rs_symbol) + " " + txn.currency);
			else
				tv.setText(UserSession.getCurrencyText() + " " + txn.currency);

			// Success is shown only when receipt is exactly "100"; null or any other value shows
			// failed.
			tv = (TextView) findViewById(R.id.am_hdetail_status_value);
			if ("100".equals(txn.receipt))
				tv.setText(R.string.label_success); // success
			else
				tv.setText(R.string.label_failed);

			tv = (TextView) findViewById(R.id.am_hdetail_type_value);
			// Only a lowercase 'w' or 'd' is mapped; any other character, including uppercase,
			// shows N/A.
			if (txn.statusCode == 'w')
				tv.setText(R.string.Label_withdrawal);
			else if (txn.statusCode == 'd')
				tv.setText(R.string.label_deposit);
			else
				tv.setText(R.string.label_na);

			tv = (TextView) findViewById(R.id.am_hdetail_on_value);
			tv.setText(txn.merchantId);

			tv = (TextView) findViewById(R.id.am_hdetail_ref_value);
			tv.setText(txn.transactionId);

			tv = (TextView) findViewById(R.id.am_hdetail_billedinfo_value);
			// bankCode "I" is tested first, so it wins over cardNumber; a cardNumber of exactly
			// "105010" shows no, and any other value, including null, shows yes.
			if ("I".equals(txn.bankCode))
				tv.setText(R.string.label_na);
			else if ("105010".equals(txn.cardNumber))
				tv.setText(com.telrovan.R.string.label_no);
			else
				tv.setText(com.telrovan.R.string.label_yes);

			ecardLayout = (FrameLayout) findViewById(R.id.fl_ecard_detail);
			// The card section is used only when reference is non-null and receipt is "100"; every
			// other combination collapses it to zero size and hides it.
			if (txn.reference != null && "100".equals(txn.receipt)) {
				if ("10004".equals(txn.reference)) {
					// Copied into finals so the anonymous subscriber can read them off the main
					// thread.
					final String transactionId = txn.transactionId;
					final String currency = txn.currency;
					// Runs the blocking fetch when subscribed and passes on its result, null
					// included; a thrown error goes to onError.
					Observable<CardDetails> observable = Observable.create(new Observable.OnSubscribe<CardDetails>() {
						@Override
						public void call(Subscriber<? super CardDetails> subscriber) {
							try {
								CardDetails cardDetails = WalletFundApi.fetchCreatedECard(HistoryDetailActivity.this, transactionId, currency);
								subscriber.onNext(cardDetails);
							}
							catch (Throwable t) {
								subscriber.onError(t);
							}
							finally {
								subscriber.onCompleted();
							}
						}
					});

					// Made visible before the request starts, so the wait screen inside it shows
					// while the fetch runs.
					ecardLayout.setVisibility(View.VISIBLE);
					// The fetch runs on the io scheduler and its result is delivered on the main
					// thread, where the views below can be changed.
					Subscription subscription = observable.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Observer<CardDetails>() {
								@Override
								public void onNext(CardDetails cardDetails) {

									RelativeLayout rootEcardLayout = (RelativeLayout) ecardLayout.findViewById(R.id.rl_wait_screen_ecard);
									RelativeLayout insnelEcardLayout = (RelativeLayout) ecardLayout.findViewById(R.id.rl_screen_ecard);
									// A null result is handled like a failed fetch: toast, hide
									// the wait screen, and collapse the section with 0x0 params.
									if (cardDetails == null) {
										UiUtils.showLongToast(HistoryDetailActivity.this, getString(R.string.label_error_getting_card_details));
										rootEcardLayout.setVisibility(View.INVISIBLE);
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
										ecardLayout.setLayoutParams(params);
									}
									else {
										// The built card view is centred horizontally at its own
										// size inside rl_screen_ecard, which replaces the wait
										// screen.
										RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
										layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
										View cardLayout = UiUtils.createCardView(HistoryDetailActivity.this, cardDetails, HistoryDetailActivity.this);

										insnelEcardLayout.addView(cardLayout, layoutParams);
										insnelEcardLayout.setVisibility(View.VISIBLE);
										rootEcardLayout.setVisibility(View.INVISIBLE);

										// The cancel area gets a listener only when the details
										// allow cancelling; otherwise tapping it does nothing.
										if (cardDetails.showCancel) {
											TextView clickArea = (TextView) cardLayout.findViewById(R.id.cardback_cancel_area);
											clickArea.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													AlertDialog.Builder builder = new AlertDialog.Builder(HistoryDetailActivity.this);
													// Not cancelable, so back or an outside touch cannot
													// close it; only yes or no ends it.
													builder.setCancelable(false);
													builder.setMessage(R.string.label_sure_cancel_ecard).setPositiveButton(com.telrovan.R.string.label_yes, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															// transactionId is read from txn at the moment yes
															// is tapped.
															final String transactionId = txn.transactionId;
															Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
																@Override
																public void call(Subscriber<? super Boolean> subscriber) {
																	try {
																		boolean result = WalletFundApi.cancelECard(HistoryDetailActivity.this, transactionId);
																		subscriber.onNext(new Boolean(result));
																	}
																	catch (Throwable t) {
																		subscriber.onError(t);
																	}
																	finally {
																		subscriber.onCompleted();
																	}
																}
															});
															// The wait indicator is shown before subscribing,
															// and both onNext and onError turn it off again.
															showWait(true);
															Subscription subscription = observable.subscribeOn(Schedulers.io())
																	.observeOn(AndroidSchedulers.mainThread())
																	.subscribe(new Observer<Boolean>() {
																		@Override
																		public void onNext(Boolean result) {
																			showWait(false);
																			RelativeLayout ecardLayout2 = (RelativeLayout) ecardLayout.findViewById(R.id.rl_screen_ecard);
																			// On true, the cancel icon and text are hidden and
																			// the listener is removed, so the card cannot be
																			// cancelled again from this screen; on false, only a
																			// toast is shown.
																			if (result) {
																				ImageView iv = (ImageView) ecardLayout2.findViewById(R.id.cardback_cancel_icon);
																				iv.setVisibility(View.INVISIBLE);
																				TextView tv = (TextView) ecardLayout2.findViewById(R.id.cardback_cancel_text);
																				tv.setVisibility(View.INVISIBLE);
																				TextView tv1 = (TextView) ecardLayout2.findViewById(R.id.cardback_cancel_area);
																				tv1.setOnClickListener(null);
																				UiUtils.showLongToast(HistoryDetailActivity.this, getString(R.string.label_card_cancelled));
																			}
																			else {
																				UiUtils.showLongToast(HistoryDetailActivity.this, getString(R.string.label_card_cld_nt_be_cancelled));
																			}
																		}

																		@Override
																		public void onCompleted() {
																		}

																		@Override
																		public void onError(Throwable t) {
																			showWait(false);
																			UiUtils.handleError(HistoryDetailActivity.this, t, true);
																		}
																	});
															compositeSubscription.add(subscription);
														}
													}).setNegativeButton(com.telrovan.R.string.label_no, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															// Dismissal errors from a dialog that is no longer
															// attached are ignored.
															if (dialog != null) {
																try {
																	dialog.dismiss();
																}
																catch (IllegalArgumentException e) {
																	// dialog no longer attached; ignored
																}
															}
														}
													});
													Dialog dialog = builder.create();
													// Any failure while showing the dialog is sent to
													// Bugsnag instead of crashing the screen.
													try {
														dialog.show();
													}
													catch (Throwable t) {
														Bugsnag.notify(t);
													}
												}
											});
										}
									}

								}

								@Override
								public void onCompleted() {
								}

								@Override
								public void onError(Throwable t) {
									// A failed fetch clears the wait screen and collapses the
									// section, the same as a null result.
									UiUtils.showLongToast(HistoryDetailActivity.this, getString(R.string.label_error_getting_card_details));
									RelativeLayout rootEcardLayout = (RelativeLayout) ecardLayout.findViewById(R.id.rl_wait_screen_ecard);
									rootEcardLayout.setVisibility(View.INVISIBLE);
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
									ecardLayout.setLayoutParams(params);
								}
							});

					compositeSubscription.add(subscription);

					// Call the service to get e-card txn details
					final String ecardTxnId = txn.transactionId;
					// This second request runs on its own, with no order relative to the card
					// request; its views live inside rl_screen_ecard, which is already in the
					// layout.
					Observable<WibmoTxn> txnObservable = Observable.create(new Observable.OnSubscribe<WibmoTxn>() {
						@Override
						public void call(Subscriber<? super WibmoTxn> subscriber) {
							try {
								subscriber.onNext(WalletFundApi.fetchECardTxn(HistoryDetailActivity.this, ecardTxnId));
							}
							catch (Throwable t) {
								subscriber.onError(t);
							}
							finally {
								subscriber.onCompleted();
							}
						}
					});

					Subscription ecardSubscription = txnObservable.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Observer<WibmoTxn>() {
								@Override
								public void onNext(WibmoTxn ecardTxn) {
									RelativeLayout parentEcrdLayout = (RelativeLayout) ecardLayout.findViewById(R.id.rl_screen_ecard);
									TextView amountValue = (TextView) parentEcrdLayout.findViewById(R.id.aecard_tdetail_amount_value);
									TextView merchantValue = (TextView) parentEcrdLayout.findViewById(R.id.ecard_tdetail_merchant_value);
									TextView timeValue = (TextView) parentEcrdLayout.findViewById(R.id.ecard_tdetail_time_value);
									// The amount, merchant and time fields take ecardTxn.currency,
									// orderId and merchantId respectively; a null result sets all
									// three to N/A.
									if (ecardTxn != null) {
										amountValue.setText(ecardTxn.currency);
										merchantValue.setText(ecardTxn.orderId);
										timeValue.setText(ecardTxn.merchantId);

									}
									else {
										amountValue.setText(R.string.label_na);
										merchantValue.setText(R.string.label_na);
										timeValue.setText(R.string.label_na);
									}
								}

								@Override
								public void onCompleted() {
								}

								@Override
								public void onError(Throwable t) {

									// Unlike the card fetch, an error here goes to the shared
									// error handler, and the three fields keep their layout text.
									UiUtils.handleError(HistoryDetailActivity.this, t, true);
								}
							});
					compositeSubscription.add(ecardSubscription);

				}
				else {
					// A successful transaction whose reference is anything other than "10004" gets
					// the same collapsed, hidden section.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
					ecardLayout.setLayoutParams(params);
					ecardLayout.setVisibility(View.INVISIBLE);
				}

			}
			else {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
				ecardLayout.setLayoutParams(params);
				ecardLayout.setVisibility(View.INVISIBLE);
			}

		}

		// Set the icon of the transaction
		txnImage = (ImageView) findViewById(R.id.history_txn_img);
		txnImageUnderlay = (ImageView) findViewById(R.id.history_txn_img_underlay);
		// The icon is set only when a transaction was passed in.
		if (txn != null)
			UiUtils.setTxnIcon(getApplicationContext(), imageFlag, txn, txnImage, txnImageUnderlay, false);

		// Set the notice
		TextView tv = (TextView) findViewById(R.id.txn_notice);

		// The notice is shown only for bankCode "I" and is removed from layout otherwise,
		// including when txn is null.
		if (txn != null && "I".equals(txn.bankCode)) {
			tv.setText(getString(R.string.iap_txn_notice));
			tv.setVisibility(View.VISIBLE);
		}
		else {
			tv.setVisibility(View.GONE);
		}

		// The back button finishes with the same transition call as the home item in the action
		// bar.
		Button btnBack = (Button) findViewById(R.id.am_hdetail_btnBack);
		UiUtils.styleButton(activity, btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.support.v4.app.ActivityCompat.finishAfterTransition(activity);
			}
		});

		doHouseKeeping();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity; other items go to CoreHelper.handleMenuItem, and anything it
		// reports unhandled goes to the superclass.
		boolean handled = false;

		if (item.getItemId() == android.R.id.home) {
			handled = true;
			android.support.v4.app.ActivityCompat.finishAfterTransition(activity);
		}
		else {
			handled = CoreHelper.handleMenuItem(item, this);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!started) {
			started = true;
			// The map is requested only when a transaction exists; getMapAsync later calls
			// onMapReady with the ready map.
			if (txn != null && map == null) {
				mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
				mapFragment.getMapAsync(this);
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		double lat = 0.0;
		double lon = 0.0;

		// The latitude is read from txn.fee and the longitude from txn.amount.
		lat = txn.fee;
		lon = txn.amount;

		// Either coordinate being zero counts as no location; for example, lat 12.9 and lon 0
		// takes this branch, shows N/A, zooms out to 0,0 and hides the map and its divider lines.
		if (lat == 0 || lon == 0) {
			TextView tv = (TextView) findViewById(R.id.am_hdetail_areainfo_value);
			tv.setText(R.string.label_na);
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 2.0f));
			// Hiding the fragment and the lines is best effort, so any exception here leaves the
			// map visible.
			try {
				android.app.FragmentTransaction ft = this.getFragmentManager().beginTransaction();
				ft.hide(mapFragment);
				ft.commit();
				contentView.findViewById(R.id.map_line_1).setVisibility(View.GONE);
				contentView.findViewById(R.id.map_line_2).setVisibility(View.GONE);
			}
			catch (Exception e) {
				// hiding the map is best effort
			}

		}
		else {
			// Places a titled marker at the transaction coordinates and zooms to street level at
			// 17.
			LatLng cxgoLoc = new LatLng(lat, lon);
			map.addMarker(new MarkerOptions().position(cxgoLoc).title("Location of Txn").snippet("Txn Location"));
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(cxgoLoc, 17.0f));
			try {
				Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
				List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
				// With no result or an exception, the area text keeps its layout default.
				if (addresses != null && !addresses.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
						if (i != 0)
							sb.append(", ");
						sb.append(addresses.get(0).getAddressLine(i));
					}
					TextView tv = (TextView) contentView.findViewById(R.id.am_hdetail_areainfo_value);
					tv.setText(sb.toString());
				}
			}
			catch (Exception e) {
				// address lookup is optional
			}
		}
	}
}
