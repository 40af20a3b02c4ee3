/*
 * Collects the fields needed to send money from the wallet to one destination, then submits the
 * transfer. onCreate reads the destination group and destination from intent extras, builds the
 * screen and asks for location permission and, for Mobile or Email groups, contacts permission.
 * onStart fetches the input descriptions on an io thread, adding alias and checkbox rows, and
 * populateTable turns them into rows with view ids 1000 + index * 50, followed by Cancel and Send
 * buttons. Send checks the balance and amount, posts the collected values on a background thread,
 * then opens an instructions or status screen with request code 101, whose result is passed back
 * to this screen's caller. The waiting flag set through showWait blocks back, home and Cancel
 * while any request runs, and the table's tag marks that the rows are already built.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.LocationTracker;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.pojo.DFGroupType;
import com.meltelix.wibmo.core.pojo.FundDestination;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.core.pojo.SendMoneyRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.meltelix.wibmo.wallet.WalletFundApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendMoneyDetailActivity extends WibmoLoggedinNonTopLevelActivity {

	/**
	 * Static, so it is shared by every instance of this screen. onStart sets it before starting
	 * the input fetch, and it is cleared on the fetch's result, on its error or in onDestroy, so a
	 * second fetch cannot start while one is running.
	 */
	static volatile boolean refreshing = false;
	/**
	 * Stays null until onStart's fetch succeeds. It is written on the io thread and read on the
	 * main thread by populateTable and the Send handler, and index i matches the row whose view id
	 * is 1000 + i * 50.
	 */
	FundInput[] fundInputs = null;

	TableLayout table;
	/**
	 * View ids of the rows that contact-picker results write into, computed in onStart with the
	 * same formula populateTable uses; 0 means no such row was found. For example, an email input
	 * at index 2 gives emailResId 1100.
	 */
	int aliasResId = 0;
	int recNameResId = 0;
	int emailResId = 0;
	int mobileResId = 0;

	/**
	 * Indexes of the FB_ID, FB_RP and FB_UN inputs and the FB_ID value, recorded by onStart's
	 * loop, which also marks those inputs hidden.
	 */
	int fbIdIndex = 0;
	int fbRpIndex = 0;
	int fbUnIndex = 0;
	String fbIdValue = null;

	private String pendingMessage = null;

	/**
	 * Set on the io thread during the fetch and read in onNext on the main thread to choose
	 * between building the table and closing the screen.
	 */
	boolean hasError;
	/**
	 * Mirrors the wait indicator through showWait; back, home, Cancel and the options menu all
	 * check it.
	 */
	private boolean waiting;

	DFGroupType dfGroupType = null;
	FundDestination fundDestination = null;

	/**
	 * check must pass before a send starts; both the success and error handlers of the send reset
	 * it, so Send works again after any reply.
	 */
	final PreventDoubleClick clickGuard = new PreventDoubleClick();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// The keys must match those the caller puts in the extras. The group name later
			// decides whether contacts permission is asked, and the destination decides which
			// fetch onStart makes and what the action bar subtitle shows.
			dfGroupType = (DFGroupType) bundle.getSerializable("com.meltelix.pc.android.sendmoney.DFGroupType");
			Logger("dfGroupType: " + dfGroupType.getName());

			fundDestination = (FundDestination) bundle.getSerializable("com.meltelix.pc.android.sendmoney.FundDestination");
			Logger("fundDestination: " + fundDestination.getName());

			if (dfGroupType.getName().toLowerCase().indexOf("facebook") != -1) {
			}
		} else {
			Logger("dfGroupType not got.. old is " + dfGroupType.getName());
			Logger("fundDestination not got.. old is " + fundDestination.getName());
		}

		setContentView(R.layout.activity_wallet_send_money_detail);

		doOnCreatePostChecks();

		initCustomActionBar(false, true);

		// Kept as a field because populateTable adds rows to it and onActivityResult finds row
		// views in it by id.
		table = (TableLayout) findViewById(R.id.sendMoneyDetailTableLayout);

		// On a first create fundInputs is still null, so this call only clears the table and sets
		// its columns to stretch; the rows are built after onStart's fetch returns.
		populateTable();

		doHouseKeeping();

		// The request with code 11 is made only when location permission is missing,
		// consumeFirstPrompt returns true and no rationale is due. If the permission is granted,
		// or consumeFirstPrompt returns false, tracking is toggled on instead.
		boolean locReqdAndNotGiven = PermissionUtils.checkPermission(activity,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
		if (locReqdAndNotGiven
				&& PermissionUtils.consumeFirstPrompt(activity,
						getString(R.string.location_geo_tag_permission_rationale))) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				ActivityCompat.requestPermissions(activity,
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 11);
				// Returning here skips the contacts permission step, so on this create only
				// location permission is requested.
				return;
			}
		} else {
			LocationTracker.toggleTracking(this);
		}


        // ask for contacts permission now
        if ("Mobile".equals(dfGroupType.getName()) || "Email".equals(dfGroupType.getName())) {
            // show rationale the very first time only
            if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED && PermissionUtils.consumeFirstPrompt(activity,
                    getString(R.string.contacts_disp_friends_permission_rationale))) {
                // When no system rationale is due, the rationale text is shown in a dialog first,
                // and its Runnable requests READ_CONTACTS with code 12. Code 12 results fall to
                // the base class in onRequestPermissionsResult.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
                    PermissionUtils.showDialogThen(activity, getString(R.string.contacts_disp_friends_permission_rationale),
                            new Runnable() {
                                @Override
                                public final void run() {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest
                                            .permission.READ_CONTACTS
                                    }, 12);
                                }
                            });
                }
            }
        }

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
            // Result of the location request made in onCreate. Tracking starts only when exactly
            // one result comes back granted, so a cancelled request with empty grantResults leaves
            // it off.
            case 11: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationTracker.toggleTracking(this);
                }
                break;
            }
            default: {
                // Every other code, including the contacts request's 12, is left to the base
                // class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
	}

	@Override
	@SuppressLint("NewApi")
	public void onBackPressed() {
		// While a request runs, back shows a toast instead of leaving, so a send cannot be
		// abandoned midway.
		if (waiting) {
			UiUtils.showLongToast(getActivity(), getString(R.string.label_send_money_in_progress));
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void showWait(boolean show) {
		// The flag is recorded before delegating, so every wait shown through this method, for the
		// fetch, the send and the balance refresh, also blocks navigation.
		waiting = show;
		super.showWait(show);
	}

	/**
	 * Builds rows only while the table has no tag, and marks it with the tag "Done" only once
	 * fundInputs exists. A call with null fundInputs therefore just clears the table, and later
	 * calls after a build do nothing, which also stops onStart from fetching again.
	 */
	final void populateTable() {
		if (table.getTag() == null) {
			table.removeAllViews();
			table.setStretchAllColumns(true);
			if (fundInputs != null) {
				for (int i = 0; i < fundInputs.length; i++) {
					FundInput item = fundInputs[i];
					// Each row is given the base id 1000 + i * 50; for example, i = 3 gives 1150.
					// onStart derives the alias, name, email and mobile ids with the same formula.
					UiUtils.addFundInputRow(this, table, item, this, 1000 + i * 50);
				}

				// separator row
				TableRow tableRowEmpty = new TableRow(this);
				tableRowEmpty.setPadding(10, 0, 10, 10);

				TextView lblWarning = new TextView(this);
				// The warning and the button row each go into their own nested TableLayout,
				// appended below the input rows in that order.
				lblWarning.setText(getString(R.string.send_money_warning_when_transfer_to_bank_enabled));
				lblWarning.setTextAppearance(this, R.style.WibmoFontDarkFooter);
				lblWarning.setSingleLine(false);

				TableLayout gridTableLayout = new TableLayout(this);
				TableRow.LayoutParams params = new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				params.weight = 1;
				tableRowEmpty.addView(lblWarning, params);
				gridTableLayout.addView(tableRowEmpty);
				table.addView(gridTableLayout);

				// Order of buttons important
				TableRow tableRowButtons = new TableRow(this);
				tableRowButtons.setPadding(10, 10, 10, 5);

				// Cancel
				Button btnSave = new Button(this);
				// This button cancels: it sets RESULT_CANCELED and finishes, except while a
				// request is running, when it only shows a toast.
				UiUtils.styleButtonByType(activity, btnSave, 'N');
				btnSave.setText(com.telrovan.R.string.label_cancel);
				btnSave.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (waiting) {
							UiUtils.showLongToast(getActivity(),
									getString(R.string.label_send_money_in_progress));
						} else {
							setResult(Activity.RESULT_CANCELED);
							finish();
						}
					}
				});

				btnSave.setPadding(UiUtils.dpToPx(this, 20), 0, UiUtils.dpToPx(this, 20), 0);

				// separator
				TextView lblSep = new TextView(this);
				lblSep.setText("  ");

				// Send Money
				Button btnSend = new Button(this);
				UiUtils.styleButtonByType(activity, btnSend, 'P');
				btnSend.setText(R.string.label_send_money);
				btnSend.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						// Nothing happens if the inputs were never fetched.
						if (fundInputs != null) {
							try {
								// A wallet balance of zero or less opens the load-money prompt
								// instead of sending. An unparsable balance shows a toast and
								// stops the send.
								if (ServiceApiClient.parseAmount(UserSession.getAvailableBalance()) <= 0.0) {
									CoreHelper.showLoadMoneyPrompt(
											SendMoneyDetailActivity.this,
											0);
									return;
								}
							} catch (NumberFormatException e) {
								UiUtils.showLongToast(getActivity(),
										getActivity().getString(R.string.error_amount_valid));
								return;
							} catch (IllegalStateException e) {
								UiUtils.showLongToast(
										SendMoneyDetailActivity.this,
										e.getMessage());
								return;
							}

							final Map<String, String> postData = new HashMap<String, String>();
							boolean hasInputError = false;
							// A value that collectFundInputValue rejects sets hasInputError and
							// shows its message, but the loop goes on, so several bad fields can
							// each show a toast. The amount check instead stops the whole send at
							// once.
							for (int i = 0; i < fundInputs.length; i++) {

								FundInput item = fundInputs[i];
								Logger("postData [" + (1000 + i * 50) + "] item: " + item.getId());

								try {
									// Receives the table and the index i that populateTable used
									// to build this row's id, and puts the value into postData
									// under the input's id.
									UiUtils.collectFundInputValue(
											SendMoneyDetailActivity.this,
											postData,
											item,
											table,
											i);
								} catch (IllegalArgumentException e) {
									hasInputError = true;
									UiUtils.showLongToast(
											SendMoneyDetailActivity.this,
											e.getMessage());
								}

								if (item.getId().equals("AMOUNT")) {
									try {
										// A negative difference means the entered amount is more
										// than the available balance, and the prompt is given the
										// shortfall as a positive number. For example, a
										// difference of -250 opens the load-money prompt for 250.
										long differenceFromCurrent = ServiceApiClient
												.differenceFromCurrent(ServiceApiClient
														.parseAmount(postData
																.get(item
																		.getId())));

										// amount exceeds the available balance: offer to load the difference
										if (differenceFromCurrent < 0) {
											CoreHelper.showLoadMoneyPrompt(
													SendMoneyDetailActivity.this,
													-1 * differenceFromCurrent);
											return;
										}
									} catch (IllegalStateException e) {
										UiUtils.showLongToast(
												SendMoneyDetailActivity.this,
												e.getMessage());
										return;
									}
								}
							}

							// The last input is a checkbox only when onStart appended saveToFav,
							// which defaults to "true", or updateToFav, which defaults to "false".
							// When it is ticked, the alias must hold more than whitespace; for
							// example, an alias of "  " trims to length 0 and blocks the send.
							if (fundInputs[fundInputs.length - 1].getType() == FundInput.CHECKBOX) {
								if ("true".equals(postData.get(fundInputs[fundInputs.length - 1].getId()))) {
									if (postData.get("alias").trim().length() == 0) {
										hasInputError = true;
										final String errmsg = getString(R.string.error_alias_missing);
										UiUtils.showLongToast(SendMoneyDetailActivity.this, errmsg);
									}
								}
							}

							if (!hasInputError) {
								// A saved destination sends its favId and group id. A new
								// destination sends only its group id, so favId is null in the
								// request.
								Map<String, String> userFundAndNewFund = new HashMap<String, String>();
								if (fundDestination.getFavFund() != null) {
									userFundAndNewFund.put("favId",
											fundDestination.getFavFund().getFavId());
									userFundAndNewFund.put("dfGpId", fundDestination
											.getFavFund().getDfGpId());
								} else if (fundDestination.getNewFund() != null) {
									userFundAndNewFund.put("dfGpId", fundDestination
											.getNewFund().getDfGpId());
								}

								if (clickGuard.check(SendMoneyDetailActivity.this)) {
									final Activity activity = SendMoneyDetailActivity.this;
									final String favId = userFundAndNewFund.get("favId");
									final String dfGpId = userFundAndNewFund.get("dfGpId");
									// sendFund runs inside the subscription on an io thread. A
									// null response is passed on like any other, and a thrown
									// error reaches onError.
									Observable<SendMoneyRes> observable = Observable.create(
											new Observable.OnSubscribe<SendMoneyRes>() {
												@Override
												public void call(final Subscriber<? super SendMoneyRes> subscriber) {
													try {
														final SendMoneyRes sendMoneyRes = WalletFundApi.sendFund
																(activity, favId, dfGpId, postData);
														subscriber.onNext(sendMoneyRes);
													} catch (final Throwable throwable) {
														Logger("Error: " + throwable);
														subscriber.onError(throwable);
													} finally {
														subscriber.onCompleted();
													}
												}
											});
									// Shown before subscribing, so waiting is already true when
									// the background call starts.
									showWait(true);
									Subscription subscription = observable
											.subscribeOn(Schedulers.io())
											.observeOn(AndroidSchedulers.mainThread())
											.subscribe(
													new Observer<SendMoneyRes>() {
														@Override
														public void onCompleted() {
														}

														@Override
														public void onError(Throwable throwable) {
															try {
																showWait(false);
																UiUtils.handleError(activity, throwable, true);
															} finally {
																// Reset in finally, so Send works again even if
																// handleError throws.
																clickGuard.reset();
															}
														}

														@Override
														public void onNext(SendMoneyRes sendMoneyRes) {

															showWait(false);

														try {
																// A null response shows an alert and leaves the
																// screen open so the user can try again.
																if (sendMoneyRes == null) {
																	final String errMsg = "We had an error, please try after some time.";
																	UiUtils.showAlert(activity, errMsg);
																} else {
																	Intent i;
																	// Action 8 opens the instructions screen with the
																	// destination ids and a LinkedHashMap copy of the
																	// posted values. Any other action goes straight to
																	// the status screen with the response.
																	if (sendMoneyRes != null
																			&& sendMoneyRes.getAction() == 8) {
																		i = new Intent(
																				SendMoneyDetailActivity.this,
																				SendMoneyShowInstActivity.class);
																		i.putExtra(
																				"com.meltelix.pc.android.sendmoney.favId",
																				favId);
																		i.putExtra(
																				"com.meltelix.pc.android.sendmoney.dfGpId",
																				dfGpId);

																		LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
																		lhm.putAll(postData);

																		i.putExtra(
																				"com.meltelix.pc.android.sendmoney" +
																						".values",
																				lhm);
																		i.putExtra(
																				"com.meltelix.pc.android.sendmoney.SendMoneyRes",
																				sendMoneyRes);

																		// Both screens use request 101, whose result
																		// onActivityResult passes on to this screen's caller
																		// before finishing.
																		startActivityForResult(i, 101);
																	} else {
																		i = new Intent(
																				SendMoneyDetailActivity.this,
																				SendMoneyStatusActivity.class);
																		i.putExtra(
																				"com.meltelix.pc.android.sendmoney.SendMoneyRes",
																				sendMoneyRes);

																		startActivityForResult(i, 101);
																	}
																}
															} finally {
																clickGuard.reset();
															}

														}
													});
									// The subscription is added to the base class's
									// compositeSubscription together with the fetch and
									// balance-refresh subscriptions.
									compositeSubscription.add(subscription);
								}
							}
						}
					}
				});

				tableRowButtons.addView(btnSave);

				tableRowButtons.addView(lblSep);

				TableRow.LayoutParams params1 = new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				// Only Send has a weight, so it takes the remaining width while Cancel and the
				// separator wrap their content.
				params1.weight = 1;
				tableRowButtons.addView(btnSend, params1);
				tableRowButtons.setGravity(Gravity.CENTER_HORIZONTAL);

				gridTableLayout = new TableLayout(this);
				gridTableLayout.addView(tableRowButtons);

				table.addView(gridTableLayout);

				// Marks the build as done, so populateTable and onStart's fetch do not run again
				// for this table.
				table.setTag("Done");
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger("onActivityResult requestCode: " + requestCode + "; resultCode: " + resultCode);

		// When request 100 returns OK, the account balance is fetched again on an io thread with
		// the wait indicator shown. A failure is passed to handleError, and success only hides the
		// wait.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			final Activity activity = getActivity();
			Observable<Boolean> observable = Observable.create(
					new Observable.OnSubscribe<Boolean>() {
						@Override
						public void call(final Subscriber<? super Boolean> subscriber) {
							try {
								WibmoApi.fetchAccountBalance(activity);
								subscriber.onNext(new Boolean(true));
							} catch (final Throwable throwable) {
								Logger("Error: " + throwable);
								subscriber.onError(throwable);
							} finally {
								subscriber.onCompleted();
							}
						}
					});
			showWait(true);
			Subscription subscription = observable
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							new Observer<Boolean>() {
								@Override
								public void onCompleted() {
								}

								@Override
								public void onError(Throwable throwable) {
									showWait(false);
									UiUtils.handleError(activity, throwable, true, false);
								}

								@Override
								public void onNext(Boolean aBoolean) {
									showWait(false);
								}
							});
			compositeSubscription.add(subscription);
		} else if (requestCode == 101) {
			setResult(resultCode);
			finish();
		} else {
			// Any other OK result is treated as a contact pick. Request 1 writes a phone contact
			// into the alias, recipient-name and mobile rows, and request 2 writes an email
			// contact into the alias, recipient-name and email rows, found by the ids set in
			// onStart.
			if (resultCode == Activity.RESULT_OK) {
				Logger("resIdForAlias: " + aliasResId);
				Logger("resIdForMobile: " + mobileResId);
				Logger("resIdForEmail: " + emailResId);
				Logger("resIdForRecName: " + recNameResId);

				// check which request we're responding to
				switch (requestCode) {
					case 1:
						UiUtils.readPhoneToView(data, (TextView) table
								.findViewById(aliasResId), (TextView) table
										.findViewById(recNameResId),
								(TextView) table.findViewById(mobileResId), SendMoneyDetailActivity.this);
						break;

					case 2:
						UiUtils.readEmailFromContact(data, (TextView) table
								.findViewById(aliasResId), (TextView) table
										.findViewById(recNameResId),
								(TextView) table.findViewById(emailResId), SendMoneyDetailActivity.this);
						break;

					case 3: {
						Bundle extras = data.getExtras();
						extras.getString("fb_id");
						extras.getString("fb_username");
						extras.getString("fb_pic");
						extras.getString("fb_name");
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		setActionBarTitle(getString(R.string.label_send_money));

		// For a saved destination the smoney_addon text is put before the name unless the name
		// already starts with it, so it is never shown twice. For example, with prefix "P", "Home"
		// shows as "P Home" while "P Home" stays as it is.
		if (fundDestination.getFavFund() != null) {
			if (fundDestination.getName().startsWith(getString(R.string.smoney_addon))) {
				setActionBarSubTitle(fundDestination.getName());
			} else {
				setActionBarSubTitle(getString(R.string.smoney_addon) + " " + fundDestination.getName());
			}
		} else {
			setActionBarSubTitle(fundDestination.getName());
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While a request runs, every menu item is consumed with a toast. Otherwise home cancels
		// and finishes, and any other item is left to the base class.
		boolean isHandled = false;

		if (waiting) {
			isHandled = true;
			UiUtils.showLongToast(getActivity(), getString(R.string.label_send_money_in_progress));
		} else {
			if (item.getItemId() == android.R.id.home) {
				isHandled = true;
				setResult(RESULT_CANCELED);
				finish();
			}

			if (isHandled == false) {
				isHandled = super.onOptionsItemSelected(item);
			}
		}

		return isHandled;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fetches only when the table exists and has no tag, so the rows are built once per
		// screen. The shared refreshing flag keeps a second fetch from starting while one is in
		// progress.
		if (table != null && table.getTag() == null) {
			Logger("In refresh: " + refreshing);
			if (!refreshing) {
				refreshing = true;

				final Activity activity = SendMoneyDetailActivity.this;
				Observable<Boolean> observable = Observable.create(
						new Observable.OnSubscribe<Boolean>() {
							@Override
							public void call(final Subscriber<? super Boolean> subscriber) {
								try {
									// Cleared at the start of each fetch, because an earlier
									// failed fetch may have left it set.
									hasError = false;
									try {
										List<FundInput> newFundInputs = null;
										// A new destination fetches its group's inputs and copies
										// them into a new ArrayList before rows are inserted. When
										// the destination allows saving, an Alias text row goes
										// first and a saveToFav checkbox defaulting to "true" goes
										// last.
										if (fundDestination.getNewFund() != null) {
											newFundInputs = WalletFundApi.getNewFundInputs(activity,
													fundDestination.getNewFund().getDfGpId());
											if (newFundInputs == null) {
												hasError = true;
											} else {
												newFundInputs = new ArrayList<FundInput>(
														newFundInputs);
												if (fundDestination.getNewFund().isAllowSave()) {
													FundInput fundInput = new FundInput();
													fundInput.setLabel("Alias");
													fundInput.setType(FundInput.TEXT);
													fundInput.setId("alias");
													fundInput.setComment("Alias");
													newFundInputs.add(0, fundInput);
													fundInput = new FundInput();
													fundInput.setLabel("Add to favorite");
													fundInput.setType(FundInput.CHECKBOX);
													fundInput.setValue("true");
													fundInput.setId("saveToFav");
													newFundInputs.add(fundInput);
												}
											}
										} else if (fundDestination.getFavFund() != null) {
											// A saved destination fetches its own inputs and puts
											// an Alias row first, prefilled with its name. An
											// updateToFav checkbox defaulting to "false" is
											// appended only when isFav is true.
											newFundInputs = WalletFundApi.getUserFundInputs(
													activity,
													fundDestination.getFavFund().getFavId(),
													fundDestination.getFavFund().getDfGpId(),
													fundDestination.getFavFund().isFav());

											if (newFundInputs == null) {
												hasError = true;
											} else {
												FundInput fundInput = new FundInput();
												fundInput.setLabel("Alias");
												fundInput.setType(FundInput.TEXT);
												fundInput.setId("alias");
												fundInput.setValue(fundDestination.getFavFund()
														.getName());
												newFundInputs.add(0, fundInput);
												fundInput.setComment("Alias");
												if (fundDestination.getFavFund().isFav()) {
													fundInput = new FundInput();
													fundInput.setLabel("Update data in favorite");
													fundInput.setType(FundInput.CHECKBOX);
													fundInput.setValue("false");
													fundInput.setId("updateToFav");
													newFundInputs.add(fundInput);
												}
											}
										}

										if (!hasError) {
											fundInputs = newFundInputs
													.toArray(new FundInput[0]);
											hasError = false;
											// Maps each input to the view id of its row, 1000 + i
											// * 50; for example, a mobile input at index 2 gives
											// mobileResId 1100. FB and GPS inputs are hidden, and
											// the GPS ones take the device's latitude, longitude,
											// accuracy or GPS time at fetch time as strings.
											for (int i = 0; i < fundInputs.length; i++) {
												FundInput item = fundInputs[i];
												if (item.getType() == FundInput.EMAIL) {
													emailResId = 1000 + i * 50;
												} else if (item.getType() == FundInput.MOBILE) {
													mobileResId = 1000 + i * 50;
												} else if (item.getType() == FundInput.FB_ID) {
													fbIdIndex = i;
													item.setHidden(true);
													fbIdValue = item.getValue();
												} else if (item.getType() == FundInput.FB_RP) {
													fbRpIndex = i;
													item.setHidden(true);
												} else if (item.getType() == FundInput.FB_UN) {
													fbUnIndex = i;
													item.setHidden(true);
												} else if (item.getType() == FundInput.GPS_LAT) {
													item.setHidden(true);
													item.setValue("" + DeviceInfo2.getDeviceInfo(activity).latitude);
												} else if (item.getType() == FundInput.GPS_LON) {
													item.setHidden(true);
													item.setValue("" + DeviceInfo2.getDeviceInfo(activity).longitude);
												} else if (item.getType() == FundInput.GPS_ARY) {
													item.setHidden(true);
													item.setValue("" + DeviceInfo2.getDeviceInfo(activity).accuracy);
												} else if (item.getType() == FundInput.GPS_DATE) {
													item.setHidden(true);
													item.setValue("" + DeviceInfo2.getDeviceInfo(activity).gpsTime);
												} else if (item.getId().equals("RCP_NAME")) {
													recNameResId = 1000 + i * 50;
												}
												// the alias input, when present, is the first row
												aliasResId = 1000;
											}
										}
									} catch (Exception e) {
										// Any failure clears fundInputs and sets hasError before
										// rethrowing, so the outer catch sends the error to
										// onError.
										Logger(" Error: " + e);
										fundInputs = null;
										hasError = true;
										throw e;
									}

									// Sent even when hasError is set, such as when a fetch
									// returned null, and the main thread then decides whether to
									// build the table or close the screen.
									subscriber.onNext(new Boolean(true));
								} catch (final Throwable throwable) {
									Logger("Error: " + throwable);
									subscriber.onError(throwable);
								} finally {
									subscriber.onCompleted();
								}
							}
						});
				showWait(true);
				Subscription subscription = observable
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(
								new Observer<Boolean>() {
									@Override
									public void onCompleted() {
									}

									@Override
									public void onError(Throwable throwable) {
										showWait(false);
										// After an error the flag is cleared and the screen stays
										// open with an empty table, so a later onStart will try
										// the fetch again because the table still has no tag.
										refreshing = false;
										UiUtils.handleError(activity, throwable, true);
									}

									@Override
									public void onNext(Boolean aBoolean) {
										showWait(false);
										if (!hasError) {
											// populateTable now finds fundInputs and builds the
											// rows, which also sets the tag.
											populateTable();
											refreshing = false;
										} else {
											// A fetch that returned no inputs shows an alert and
											// closes the screen.
											final String errMsg = "We had an error, please try after some time";
											UiUtils.showAlert(activity, errMsg);
											refreshing = false;
											finish();
										}
									}
								});
				compositeSubscription.add(subscription);
			}
		}
	}

	@Override
	protected void onStop() {
        // Location tracking, started in onCreate or in the permission result, is stopped whenever
        // the screen stops.
        LocationTracker.stopTracking(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The input fetch is dropped with this screen's subscriptions, so its flag is cleared here
		// for the next screen to fetch.
		refreshing = false;
		super.onDestroy();
	}
}
