/*
 * Shows the outcome of one transfer from the wallet to a bank account. The request arrives in the
 * launching intent and is sent on an IO thread, and the server's action code then picks the path.
 * Actions 4 and 5 play a three-step animation at once, and 8 leaves the screen as it is. Any other
 * code starts status polling through checkTxnStatus, which runs again after each delay the server
 * gives until no enquiry is needed or the time limit passes, then hands off to pollTxnStatus for
 * the final animation. Every animation runs on statusTimer and the static tickCount and ends in
 * showFinalStatus, and onDestroy stops the timer and any queued poll.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.backend.pojo.BankTransferTxnStatus;
import com.meltelix.wibmo.backend.pojo.SendMoneyToBankRequest;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.util.AnalyticsTracker;
import com.meltelix.wibmo.core.android.util.SoundPlayer;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.core.pojo.SendMoneyRes;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.meltelix.wibmo.wallet.FundTransferService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The activity result is RESULT_OK when the beneficiary is credited and 3 for a failure or a debit
 * without a credit. It is set on the response or on the first animation tick, before the Okay
 * button appears. When the wallet was not debited on the polling path, no result is set.
 */
public class SendMoney2NewAccountStatusActivity extends WibmoLoggedinNonTopLevelActivity {

    // ---------------------------------------------------------
    // Local constants.
    // ---------------------------------------------------------
    private static String TAG = "SendMoney2AccountStatus";
    // ---------------------------------------------------------

    // ---------------------------------------------------------
    // Local Attributes.
    // ---------------------------------------------------------
    @BindView(R.id.sm_status_ref_value)
    TextView txnRefId;

    @BindView(R.id.sm_status_value)
    TextView txnStatus;

    @BindView(R.id.sm_status_sent_to_value)
    TextView txnSentTo;

    @BindView(R.id.sm_status_td_value)
    TextView txnDescription;

    @BindView(R.id.sm_status_amt_value)
    TextView txnAmount;

    @BindView(R.id.sm_status_on_value)
    TextView transferredOn;

    @BindView(R.id.sm_status_btnOkay)
    Button btOkay;

    @BindView(R.id.txn_init)
    ImageView txnInit;

    @BindView(R.id.txn_process)
    ImageView txnProcess;

    @BindView(R.id.txn_complete)
    ImageView txnComplete;

    @BindView(R.id.txn_complete_failed)
    ImageView txnCompleteFailed;

    @BindView(R.id.txn_init_failed)
    ImageView initTxnFailed;

    @BindView(R.id.txn_process_failed)
    ImageView processTxnFailed;

    @BindView(R.id.initProgressBar)
    View initProgressBar;

    @BindView(R.id.processProgressBar)
    View processProgressBar;

   @BindView(R.id.sm_status_tablelayout_more_data)
   TableLayout myTableLayout;

    /**
     * One timer serves every animation path; each path cancels the previous timer before replacing
     * it, and onDestroy cancels the last one so no tick reaches the views after destroy.
     */
    CountDownTimer statusTimer;
    /**
     * Read from an integer resource in seconds and multiplied by 1000, so this holds milliseconds;
     * it is set in onCreate before either the direct animation or the polling path starts, so the
     * polling path finds it filled.
     */
    long totalAnimateTime;
    /**
     * The tick period in milliseconds, set together with totalAnimateTime and with the same
     * seconds-to-milliseconds conversion.
     */
    long animateInterval;
    /**
     * Created at the end of onCreate, after the request starts; the response callbacks are
     * delivered through the main looper, so they run only after onCreate returns and find this
     * event already created.
     */
    WibmoEvent wibmoEvent;
    /**
     * Counts ticks of the running animation: tick 1 draws the first step, tick 2 the second, and
     * later ticks draw nothing.
     */
    static int tickCount;
    /**
     * Wall-clock start of polling, set once before the first status check and not moved by later
     * checks, so the time limit covers the whole polling run.
     */
    long pollStartTime;
    /**
     * Request read from the intent; checkTxnStatus also writes the server's reference into it
     * before each status call.
     */
    SendMoneyToBankRequest sendRequest;
    /**
     * Guards the send in onCreate; the send and status callbacks reset it in finally blocks.
     */
    final PreventDoubleClick doubleClickGuard = new PreventDoubleClick();
    /**
     * Main-thread handler that schedules the next status check; onDestroy clears every pending
     * callback on it.
     */
    final Handler pollHandler = new Handler();

    /**
     * Label/value pairs from the first response that reaches showTxnDetails; once this is non-null
     * the extra table is not built again.
     */
    Map<String, String> keyValueMap = null;
    /**
     * Rows built off the main thread from keyValueMap and added to the table on the main thread.
     */
    FundInput[] fundInputs = null;

      // ---------------------------------------------------------

    // ---------------------------------------------------------
    // Lifecycle.
    // ---------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Common initialization.
        this.doOnCreatePreChecks();

        // The layout is inflated before binding below, because the @BindView fields can only be
        // found once the views exist.
        setContentView(R.layout.activity_wallet_send_2_account_status);

        // If layout initialization is complete,
        this.doOnCreatePostChecks();

        // Dress up the already inflated action bar.
        this.initCustomActionBar(false, true);

        // Create view specific services.
        this.doHouseKeeping();

        // Binding fills every @BindView field; the views used later in this method and in all
        // callbacks depend on it.
        ButterKnife.bind(this.getActivity());

        // - Get data from the activity hooks.------------------
        Bundle b = getIntent().getExtras();
        if (b != null) {

            this.sendRequest = (SendMoneyToBankRequest) b.getSerializable("SendMoneyToBankRequest");

            final Activity activity = this.getActivity();

            // When the guard refuses, no request is sent, yet the rows below are still filled from
            // the request.
            if (this.doubleClickGuard.check(this.getActivity())) {
                showWait(true);
                // The send runs on an IO thread and its result is delivered on the main thread;
                // the onCompleted in the finally block follows either outcome, and the observer
                // does nothing on it.
                Subscription subscription = Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(Subscriber<? super Object> subscriber) {
                        try {
                            Object result = FundTransferService.sendMoneyToBank(activity, sendRequest);
                            subscriber.onNext(result);
                        } catch (Throwable t) {
                            subscriber.onError(t);
                        } finally {
                            subscriber.onCompleted();
                        }
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Object>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                try
                                {
                                    showWait(false);
                                    // The error goes to the shared handler and the screen stays
                                    // open, unlike the status-check error path, which finishes the
                                    // activity.
                                    UiUtils.handleError(activity, throwable, true);
                                }
                                finally
                                {
                                    // Reset in finally so that a failure while displaying the
                                    // error still frees the guard.
                                    doubleClickGuard.reset();
                                }
                            }

                            @Override
                            public void onNext(Object result) {
                                SendMoneyRes res = (SendMoneyRes)result;
                                try
                                {
                                    // A null response shows a generic alert and leaves the screen
                                    // open with the wait indicator hidden.
                                    if(res == null)
                                    {
                                        showWait(false);
                                        UiUtils.showAlert(getActivity(),getString(com.telrovan.R.string.error_generic_try_after_st));
                                    }
                                    else if(res != null){
                                        // got the data.

                                        if(res.getAction() != 8)
                                        {
                                                // Action 8 skips everything below, so neither
                                                // animation nor polling starts. The durations are
                                                // read here because both the direct animation and
                                                // the polling path need them. Example: resource
                                                // values of 3 and 1 give a 3000 ms timer that ticks
                                                // every 1000 ms.
                                                totalAnimateTime = getResources().getInteger(R.integer.total_time_to_animate_fund_to_acc_in_sec)*1000;
                                                animateInterval = getResources().getInteger(R.integer.time_interval_to_animate_fund_to_acc_in_sec)*1000;

                                            // String.valueOf prints a null map as the text null
                                            // instead of throwing.
                                            Log.d(TAG, "DispMsg: " + String.valueOf(res.getKeyValueMap()));
                                            // Code 4 is handled as a pass and 5 as a failure; any
                                            // other code except 8 goes to status polling.
                                            if(res.getAction() == 4 ||
                                                    res.getAction() == 5)
                                            {
                                                // Passing null for the message makes the response's
                                                // header message the status text.
                                                showTxnDetails(res, null);

                                                // animate the result and display the shapes on the screen.
                                                if(res.getAction() == 4 )
                                                {
                                                    wibmoEvent.setStatus("Pass");
                                                    // RESULT_OK is set at once, before the animation
                                                    // runs, so it holds even if the screen is closed
                                                    // before the timer ends.
                                                    setResult(RESULT_OK);
                                                    UserSession.setHistoryCacheFresh(true);
                                                    // Create a timer that animates the images.
                                                    if (statusTimer != null) {
                                                        statusTimer.cancel();
                                                    }
                                                    tickCount = 0;
                                                    // With n equal to totalAnimateTime divided by
                                                    // animateInterval, onTick fires about n times. Only
                                                    // ticks 1 and 2 draw, and the third step is drawn in
                                                    // onFinish. Example: 3000 and 1000 give ticks near
                                                    // 0, 1000 and 2000 ms, the third doing nothing, then
                                                    // onFinish near 3000 ms.
                                                    statusTimer = new CountDownTimer(totalAnimateTime, animateInterval) {
                                                        @Override
                                                        public void onTick(long millisUntilFinished) {

                                                            // tickCount is static, so every instance of this
                                                            // screen shares it. The step drawing expects it to
                                                            // be 0 when a timer starts, so it is put back to 0
                                                            // before each timer starts and in onFinish.
                                                            tickCount++;
                                                            if (tickCount == 1) {
                                                                // draw the first step.
                                                                    txnInit.setImageDrawable(getResources().getDrawable(R.drawable.txn_init_done));
                                                            } else if (tickCount == 2) {
                                                                // setup the progress image drawable and progress bar background color.
                                                                    txnProcess.setImageDrawable(getResources().getDrawable(R.drawable.txn_processing_done));
                                                                    // The bar between the first and second steps turns
                                                                    // green once the second step is reached.
                                                                    initProgressBar.setBackgroundColor(getResources().getColor(com.telrovan.R.color.logo_color_green));
                                                            }


                                                        }

                                                        @Override
                                                        public void onFinish() {
                                                            txnComplete.setImageDrawable(getResources().getDrawable(R.drawable.txn_complete_done));
                                                            processProgressBar.setBackgroundColor(getResources().getColor(com.telrovan.R.color.logo_color_green));
                                                            // The success sound and the last-send analytics
                                                            // property are set only on this pass path, not on
                                                            // the failure timer.
                                                            SoundPlayer.playSound(getApplicationContext(), SoundPlayer.txnCompleteSound);

                                                            AnalyticsTracker.setUserDateProperty("last_send_money_time", new Date());

                                                            // The wait indicator stays on through the whole
                                                            // animation and is hidden only at its end, just
                                                            // before the final status and the Okay button
                                                            // appear.
                                                            showWait(false);
                                                            showFinalStatus(res, null);
                                                            tickCount = 0;
                                                        }
                                                    };
                                                    statusTimer.start();
                                                }
                                                else
                                                {
                                                    // A failure still marks the activity result, with
                                                    // code 3 rather than a cancel.
                                                    wibmoEvent.setStatus("Failed");
                                                    setResult(3);
                                                    UserSession.setHistoryCacheFresh(true);

                                                    // Create a timer that animates the images.
                                                    if (statusTimer != null) {
                                                        statusTimer.cancel();
                                                    }
                                                    tickCount = 0;
                                                    statusTimer = new CountDownTimer(totalAnimateTime, animateInterval) {
                                                        @Override
                                                        public void onTick(long millisUntilFinished) {

                                                            tickCount++;
                                                            if (tickCount == 1) {
                                                                // draw the first step.
                                                                txnInit.setImageDrawable(getResources().getDrawable(R.drawable.txn_init_done));
                                                            } else if (tickCount == 2) {
                                                                // show the processing failure and the red progress bar.
                                                                processTxnFailed.setVisibility(View.VISIBLE);
                                                                // On failure the first step is still shown as done;
                                                                // the second shows a cross and its bar turns red.
                                                                initProgressBar.setBackgroundColor(getResources().getColor(R.color.red_color));
                                                            }


                                                        }

                                                        @Override
                                                        public void onFinish() {
                                                            // display the shapes on the screen.
                                                            txnCompleteFailed.setVisibility(View.VISIBLE);
                                                            // The third step is marked failed and its bar red;
                                                            // no sound or analytics property is recorded on this
                                                            // path.
                                                            processProgressBar.setBackgroundColor(getResources().getColor(R.color.red_color));

                                                            showWait(false);
                                                            showFinalStatus(res, null);
                                                            tickCount = 0;
                                                        }
                                                    };
                                                    statusTimer.start();

                                                }

                                            }
                                            else
                                            {
                                                // pending - poll the transaction status.

                                                // Take note of start time to determine whether the app has timed out when polling.
                                                pollStartTime = System.currentTimeMillis();

                                                // Polling begins with an immediate status call;
                                                // later calls are scheduled through pollHandler.
                                                checkTxnStatus(res);
                                            }
                                        }
                                    }
                                    else{
                                        showWait(false);
                                        UiUtils.showErrorToast(getActivity(), getString(com.telrovan.R.string.error_generic_try_after_st));
                                        activity.finish();
                                    }
                                } catch (Exception e) {
                                    // errors here hide the wait indicator and are reported.
                                    showWait(false);
                                    // Any exception while handling the response hides the wait
                                    // indicator and goes to the shared error handler, leaving the
                                    // screen open.
                                    UiUtils.handleError(activity, e, true);
                                } finally {
                                    // Reset even when handling the response throws, because those
                                    // errors are caught above.
                                    doubleClickGuard.reset();
                                }
                            }
                        });
                // The send subscription joins the status and table-building subscriptions in
                // compositeSubscription.
                compositeSubscription.add(subscription);
            }
        } else {
            // Unexpected. Close the activity.
            finish();
        }
        // One event per screen: the callbacks set its status, and showFinalStatus fills the rest
        // and queues it.
        wibmoEvent = new WibmoEvent();
        UiUtils.styleButton(this.getActivity(), this.btOkay);

        // These three rows come from the request, not the response, so they are shown before any
        // server reply.
        txnSentTo.setText(this.sendRequest.getBeneficiaryName());
        txnDescription.setText(this.sendRequest.getTransferDescription());
        // The amount follows the currency symbol and a space, exactly as the request holds it,
        // with no formatting.
        txnAmount.setText(getActivity().getString(R.string.currency_rs_symbol) +" "+ this.sendRequest.getAmount());

    }

    // ---------------------------------------------------------
    // Init handlers.
    // ---------------------------------------------------------

    // Fetches the bank transfer status and keeps polling until the enquiry is done or times out.
    private void checkTxnStatus(final SendMoneyRes res)
    {
        // Shown again on every status call; it is hidden by the final animation or on an error.
        showWait(true);
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                try {
                    // The reference from the first response identifies the transfer and is written
                    // into the shared request on the IO thread before each status call.
                    sendRequest.setWibmoTxnId(res.getRef());
                    // The activity used here is the member in scope, not the local variable from
                    // onCreate.
                    Object result = FundTransferService.getBankTransferTxnStatus(activity, sendRequest);
                    subscriber.onNext(result);
                } catch (Throwable t) {
                    subscriber.onError(t);
                } finally {
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        try {
                            showWait(false);
                            UiUtils.handleError(activity, throwable, true);
                            // Unlike a send error, a status-check error closes the screen after
                            // reporting it, and no further poll is scheduled.
                            activity.finish();
                        } finally {
                            doubleClickGuard.reset();
                        }
                    }

                    @Override
                    public void onNext(Object result) {
                        final BankTransferTxnStatus status = (BankTransferTxnStatus) result;
                        try {
                            // Each poll refreshes the date, reference and status text with the
                            // server's message; the extra table is built only the first time.
                            showTxnDetails(res, status.getMessage());

                            // Polling ends when the server asks for no more enquiry or gives a
                            // zero delay; either way pollTxnStatus plays the final animation with
                            // this status.
                            if (!status.isEnquiryRequired() || status.getEnquiryDelayTime() == 0) {
                                // no further polling required.
                                // animate the result and display the shapes on the screen.
                                pollTxnStatus(status, res);
                            } else {
                                // While polling goes on, each check draws only the steps already
                                // reached, so the screen fills in step by step across polls.
                                if (status.isWalletDebited()) {
                                    // wallet was debited
                                    setResult(3);
                                    // Result 3 is set on a debit; pollTxnStatus may later switch
                                    // it to RESULT_OK if the credit arrives.
                                    UserSession.setHistoryCacheFresh(true);
                                    txnInit.setImageDrawable(getResources().getDrawable(R.drawable.txn_init_done));
                                }

                                if (status.isProcessingComplete()) {
                                    // txn is processed - keep the green color
                                    txnProcess.setImageDrawable(getResources().getDrawable(R.drawable.txn_processing_done));
                                    initProgressBar.setBackgroundColor(getResources().getColor(com.telrovan.R.color.logo_color_green));
                                }

                                if (status.isBenificiaryCredited()) {
                                    // beneficiary was credited so mark the transaction as success!
                                    txnComplete.setImageDrawable(getResources().getDrawable(R.drawable.txn_complete_done));
                                    processProgressBar.setBackgroundColor(getResources().getColor(com.telrovan.R.color.logo_color_green));
                                    SoundPlayer.playSound(getApplicationContext(), SoundPlayer.txnCompleteSound);

                                    AnalyticsTracker.setUserDateProperty("last_send_money_time", new Date());
                                    // A credit seen mid-poll plays the sound and records the pass
                                    // at once; pollTxnStatus repeats both if the final status is
                                    // also credited.
                                    wibmoEvent.setStatus("Pass");
                                }

                                // check the status again after the enquiry delay.
                                pollHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The delay is in seconds, converted to milliseconds for
                                        // postDelayed, while the limit is compared with elapsed
                                        // milliseconds. Example: with polling starting at 0, a 5 s
                                        // delay and a limit of 12000, runs near 5000 and 10000 ms
                                        // poll again and a run near 15000 ms times out; network
                                        // time pushes each run later.
                                        long timeElapsed = System.currentTimeMillis() - pollStartTime;

                                        // When getMaxTimeForStatusChk() is 0, the limit is
                                        // reached at once and polling ends as timed out.
                                        if (timeElapsed >= res.getMaxTimeForStatusChk()) {
                                            //stop polling
                                            status.setEnquiryRequired(false);
                                            // The timeout is carried only by this message text;
                                            // pollTxnStatus recognises it by a case-insensitive
                                            // match and draws blue instead of red.
                                            status.setMessage(SendMoney2NewAccountStatusActivity.this.getString(R.string.error_imps_status_chk_timeout));
                                            pollTxnStatus(status, res);
                                        } else {
                                            // Each status reply schedules at most one next run, so
                                            // only one poll is pending at a time.
                                            checkTxnStatus(res);
                                        }
                                    }
                                }, status.getEnquiryDelayTime() * 1000);
                            }
                        } catch (Exception e) {
                            // An exception raised before the next run is scheduled stops polling
                            // and only hides the wait indicator; no error is shown.
                            showWait(false);
                        } finally {
                            doubleClickGuard.reset();
                        }
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Fills the header rows from a response, with msg taking the place of the header message when
     * it is non-null. On the first call whose response has a non-null map, it turns each map entry
     * into a plain label/value row. The map is stored before the background job runs, so later
     * calls skip the table even while it is still being built. If the response map is null, each
     * call runs the job again, and it adds nothing.
     */
    final void showTxnDetails(SendMoneyRes res, String msg)
    {
        transferredOn.setText(res.getDate());
        txnRefId.setText(res.getRef());
        if(msg == null)
            txnStatus.setText(res.getHeaderMessage());
        else
            txnStatus.setText(msg);

        if(keyValueMap == null)
        {
            keyValueMap = res.getKeyValueMap();
            Subscription subscription = Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    try {
                        if(keyValueMap != null)
                        {
                            List<FundInput> fiList = new ArrayList<FundInput>();
                            // Row order follows the map's key iteration order, which depends on
                            // the map type the response supplies.
                            for(String k: keyValueMap.keySet()  )
                            {
                                String v = keyValueMap.get(k);
                                FundInput fi = new FundInput();
                                fi.setLabel(k);
                                fi.setType(FundInput.KVP_PLAIN);
                                fi.setValue(v);
                                fiList.add(fi);
                            }
                            // An empty map yields an empty array, and no rows are added.
                            fundInputs = fiList.toArray(new FundInput[]{});
                        }

                        // The emitted value only signals that fundInputs is ready; onNext ignores
                        // it.
                        subscriber.onNext(new Boolean(true));

                    } catch (Throwable t) {
                        subscriber.onError(t);
                    } finally {
                        subscriber.onCompleted();
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // A failure to build rows goes to the error handler; the wait
                            // indicator and the rest of the screen are left as they are.
                            UiUtils.handleError(SendMoney2NewAccountStatusActivity.this, throwable, true);
                        }

                        @Override
                        public void onNext(Object result) {

                                   if(fundInputs != null && fundInputs.length!=0)
                                   {
                                       for(int i=0; i<fundInputs.length; i++)
                                       {
                                           FundInput fi = fundInputs[i];
                                           // View ids start at 1000 and rise by one per row, so
                                           // the third row gets 1002.
                                           UiUtils.addFundInputRow(SendMoney2NewAccountStatusActivity.this, myTableLayout,fi,getActivity(),1000+i);
                                       }
                                   }

                        }
                    });
            compositeSubscription.add(subscription);

        }

    }

    /**
     * Ends every outcome path. It sets the status text, with msg taking the place of the header
     * message, fills the event's time, reference and amount, and queues the event under
     * SendMoney2Bank. It then shows the Okay button, whose click only finishes the activity. The
     * event's status, and any extra data, must already be set by the caller.
     */
    public final void showFinalStatus(SendMoneyRes res, String msg){
        // Show the send money status.
        if(msg == null)
            txnStatus.setText(res.getHeaderMessage());
        else
            txnStatus.setText(msg);
        wibmoEvent.setDateTime(new Date());
        wibmoEvent.setTxnId(res.getRef());
        // The amount comes from the first response, not from a status reply.
        wibmoEvent.setFormattedAmount(res.getAmount());

        wibmoEvent.setEventType(WibmoEvent.TYPE_TXN);
        WibmoEventService.enqueueEvent(getApplicationContext(), "SendMoney2Bank", wibmoEvent);

        btOkay.setVisibility(View.VISIBLE);

        btOkay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SendMoney2NewAccountStatusActivity.this.finish();
            }
        });
    }

    /**
     * Plays the final three-step animation for a settled or timed-out status; despite its name it
     * makes no network call. Three flags drive the steps: wallet debited for the first, processing
     * complete for the second and beneficiary credited for the last. A step that was not reached
     * is drawn with a red cross, except on a timeout, where the first step is left as it is and
     * the later bars turn blue with no cross.
     */
    public final void pollTxnStatus(final BankTransferTxnStatus status, final SendMoneyRes res)
    {
        // Create a timer that animates the images.
        if (statusTimer != null) {
            statusTimer.cancel();
        }
        tickCount = 0;
        statusTimer = new CountDownTimer(totalAnimateTime, animateInterval) {
            @Override
            public void onTick(long millisUntilFinished) {

                tickCount++;
                if (tickCount == 1) {
                    // Example: debited and credited sets RESULT_OK, debited but not credited sets
                    // 3, and not debited sets no result here.
                    if(status.isWalletDebited())
                    {
                        // success (since wallet was debited) - go ahead with the animation.
                        setResult(status.isBenificiaryCredited() ? RESULT_OK : 3);
                        UserSession.setHistoryCacheFresh(true);
                        // draw the first step.
                        txnInit.setImageDrawable(getResources().getDrawable(R.drawable.txn_init_done));
                    }
                    else
                    {
                        // hard failure so show the cross on the first circle.
                        if(!getString(R.string.error_imps_status_chk_timeout).equalsIgnoreCase(status.getMessage()))
                        {
                            txnInit.setImageDrawable(getResources().getDrawable(R.drawable.txn_init_off));
                            initTxnFailed.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (tickCount == 2) {
                    if(status.isProcessingComplete())
                    {
                        // txn is processed - keep the green color
                        txnProcess.setImageDrawable(getResources().getDrawable(R.drawable.txn_processing_done));
                        initProgressBar.setBackgroundColor(getResources().getColor(com.telrovan.R.color.logo_color_green));
                    }
                    else
                    {
                        if(!getString(R.string.error_imps_status_chk_timeout).equalsIgnoreCase(status.getMessage()))
                        {
                            processTxnFailed.setVisibility(View.VISIBLE);
                            initProgressBar.setBackgroundColor(getResources().getColor(R.color.red_color));
                        }
                        else
                        {
                            // On a timeout the first bar turns blue instead of red and no cross is
                            // shown.
                            initProgressBar.setBackgroundColor(getResources().getColor(com.telrovan.R.color.logo_color_blue));
                        }
                    }

                }
            }

            @Override
            public void onFinish() {
                // The credited flag alone decides success, whatever the other two flags say.
                if(status.isBenificiaryCredited())
                {
                    // beneficiary was credited so mark the transaction as success!
                    txnComplete.setImageDrawable(getResources().getDrawable(R.drawable.txn_complete_done));
                    processProgressBar.setBackgroundColor(getResources().getColor(com.telrovan.R.color.logo_color_green));
                    SoundPlayer.playSound(getApplicationContext(), SoundPlayer.txnCompleteSound);

                    AnalyticsTracker.setUserDateProperty("last_send_money_time", new Date());
                    wibmoEvent.setStatus("Pass");
                }
                else
                {
                    // beneficiary was not credited -
                    // check the error message and mark the transaction as timed out or failed.
                    if(getString(R.string.error_imps_status_chk_timeout).equalsIgnoreCase(status.getMessage()))
                    {
                        processProgressBar.setBackgroundColor(getResources().getColor(com.telrovan.R.color.logo_color_blue));
                        // A timeout is reported as its own status, apart from Pass and Failed.
                        wibmoEvent.setStatus("Timeout");
                    }
                    else
                    {
                        processProgressBar.setBackgroundColor(getResources().getColor(R.color.red_color));
                        txnCompleteFailed.setVisibility(View.VISIBLE);
                        wibmoEvent.setStatus("Failed");
                    }
                }

                showWait(false);

                // send additional event params.
                Map<String,Object> extraData = new HashMap<String,Object>(4);
                // The three flags are sent as the strings true or false under three keys.
                extraData.put("isWalletDebited", String.valueOf(status.isWalletDebited()));
                extraData.put("isTxnProcessed", String.valueOf(status.isProcessingComplete()));
                extraData.put("isBeneficiaryCredited", String.valueOf(status.isBenificiaryCredited()));
                wibmoEvent.setExtraData(extraData);

                // show the final status.
                showFinalStatus(res, status.getMessage());
                tickCount = 0;
            }
        };
        statusTimer.start();

    }



    /**
     * Stops the animation timer and every queued poll, so neither calls back into destroyed views
     * or starts a new status request.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel the timer if it is still running.
        if (statusTimer != null) {
            statusTimer.cancel();
        }
        // A null token removes all callbacks and messages queued on this handler.
        pollHandler.removeCallbacksAndMessages(null);
    }

}
