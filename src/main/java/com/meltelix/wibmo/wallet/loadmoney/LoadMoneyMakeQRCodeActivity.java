/*
 * Builds a bill QR code. It checks an amount, a second text field and a type chosen in a radio
 * group, asks EBillApi for a short URL for that bill, and shows the URL as a QR code. The checks
 * run in order and stop at the first failure with a toast. The short-URL request runs on the IO
 * scheduler and its result is handled on the main thread. There the wait indicator is cleared, a
 * QR view is shown with the amount in its caption, and the activity finishes. Cancel hands over to
 * UiUtils.showQr, and up returns to the load-money screen.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.EBillApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class LoadMoneyMakeQRCodeActivity extends WibmoLoggedinNonTopLevelActivity {
	private View rootView = null;
	/**
	 * Set on every continue press and read again in onNext to build the QR caption.
	 */
	String amountText = null;
	Context context = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		useDialogForWait = true;

		doOnCreatePreChecks();

		setContentView(R.layout.activity_wallet_load_money_makeqrcode);
		doOnCreatePostChecks();
		
		initCustomActionBar(false, true);
		
		// Views are found on the activity directly, since this screen does not keep rootView.
		Button makeQRBillButton = (Button) findViewById(R.id.lm_mqrbBtn);
		UiUtils.styleButtonByType(activity, makeQRBillButton, 'P');
		makeQRBillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView amountView = (TextView) findViewById(R.id.lm_mkqr_amount_value);
                amountText = amountView.getText().toString();
                // Whitespace-only input is rejected, but the value sent to the server is the
                // untrimmed text.
                if (amountText.trim().length() == 0) {
                    UiUtils.showLongToast(context, context.getString(R.string.error_amount_missing));
                } else {
                    TextView tdView = (TextView) findViewById(R.id.lm_mkqr_td_value);
                    final String tdText = tdView.getText().toString();
                    if (tdText.trim().length() == 0) {
                        UiUtils.showLongToast(context, context.getString(R.string.error_td_missing));
                    } else {
                        RadioGroup radioGroupTT = (RadioGroup) findViewById(R.id.lm_mkqr_type_value);
                        int selectedId = radioGroupTT.getCheckedRadioButtonId();

                        // RadioGroup returns -1 when no button is checked.
                        if (selectedId == -1) {
                            UiUtils.showLongToast(context, context.getString(R.string.error_ttype_missing));
                        } else {
                            RadioButton selRB = (RadioButton) findViewById(selectedId);
                            // The type value sent is the tag of the checked button, so each button
                            // needs a String tag in the layout.
                            final String tt = (String) selRB.getTag();

                            // This catch covers only errors raised while setting up the request;
                            // failures of the request itself arrive in onError.
                            try {
                                // A final copy is taken so the anonymous class can use it, and the
                                // value sent is fixed at press time.
                                final String amount = amountText;
                                Observable<String> obsEbillShortUrl = Observable.create(new Observable.OnSubscribe<String>() {
                                    @Override
                                    public void call(Subscriber<? super String> subscriber) {
                                        try {
                                            // The short URL is created on the IO thread, using the
                                            // amount, the text field value and the type tag
                                            // exactly as they were read.
                                            String billShortUrl = EBillApi.createMerchantShortUrl(context, amount, tdText, tt);
                                            subscriber.onNext(billShortUrl);
                                        } catch (Throwable e) {
                                            subscriber.onError(e);
                                        } finally {
                                            // onCompleted is signalled after either outcome, and
                                            // the observer below ignores it.
                                            subscriber.onCompleted();
                                        }
                                    }
                                });

                                // The wait indicator is shown before subscribing, and each
                                // callback hides it.
                                showWait(true);
                                Subscription sub = obsEbillShortUrl
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<String>() {
                                            @Override
                                            public void onCompleted() {
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                showWait(false);
                                                UiUtils.handleError(LoadMoneyMakeQRCodeActivity.this, e, true);
                                            }

                                            @Override
                                            public void onNext(String billShortUrl) {
                                                showWait(false);

                                                // The caption appends the raw amount text to the
                                                // label, so an entry of "250" shows the label
                                                // followed by "250".
                                                UiUtils.showQrCodeWithOptions(LoadMoneyMakeQRCodeActivity.this, billShortUrl,
                                                        getString(R.string.label_qr_bill),
                                                        getString(R.string.label_your_bill_for) + amountText,
                                                        true, true);
                                                // The activity finishes after the QR is shown, so
                                                // back navigation does not return to this form.
                                                finish();
                                            }
                                        });
                                compositeSubscription.add(sub);
                            } catch (Exception e) {
                                // The toast shows a generic error message, and no request is sent.
                                UiUtils.showLongToast(context, getString(R.string.we_had_an_error));
                            }
                        }
                    }
                }
            }
        });

		Button cancelBtn = (Button) findViewById(R.id.lm_mqrb_cancelBtn);
		UiUtils.styleButtonByType(activity, cancelBtn, 'N');
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel does not finish this activity itself; it only calls UiUtils.showQr.
				UiUtils.showQr(LoadMoneyMakeQRCodeActivity.this);
			}
		});

		doHouseKeeping();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The title and subtitle are set whenever the options menu is built.
        setActionBarTitle(getString(R.string.label_add_money));
        setActionBarSubTitle(getString(R.string.label_make_bill));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Home/up reopens the load-money screen with an amount of 0; other items go to CoreHelper,
		// then to the base class.
		if (item.getItemId() == android.R.id.home) {
            UiUtils.openLoadMoneyWithAmount(this, true, 0L);
        } else {
            handled = CoreHelper.handleMenuItem(item, this);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }
		return handled;
	}
	
}
