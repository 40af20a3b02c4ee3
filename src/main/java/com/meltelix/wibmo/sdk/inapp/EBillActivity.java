/*
 * Shows one e-bill, named by the "eBillId" intent extra, by fetching its details on a background
 * thread and then filling in the merchant name, amount and pay button on the main thread. The
 * fetch in process() stores ebillInitRes and wPayInitRequest, which updategui, pay and
 * onActivityResult later read. Tapping pay hands the stored request to WibmoSDK. A successful
 * payment result forwards the request, the response, the bill id and, when it can be built, a post
 * body to EBillStatusActivity. A failed fetch opens a retry-or-cancel dialog, and every fetch
 * subscription is kept so onDestroy can cancel it.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.util.MerchantHttp;
import com.meltelix.wibmo.core.pojo.EbillInitRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayResponse;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class EBillActivity extends WibmoNonLoggedinActivity
{
    private final static String TAG = "EBillActivity";

    @BindView(R.id.ebill_merchant_name)
    TextView merchantName;
    @BindView(R.id.ebill_amount)
    TextView amount;
    @BindView(R.id.ebill_title)
    TextView title;
    @BindView(R.id.ebill_pay_button)
    TextView payButton;

    private String eBillId;
    private EbillInitRes ebillInitRes;
    private WPayInitRequest wPayInitRequest;

    /**
     * Collects the subscription from every refresh call, including retries, so a single
     * unsubscribe in onDestroy cancels them all.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();
        setContentView(R.layout.activity_ebill);
        doOnCreatePostChecks();

        initCustomActionBar(false, true);
        doHouseKeeping();

        // Binding has to come after setContentView because the bound views are looked up in the
        // inflated activity_ebill layout.
        ButterKnife.bind(this);

        // Until the fetch succeeds only the wait label shows. The other three views are INVISIBLE,
        // which keeps their layout space and also means the pay button cannot be tapped yet.
        merchantName.setVisibility(View.VISIBLE);
        merchantName.setText(getString(R.string.label_progress_wait));
        amount.setVisibility(View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);
        payButton.setVisibility(View.INVISIBLE);

        // Missing extras or a missing "eBillId" close the screen without starting any fetch.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            eBillId = bundle.getString("eBillId");

            if(eBillId == null)
            {
                finish();
            }
            else
            {
                refresh();
            }
        }
        else
        {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Up/home goes to the home screen through UiUtils and consumes the event.
            UiUtils.goToHome(activity, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling here keeps a fetch that finishes late from calling updategui or opening a
        // dialog on a destroyed activity.
        compositeSubscription.unsubscribe();

        super.onDestroy();
    }

    /**
     * Runs only from onNext on the main thread, after process() has set ebillInitRes. Result code
     * "055" shows an alert that closes the screen. Any other code fills in and reveals the views
     * only when the response carried a payment request; if it did not, the wait label stays as it
     * is.
     */
    private void updategui()
    {
        if(ebillInitRes.getResCode().equals("055"))
        {
            UiUtils.showAlert(activity, getString(R.string.label_ebill_not_available), new Runnable() {
                @Override
                public void run()
                {
                    finish();
                }
            });
        }
        else if(wPayInitRequest != null)
        {
            merchantName.setText(wPayInitRequest.getMerchantInfo().getMerName());
            amount.setText(wPayInitRequest.getTransactionInfo().getTxnFormattedAmount());
            payButton.setText(getString(R.string.label_pay));
            merchantName.setVisibility(View.VISIBLE);
            amount.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.ebill_pay_button)
    public void pay()
    {
        // The payment result comes back through onActivityResult under
        // WibmoSDK.REQUEST_CODE_IAP_PAY.
        WibmoSDK.startForInApp(activity, wPayInitRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Results for any other request code are ignored.
        if (requestCode == WibmoSDK.REQUEST_CODE_IAP_PAY)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Only an OK result is decoded into a WPayResponse and forwarded to the status
                // screen together with the original request and bill id.
                WPayResponse wPayResponse = WibmoSDK.processInAppResponseWPay(data);

                Intent intent = new Intent(activity, EBillStatusActivity.class);
                intent.putExtra("WPayInitRequest", wPayInitRequest);
                intent.putExtra("WPayResponse", wPayResponse);
                intent.putExtra("eBillId", eBillId);

                // The post body is optional. If building it throws, the status screen opens
                // without the "postData" extra.
                try
                {
                    String postData = InAppShellHepler.getPostBodyForMerchant(data);
                    intent.putExtra("postData", postData);
                }
                catch (Exception e)
                {
                }

                activity.startActivity(intent);
                // Finishing takes this screen off the back stack, so pressing back from the status
                // screen does not return here.
                finish();
            }
            else
            {
                // On a failed or cancelled payment the screen stays open with the button still
                // visible, so the user can try paying again.
                UiUtils.showAlert(activity, getString(R.string.error_payment_failed));
            }
        }
    }

    /**
     * A blocking network call that refresh runs on the io scheduler. Anything it throws reaches
     * the observer's onError.
     */
    private void process() throws Exception
    {
        ebillInitRes = MerchantHttp.requestEbillInit(getApplicationContext(), eBillId);
        wPayInitRequest = ebillInitRes.getIapRequest();
    }

    private void refresh()
    {
        // Emits true once if process() succeeds and passes any throwable to onError. The
        // onCompleted in the finally block also runs after an error, but the observer's
        // onCompleted does nothing in either case.
        Observable<Boolean> resultObservable = Observable.create(new Observable.OnSubscribe<Boolean>()
        {
            @Override
            public void call(Subscriber<? super Boolean> subscriber)
            {
                try
                {
                    process();
                    subscriber.onNext(new Boolean(true));
                }
                catch (Throwable e)
                {
                    subscriber.onError(e);
                }
                finally
                {
                    subscriber.onCompleted();
                }
            }
        });

        // The wait indicator is turned on before subscribing and turned off in both onNext and
        // onError.
        showWait(true);

        // subscribeOn(io) keeps the network call off the main thread, and observeOn(mainThread)
        // lets onNext and onError touch views.
        Subscription subscription = resultObservable
                .onBackpressureBuffer()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>()
                {
                    /**
                     * Notifies the Subscriber that the {@code Observable} has finished sending push-based notifications.
                     * <p>
                     * The {@code Observable} will not call this method if it calls {@link #onError}.
                     */
                    @Override
                    public void onCompleted()
                    {

                    }

                    /**
                     * Notifies the Subscriber that the {@code Observable} has experienced an error condition.
                     * <p>
                     * If the {@code Observable} calls this method, it will not thereafter call {@link #onNext} or
                     * {@link #onCompleted}.
                     *
                     * @param e
                     *          the exception encountered by the Observable
                     */
                    @Override
                    public void onError(Throwable e)
                    {
                        showWait(false);
                        askRetryOnError(e);
                    }

                    /**
                     * Provides the Subscriber with a new item to observe.
                     * <p>
                     * The {@code Observable} may call this method 0 or more times.
                     * <p>
                     * The {@code Observable} will not call this method again after it calls either {@link #onCompleted} or
                     * {@link #onError}.
                     *
                     * @param aBoolean
                     *          the item emitted by the Observable
                     */
                    @Override
                    public void onNext(Boolean aBoolean)
                    {
                        showWait(false);
                        updategui();
                    }
                });

        // Each retry adds a new subscription here without removing the finished ones.
        compositeSubscription.add(subscription);
    }

    /**
     * Builds a dialog that cannot be cancelled by tapping outside. Try again calls refresh for a
     * new fetch, while cancel reports the original error through UiUtils.handleError and closes
     * the screen.
     */
    private void askRetryOnError(final Throwable e)
    {
        // The same internet-issue message is shown whatever kind of error occurred.
        String msg = getString(com.telrovan.R.string.msg_internet_issue);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg)
                .setPositiveButton(activity.getString(com.telrovan.R.string.label_try_again), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        refresh();
                    }
                })
                .setCancelable(false)
                .setNegativeButton(activity.getString(com.telrovan.R.string.label_cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if(dialog != null)
                        {
                            // An IllegalArgumentException from dismiss is ignored, so the error
                            // report and finish still run.
                            try
                            {
                                dialog.dismiss();
                            }
                            catch (IllegalArgumentException e1)
                            {
                            }
                        }

                        UiUtils.handleError(activity, e, false);

                        EBillActivity.this.finish();
                    }
                });

        Dialog alert = builder.create();

        // If the dialog cannot be shown, the original error is reported and the screen is closed
        // instead.
        try
        {
            alert.show();
        }
        catch (Throwable e1)
        {
            UiUtils.handleError(activity, e, false);
            finish();
        }
    }
}
