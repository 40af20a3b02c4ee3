/*
 * Shows one unclaimed transfer passed in the intent extra "UnClaimedFunds" and lets the user claim
 * it by entering a confirmation code. onCreate leaves early with a toast if the extra is absent;
 * otherwise it fills the labels from that object and wires a claim button and a cancel button. The
 * claim button stores the code on the same object, runs WalletFundService.claimFunds2 on an IO
 * thread and handles the Boolean on the main thread. On that result it queues a "ClaimMoney"
 * event, then either finishes with RESULT_OK, finishes after a generic message, or stays open
 * showing the object's error message.
 */
package com.meltelix.wibmo.wallet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.pojo.UnClaimedFunds;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;

import java.util.Date;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ClaimFundsActivity extends WibmoLoggedinNonTopLevelActivity {

	/**
	 * Set from activityContainer once the layout is in place; every view lookup in this class goes
	 * through it.
	 */
	private View					container   = null;
	/**
	 * Read once from the intent. The claim click writes the confirmation code into it, the
	 * background call receives it, and the result handler reads its error message, so one object
	 * is shared by the UI and the call.
	 */
	UnClaimedFunds                  unClaimedFunds                = null;
	Context context = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

		context = this;

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			unClaimedFunds = (UnClaimedFunds) bundle.getSerializable("UnClaimedFunds");
		}
		// Both a missing extras bundle and a null "UnClaimedFunds" value end here, before
		// setContentView, so doOnCreatePostChecks and doHouseKeeping are not reached.
		if (unClaimedFunds == null) {
			UiUtils.showLongToast(context, getString(R.string.label_unclamed_funds_null));
			finish();
			return;
		}

        setContentView(R.layout.activity_wallet_claim_funds_v1a2);
        container = activityContainer;
        useDialogForWait = true;
        doOnCreatePostChecks();

		initCustomActionBar(false, true);

        {
			TextView text = (TextView) container.findViewById(R.id.lm_mkqr_amount_value);
			text.setText(getActivity().getString(R.string.currency_rs_symbol) + " " + unClaimedFunds.getAmount() );

			text = (TextView) container.findViewById(R.id.lm_mkqr_amount_type_value);
			// getGiftOrCash 1 shows the gift label and 2 the cash label. Any other value shows the
			// NA label, each formatted into label_sent_as.
			if(unClaimedFunds.getGiftOrCash() == 1) {
				text.setText(String.format(getString(R.string.label_sent_as), getString(R.string.label_gift)));
			} else if(unClaimedFunds.getGiftOrCash() == 2) {
				text.setText(String.format(getString(R.string.label_sent_as), getString(R.string.label_cash)));
			} else {
				text.setText(String.format(getString(R.string.label_sent_as), getString(R.string.label_na)));
			}

			text = (TextView) container.findViewById(R.id.lm_mkqr_sname_value);
			text.setText(unClaimedFunds.getSenderName());

			text = (TextView) container.findViewById(R.id.lm_mkqr_td_value);
			text.setText(unClaimedFunds.getSenderComments());

			text = (TextView) container.findViewById(R.id.lm_mkqr_tdate_value);
			text.setText(String.format(getString(R.string.label_sent_on), unClaimedFunds.getTxnDate()));

			text = (TextView) container.findViewById(R.id.lm_mkqr_foruas_value);
			text.setText(unClaimedFunds.getAccessData());

			text = (TextView) container.findViewById(R.id.lm_mkqr_ldate_value);
			text.setText(unClaimedFunds.getClaimLastDate());
        	
    		Button button = (Button) container.findViewById(R.id.lm_cfBtn);
    		UiUtils.styleButtonByType(activity, button, 'P');
    		button.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View v) {
					TextView text = (TextView) container.findViewById(R.id.lm_mkqr_ccode_value);
					String code = text.getText().toString();
					// A code of only spaces counts as empty. A non-empty code is stored untrimmed,
					// so " 1234 " is set with its spaces.
					if(code.trim().length() == 0) {
						UiUtils.showLongToast(context, context.getString(R.string.error_code_missing));
						return;
					}

					unClaimedFunds.setConfirmationCode(code);
					// Emits the Boolean returned by claimFunds2, or passes anything it throws to
					// onError. subscribeOn below runs this on the IO scheduler, and results arrive
					// on the main thread.
					final Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
						@Override
						public void call(Subscriber<? super Boolean> subscriber) {
							try {
								subscriber.onNext(WalletFundService.claimFunds2(context, unClaimedFunds));
							} catch (Throwable throwable) {
								subscriber.onError(throwable);
							} finally {
								subscriber.onCompleted();
							}
						}
					});
					// The wait indicator shows before subscribing, and both onNext and onError
					// hide it. onCompleted does nothing.
					showWait(true);
					Subscription subscription = observable.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Observer<Boolean>() {
								@Override
								public void onCompleted() {

								}

								@Override
								public void onError(Throwable throwable) {
									showWait(false);
									UiUtils.handleError(activity, throwable, true);
								}

								@Override
								public void onNext(Boolean pass) {
									showWait(false);
									// record the claim result as an event; failures here must not affect the flow
									try {
										WibmoEvent wibmoEvent = new WibmoEvent();
										wibmoEvent.setEventType(WibmoEvent.TYPE_TXN);
										wibmoEvent.setTxnId(unClaimedFunds.getTxnId());
										wibmoEvent.setDateTime(new Date());
										wibmoEvent.setCurrency(UserSession.getWalletIdValue());
										wibmoEvent.setFormattedAmount(unClaimedFunds.getAmount());
										try {
											// The amount is scaled to minor units and rounded:
											// "12.50" is recorded as 1250. A non-numeric
											// amount only skips setAmount; the event is still
											// queued.
											wibmoEvent.setAmount(Math.round(Double.parseDouble(unClaimedFunds.getAmount()) * 100));
										} catch (Throwable e) {
											Bugsnag.notify(e);
										}
										// The event status is "Pass" or "Failed" from the call's
										// Boolean. It is set even when the amount could not be
										// parsed.
										if (pass) {
											wibmoEvent.setStatus("Pass");
										} else {
											wibmoEvent.setStatus("Failed");
										}
										WibmoEventService.enqueueEvent(getApplicationContext(), "ClaimMoney", wibmoEvent);
									} catch (Throwable throwable) {
										Bugsnag.notify(throwable);
									}
									// There are three outcomes. A pass sets RESULT_OK and
									// finishes. A failure with no error message shows a generic
									// toast and finishes. A failure with a message shows it and
									// leaves the screen open, so the code can be edited and
									// claimed again.
									if (!pass) {
										if (unClaimedFunds.getErrorMsg() == null) {
											UiUtils.showLongToast(context, context.getString(R.string.error_generic_try_after_st));
											finish();
										} else {
											UiUtils.showLongToast(context, unClaimedFunds.getErrorMsg());
										}
									} else {
										setResult(Activity.RESULT_OK);
										finish();
									}
								}
							});
					// Added to the base class's compositeSubscription alongside the activity's
					// other subscriptions.
					compositeSubscription.add(subscription);
				}
    		});


			button = (Button)container.findViewById(R.id.lm_mqrb_cancelBtn);
			UiUtils.styleButtonByType(activity, button, 'N');
			button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

		}

		// When this resource flag is true, the claim button gets a second styling pass after its
		// type-based style.
		if (getResources().getBoolean(R.bool.enable_setting_button_bg_color)) {
			UiUtils.styleButton(getApplicationContext(), (Button)container.findViewById(R.id.lm_cfBtn));
		}

        doHouseKeeping();
    }
    
    /**
     * Up/home always finishes. Other items go to CoreHelper.handleMenuItem first, and to super
     * only when that returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		if (item.getItemId() == android.R.id.home) {
			finish();
			res = true;
		}
		else {
			res = CoreHelper.handleMenuItem(item, this);
			if (!res) {
				res = super.onOptionsItemSelected(item);
			}
		}
		return res;
	}

}
