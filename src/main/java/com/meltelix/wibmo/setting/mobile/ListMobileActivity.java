/*
 * Shows the user's registered mobile numbers in a list and lets them add, verify, edit, delete or
 * mark one primary. loadMobiles fetches the list on an io thread into the mobiles field, then on
 * the main thread copies it into mobileArray and binds a fresh MobileAdapter. Each successful
 * change made from a row (primary, delete), and each OK result from the add, verify or edit
 * screens, ends by calling loadMobiles again, so the list is rebuilt from a new fetch rather than
 * patched in place. The options menu adds SIM validation toggles and a SIM slot picker; choosing
 * one stores the setting in UserSession and logs the user out. Background work is wrapped in
 * Observables whose subscriptions go into compositeSubscription, with showWait switched on before
 * each call and off in onNext or onError.
 */
package com.meltelix.wibmo.setting.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.qco.QCOMobileData;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.SmsUtil;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class ListMobileActivity extends WibmoLoggedinNonTopLevelActivity
{

	/**
	 * Written by the background fetch in loadMobiles and read on the main thread in onNext; it can
	 * be null if the fetch returns null.
	 */
	private List<QCOMobileData> mobiles;

	/**
	 * Made visible when the loaded array is empty and hidden otherwise.
	 */
	private TextView            emptyText;

	/**
	 * Snapshot of the last load, never null after the first onNext. getView indexes this field
	 * directly rather than the adapter's own items, so it is reassigned together with adapter in
	 * onNext to keep the two in step.
	 */
	private QCOMobileData[]     mobileArray = null;
	private ListView            listView    = null;

	private MobileAdapter       adapter     = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		doOnCreatePreChecks();
		setContentView(R.layout.activity_list_mobile);
		rightIconVisibility = false;
		doOnCreatePostChecks();

		// init header bar
		initCustomActionBar(false, true);

		// Both views are looked up before loadMobiles, whose onNext writes to them.
		emptyText = (TextView) findViewById(R.id.nomobile_text);
		listView = (ListView) findViewById(R.id.mobileListView);

		loadMobiles();

		doHouseKeeping();
	}

	// load options menu for overflow
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.list_add_close, menu);

		// The SIM validation items appear only when a SIM id can be read, and exactly one is
		// added: the one that flips the current flag. Item ids 1, 2 and 3 match the Menu.NONE + n
		// checks in onOptionsItemSelected, since Menu.NONE is 0.
		if (DeviceInfo2.getDeviceInfo(this).getSimId(this, true) != null)
		{
			if (UserSession.getSimValidationFlag(this))
			{
				menu.add(Menu.NONE, 2, Menu.NONE, R.string.label_turn_off_sim_validation);
			}
			else
			{
				menu.add(Menu.NONE, 1, Menu.NONE, R.string.label_turn_on_sim_validation);
			}
		}

		// The slot picker is offered only when the device supports several SIMs and more than one
		// is present.
		if (SmsUtil.supportsMultiSim() && SmsUtil.hasMultipleSims(this))
		{
			menu.add(Menu.NONE, 3, Menu.NONE, R.string.label_change_sim_slot);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		if (item.getItemId() == android.R.id.home)
		{
			ListMobileActivity.this.finish();
		}
		else if (item.getItemId() == Menu.NONE + 2)
		{
			// Saving the flag is followed by an immediate logout, so the change applies from the
			// next login.
			UserSession.setSimValidationFlag(this, false);

			UiUtils.showLongToast(this, getString(R.string.label_settings_updated));
			UiUtils.logoutNow(this);
		}
		else if (item.getItemId() == Menu.NONE + 1)
		{
			UserSession.setSimValidationFlag(this, true);

			UiUtils.showLongToast(this, getString(R.string.label_settings_updated));
			UiUtils.logoutNow(this);
		}
		else if (item.getItemId() == Menu.NONE + 3)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// One label per active subscription, in the order SmsUtil returns them.
			builder.setTitle(R.string.label_select_slot).setItems(buildSimSlotLabels(SmsUtil.getActiveSubscriptions(this)), new DialogInterface.OnClickListener()
			{
				@Override
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int which)
				{
					// The subscriptions are fetched again at tap time, and the slot index stored
					// is that of the entry at the tapped position.
					List<SubscriptionInfo> subscriptions = SmsUtil.getActiveSubscriptions(activity);

					UserSession.setSimSlotIndex(activity, subscriptions.get(which).getSimSlotIndex());

					UiUtils.showLongToast(activity, getString(R.string.label_settings_updated));
					UiUtils.logoutNow(activity);
				}
			});
			AlertDialog alert = builder.create();
			// If the dialog cannot be shown, the error goes to Bugsnag and the menu event still
			// counts as handled.
			try
			{
				alert.show();
			}
			catch (Throwable t1)
			{
				Bugsnag.notify(t1);
			}

			result = true;
		}
		else if (item.getItemId() == R.id.menu_close)
		{
			finish();
		}
		else if (item.getItemId() == R.id.menu_new)
		{
			Intent myIntent = new Intent(ListMobileActivity.this, AddMobileActivity.class);
			// Request code 10 is matched in onActivityResult, which reloads the list when the add
			// screen returns RESULT_OK.
			startActivityForResult(myIntent, 10);
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static String[] buildSimSlotLabels(List<SubscriptionInfo> infoList)
	{
		// Slot indexes are zero-based, so a subscription in slot 0 named Home becomes "SIM 1 :
		// Home". An empty list gives an empty array and so a dialog with no items.
		List<String> labels = new ArrayList<String>(infoList.size());

		for (int i = 0; i < infoList.size(); i++)
		{
			labels.add("SIM " + (infoList.get(i).getSimSlotIndex() + 1) + " : " + infoList.get(i).getDisplayName());
		}

		return labels.toArray(new String[0]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// add, verify and edit results all reload the list
		if (requestCode == 10 && resultCode == RESULT_OK) loadMobiles();
		if (requestCode == 25 && resultCode == RESULT_OK) loadMobiles();
		if (requestCode == 30 && resultCode == RESULT_OK) loadMobiles();

	}

	final void loadMobiles()
	{
		// The Boolean carries no data; it only signals that the fetch has stored its result in
		// mobiles. If the fetch throws, onError reaches handleError and the list keeps whatever it
		// showed before.
		final Observable<Boolean> observable = Observable
				.create(new Observable.OnSubscribe<Boolean>()
				{

					@Override
					public void call(Subscriber<? super Boolean> arg0)
					{
						try
						{
							mobiles = AccessStringService2.fetchAccessStrings(ListMobileActivity.this);
							arg0.onNext(new Boolean(true));
						}
						catch (Throwable t1)
						{
							arg0.onError(t1);
						}
						finally
						{
							arg0.onCompleted();
						}
					}
				});

		showWait(true);
		// subscribeOn(io) keeps the fetch off the main thread, and observeOn(mainThread) lets
		// onNext touch the views.
		Subscription subscription = observable.subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new Observer<Boolean>()
				{

					@Override
					public void onCompleted()
					{
					}

					@Override
					public void onError(Throwable arg0)
					{
						showWait(false);
						UiUtils.handleError(ListMobileActivity.this, arg0, true);
					}

					@Override
					public void onNext(Boolean arg0)
					{
						showWait(false);

						if (mobiles != null)
						{
							// A null list is treated as empty so the adapter and the empty text
							// are still set.
							mobileArray = mobiles.toArray(new QCOMobileData[0]);
						}
						else
						{
							mobileArray = new QCOMobileData[0];
						}

						// A new adapter is built on every load instead of updating the old one.
						adapter = new MobileAdapter(ListMobileActivity.this, mobileArray);
						new StringBuilder("getAdapter: ").append(listView.getAdapter());
						listView.setAdapter(adapter);
						// mobileArray is never null at this point; INVISIBLE hides the text but
						// keeps its layout space.
						if (mobileArray == null || mobileArray.length == 0)
						{
							emptyText.setVisibility(View.VISIBLE);
						}
						else
						{
							emptyText.setVisibility(View.INVISIBLE);
						}
					}

				});
		compositeSubscription.add(subscription);
	}

	/**
	 * Binds each row and attaches its click handlers, each capturing that row's QCOMobileData so
	 * every action works on the right number.
	 */
	final class MobileAdapter extends ArrayAdapter<QCOMobileData>
	{
		private Context context;

		public MobileAdapter(Context context, QCOMobileData[] mobileArray)
		{
			super(context, R.layout.view_settings_mobile_list_row, mobileArray);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Recycled rows reuse convertView. Every listener below is set again on each bind,
			// replacing the one left from the row's previous number.
			View listItem = convertView;
			if (listItem == null)
			{
				// row view
				LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				listItem = vi.inflate(R.layout.view_settings_mobile_list_row, null);
			}

			final QCOMobileData mobile = mobileArray[position];
			if (null != mobile)
			{
				// mobile
				TextView numberTextView = (TextView) listItem.findViewById(R.id.data);
				numberTextView.setText(mobile.mobileNumber);
				// text highlight
				if (mobile.mobileNumber.equals(UserSession.getCurrentTrustedPhone()))
				{
					numberTextView.setTextAppearance(context, R.style.WibmoFontTableHistoryNarationHighlight);
				}
				else
				{
					numberTextView.setTextAppearance(context, R.style.WibmoFontTableHistoryNaration);
				}

				// bank name
				TextView bankTextView = (TextView) listItem.findViewById(R.id.linked_bank_name);

				String defaultProgramId = mobile.defaultProgramId;

				// A null or empty default program id shows the auto label instead of a program
				// name.
				if (defaultProgramId != null && !defaultProgramId.equals(""))
				{
					String programName = UserSession.getProgramById(defaultProgramId).getProgramName();
					bankTextView.setText(programName);
				}
				else
				{
					bankTextView.setText(getString(R.string.label_auto));
				}
			}

			// The row's tag holds its QCOMobileData.
			listItem.setTag(mobile);

			ImageView verifyImageView = (ImageView) listItem.findViewById(R.id.card_img_primary);
			// Unverified numbers get an icon that starts verification after a confirmation.
			// Verified numbers get a star that asks the backend to make the number primary.
			if (!mobile.verified)
			{
				verifyImageView.setImageResource(R.drawable.device_access_accounts_dark);
				// Clearing the filter drops any green or gray tint a recycled row carried from a
				// verified number.
				verifyImageView.clearColorFilter();
				verifyImageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						new StringBuilder("req verification ").append(v.getTag());

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
						alertDialogBuilder
								.setMessage(activity.getString(R.string.confirm_verification_mobile))
								.setCancelable(false)
								.setPositiveButton(activity.getString(com.telrovan.R.string.label_yes),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int id)
											{
												Intent myIntent = new Intent(ListMobileActivity.this,
														VerifyMobileActivity.class);
												// The number is passed as a string extra named
												// mobile; request code 25 reloads the list when
												// verification returns RESULT_OK.
												myIntent.putExtra("mobile", "" + mobile.mobileNumber);
												startActivityForResult(myIntent, 25);
											}
										})
								.setNegativeButton(activity.getString(com.telrovan.R.string.label_no),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int id)
											{
												// An IllegalArgumentException from dismiss is
												// ignored, so a failed dismiss does nothing.
												if (dialog != null)
												{
													try
													{
														dialog.dismiss();
													}
													catch (IllegalArgumentException ill)
													{
													}
												}
											}
										});
						AlertDialog alertDialog = alertDialogBuilder.create();
						try
						{
							// If the confirmation cannot be shown, the error is reported and
							// verification starts directly without asking.
							alertDialog.show();
						}
						catch (Throwable t1)
						{
							Bugsnag.notify(t1);

							// call verify directly
							Intent myIntent = new Intent(ListMobileActivity.this, VerifyMobileActivity.class);
							myIntent.putExtra("mobile", "" + mobile.mobileNumber);
							startActivityForResult(myIntent, 25);
						}
					}
				});
			}
			else
			{
				verifyImageView.setImageResource(R.drawable.rating_favorite);

				// The primary number gets an opaque green star and the others an opaque gray one.
				if (mobile.primary)
				{
					verifyImageView.setColorFilter(Color.argb(255, 0, 255, 0));
				}
				else
				{
					verifyImageView.setColorFilter(Color.argb(255, 169, 169, 169));
				}

				verifyImageView.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(@SuppressWarnings("unused") View v)
					{
						// update in backend first
						new StringBuilder("make primary ").append(mobile.mobileNumber);
						final Observable<Boolean> observable = Observable
								.create(new Observable.OnSubscribe<Boolean>()
								{

									@Override
									public void call(Subscriber<? super Boolean> arg0)
									{
										boolean ok = false;
										try
										{
											// A true result shows the primary toast and a false
											// one shows nothing, but either way the list is
											// reloaded so the stars reflect the backend state.
											ok = AccessStringService2.makePrimaryAccess3(ListMobileActivity.this, mobile);
											arg0.onNext(new Boolean(ok));
										}
										catch (Throwable t1)
										{
											arg0.onError(t1);
										}
										finally
										{
											arg0.onCompleted();
										}
									}
								});

						showWait(true);
						Subscription subscription = observable.subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
								.subscribe(new Observer<Boolean>()
								{

									@Override
									public void onCompleted()
									{
									}

									@Override
									public void onError(Throwable arg0)
									{
										showWait(false);
										UiUtils.handleError(ListMobileActivity.this, arg0, true);
									}

									@Override
									public void onNext(Boolean arg0)
									{
										showWait(false);
										// Boolean.TRUE.equals also treats a null value as failure.
										if (Boolean.TRUE.equals(arg0))
										{
											UiUtils.showLongToast(ListMobileActivity.this, getString(R.string.label_mobile_primary));
										}
										loadMobiles();
									}

								});
						compositeSubscription.add(subscription);
					}
				});
			}

			ImageView removeImageView = (ImageView) listItem.findViewById(R.id.card_img_delete);
			// The delete icon is optional in the row layout and is wired only when present.
			if (removeImageView != null)
			{
				removeImageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						new StringBuilder("delete ").append(v.getTag());

						// The primary number cannot be deleted: a toast is shown and no dialog
						// opens.
						if (mobile.primary)
						{
							UiUtils.showLongToast(MobileAdapter.this.context, getString(R.string.label_can_not_delete_primary));
						}
						else
						{
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
							alertDialogBuilder
									.setMessage(activity.getString(R.string.confirm_delete))
									.setCancelable(false)
									.setPositiveButton(activity.getString(com.telrovan.R.string.label_yes),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{

													final Observable<Boolean> observable = Observable
															.create(new Observable.OnSubscribe<Boolean>()
															{

																@Override
																public void call(Subscriber<? super Boolean> arg0)
																{
																	boolean ok = false;
																	try
																	{
																		// Runs on the io thread only after the user confirms
																		// with yes.
																		ok = AccessStringService2.deleteAccessString3(ListMobileActivity.this, mobile);
																		arg0.onNext(new Boolean(ok));
																	}
																	catch (Throwable t1)
																	{
																		arg0.onError(t1);
																	}
																	finally
																	{
																		arg0.onCompleted();
																	}
																}
															});

													showWait(true);
													Subscription subscription = observable.subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
															.subscribe(new Observer<Boolean>()
															{

																@Override
																public void onCompleted()
																{
																}

																@Override
																public void onError(Throwable arg0)
																{
																	showWait(false);
																	UiUtils.handleError(ListMobileActivity.this, arg0, true);
																}

																@Override
																public void onNext(Boolean arg0)
																{
																	showWait(false);
																	// As with making a number primary, the list is
																	// reloaded even when the delete returns false.
																	if (Boolean.TRUE.equals(arg0))
																	{
																		UiUtils.showLongToast(ListMobileActivity.this, getString(R.string.label_mobile_deleted));
																	}
																	loadMobiles();
																}

															});
													compositeSubscription.add(subscription);
												}
											})
									.setNegativeButton(activity.getString(com.telrovan.R.string.label_no),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													if (dialog != null)
													{
														try
														{
															dialog.dismiss();
														}
														catch (IllegalArgumentException ill)
														{
														}
													}
												}
											});
							AlertDialog alertDialog = alertDialogBuilder.create();
							try
							{
								alertDialog.show();
							}
							catch (Throwable t1)
							{
								// Unlike the verify path, a delete confirmation that fails to show
								// is only reported, so nothing is deleted.
								Bugsnag.notify(t1);
							}
						}
					}
				});
			}

			ImageView editImageView = (ImageView) listItem.findViewById(R.id.card_img_edit);
			editImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent myIntent = new Intent(ListMobileActivity.this, EditMobileActivity.class);
					// The whole QCOMobileData goes in as an extra, so the type must be
					// Serializable or Parcelable for this putExtra call to compile. Request code
					// 30 reloads the list when the edit returns RESULT_OK.
					myIntent.putExtra("QCOMobileData", mobile);
					startActivityForResult(myIntent, 30);
				}
			});

			return listItem;
		}
	}
}
