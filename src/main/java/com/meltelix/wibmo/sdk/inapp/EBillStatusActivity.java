/*
 * Shows the result screen for an e-bill payment and tells the merchant about it. onCreate reads
 * the init request, payment response, e-bill id and post data from the launching intent. It fills
 * the views through updategui, then calls refresh, which runs process on an io thread to post the
 * data to the merchant through MerchantHttp. On success the merchant acknowledgement label changes
 * to yes. On failure a dialog offers a retry, which calls refresh again, or cancel, which passes
 * the error to UiUtils.handleError. Each subscription is held in compositeSubscription so that
 * onDestroy can drop a pending result.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.util.MerchantHttp;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayResponse;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class EBillStatusActivity extends WibmoLoggedinNonTopLevelActivity {
    private static final String TAG = "EBillStatusActivity";

    @BindView(R.id.sm_status_to)
    TextView merchantNameView;
    @BindView(R.id.sm_status_amt_value)
    TextView amountView;
    @BindView(R.id.sm_status_title)
    TextView titleView;
    @BindView(R.id.sm_status_btnOkay)
    TextView okButtonView;
    @BindView(R.id.sm_merchant_ack_value)
    TextView merchantAckView;
    @BindView(R.id.sm_status_ref_value)
    TextView txnIdView;
    @BindView(R.id.sm_status_mref_value)
    TextView merchantRefView;
    @BindView(R.id.sm_status_ebillid_value)
    TextView ebillIdView;
    @BindView(R.id.sm_status_image)
    ImageView sealImageView;

    /**
     * Collects the subscription from each refresh call, including retries, so that one unsubscribe
     * in onDestroy ends them all.
     */
    private rx.subscriptions.CompositeSubscription compositeSubscription = new rx.subscriptions.CompositeSubscription();

    /**
     * These four values come from the intent extras in onCreate; updategui and process read them
     * later.
     */
    private WPayInitRequest wPayInitRequest;
    private WPayResponse wPayResponse;
    private String eBillId;
    private String postData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_ebill_status);

        doOnCreatePostChecks();

        initCustomActionBar(false, true);
        doHouseKeeping();

        // Binding has to come after setContentView because it looks the views up in the inflated
        // layout, and the @BindView fields stay null until then.
        ButterKnife.bind(this);

        // Applies an opaque tint (alpha 255) to the seal image.
        sealImageView.setColorFilter(Color.argb(255, 122, 175, 141));

        final Bundle extras = getIntent().getExtras();
        // With no extras, or no WPayResponse among them, the screen closes at once, so updategui
        // and refresh only run when a payment response is present.
        if (extras != null) {
            eBillId = extras.getString("eBillId");
            wPayInitRequest = (WPayInitRequest) extras.getSerializable("WPayInitRequest");
            wPayResponse = (WPayResponse) extras.getSerializable("WPayResponse");
            postData = extras.getString("postData");

            "eBillId: ".concat(String.valueOf(eBillId));

            if (wPayResponse == null) {
                finish();
            } else {
                updategui();
                refresh();
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        // The up arrow sends the user to the home screen through UiUtils instead of just
        // finishing, and returning true consumes the event.
        if (item.getItemId() == android.R.id.home) {
            UiUtils.goToHome(activity, null);
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public void onDestroy()
    {
        // Unsubscribing before super.onDestroy stops a late result from updating views or opening
        // the retry dialog on a destroyed activity.
        compositeSubscription.unsubscribe();
        super.onDestroy();
    }

    /**
     * Fills the labels from the intent data, clears the title and shows "..." as the merchant
     * acknowledgement until refresh succeeds.
     */
    private void updategui() {
        merchantNameView.setText(wPayInitRequest.getMerchantInfo().getMerName());
        amountView.setText(wPayInitRequest.getTransactionInfo().getTxnFormattedAmount());
        titleView.setText("");
        merchantAckView.setText("...");
        txnIdView.setText(wPayResponse.getWibmoTxnId());
        merchantRefView.setText(wPayInitRequest.getTransactionInfo().getMerTxnId());
        ebillIdView.setText(eBillId);
    }

    @OnClick(R.id.sm_status_btnOkay)
    public void ok() {
        finish();
    }

    /**
     * Posts the saved post data to the merchant for the init request, using the application
     * context. Any exception reaches the catch in refresh's observable.
     */
    private void process() throws Exception {
        final Context applicationContext = getApplicationContext();
        MerchantHttp.postToMerchant(applicationContext, this.wPayInitRequest, this.postData);
    }

    /**
     * Wraps process in an Observable that emits a single true value on success or an error on
     * failure. The wait indicator is shown here and hidden by both onNext and onError. Each call,
     * including one from the retry button, adds a new subscription.
     */
    private void refresh() {

        final Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                Throwable exception = null;
                try {
                    process();
                    subscriber.onNext( new Boolean(true));
                } catch (Throwable t){
                    exception = t;
                    "Error: ".concat(String.valueOf(exception));
                    // The failure goes to the observer's onError on the main thread, which opens
                    // the retry dialog.
                    subscriber.onError(exception);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        showWait(true);
        // subscribeOn(io) keeps the merchant post off the main thread, and observeOn(mainThread)
        // makes the label update and the dialog run on the UI thread.
        Subscription subscription = observable
                .onBackpressureBuffer()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        // don't have to do anything
                    }

                    @Override
                    public void onError(final Throwable e) {
                        showWait(false);
                        askRetryOnError(e);
                    }

                    @Override
                    public void onNext(final Boolean result) {
                        showWait(false);
                        merchantAckView.setText(getString(com.telrovan.R.string.label_yes));
                    }
                });

        compositeSubscription.add(subscription);
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of its buttons. "Try again" calls
     * refresh, and cancel reports the original failure ex, not any dismissal error, through
     * UiUtils.handleError.
     */
    private void askRetryOnError(final Throwable ex) {
        final String messageToShow = getString(R.string.label_unable_to_reach_m_server);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(messageToShow)
                .setCancelable(false)
                .setPositiveButton(activity.getString(com.telrovan.R.string.label_try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        refresh();
                    }
                })
                .setNegativeButton(activity.getString(com.telrovan.R.string.label_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        if (dialogInterface != null) {
                            // Dialog.dismiss throws IllegalArgumentException when its window is no
                            // longer attached. Catching it here lets handleError still run.
                            try {
                                dialogInterface.dismiss();
                            } catch (IllegalArgumentException ex) {
                                "Error: ".concat(String.valueOf(ex));
                            }
                        }

                        UiUtils.handleError(activity, ex, false);
                    }
                });

        final Dialog alert = builder.create();
        // If the dialog cannot be shown, the original error goes straight to handleError, so it is
        // reported either way.
        try {
            alert.show();
        } catch (Throwable et) {
            "Error: ".concat( String.valueOf(et));

            UiUtils.handleError(activity, ex, false);
        }
    }
}
