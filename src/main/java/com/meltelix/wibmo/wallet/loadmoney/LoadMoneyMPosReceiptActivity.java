/*
 * Collects where the payment receipt should go, sends it as a payment confirmation together with
 * the signature already stored on the transaction request, and opens the status screen with the
 * server's reply. onCreate reads the request and the earlier load-money response from the intent
 * extras, and goes to login when either one is missing. Both buttons put the receipt target on the
 * shared request and subscribe to rxMPosPaymentSendConfirmation. That method builds a form-encoded
 * POST, runs it on the IO scheduler and delivers the parsed response on the main thread. Only the
 * continue button refuses an empty entry.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;
import com.meltelix.wibmo.core.pojo.MPosTxnReq;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.LoadMoneyParser;

import java.io.IOException;
import java.net.URLEncoder;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class LoadMoneyMPosReceiptActivity extends WibmoLoggedinNonTopLevelActivity {
	private View rootView = null;
	private Context context = null;

    /**
     * The transaction being confirmed comes from the extras with its id and signature, and each
     * button press writes the receipt target onto this same object before sending.
     */
    private MPosTxnReq txnRequest = null;
    /**
     * Both extras are required: if either is absent, the screen goes to login instead of building
     * its layout.
     */
    private LoadMoneyRes loadMoneyRes = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

        Intent intent = getIntent();

		Bundle extras = intent.getExtras();
		if (extras != null) {
            txnRequest = (MPosTxnReq)extras.getSerializable("MPosTxnReq");
            loadMoneyRes = (LoadMoneyRes)extras.getSerializable("LoadMoneyRes");
        }

		if (txnRequest == null || loadMoneyRes == null) {
			UiUtils.goToLogin(this);
		} else {
			doOnCreatePreChecks();
			useDialogForWait = true;

			setContentView(R.layout.activity_wallet_load_money_mpos_receipt);
			// The views below are looked up through this container, so it is captured right after
			// the layout is set.
			rootView = activityContainer;
			doOnCreatePostChecks();

            initCustomActionBar(false, true);
			
			Button button = (Button) rootView.findViewById(R.id.lm_continueBtn);
			UiUtils.styleButtonByType(activity, button, 'P');
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    TextView receiptTextView = (TextView) rootView.findViewById(R.id.lm_mposrec_receipt_value);
                    String receiptTo = receiptTextView.getText().toString();
                    // A field holding only whitespace counts as empty, so a toast is shown and
                    // nothing is sent.
                    if (receiptTo.trim().length() == 0) {
                        UiUtils.showLongToast(context, context.getString(R.string.error_amount_missing));
                    } else {
                        // Only plain spaces are stripped, so "98 45 01" becomes "984501" while
                        // tabs or other separators stay.
                        receiptTo = receiptTo.replaceAll(" ", "");
                        txnRequest.setReceiptTo(receiptTo);

                        // The Observable is cold, so nothing goes over the network until it is
                        // subscribed to below.
                        Observable<LoadMoneyRes> sendObservable = rxMPosPaymentSendConfirmation(
                                LoadMoneyMPosReceiptActivity.this, txnRequest);

                        // The wait indicator goes up before subscribing, and onNext or onError
                        // takes it down again.
                        showWait(true);
                        // The network call runs on an IO thread, and the callbacks run on the main
                        // thread so they can touch views and start activities.
                        Subscription sub = sendObservable
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<LoadMoneyRes>() {
                                    // onCompleted does nothing, because the wait indicator is
                                    // already cleared in onNext or onError.
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        showWait(false);
                                        UiUtils.handleError(LoadMoneyMPosReceiptActivity.this, e, true);
                                    }

                                    @Override
                                    public void onNext(LoadMoneyRes loadMoneyRes) {
                                        showWait(false);

                                        // The new response goes to the status screen under the key
                                        // that screen reads, and this activity is not finished
                                        // here.
                                        Intent intent = new Intent(LoadMoneyMPosReceiptActivity.this, LoadMoneyStatusActivity.class);
                                        intent.putExtra("wibmo.wallet.loadmoney.LoadMoneyRes", loadMoneyRes);
                                        LoadMoneyMPosReceiptActivity.this.startActivity(intent);
                                    }
                                });
                        // The subscription is stored with the activity's other subscriptions
                        // instead of being dropped.
                        compositeSubscription.add(sub);
                    }
				}
			});
			
            Button cancelBtn = (Button) rootView.findViewById(R.id.lm_mposrec_cancelBtn);
            UiUtils.styleButtonByType(activity, cancelBtn, 'N');
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike continue, this handler has no empty check, so a blank field sends an
                    // empty receiptTo; the rest of the flow is the same.
                    TextView receiptTextView = (TextView) rootView.findViewById(R.id.lm_mposrec_receipt_value);
                    String receiptTo = receiptTextView.getText().toString();
                    receiptTo = receiptTo.replaceAll(" ", "");
                    txnRequest.setReceiptTo(receiptTo);

                    Observable<LoadMoneyRes> sendObservable = rxMPosPaymentSendConfirmation(
                            LoadMoneyMPosReceiptActivity.this, txnRequest);

                    showWait(true);
                    Subscription sub = sendObservable
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<LoadMoneyRes>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    showWait(false);
                                    UiUtils.handleError(LoadMoneyMPosReceiptActivity.this, e, true);
                                }

                                @Override
                                public void onNext(LoadMoneyRes loadMoneyRes) {
                                    showWait(false);

                                    Intent intent = new Intent(LoadMoneyMPosReceiptActivity.this, LoadMoneyStatusActivity.class);
                                    intent.putExtra("wibmo.wallet.loadmoney.LoadMoneyRes", loadMoneyRes);
                                    LoadMoneyMPosReceiptActivity.this.startActivity(intent);
                                }
                            });
                    compositeSubscription.add(sub);
                }
            });

            doHouseKeeping();
		}
	}

    // Posts the mPOS payment confirmation (receipt target and signature) and parses the reply.
    private Observable<LoadMoneyRes> rxMPosPaymentSendConfirmation(final Activity activity,
                                                                   final MPosTxnReq txnReq) {
        // call runs once per subscription, on the thread chosen by subscribeOn, so each button
        // press builds and sends a fresh request.
        return Observable.create(new Observable.OnSubscribe<LoadMoneyRes>() {
            @Override
            public void call(Subscriber<? super LoadMoneyRes> subscriber) {
                try {
                    String url = CoreHelper.getPostUrl(activity);

                    StringBuilder postData = new StringBuilder();
                    // Every name and value is URL-encoded as UTF-8 and written as name=value&, so
                    // the body ends with a trailing "&"; the "p" value selects the server
                    // operation.
                    postData.append(URLEncoder.encode("p", "UTF-8")).append("=")
                            .append(URLEncoder.encode("mPosPaymentConfirm", "UTF-8")).append("&");
                    postData.append(URLEncoder.encode("uid", "UTF-8")).append("=")
                            .append(URLEncoder.encode(UserSession.getUserId(), "UTF-8")).append("&");
                    postData.append(URLEncoder.encode("uToken", "UTF-8")).append("=")
                            .append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8")).append("&");
                    postData.append(URLEncoder.encode("uAccessData", "UTF-8")).append("=")
                            .append(URLEncoder.encode(UserSession.getUserName(activity), "UTF-8")).append("&");
                    postData.append(URLEncoder.encode("uAccessDataType", "UTF-8")).append("=")
                            .append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8")).append("&");

                    // Location is sent only when a fix has been recorded
                    DeviceInfo2 deviceInfo = DeviceInfo2.getDeviceInfo(activity);
                    // Numbers are turned into text by string concatenation, so a latitude of 12.5
                    // is sent as "12.5" and gpsTime is sent as its raw long value.
                    if (deviceInfo.gpsTime > 0L) {
                        postData.append(URLEncoder.encode("gps_lat", "UTF-8")).append("=")
                                .append(URLEncoder.encode("" + deviceInfo.latitude, "UTF-8")).append("&");
                        postData.append(URLEncoder.encode("gps_lon", "UTF-8")).append("=")
                                .append(URLEncoder.encode("" + deviceInfo.longitude, "UTF-8")).append("&");
                        postData.append(URLEncoder.encode("gps_accuracy", "UTF-8")).append("=")
                                .append(URLEncoder.encode("" + deviceInfo.accuracy, "UTF-8")).append("&");
                        postData.append(URLEncoder.encode("gps_date", "UTF-8")).append("=")
                                .append(URLEncoder.encode("" + deviceInfo.gpsTime, "UTF-8")).append("&");
                    }

                    // The signature value is the Base64 PNG text that the sign screen stored on
                    // the request.
                    postData.append(URLEncoder.encode("inflow_txn_id", "UTF-8")).append("=")
                            .append(URLEncoder.encode(txnReq.getTxnId(), "UTF-8")).append("&");
                    postData.append(URLEncoder.encode("receiptTo", "UTF-8")).append("=")
                            .append(URLEncoder.encode(txnReq.getReceiptTo(), "UTF-8")).append("&");
                    postData.append(URLEncoder.encode("signatureData", "UTF-8")).append("=")
                            .append(URLEncoder.encode(txnReq.getSignData(), "UTF-8")).append("&");

                    // Every part was URL-encoded already, so the UTF-8 bytes here are plain ASCII.
                    byte[] bytes = postData.toString().getBytes("utf-8");

                    String response = ServiceApiClient.postRequest(url, bytes, false);
                    // A null reply is turned into an IOException so the subscriber gets onError,
                    // the same as for any other failure.
                    if (response == null) {
                        throw new IOException("Unable to get acount details!");
                    }
                    // The reply is parsed as properties, and those are then mapped into a
                    // LoadMoneyRes.
                    subscriber.onNext(LoadMoneyParser.parseLoadMoneyRes(ServiceApiClient.parseProperties(response)));
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    // onCompleted is signalled in finally, so it follows either onNext or onError.
                    subscriber.onCompleted();
                }
            }
        });
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The title and subtitle are set when the options menu is built.
        setActionBarTitle(getString(com.telrovan.R.string.app_name));
        setActionBarSubTitle(getString(R.string.label_mobile_mpos));
        
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Home/up reopens the load-money screen with an amount of 0 instead of doing the default
		// back navigation.
		if (item.getItemId() == android.R.id.home) {
            UiUtils.openLoadMoneyWithAmount(this, true, 0L);
        } else {
            // Other menu items go to CoreHelper first, and only unhandled ones fall through to the
            // base class.
            handled = CoreHelper.handleMenuItem(item, this);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }
		return handled;
	}
}
