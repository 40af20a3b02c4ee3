/*
 * Builds the send-money screen: a gallery of favourite payees taken from transaction history, a
 * form for payee contact, name, amount and remarks, and a send button that checks amount and
 * balance before posting a transfer. refreshFavourites loads history off the main thread through
 * loadFavourites, filters it with dedupeTxns, and hands the resulting favTxns array to
 * populateFavList, which wires the gallery, its dot indicator and the tap handlers. The send
 * button copies the form into fields that sendMoney reads, and a successful response opens
 * SendMoneyStatusActivity. The requestCode field, set by a favourite tap or by the contact picker,
 * decides in onActivityResult whether the screen then finishes or reloads its favourites.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoTxn;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.ui.GalleryHolder;
import com.meltelix.wibmo.core.pojo.SendMoneyReqV2;
import com.meltelix.wibmo.core.pojo.SendMoneyRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.meltelix.wibmo.util.TextEditor;
import com.meltelix.wibmo.wallet.FundTransferService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class SendMoneyActivityV2A2 extends WibmoNonLoggedinActivity {
	@BindView(R.id.favList)
	GalleryHolder favList;
	@BindView(R.id.fav_counts_indicator)
	LinearLayout pageIndicator;
	@BindView(R.id.error_msg)
	TextView errMessage;
	@BindView(R.id.main_contact_icon)
	ImageView pickContacts;
	@BindView(R.id.main_name_email)
	TextEditor mobileEmail;
	@BindView(R.id.name)
	TextEditor fullName;
	@BindView(R.id.amount)
	TextEditor edAmount;
	@BindView(R.id.remarks)
	TextEditor txnDesc;
	@BindView(R.id.main_btnLogin)
	Button sendReq;
	@BindView(R.id.check_device_trust)
	CheckBox isFavourite;
	@BindView(R.id.dropdown)
	ImageView favDropDown;
	/**
	 * Shared by every adapter row; each render of the selected favourite replaces it with a new
	 * animator.
	 */
	private ObjectAnimator scaleAnimator;
	/**
	 * Request code used when starting the status screen: 101 after a favourite tap, 4 after the
	 * contact picker, otherwise the default 0, which onActivityResult ignores.
	 */
	int requestCode;
	TextView[] dotViews;
	/**
	 * Filtered favourites backing the gallery; null until loadFavourites has run, after which it
	 * is at least an empty array.
	 */
	WibmoTxn[] favTxns = null;
	List<WibmoTxn> favTxnList = null;
	/**
	 * These form values are captured by the send button just before sendMoney reads them.
	 */
	private String txnDescText;
	private String amountText = "";
	private String payeeName = "";
	private String payeeContact = "";
	private double amount = new Double(0);
	private boolean saveToFav = true;
	private Intent pickIntent;
	int favCount;
	FavouriteAdapter favAdapter;
	/**
	 * Blocks a second send while one is in flight; it is reset when the request ends in either
	 * success or error.
	 */
	final PreventDoubleClick clickGuard = new PreventDoubleClick();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();

		setContentView(R.layout.activity_sendmoney_v2a2);

		doOnCreatePostChecks();

		initCustomActionBar(false, true);
		ButterKnife.bind(this);

		doHouseKeeping();

		// The load is asynchronous, so the gallery fills in after the listeners below are
		// attached.
		refreshFavourites();

		pickContacts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				collapseFavList();
				// Field value 4 is what a later status screen returns with; the picker itself uses
				// request code 1, handled separately in onActivityResult.
				requestCode = 4;
				pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(pickIntent, 1);
			}
		});

		// style the send button
		UiUtils.styleButton(activity, sendReq);

		sendReq.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Values are snapshotted into fields here so sendMoney works from one consistent
				// copy of the form.
				amountText    = edAmount.getText().toString();
				txnDescText  = txnDesc.getText().toString();
				payeeName = fullName.getText().toString();
				payeeContact = mobileEmail.getText().toString();
				saveToFav    = isFavourite.isChecked();
				sendMoney();
			}
		});
	}


	/**
	 * 1. loads the history from cache, if doesn't exist, retrieves from server 
	 * 2. if the user has txns loads fav txn into View
	 * 3. else says no history
	 */
	private void refreshFavourites() {
		UserSession.setRefreshHistory(true);
		UserSession.setReminderPending(true);
		if( !UserSession.isLoggedIn() ) {
			UiUtils.goToLogin(getActivity());
		} else {
			if( UserSession.isRefreshHistory() ) {
				UserSession.writeHistoryCache(getActivity(), null);
				UserSession.setRefreshHistory(false);
			}
			final Activity activity = getActivity();
			// Runs loadFavourites on an IO thread; the emitted boolean is only a signal, since the
			// data lands in favTxns.
			Observable<Boolean> call = Observable.create(new Observable.OnSubscribe<Boolean>() {
				public final void call(Subscriber<? super Boolean> subscriber) { 
					try {
						loadFavourites();	
						subscriber.onNext(true);
					} catch (Throwable ex) {
						subscriber.onError(ex);
					} finally {
						subscriber.onCompleted();
					}
				}	
			});
			showWait(true);
			Subscription subscription = call.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Observer<Boolean>() {
						public void onCompleted() { }
						// The gallery is still populated on failure, showing whatever favTxns
						// holds, before the error is reported.
						public void onError(Throwable e) {
							showWait(false);
							populateFavList();
							UiUtils.handleError(activity, e, true);
						}
						public void onNext(Boolean result) {
							populateFavList();
							showWait(false);
						}
					});
			// Added to the composite so onDestroy can cancel a load still running when the screen
			// closes.
			compositeSubscription.add(subscription);
		}

	}

	private void loadFavourites() throws Exception {
		final Activity activity = getActivity();
		if(activity==null) new Exception("i am here");
		else {
			try {
				// Cached history is used first; only when there is none is it fetched from the
				// server and the cache read again.
				favTxnList = UserSession.loadHistoryCache(activity);
				if( favTxnList == null ) {
					WibmoApi.loadTransactionHistory(activity);
					favTxnList = UserSession.loadHistoryCache(activity);
				}
			}
			finally{
				if ( favTxnList != null ) {
					favTxnList = dedupeTxns(favTxnList);
					favTxns = favTxnList.toArray(new WibmoTxn[0]);
				} else {
					favTxns = new WibmoTxn[0];
				}
				if (favTxns != null)
					new StringBuilder("txn: ").append(favTxns.length);
			}
		}
	}

	private void populateFavList() {
		//show favTxns in the gallery
		if (favTxns != null) {

			favAdapter = new FavouriteAdapter(getActivity(), favTxns);
			favList.setAdapter(favAdapter);

			favCount = favList.getAdapter().getCount();
			// One grey dot per favourite forms the page indicator; for example three favourites
			// give three dots, with the selected one turned black.
			dotViews = new TextView[favCount];

			pageIndicator.removeAllViews();
			for (int i = 0; i < favCount; i++) {
				dotViews[i] = new TextView(this);
				dotViews[i].setText(".");
				dotViews[i].setTextSize(45);
				dotViews[i].setTypeface(null, Typeface.BOLD);
				dotViews[i].setTextColor(Color.GRAY);
				pageIndicator.addView(dotViews[i]);
			}

			favList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					for (int i = 0; i < favCount; i++) {
						dotViews[i].setTextColor(Color.GRAY);
					}
					dotViews[position].setTextColor(Color.BLACK);
					// Recording the selection and notifying makes getView redraw rows, so only the
					// selected avatar gets the green border and pulse.
					favAdapter.selectedPos = position;
					favAdapter.notifyDataSetChanged();
				}

				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			favList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// Marks the flow as a favourite payment, so an OK result from the status
					// screen finishes this activity.
					requestCode = 101;

					collapseFavList();
					// The text "null" marks a favourite with no alias and leaves the name blank;
					// the gateway value fills the contact field. Amount and remarks are cleared,
					// and the add-to-favourites box is hidden.
					if (favTxns[i].callbackUrl.equalsIgnoreCase("null"))
						fullName.setText("");
					else
						fullName.setText(favTxns[i].callbackUrl);
					mobileEmail.setText(favTxns[i].gateway);
					edAmount.setText("");
					txnDesc.setText("");
					isFavourite.setVisibility(View.GONE);
				}
			});

			favDropDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reopening the gallery also wipes the form, so values from an earlier payee
					// are not carried into the next pick.
					showFavList();
					clearFields();
				}
			});
		} else {
			favList.setVisibility(View.GONE);
			pageIndicator.setVisibility(View.GONE);
			errMessage.setVisibility(View.VISIBLE);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This removes duplicates by gateway and keeps only txns whose remarks are "O"
	 */
	static List<WibmoTxn> dedupeTxns(final List<WibmoTxn> txns) {
		// Keeps the original order and the first occurrence of each payee. For example, two "O"
		// entries whose gateways differ only in letter case keep just the first, because keys are
		// compared in lower case. Entries whose gateway is the text "null", or whose remarks are
		// not "O", are dropped.
		final List<WibmoTxn> deduped = new ArrayList<WibmoTxn>(txns.size());

		for(int i=0, size=txns.size(); i<size; ++i) {
			WibmoTxn txn = txns.get(i);
			if( "O".equals(txn.remarks)
					&& !"null".equals(txn.gateway)
					&& !containsTxn(txn.gateway.toLowerCase(), deduped) )
				deduped.add(txns.get(i));
		}
		return deduped;
	}

	/**
	 * Returns true when any already kept txn matches the query by gateway or by auth code. Values
	 * that are not e-mails and are longer than 10 characters go through UiUtils.normalizePhone on
	 * both sides, so two spellings of one number match only if that helper maps them alike; values
	 * of ten characters or fewer are compared as they are.
	 */
	private static boolean containsTxn(final String gateway, final List<WibmoTxn> txns) {
		boolean contains = false;
		Iterator<WibmoTxn> iter = txns.iterator();
		// long values that are not e-mails are normalized as phone numbers
		String normalizedQuery = gateway;
		if (!UiUtils.isValidEmail(gateway) && gateway.length() > 10)
			normalizedQuery = UiUtils.normalizePhone(gateway);
		while(iter.hasNext()) {
			WibmoTxn txn = iter.next();
			String storedKey = txn.gateway.toLowerCase();
			if (!UiUtils.isValidEmail(storedKey) && storedKey.length() > 10)
				storedKey = UiUtils.normalizePhone(storedKey);
			contains = storedKey.equals(normalizedQuery);
			if( contains ) break;
			// The stored gateway is lower-cased but authCode is compared as stored, so an auth
			// code matches only a query with the same case.
			contains = txn.authCode.equals(normalizedQuery);
			if( contains ) break;
		}
		return contains;
	}

	/**
	 * Clears only the four text fields; the favourite checkbox keeps its state and visibility.
	 */
	final void clearFields() {
		fullName.setText("");
		mobileEmail.setText("");
		edAmount.setText("");
		txnDesc.setText("");
	}

	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Picker results (code 1) fill name and contact and show the add-to-favourites box. The
		// status screen returns with the requestCode field: 101 passes its result up and finishes,
		// 4 resets the form and reloads favourites, and any other code does nothing further.
		if (resultCode == RESULT_OK) {       //result OK means activity has returned some result
			if (requestCode == 1) {  // this is same request code sent by you while starting activity for result
				UiUtils.readContactsFromIntent(data, fullName, mobileEmail, activity);
				isFavourite.setVisibility(View.VISIBLE);
				isFavourite.setClickable(true);
				isFavourite.setText(R.string.label_add_as_fav);
			}
			if (requestCode == 101) {
				setResult(resultCode);
				finish();
			} else if (requestCode == 4) {
				showFavList();
				clearFields();
				refreshFavourites();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancels pending history loads and transfers so their callbacks do not run after the
		// screen is gone.
		compositeSubscription.unsubscribe();
		super.onDestroy();
	}

	private void sendMoney() {
		boolean hasError = false;
		// Empty, unparsable and non-positive amounts all fall through to the single alert at the
		// end of the method.
		if(amountText.equals(""))
			hasError = true;
		else try {
			amount = ServiceApiClient.parseAmount(amountText);
			if(amount<=0)
				hasError = true;
			else {
				// sufficient balance check
				final double amountValue = amount;
				// A null or "NA" available balance skips the zero-balance check.
				if (UserSession.getAvailableBalance() != null && !"NA".equals(UserSession.getAvailableBalance())) {
					try {
						// A balance that parses to zero or less opens the load-money prompt with 0
						// and stops; an unparsable balance shows a toast instead.
						if (ServiceApiClient.parseAmount(UserSession.getAvailableBalance()) <= 0) {
							CoreHelper.showLoadMoneyPrompt(this, 0);
							return;
						}
					} catch (NumberFormatException e) {
						UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_amount_valid));
						return;
					} catch (IllegalStateException e) {
						UiUtils.showLongToast(this, e.getMessage());
						return;
					}
				}
				try {
					// A negative difference is the shortfall: for example -250 opens the
					// load-money prompt asking for 250.
					final long differenceFromCurrent = ServiceApiClient.differenceFromCurrent(amountValue);
					if (differenceFromCurrent < 0) {
						CoreHelper.showLoadMoneyPrompt(this, -1 * differenceFromCurrent);
						return;
					}
				} catch (IllegalStateException e) {
					UiUtils.showLongToast(this, e.getMessage());
					return;
				}

				final SendMoneyReqV2 req = new SendMoneyReqV2();
				// Any contact containing "@" is sent as an e-mail payee, anything else as a mobile
				// number; the same resource value fills both id fields.
				if(payeeContact.contains("@")) {
					req.setDfGpId(getResources().getString(R.string.send_money_email_dfgpId));
					req.setDestinationOfFundId(getResources().getString(R.string.send_money_email_dfgpId));
					req.setEmail(payeeContact);
				} else {
					req.setDfGpId(getResources().getString(R.string.send_money_mobile_dfgpId));
					req.setDestinationOfFundId(getResources().getString(R.string.send_money_mobile_dfgpId));
					req.setMobile(payeeContact);
				}
				req.setDestinationOfFundAliasName(payeeName);
				req.setAlias(payeeName);
				req.setRecName(payeeName);
				req.setNewSourceFund("true");
				req.setIsSaveToFav(saveToFav);
				req.setTransactionDescription(txnDescText);
				// The double is sent as text, so an amount of 150 becomes "150.0".
				req.setAmount(String.valueOf(amountValue));
				req.setGiftOrCash("1");

				// When the guard refuses, nothing is sent and no message is shown.
				if (clickGuard.check(getActivity())) {
					Observable<SendMoneyRes> call = Observable.create(new Observable.OnSubscribe<SendMoneyRes>() {
						public final void call(Subscriber<? super SendMoneyRes> subscriber) {
							try {
								subscriber.onNext(FundTransferService.sendMoney(SendMoneyActivityV2A2.this, req));
							} catch (Throwable ex) {
								subscriber.onError(ex);
							} finally {
								subscriber.onCompleted();
							}
						}
					});

					showWait(true);

					Subscription subscription = call.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Observer<SendMoneyRes>() {
								public void onCompleted() {
								}

								public void onError(Throwable e) {
									try {
										showWait(false);
										UiUtils.handleError(SendMoneyActivityV2A2.this, e, true);
									}finally {
										// Resetting in finally re-enables sending even if the
										// error handling throws.
										clickGuard.reset();
									}
								}

								public void onNext(SendMoneyRes response) {
									showWait(false);
									try {
										// A null response shows an alert, action 8 leaves the
										// screen as it is, and any other response opens the status
										// screen with the response attached; that screen's result
										// comes back under the requestCode field.
										if (response == null)
											UiUtils.showAlert(getActivity(), "We had an error, please try after some time.");
										else if (response != null && response.getAction() == 8)
											; // noop here
										else {
											final Intent intent = new Intent(getActivity(), SendMoneyStatusActivity.class);
											intent.putExtra("com.meltelix.pc.android.sendmoney.SendMoneyRes", response);
											startActivityForResult(intent, requestCode);
										}
									} catch (Exception e) {
									} finally {
										clickGuard.reset();
									}
								}
							});
					compositeSubscription.add(subscription);
				}
			}
		} catch (NumberFormatException e) {
			hasError = true;
		}
		if( hasError ) {
			UiUtils.showAlert(getActivity(), getString(R.string.label_enter_valid_amount_exlm));
		}
	}

	/**
	 * Feeds favTxns to the gallery; selectedPos marks which row is highlighted.
	 */
	public final class FavouriteAdapter extends BaseAdapter{

		Context context = null;
		WibmoTxn[] txns;
		int selectedPos;

		public FavouriteAdapter(Context c, WibmoTxn[] items)
		{
			context = c;
			this.txns=items;
		}

		public final int getCount() {
			return txns.length;
		}

		/**
		 * Returns the position itself rather than the txn; the click handlers use that index to
		 * reach favTxns.
		 */
		public final Object getItem(final int position) {
			return position;
		}

		public final long getItemId(int position) {
			return position;
		}

		// holds the views of one favourite
		private final class ViewHolder {
			CircleImageView image;
			TextView nameView;
		}

		public final View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is made on each call; for a recycled view it only copies the
			// references stored in the view's tag.
			final ViewHolder holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final WibmoTxn txn = txns[position];

			// A new view is inflated, a recycled one reuses its holder; both get their name,
			// border and image.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fav_fragment, null);
				holder.image = (CircleImageView) convertView.findViewById(R.id.usrImage);
				holder.nameView = (TextView) convertView.findViewById(R.id.favName);

				convertView.setTag(holder);
			} else {
				ViewHolder tagged = (ViewHolder) convertView.getTag();
				holder.image = tagged.image;
				holder.nameView = tagged.nameView;
			}

			// show the alias, or the gateway when there is none
			if (txns[position].callbackUrl.equalsIgnoreCase("null"))
				holder.nameView.setText(txns[position].gateway);
			else
				holder.nameView.setText(txns[position].callbackUrl);

			// highlight the selected favourite
			if (selectedPos == position) {
				// The selected row gets a green border and a scaleX tween to half width and back:
				// repeat count 1 with REVERSE shrinks over 700 ms and then restores over another
				// 700 ms.
				holder.image.setBorderColor(getResources().getColor(com.telrovan.R.color.logo_color_green));
				scaleAnimator = ObjectAnimator.ofFloat(holder.image, "scaleX", 0.5f);
				scaleAnimator.setRepeatMode(ValueAnimator.REVERSE);
				scaleAnimator.setRepeatCount(1);
				scaleAnimator.setDuration(700);
				scaleAnimator.start();
			} else {
				holder.image.setBorderColor(getResources().getColor(R.color.color_for_dash_fg));
			}

			// The avatar is looked up by the gateway value, the same value shown as the name when
			// there is no alias.
			UiUtils.loadContactImage(context, holder.image, txn.gateway);

			return convertView;
		}
	}

	/**
	 * Hides the gallery and dots and shows the dropdown arrow that reopens them; showFavList does
	 * the reverse.
	 */
	void collapseFavList(){
		favDropDown.setVisibility(View.VISIBLE);
		favList.setVisibility(View.GONE);
		pageIndicator.setVisibility(View.GONE);
	}

	void showFavList(){
		favDropDown.setVisibility(View.GONE);
		favList.setVisibility(View.VISIBLE);
		pageIndicator.setVisibility(View.VISIBLE);
	}
}
