/*
 * Shows the signed-in user's linked payment cards plus the program card in a spinner and lets them
 * change daily and monthly limits on transaction count and amount. An intent extra picks one of
 * two limit modes, and that mode decides which limit object and which endpoints are used
 * everywhere. loadCards fetches the cards on an io thread, then fills the spinner on the main
 * thread. Selecting an entry copies that card's limit object into a shared field and loads four
 * seek bar and text box pairs from it. Pressing update on a trusted device asks whether an OTP is
 * needed and opens the OTP screen for a result. onActivityResult writes the seek bar values back
 * into the held limit object, sends it with the OTP, and reloads the cards, so a selection must
 * exist before an update.
 */
package com.meltelix.wibmo.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.PaymentCard;
import com.meltelix.wibmo.backend.pojo.UserCardTxnLimit;
import com.meltelix.wibmo.backend.pojo.UserItpLimit;
import com.meltelix.wibmo.backend.pojo.WibmoCardResponse;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * Uses the activity, compositeSubscription and program fields inherited from the logged-in base
 * activity. All network work runs on the RxJava io scheduler, and UI changes run on the Android
 * main thread.
 */
public class ManageCardLimitsActivity extends WibmoLoggedinNonTopLevelActivity {

	/**
	 * Lists the linked cards first, in paymentCards order, then the program card label last, so a
	 * position below paymentCards.size() is also an index into paymentCards.
	 */
	@BindView(R.id.spinner_card_list)	Spinner	cardListSpinner;
	
	/**
	 * Shows the label of the entry currently selected in the spinner.
	 */
	@BindView(R.id.card_info)				TextView cardInfoView;

	
	/**
	 * Each text box and seek bar below is a pair kept in step by bindSeekBar. The two value bars
	 * hold whole units converted from the cent amounts in the limit objects.
	 */
	@BindView(R.id.day_limit_count_input) 		EditText dayLimitCountInput;
	@BindView(R.id.day_limit_count_seekbar) 	AppCompatSeekBar dayLimitCountSeekbar;
	@BindView(R.id.day_limit_value_input) 		EditText dayLimitValueInput;
	@BindView(R.id.day_limit_value_seekbar) 	AppCompatSeekBar dayLimitValueSeekbar;
	@BindView(R.id.month_limit_count_input) 	EditText monthLimitCountInput;
	@BindView(R.id.month_limit_count_seekbar) 	AppCompatSeekBar monthLimitCountSeekbar;
	@BindView(R.id.month_limit_value_input)  	EditText monthLimitValueInput;
	@BindView(R.id.month_limit_value_seekbar)	AppCompatSeekBar monthLimitValueSeekbar; 
	
	/**
	 * Enabled only when the selected card carries a limit object for the current mode. Disabled
	 * when loading fails.
	 */
	@BindView(R.id.btn_update) 					Button	updateButton;

	/**
	 * Holds either a PaymentCard or the result of getWibmoCard. Only a PaymentCard gives a card id
	 * for the update request. For any other selection the id "0" is sent.
	 */
	Object			selectedCard;
	/**
	 * paymentCards and cardResponse are written on the io thread in loadCards and read later on
	 * the main thread in onNext and the selection listener.
	 */
	List<PaymentCard> 	paymentCards;
	WibmoCardResponse	cardResponse;
	/**
	 * The limit object of the current selection for the matching mode. onActivityResult changes it
	 * in place and sends it as the request body.
	 */
	UserItpLimit	itpLimit;
	UserCardTxnLimit cardTxnLimit;
	/**
	 * Last selected spinner position. It is restored after each reload so the same entry is shown
	 * again, assuming the list order has not changed.
	 */
	int selectedIndex;
	/**
	 * False unless the "limitITP" extra is true. It chooses between the itpLimit and cardTxnLimit
	 * paths and is passed on to the OTP screen.
	 */
	boolean limitItp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class pre-checks run before the layout is set, and its post-checks run after.
		super.onCreate(savedInstanceState);	
		doOnCreatePreChecks();
		setContentView(R.layout.activity_manage_card_limits);	
		doOnCreatePostChecks();
		initCustomActionBar(false, true);
		// Binding has to come before loadCards and styleButton, because both reach the bound
		// views.
		ButterKnife.bind(this);
		// Starts loading before limitItp is read below. That is still safe because the results
		// come back through the main-thread scheduler, which cannot deliver them until onCreate
		// returns, so the selection listener sees the final mode.
		loadCards();
		
		
		UiUtils.styleButton(activity, updateButton);
		
		// Extras may be null when the screen is opened without any. limitItp then stays false,
		// which selects card-limit mode.
		final Bundle	args = getIntent().getExtras();

		if(args != null) {
			limitItp = args.getBoolean("limitITP");
		}

		if(limitItp) {
			setActionBarTitle(getString(R.string.title_activity_itp_limit));	
		}
		else {
			setActionBarTitle(getString(R.string.title_activity_card_limit));	
		}
		
		
		// The click does not send the new limits. It only starts the OTP step, and the actual
		// update happens in onActivityResult once the OTP screen returns.
		updateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Limits can be changed only from a trusted device. Otherwise an error toast is
				// shown and the screen closes without any network call.
				if ( UserSession.getLoginResponse().isDeviceTrusted() ) {	
					startWait();
					// Observable.create only records this block. The OTP request runs on the io
					// thread once subscribe is called below.
					Observable	observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
						@Override
						public void call(Subscriber<? super Boolean> subscriber) {
							boolean	needsOtp = false;
							try {
								if(limitItp) {
									// The two branches differ only in the final flag, which
									// carries the current mode to WibmoApi.requestLimitOtp.
									needsOtp = WibmoApi.requestLimitOtp(getActivity(), UserSession.getProgramIdValue(), true);
								}
								else {
									needsOtp = WibmoApi.requestLimitOtp(getActivity(), UserSession.getProgramIdValue(), false);
								}
								// The returned flag goes to onNext. Any exception, including an
								// auth-expiry exception, goes to onError and from there to
								// UiUtils.handleError.
								subscriber.onNext(new Boolean(needsOtp));
								
							}catch(Exception ex) {
								subscriber.onError(ex);
							}finally {
								subscriber.onCompleted();
							}
						}
					});
					
					// The request runs on the io thread and its result comes back on the main
					// thread, so the callbacks below can touch views. Adding the subscription to
					// compositeSubscription ties its lifetime to that shared container.
					Subscription s = observable
							.subscribeOn(rx.schedulers.Schedulers.io())
							.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
							.subscribe(new Observer<Boolean>() {
								@Override
								public void onCompleted() {

								}

								@Override
								public void onError(Throwable throwable) {
									// The wait indicator started before subscribing is turned off
									// on both the error path and the result path.
									stopWait();
									UiUtils.handleError(ManageCardLimitsActivity.this, throwable);
								}

								@Override
								public void onNext(Boolean needsOtp) {
									stopWait();
									
									// Request code 1 has to match the check in onActivityResult.
									// The limitITP extra tells the OTP screen which kind of limit
									// is being changed.
									if(needsOtp) {
										Intent intent = new Intent(getActivity(), VerifyOTPActivity.class);
										intent.putExtra("limitITP", limitItp);
										startActivityForResult(intent, 1);
									}
									else {
										// A false answer is shown as the generic retry alert, and
										// no update is sent.
										UiUtils.showAlert(ManageCardLimitsActivity.this, getString(com.telrovan.R.string.error_generic_try_after_st));				
									}
								}
							});
					// Guards against a null subscription before adding it to
					// compositeSubscription.
					if(s != null) {
						compositeSubscription.add(s);
					}
				}else{
					
					UiUtils.showErrorToast(ManageCardLimitsActivity.this.getActivity(),
							getString(R.string.error_manage_card_limit_for_trusted_device));
					// Closes the screen right after the toast, since an untrusted device cannot
					// use it.
					ManageCardLimitsActivity.this.activity.finish();
					
				}
			}
		});
		
		doHouseKeeping();
	}

	
	/**
	 * Fetches the linked cards and then the program card, one after the other on one io thread,
	 * then rebuilds the spinner and its listener on the main thread. It runs at creation and again
	 * after each successful update in onActivityResult.
	 */
	void loadCards() {	
        
        Observable	observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
            	try {
            	// The application context is used for the country code and for error strings, so
            	// it does not depend on the activity's lifetime while on the io thread.
            	Context  context = activity.getApplicationContext();
            	
            	// Both Retrofit calls are only built here. They run synchronously with execute()
            	// below, which is allowed because this block is already on the io thread.
            	Call<List<PaymentCard>>cardsCall = ServiceProvider.linkedCardService()
						.getAll(UserSession.getCountryCode(context).toLowerCase(),
								UserSession.getProgramIdValue(),
								UserSession.getPcAccountNumber2(),
								UserSession.getUserId(),
								UserSession.getAuthToken());
            	
            	Call<WibmoCardResponse>	wibmoCardsCall = ServiceProvider.wibmoCardResourceService() 
            		           	.getWibmoCard(UserSession.getCountryCode(context).toLowerCase(),
	              	     	    		UserSession.getProgramIdValue(), 
	              	     	    		UserSession.getPcAccountNumber2(),
	              	     	    		false,
	              	     	    		UserSession.getUserId(),
	              	     	    		UserSession.getAuthToken()
					              	     	    		);

                try {
                	// An unsuccessful linked-card response goes to WibmoApi.throwResponseError.
                	// The program-card call below only runs if that returns normally.
                	Response<List<PaymentCard>> response =  cardsCall.execute();
                	
                	new StringBuilder("isSuccessful: ").append(response.isSuccessful());
                    if (response.isSuccessful()) {
                		paymentCards = response.body();
                	}
                	else {
                		WibmoApi.throwResponseError(response);
                	}
                	
                	Response<WibmoCardResponse> wibmoCardsResponse = wibmoCardsCall.execute();
                	// An unsuccessful program-card response is not treated as an error.
                	// cardResponse keeps whatever value it had before, and if it is null the
                	// spinner shows only linked cards.
                	if (wibmoCardsResponse.isSuccessful()) {
                		cardResponse = wibmoCardsResponse.body();
                	}
                	
                }catch(final WibmoAuthExpiredException authException) {
                	// Auth-expiry and other WibmoException errors are rethrown unchanged so
                	// handleError can react to their type. Any other failure is replaced by a
                	// WibmoException with the generic retry message.
                	throw authException;
                }catch(final WibmoException wException) {
                	throw wException;
                }catch(Exception ex){
                	throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
                }

                // Reached only after both calls. The Boolean value itself is not used; onNext
                // reads the fields set above.
                subscriber.onNext(new Boolean(true));
            	}catch(Throwable throwable) {
            		subscriber.onError(throwable);
            		return;
            	}finally {
            		subscriber.onCompleted();
            	}
            }
        });
    
        // The wait indicator is turned off on every exit: onError, the empty-list return, and the
        // end of onNext.
        showWait(true);
        Subscription s = observable
            .subscribeOn(rx.schedulers.Schedulers.io())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new Observer<Boolean>() {
				@Override
				public void onCompleted() {

				}

				@Override
				public void onError(Throwable throwable) {
					showWait(false);
					// With no cards loaded there is nothing to update, so the button stays
					// disabled after an error.
					updateButton.setEnabled(false);
					UiUtils.handleError(activity, throwable, false);
				}

				@Override
				public void onNext(Boolean response) {
					
					// Linked cards come first and the program card is appended last. For example,
					// with two linked cards, positions 0 and 1 map to paymentCards.get(0) and
					// get(1), and position 2 is the program card.
					final List<String> list = new ArrayList<String>(10);
					// The selection listener tells the program card apart from linked cards by
					// comparing entry text with this label.
					final String wibmoLabel = wibmoProgram.getProgramName()+" "+ getString(R.string.label_card);
					
					if(paymentCards != null) {
						for(int idx = 0; idx < paymentCards.size(); idx++) {
							// Each linked-card entry is its alias name followed by the card number
							// masked by ServiceApiClient.maskCardNumber.
							list.add(paymentCards.get(idx).getAliasName() + " " + 
							ServiceApiClient.maskCardNumber(paymentCards.get(idx).getCardnumber()));
						}
					}
					
					if(cardResponse != null && cardResponse.getWibmoCard() != null) {
						list.add(wibmoLabel);
					}
					
					// With neither linked cards nor a program card there is nothing to manage, so
					// the screen shows a toast and closes. It returns before an adapter is ever
					// set.
					if(list.isEmpty()) {
						UiUtils.showLongToast(activity, getString(R.string.no_card_error_card_limit));
						finish();
						showWait(false);
						return;
					}
					
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ManageCardLimitsActivity.this, 
							                      android.R.layout.simple_spinner_dropdown_item, list);
					// The same system dropdown layout is used for both the closed spinner and its
					// dropdown rows.
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
					cardListSpinner.setAdapter(dataAdapter);
					
					updateButton.setText(R.string.label_proceed);
			      
					// Setting the adapter and then setSelection below fires onItemSelected, which
					// is what first fills the seek bars.
					cardListSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			        	
			        	@Override
			        	public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
			        		
			        		// The program card's limits come from cardResponse, and a linked
			        		// card's limits come from its own PaymentCard object.
			        		if(list.get(position).equals(wibmoLabel)) {
			        			selectedCard = cardResponse.getWibmoCard();
			        			cardInfoView.setText(list.get(position));
			        			if(limitItp) {
			        				
			        				// The limit object for the current mode is looked up on the
			        				// program card response.
			        				UserItpLimit itpLimit = cardResponse.getItpLimit();
			        				
			        				// Without a limit object for this mode, update is disabled.
			        				// The position is still recorded so a reload returns to the
			        				// same entry.
			        				if(itpLimit == null) {
			        					UiUtils.showLongToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
			        					updateButton.setEnabled(false);
			        					selectedIndex = position;
			        					return;
			        				}
			        				
			        				updateButton.setEnabled(true);
			        				
			        				// The class field is set, not the local variable, because
			        				// onActivityResult later writes the new values into this same
			        				// object.
			        				ManageCardLimitsActivity.this.itpLimit = itpLimit;
			        				
			        				// Max is set before progress because a SeekBar clamps progress
			        				// to the range from 0 to max. For example, a max of 5 and a
			        				// stored user value of 8 give progress 5, and the text box
			        				// then shows "5" because it is filled from getProgress.
			        				dayLimitCountSeekbar.setMax(itpLimit.getMaxNoOfTxnInDay());
				        			dayLimitCountSeekbar.setProgress(itpLimit.getUserValueNoOfTxnInDay());
				        			dayLimitCountInput.setText(""+dayLimitCountSeekbar.getProgress());
				        			// bindSeekBar is called after the initial text is set. It
				        			// replaces the seek bar's change listener but adds one more
				        			// text watcher on each call.
				        			bindSeekBar(dayLimitCountSeekbar, dayLimitCountInput);
				        			
				        			// Amounts are stored in cents and converted with
				        			// ServiceApiClient.centsToUnits for the bar. onActivityResult
				        			// converts back with unitsToCents before sending.
				        			dayLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(itpLimit.getMaxAmtTxnInDay()));
				        			dayLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(itpLimit.getUserValueAmtTxnInDay()));
				        			dayLimitValueInput.setText(""+dayLimitValueSeekbar.getProgress());
				        			bindSeekBar(dayLimitValueSeekbar, dayLimitValueInput);
				        			
				        			
				        			monthLimitCountSeekbar.setMax(itpLimit.getMaxNoOfTxnInMonth());
				        			monthLimitCountSeekbar.setProgress(itpLimit.getUserValueNoOfTxnInMonth());
				        			monthLimitCountInput.setText(""+monthLimitCountSeekbar.getProgress());
				        			bindSeekBar(monthLimitCountSeekbar, monthLimitCountInput);
				        			
				        			
				        			monthLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(itpLimit.getMaxAmtTxnInMonth()));
				        			monthLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(itpLimit.getUserValueAmtTxnInMonth()));
				        			monthLimitValueInput.setText(""+monthLimitValueSeekbar.getProgress());
				        			bindSeekBar(monthLimitValueSeekbar, monthLimitValueInput);
				        			
			        			}
			        			else {
			        				
			        				// Card-limit mode follows the same steps as above, but with
			        				// the UserCardTxnLimit from the program card response.
			        				UserCardTxnLimit cardTxnLimit = cardResponse.getCardTxnLimit();
			        				
			        				if(cardTxnLimit == null) {
			        					UiUtils.showLongToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
			        					updateButton.setEnabled(false);
			        					selectedIndex = position;
			        					return;
			        				}
			        				
			        				updateButton.setEnabled(true);
			        				
			        				ManageCardLimitsActivity.this.cardTxnLimit = cardTxnLimit;
			        				
			        				dayLimitCountSeekbar.setMax(cardTxnLimit.getMaxNoOfTxnInDay());
				        			dayLimitCountSeekbar.setProgress(cardTxnLimit.getUserValueNoOfTxnInDay());
				        			dayLimitCountInput.setText(""+dayLimitCountSeekbar.getProgress());
				        			bindSeekBar(dayLimitCountSeekbar, dayLimitCountInput);
				        			
				        			dayLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(cardTxnLimit.getMaxAmtTxnInDay()));
				        			dayLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(cardTxnLimit.getUserValueAmtTxnInDay()));
				        			dayLimitValueInput.setText(""+dayLimitValueSeekbar.getProgress());
				        			bindSeekBar(dayLimitValueSeekbar, dayLimitValueInput);
				        			
				        			
				        			monthLimitCountSeekbar.setMax(cardTxnLimit.getMaxNoOfTxnInMonth());
				        			monthLimitCountSeekbar.setProgress(cardTxnLimit.getUserValueNoOfTxnInMonth());
				        			monthLimitCountInput.setText(""+monthLimitCountSeekbar.getProgress());
				        			bindSeekBar(monthLimitCountSeekbar, monthLimitCountInput);
				        			
				        			
				        			monthLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(cardTxnLimit.getMaxAmtTxnInMonth()));
				        			monthLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(cardTxnLimit.getUserValueAmtTxnInMonth()));
				        			monthLimitValueInput.setText(""+monthLimitValueSeekbar.getProgress());
				        			bindSeekBar(monthLimitValueSeekbar, monthLimitValueInput);
			        				
			        				
			        			}
			        			
								
							}
			        		else {
			        			// The position can be used directly as an index into paymentCards,
			        			// because linked cards occupy the first positions of the list.
			        			PaymentCard pCard = paymentCards.get(position);
			        			new StringBuilder("Selected ").append(pCard.getAliasName());
			        			selectedCard = pCard;
			        			cardInfoView.setText(list.get(position));
			        			
			        			if(limitItp) {
			        				
			        				// In this branch the limits are read from the selected
			        				// PaymentCard itself.
			        				UserItpLimit itpLimit = pCard.getItpLimit();
			        				
			        				if(itpLimit == null) {
				        				UiUtils.showLongToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
			        					updateButton.setEnabled(false);
			        					selectedIndex = position;
			        					return;
			        				}
			        				
			        				updateButton.setEnabled(true);
			        				
			        				ManageCardLimitsActivity.this.itpLimit = itpLimit;
			        				
			        				dayLimitCountSeekbar.setMax(itpLimit.getMaxNoOfTxnInDay());
				        			dayLimitCountSeekbar.setProgress(itpLimit.getUserValueNoOfTxnInDay());
				        			dayLimitCountInput.setText(""+dayLimitCountSeekbar.getProgress());
				        			bindSeekBar(dayLimitCountSeekbar, dayLimitCountInput);
				        			
				        			dayLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(itpLimit.getMaxAmtTxnInDay()));
				        			dayLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(itpLimit.getUserValueAmtTxnInDay()));
				        			dayLimitValueInput.setText(""+dayLimitValueSeekbar.getProgress());
				        			bindSeekBar(dayLimitValueSeekbar, dayLimitValueInput);
				        			
				        			
				        			monthLimitCountSeekbar.setMax(itpLimit.getMaxNoOfTxnInMonth());
				        			monthLimitCountSeekbar.setProgress(itpLimit.getUserValueNoOfTxnInMonth());
				        			monthLimitCountInput.setText(""+monthLimitCountSeekbar.getProgress());
				        			bindSeekBar(monthLimitCountSeekbar, monthLimitCountInput);
				        			
				        			
				        			monthLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(itpLimit.getMaxAmtTxnInMonth()));
				        			monthLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(itpLimit.getUserValueAmtTxnInMonth()));
				        			monthLimitValueInput.setText(""+monthLimitValueSeekbar.getProgress());
				        			bindSeekBar(monthLimitValueSeekbar, monthLimitValueInput);
				        			
			        			}
			        			
								else {
			        				// Card-limit mode for a linked card reads its
			        				// UserCardTxnLimit. A null value disables update, the same as
			        				// the other branches.
			        				UserCardTxnLimit cardTxnLimit = pCard.getCardTxnLimit();
			        				
			        				if(cardTxnLimit == null) {
			        					UiUtils.showLongToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
			        					updateButton.setEnabled(false);
			        					selectedIndex = position;
			        					return;
			        				}
			        				
			        				updateButton.setEnabled(true);
			        				
			        				ManageCardLimitsActivity.this.cardTxnLimit = cardTxnLimit;
			        				
			        				dayLimitCountSeekbar.setMax(cardTxnLimit.getMaxNoOfTxnInDay());
				        			dayLimitCountSeekbar.setProgress(cardTxnLimit.getUserValueNoOfTxnInDay());
				        			dayLimitCountInput.setText(""+dayLimitCountSeekbar.getProgress());
				        			bindSeekBar(dayLimitCountSeekbar, dayLimitCountInput);
				        			
				        			dayLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(cardTxnLimit.getMaxAmtTxnInDay()));
				        			dayLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(cardTxnLimit.getUserValueAmtTxnInDay()));
				        			dayLimitValueInput.setText(""+dayLimitValueSeekbar.getProgress());
				        			bindSeekBar(dayLimitValueSeekbar, dayLimitValueInput);
				        			
				        			
				        			monthLimitCountSeekbar.setMax(cardTxnLimit.getMaxNoOfTxnInMonth());
				        			monthLimitCountSeekbar.setProgress(cardTxnLimit.getUserValueNoOfTxnInMonth());
				        			monthLimitCountInput.setText(""+monthLimitCountSeekbar.getProgress());
				        			bindSeekBar(monthLimitCountSeekbar, monthLimitCountInput);
				        			
				        			
				        			monthLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(cardTxnLimit.getMaxAmtTxnInMonth()));
				        			monthLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(cardTxnLimit.getUserValueAmtTxnInMonth()));
				        			monthLimitValueInput.setText(""+monthLimitValueSeekbar.getProgress());
				        			bindSeekBar(monthLimitValueSeekbar, monthLimitValueInput);
			        				
			        			}
			        			
			        			
			        		}
			        		
			        		// Reached only when a limit object was found. The null branches record
			        		// the position themselves before returning early.
			        		selectedIndex = position;

			        	}

						

						@Override
			        	  public void onNothingSelected(android.widget.AdapterView<?> parent) {

			        	  }
			        });
					
			      // On the first load selectedIndex is 0, so the first entry is selected. After a
			      // reload the previously chosen position is selected again.
			      cardListSpinner.setSelection(selectedIndex);
				
				
				showWait(false);
				}
			});
        
        // The subscription is kept with the others in compositeSubscription.
        compositeSubscription.add(s);
	}
	
	/**
	 * Keeps a seek bar and its text box in step in both directions. Moving the bar writes its
	 * value as text. Typing a number that is at most the max moves the bar. A larger number is
	 * replaced by the bar's current value, and text that is not a number is ignored.
	 */
	void bindSeekBar(final AppCompatSeekBar seekBar, final EditText input) {
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seek) {

				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seek) {

				
			}

			@Override
			public void onProgressChanged(SeekBar seek, int value, boolean flag) {
				
				// This setText triggers the watcher below. The watcher parses the same number,
				// sees progress already equal, and stops, so the two listeners do not loop.
				input.setText(String.valueOf(value));
				
				 // Move the cursor to the end
	            input.setSelection(input.getText().length());
				
			}
		});
		
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
			
				try {
					// The text is parsed from the box itself. Empty or non-numeric text throws
					// NumberFormatException, which the empty catch swallows and leaves the bar as
					// it was.
					int	inputValue = Integer.parseInt(input.getText().toString());
					
					// For example, with max 10, typing "7" moves the bar to 7. Typing "12" puts
					// the bar's current value back into the box with the cursor at the end.
					if(inputValue <= seekBar.getMax()) {
						if(seekBar.getProgress() != inputValue) {
							seekBar.setProgress(inputValue);
						}
					}
					else {
						// This setText runs the watcher again, but the restored value is now
						// within range, so it only checks progress and stops.
						input.setText(""+seekBar.getProgress());
						input.setSelection(input.getText().length());
					}
				}catch(Exception ex){
					
				}
				
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable editable) {
				
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.only_about, menu);
		// Returning true shows the inflated menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean	handled = false;
        // The home button closes the screen. Other items go first to CoreHelper.handleMenuItem and
        // then to the superclass if still unhandled.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        }else {
            handled = CoreHelper.handleMenuItem(menuItem, this);
            if(!handled) {
                handled = super.onOptionsItemSelected(menuItem);
            }
        }
        return  handled;
	}
	
	
	/**
	 * Runs when the OTP screen opened from the update button returns. On success it sends the new
	 * limits for the selected card together with the OTP, then reloads the cards.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used by startActivityForResult in the update click handler.
        // Any other request or a cancelled result only reaches the superclass call.
        if (requestCode == 1 && resultCode == RESULT_OK) {
        	// The OTP is read from the "otpReceived" extra of the returned intent.
        	final String	otp = data.getExtras().getString("otpReceived");
        	
        	
            
            Observable	observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                	try {
                	Context  context = activity.getApplicationContext();
                	WibmoResponse wResponse = null;
                	// Stays "0" when the program card is selected, since only a PaymentCard
                	// supplies an id.
                	String cardId = "0";
                	if(selectedCard instanceof PaymentCard ) {
                		cardId = ((PaymentCard)selectedCard).getId();
                	}
                	
                	Call<WibmoResponse>	limitCall = null;
                	// In both modes the request body is the limit object held in the field, which
                	// has already been updated from the seek bars by the time this block runs.
                	if(limitItp) {
                		limitCall = ServiceProvider.userPreferenceService()
                				.updateUserItpLimit(UserSession.getCountryCode(context).toLowerCase(), 
                						UserSession.getProgramIdValue(), UserSession.getPcAccountNumber2(),
                						cardId,
                						UserSession.getUserId(), UserSession.getAuthToken(), otp, itpLimit);
                	}
                	else {
                		limitCall = ServiceProvider.userPreferenceService()
                				.updateUserCardLimit(UserSession.getCountryCode(context).toLowerCase(),
                						UserSession.getProgramIdValue(), UserSession.getPcAccountNumber2(),
                						cardId,
                						UserSession.getUserId(), UserSession.getAuthToken(), otp, cardTxnLimit);
                	}

                    try {
                    	
                    	Response<WibmoResponse> response =  limitCall.execute();
                    	new StringBuilder("isSuccessful: ").append(response.isSuccessful());
                        if (response.isSuccessful()) {
                        	wResponse = response.body();
                        	
                        	// A result code of "000" passes through to onNext. "050" raises the
                        	// OTP-validation-failed message. Any other code closes the screen and
                        	// raises the generic retry message.
                        	if("000".equals(wResponse.getResCode())) {
                        		
                        	}
                        	else if(wResponse.getResCode().equalsIgnoreCase("050")) {
                        		throw new WibmoException(context.getString(R.string.error_otp_validation_failed));
                        	}
                        	else {
                                // finish() is called before throwing, so the error is reported
                                // through onError while the activity is already finishing.
                                finish();
                                throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
                        	}
                        }
                        else {
                        	// An unsuccessful HTTP response is handed to
                        	// WibmoApi.throwResponseError, the same as in loadCards.
                        	WibmoApi.throwResponseError(response);
                        }
                        
                    }catch(final WibmoAuthExpiredException authException) {
                    	// Exception handling matches loadCards. Known exceptions pass through
                    	// unchanged, and all others become the generic WibmoException.
                    	throw authException;
                    }catch(final WibmoException wException) {
                    	throw wException;
                    }catch(Exception ex){
                    	throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
                    }

                    // Reached only for result code "000" or when throwResponseError returns
                    // without throwing.
                    subscriber.onNext(new Boolean(true));
                	}catch(Throwable throwable) {
                		subscriber.onError(throwable);
                		return;
                	}finally {
                		subscriber.onCompleted();
                	}
                }
            });
        
            // The limit object is updated here, after the Observable is created but before
            // subscribe. The create block does not run until subscribe, so the request body
            // already holds the new values.
            showWait(true);
            
            if(limitItp) {
            	// Counts are copied straight from the bars, and amounts go through unitsToCents.
            	// For example, a day value bar at 250 stores unitsToCents(250) as the day amount.
            	itpLimit.setUserValueNoOfTxnInDay(dayLimitCountSeekbar.getProgress());
    			itpLimit.setUserValueAmtTxnInDay(ServiceApiClient.unitsToCents(dayLimitValueSeekbar.getProgress()));
    			itpLimit.setUserValueNoOfTxnInMonth(monthLimitCountSeekbar.getProgress());
    			itpLimit.setUserValueAmtTxnInMonth(ServiceApiClient.unitsToCents(monthLimitValueSeekbar.getProgress()));
            }
            else {
            	// Card-limit mode writes the same four bar values into cardTxnLimit.
            	cardTxnLimit.setUserValueNoOfTxnInDay(dayLimitCountSeekbar.getProgress());
    			cardTxnLimit.setUserValueAmtTxnInDay(ServiceApiClient.unitsToCents(dayLimitValueSeekbar.getProgress()));
    			cardTxnLimit.setUserValueNoOfTxnInMonth(monthLimitCountSeekbar.getProgress());
    			cardTxnLimit.setUserValueAmtTxnInMonth(ServiceApiClient.unitsToCents(monthLimitValueSeekbar.getProgress()));
    			
            }
            
            // As before, the network call runs on the io thread and the result comes back on the
            // main thread, where the spinner can be rebuilt.
            Subscription s = observable
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable throwable) {
                        	// On failure the limit object keeps the values taken from the bars.
                        	// The spinner is not rebuilt, and the error goes to handleError.
                        	showWait(false);
							UiUtils.handleError(activity, throwable, false);
                        }

                        // Rebuilds the spinner from the data already in memory, using the same
                        // steps as loadCards. It then calls loadCards, which fetches fresh data
                        // and rebuilds the spinner again.
                        @Override
                        public void onNext(Boolean response) {

                        	final List<String> list = new ArrayList<String>(10);
        					final String wibmoLabel = wibmoProgram.getProgramName()+" "+ getString(R.string.label_card);
        					
        					if(paymentCards != null) {
        						for(int idx = 0; idx < paymentCards.size(); idx++) {
        							list.add(paymentCards.get(idx).getAliasName() + " " + 
        							ServiceApiClient.maskCardNumber(paymentCards.get(idx).getCardnumber()));
        						}
        					}
        					
        					if(cardResponse != null && cardResponse.getWibmoCard() != null) {
        						list.add(wibmoLabel);
        					}
        					
        					// Unlike loadCards there is no early return here. Even with an empty
        					// list, the code below still hides the wait indicator, shows the toast
        					// and calls loadCards.
        					if(list.isEmpty()) {
        						UiUtils.showLongToast(activity, getString(R.string.no_card_error_card_limit));
        						finish();
        					}
        					else {
        					
        					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ManageCardLimitsActivity.this, 
        							                      android.R.layout.simple_spinner_dropdown_item, list);
        					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        					cardListSpinner.setAdapter(dataAdapter);
        					
        					updateButton.setText(R.string.label_proceed);
        			      
        					// This listener repeats the selection logic of loadCards, including
        					// the early return and the recorded position when a limit object is
        					// null.
        					cardListSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
        			        	
        			        	@Override
        			        	public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
        			        		
        			        		// The program card entry is again matched by its label text.
        			        		if(list.get(position).equals(wibmoLabel)) {
        			        			selectedCard = cardResponse.getWibmoCard();
        			        			cardInfoView.setText(list.get(position));
        			        			if(limitItp) {
        			        				
        			        				// The program card response's limit object for the
        			        				// current mode is copied into the field and loaded
        			        				// into the bars.
        			        				UserItpLimit itpLimit = cardResponse.getItpLimit();
        			        				
        			        				if(itpLimit == null) {
        			        					UiUtils.showLongToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
        			        					updateButton.setEnabled(false);
        			        					selectedIndex = position;
        			        					return;
        			        				}
        			        				
        			        				updateButton.setEnabled(true);
        			        				
        			        				ManageCardLimitsActivity.this.itpLimit = itpLimit;
        			        				
        			        				dayLimitCountSeekbar.setMax(itpLimit.getMaxNoOfTxnInDay());
        				        			dayLimitCountSeekbar.setProgress(itpLimit.getUserValueNoOfTxnInDay());
        				        			dayLimitCountInput.setText(""+dayLimitCountSeekbar.getProgress());
        				        			bindSeekBar(dayLimitCountSeekbar, dayLimitCountInput);
        				        			
        				        			dayLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(itpLimit.getMaxAmtTxnInDay()));
        				        			dayLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(itpLimit.getUserValueAmtTxnInDay()));
        				        			dayLimitValueInput.setText(""+dayLimitValueSeekbar.getProgress());
        				        			bindSeekBar(dayLimitValueSeekbar, dayLimitValueInput);
        				        			
        				        			
        				        			monthLimitCountSeekbar.setMax(itpLimit.getMaxNoOfTxnInMonth());
        				        			monthLimitCountSeekbar.setProgress(itpLimit.getUserValueNoOfTxnInMonth());
        				        			monthLimitCountInput.setText(""+monthLimitCountSeekbar.getProgress());
        				        			bindSeekBar(monthLimitCountSeekbar, monthLimitCountInput);
        				        			
        				        			
        				        			monthLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(itpLimit.getMaxAmtTxnInMonth()));
        				        			monthLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(itpLimit.getUserValueAmtTxnInMonth()));
        				        			monthLimitValueInput.setText(""+monthLimitValueSeekbar.getProgress());
        				        			bindSeekBar(monthLimitValueSeekbar, monthLimitValueInput);
        				        			
        			        			}
        			        			else {
        			        				
        			        				// Card-limit mode for the program card follows the
        			        				// same steps with cardTxnLimit.
        			        				UserCardTxnLimit cardTxnLimit = cardResponse.getCardTxnLimit();
        			        				
        			        				if(cardTxnLimit == null) {
        			        					UiUtils.showLongToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
        			        					updateButton.setEnabled(false);
        			        					selectedIndex = position;
        			        					return;
        			        				}
        			        				
        			        				updateButton.setEnabled(true);
        			        				
        			        				ManageCardLimitsActivity.this.cardTxnLimit = cardTxnLimit;
        			        				
        			        				dayLimitCountSeekbar.setMax(cardTxnLimit.getMaxNoOfTxnInDay());
        				        			dayLimitCountSeekbar.setProgress(cardTxnLimit.getUserValueNoOfTxnInDay());
        				        			dayLimitCountInput.setText(""+dayLimitCountSeekbar.getProgress());
        				        			bindSeekBar(dayLimitCountSeekbar, dayLimitCountInput);
        				        			
        				        			dayLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(cardTxnLimit.getMaxAmtTxnInDay()));
        				        			dayLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(cardTxnLimit.getUserValueAmtTxnInDay()));
        				        			dayLimitValueInput.setText(""+dayLimitValueSeekbar.getProgress());
        				        			bindSeekBar(dayLimitValueSeekbar, dayLimitValueInput);
        				        			
        				        			
        				        			monthLimitCountSeekbar.setMax(cardTxnLimit.getMaxNoOfTxnInMonth());
        				        			monthLimitCountSeekbar.setProgress(cardTxnLimit.getUserValueNoOfTxnInMonth());
        				        			monthLimitCountInput.setText(""+monthLimitCountSeekbar.getProgress());
        				        			bindSeekBar(monthLimitCountSeekbar, monthLimitCountInput);
        				        			
        				        			
        				        			monthLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(cardTxnLimit.getMaxAmtTxnInMonth()));
        				        			monthLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(cardTxnLimit.getUserValueAmtTxnInMonth()));
        				        			monthLimitValueInput.setText(""+monthLimitValueSeekbar.getProgress());
        				        			bindSeekBar(monthLimitValueSeekbar, monthLimitValueInput);
        			        				
        			        				
        			        			}
        			        			
        								
        							}
        			        		else {
        			        			// The linked-card index equals the spinner position here
        			        			// as well, because the list order is unchanged.
        			        			PaymentCard pCard = paymentCards.get(position);
        			        			new StringBuilder("Selected ").append(pCard.getAliasName());
        			        			selectedCard = pCard;
        			        			cardInfoView.setText(list.get(position));
        			        			
        			        			if(limitItp) {
        			        				
        			        				UserItpLimit itpLimit = pCard.getItpLimit();
        			        				
        			        				if(itpLimit == null) {
        				        				UiUtils.showLongToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
        			        					updateButton.setEnabled(false);
        			        					selectedIndex = position;
        			        					return;
        			        				}
        			        				
        			        				updateButton.setEnabled(true);
        			        				
        			        				ManageCardLimitsActivity.this.itpLimit = itpLimit;
        			        				
        			        				dayLimitCountSeekbar.setMax(itpLimit.getMaxNoOfTxnInDay());
        				        			dayLimitCountSeekbar.setProgress(itpLimit.getUserValueNoOfTxnInDay());
        				        			dayLimitCountInput.setText(""+dayLimitCountSeekbar.getProgress());
        				        			bindSeekBar(dayLimitCountSeekbar, dayLimitCountInput);
        				        			
        				        			dayLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(itpLimit.getMaxAmtTxnInDay()));
        				        			dayLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(itpLimit.getUserValueAmtTxnInDay()));
        				        			dayLimitValueInput.setText(""+dayLimitValueSeekbar.getProgress());
        				        			bindSeekBar(dayLimitValueSeekbar, dayLimitValueInput);
        				        			
        				        			
        				        			monthLimitCountSeekbar.setMax(itpLimit.getMaxNoOfTxnInMonth());
        				        			monthLimitCountSeekbar.setProgress(itpLimit.getUserValueNoOfTxnInMonth());
        				        			monthLimitCountInput.setText(""+monthLimitCountSeekbar.getProgress());
        				        			bindSeekBar(monthLimitCountSeekbar, monthLimitCountInput);
        				        			
        				        			
        				        			monthLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(itpLimit.getMaxAmtTxnInMonth()));
        				        			monthLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(itpLimit.getUserValueAmtTxnInMonth()));
        				        			monthLimitValueInput.setText(""+monthLimitValueSeekbar.getProgress());
        				        			bindSeekBar(monthLimitValueSeekbar, monthLimitValueInput);
        				        			
        			        			}
        			        			
        								else {
        			        				// Card-limit mode for a linked card reads the limit
        			        				// object from that PaymentCard.
        			        				UserCardTxnLimit cardTxnLimit = pCard.getCardTxnLimit();
        			        				
        			        				if(cardTxnLimit == null) {
        			        					UiUtils.showLongToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
        			        					updateButton.setEnabled(false);
        			        					selectedIndex = position;
        			        					return;
        			        				}
        			        				
        			        				updateButton.setEnabled(true);
        			        				
        			        				ManageCardLimitsActivity.this.cardTxnLimit = cardTxnLimit;
        			        				
        			        				dayLimitCountSeekbar.setMax(cardTxnLimit.getMaxNoOfTxnInDay());
        				        			dayLimitCountSeekbar.setProgress(cardTxnLimit.getUserValueNoOfTxnInDay());
        				        			dayLimitCountInput.setText(""+dayLimitCountSeekbar.getProgress());
        				        			bindSeekBar(dayLimitCountSeekbar, dayLimitCountInput);
        				        			
        				        			dayLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(cardTxnLimit.getMaxAmtTxnInDay()));
        				        			dayLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(cardTxnLimit.getUserValueAmtTxnInDay()));
        				        			dayLimitValueInput.setText(""+dayLimitValueSeekbar.getProgress());
        				        			bindSeekBar(dayLimitValueSeekbar, dayLimitValueInput);
        				        			
        				        			
        				        			monthLimitCountSeekbar.setMax(cardTxnLimit.getMaxNoOfTxnInMonth());
        				        			monthLimitCountSeekbar.setProgress(cardTxnLimit.getUserValueNoOfTxnInMonth());
        				        			monthLimitCountInput.setText(""+monthLimitCountSeekbar.getProgress());
        				        			bindSeekBar(monthLimitCountSeekbar, monthLimitCountInput);
        				        			
        				        			
        				        			monthLimitValueSeekbar.setMax(ServiceApiClient.centsToUnits(cardTxnLimit.getMaxAmtTxnInMonth()));
        				        			monthLimitValueSeekbar.setProgress(ServiceApiClient.centsToUnits(cardTxnLimit.getUserValueAmtTxnInMonth()));
        				        			monthLimitValueInput.setText(""+monthLimitValueSeekbar.getProgress());
        				        			bindSeekBar(monthLimitValueSeekbar, monthLimitValueInput);
        			        				
        			        			}
        			        			
        			        			
        			        		}
        			        		
        			        		// The position is recorded so the next reload selects the same
        			        		// entry again.
        			        		selectedIndex = position;

        			        	}

        						

        						@Override
        			        	  public void onNothingSelected(android.widget.AdapterView<?> parent) {

        			        	  }
        			        });
        					
        			      // Reselects the entry that was just updated, which fills the bars from
        			      // the in-memory limit object.
        			      cardListSpinner.setSelection(selectedIndex);
        					}
        				
        				showWait(false);
        				
        				// The success toast comes before loadCards. The reload then refreshes the
        				// spinner and the bars with the values the server returns.
        				UiUtils.showLongToast(activity, getString(R.string.label_pref_updated));
						loadCards();
	                    
                        }
                    });
            // This subscription is also added to compositeSubscription.
            compositeSubscription.add(s);
        
        }
        // The superclass is called for every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
	}
	
}
