/*
 * Shows a form of extra inputs that an earlier auth response asked for, collects the user's
 * values, and resubmits them in a two-factor or pay auth request, handing the outcome back to the
 * calling activity as a result intent. onCreate reads the serialized init and auth objects from
 * the intent extras, builds the table rows through drawScreen and starts an inactivity timer.
 * postData gathers the entered values, stops the timer and runs doAuth2FAReq or doAuthPayReq on an
 * IO thread, with the outcome handled on the main thread. Every exit (abort, timeout, failure,
 * success or a follow-up action code) sets a result and finishes. One CompositeSubscription holds
 * the timer and the requests, and onDestroy unsubscribes it.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.handler.TimeoutTimer;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.pojo.AdditionalUserInputData;
import com.meltelix.wibmo.sdk.inapp.pojo.FormInput;
import com.meltelix.wibmo.sdk.inapp.pojo.KeyValue;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faAuthRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faAuthResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayAuthRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayAuthResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitResponse;
import com.meltelix.wibmo.util.PreventDoubleClick;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements WaitView so that code receiving this activity as a WaitView can toggle the wait
 * overlay through startWait and stopWait, and can reach the activity through getActivity.
 */
public class InAppMoreDataActivity extends AppCompatActivity implements WaitView {
    private static final String TAG = "InAppMoreData";
    /**
     * Step added per row to the base value 1000 passed to UiUtils.addFundInputRow, so row 2 gets
     * 1000 + 2 * 50 = 1100.
     */
    private static final int gap = 50;
    private View view = null;
    private Activity activity = null;
    private Context context = null;
    private Bundle extras = null;
    private Uri intentData = null;
    private boolean isWebView = false;
    /**
     * Holds one FundInput per form input, in the same order as the table rows, so postData can
     * pass index i to collectFundInputValue for the matching row. Only drawScreen fills it.
     */
    private FundInput fundInputs[] = null;
    private W2faInitRequest w2faInitRequest;
    private W2faInitResponse w2faInitResponse;
    private WPayInitRequest wPayInitRequest;
    private WPayInitResponse wPayInitResponse;
    private W2faAuthRequest w2faAuthRequest;
    private W2faAuthResponse w2faAuthResponse;
    private WPayAuthRequest wPayAuthRequest;
    private WPayAuthResponse wPayAuthResponse;
    /**
     * When non-null, postData sends this list as the browser key values instead of the response's
     * own, and on action code 1 it also appends the response's original form inputs.
     */
    private ArrayList<KeyValue> kvForPost = null;
    private TableLayout myTableLayout;
    private View mainView;
    private View waitParentView;
    private View dataParentView;
    /**
     * Holds the inactivity timer and both auth subscriptions so that onDestroy cancels them
     * together.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private SmoothProgressBar smoothProgressBar;
    private Subscription subscriptionTimer = null;
    /**
     * Nesting counter for startWait and stopWait. Only the change from 0 to 1 shows the overlay
     * and only the change from 1 to 0 hides it, so two overlapping waits show it once and hide it
     * only after both stop.
     */
    private AtomicInteger waitCount = new AtomicInteger();
    /**
     * postData sends a request only when check(this) on this guard returns true.
     */
    final PreventDoubleClick doubleClickGuard = new PreventDoubleClick();
    /**
     * Created once by setupInactivityCancel. When it expires it runs sendTimeout.
     */
    private TimeoutTimer inactivityCancelRx;

    /**
     * If the extras are missing, or both init requests are missing, the activity ends at once with
     * code 205 and a description saying which was missing. Otherwise the views used by showWait
     * must be looked up before the first showWait call, which is why the lookups come first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        activity = this;
        InAppUtil.addBreadCrumb("7");
        extras = getIntent().getExtras();
        if (extras != null) {
            intentData = getIntent().getData();
            // A key that is not in the bundle leaves its field null. Later code chooses the 2FA
            // path or the pay path by which of these fields is non-null.
            w2faInitRequest = (W2faInitRequest) extras.getSerializable("W2faInitRequest");
            w2faInitResponse = (W2faInitResponse) extras.getSerializable("W2faInitResponse");
            wPayInitRequest = (WPayInitRequest) extras.getSerializable("WPayInitRequest");
            wPayInitResponse = (WPayInitResponse) extras.getSerializable("WPayInitResponse");
            w2faAuthRequest = (W2faAuthRequest) extras.getSerializable("W2faAuthRequest");
            w2faAuthResponse = (W2faAuthResponse) extras.getSerializable("W2faAuthResponse");
            wPayAuthRequest = (WPayAuthRequest) extras.getSerializable("WPayAuthRequest");
            wPayAuthResponse = (WPayAuthResponse) extras.getSerializable("WPayAuthResponse");
            // Only the init requests are checked here. drawScreen reads its form from the auth
            // response instead.
            if (w2faInitRequest != null || wPayInitRequest != null) {
                setContentView(R.layout.activity_inapp_more_data);
                smoothProgressBar = findViewById(com.meltelix.wibmo.sdk.R.id.smoothprogressbar);
                mainView = findViewById(com.telrovan.R.id.main_view);
                waitParentView = findViewById(R.id.txn_ll_wait);
                dataParentView = findViewById(R.id.ll_more_data);
                myTableLayout = findViewById(R.id.loadMoneyDetailTableLayout);
                // drawScreen runs synchronously on the main thread, so this pair ends with the
                // data panel visible and the orientation reset.
                showWait(true);
                drawScreen();
                showWait(false);
                // The null check stops a second timer from being created.
                if (inactivityCancelRx == null) setupInactivityCancel();
            } else {
                sendAbort("205", "InAppMoreData - Init Req was null");
            }
        } else {
            sendAbort("205", "InAppMoreData - Extra was null");
        }
    }

    /**
     * Starts a TimeoutTimer whose expiry calls sendTimeout. The returned subscription is kept so
     * stopInactivityCancel can cancel it, and it is added to compositeSubscription so onDestroy
     * cancels it too. A null return leaves nothing to cancel.
     */
    private void setupInactivityCancel() {
        inactivityCancelRx = new TimeoutTimer(this);
        inactivityCancelRx.onTimeout = new Runnable() {
            @Override
            public void run() {
                sendTimeout();
            }
        };
        subscriptionTimer = inactivityCancelRx.start();
        if (subscriptionTimer != null) compositeSubscription.add(subscriptionTimer);
    }

    /**
     * Called just before a request is sent, so the inactivity timeout cannot fire while the auth
     * call is in flight.
     */
    private void stopInactivityCancel() {
        if (subscriptionTimer != null) {
            compositeSubscription.remove(subscriptionTimer);
            subscriptionTimer.unsubscribe();
        }
    }

    /**
     * A back press does not finish the activity directly. It routes through the same confirmation
     * dialog as the Cancel button.
     */
    @Override
    public void onBackPressed() {
        confirmCancel();
    }

    /**
     * Yes aborts with code 204 through sendAbort(), and No only dismisses the dialog. The dialog
     * is not cancelable, so only these two buttons close it. If showing it throws, the error is
     * reported to Bugsnag and the activity aborts instead of staying open.
     */
    public void confirmCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(com.telrovan.R.string.confirm_cancel)).setCancelable(false).setPositiveButton(activity.getString(com.telrovan.R.string.label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        sendAbort();
                    }
                }).setNegativeButton(activity.getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                try {
                    // An exception from dismissing the dialog is swallowed, so the No button never
                    // crashes the activity.
                    if (dialog != null) dialog.dismiss();
                } catch (IllegalArgumentException iae) {
                    // dismiss failure is ignored
                }
            }
        });
        Dialog alert = builder.create();
        try {
            alert.show();
        } catch (Throwable t) {
            Bugsnag.notify(t);
            sendAbort();
        }
    }

    /**
     * Handles only request codes 24671 and 24672. The request code itself becomes this activity's
     * result code, and the child's data is passed on unchanged before finishing. Any other code is
     * ignored and the activity stays open.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 24671 || requestCode == 24672) {
            setResult(requestCode, data);
            finish();
        }
    }

    /**
     * Swaps between the wait panel and the data panel. The orientation is locked while waiting and
     * reset afterwards. It relies on the views found in onCreate, so it must only run after they
     * are looked up.
     */
    @Override
    public void showWait(boolean show) {
        if (show) {
            UiUtils.lockOrientation(this);
            waitParentView.setVisibility(View.VISIBLE);
            smoothProgressBar.progressiveStart();
            dataParentView.setVisibility(View.GONE);
        } else {
            smoothProgressBar.progressiveStop();
            waitParentView.setVisibility(View.GONE);
            dataParentView.setVisibility(View.VISIBLE);
            UiUtils.resetOrientation(this);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * The first of several nested calls shows the overlay; later calls only raise the count.
     */
    @Override
    public void startWait() {
        if (waitCount.incrementAndGet() == 1) showWait(true);
    }

    /**
     * Hides the overlay only when the count falls back to zero.
     */
    @Override
    public void stopWait() {
        if (waitCount.decrementAndGet() == 0) showWait(false);
    }

    /**
     * Builds one table row per form input taken from the auth response. The table's tag marks the
     * work as done, so a repeat call keeps the existing rows and listeners. The approve button
     * appears only when at least one row needs user entry; otherwise Cancel is the only action.
     */
    public void drawScreen() {
        // The tag is null only until a form has been drawn once.
        if (myTableLayout.getTag() == null) {
            myTableLayout.removeAllViews();
            myTableLayout.setStretchAllColumns(true);
            ArrayList<FormInput> formInputs = null;
            isWebView = false;
            AdditionalUserInputData aud = null;
            if (w2faAuthResponse != null) {
                aud = w2faAuthResponse.getAdditionalUserInputData();
            }
            // This assignment runs second, so the pay response's data wins when both auth
            // responses are present.
            if (wPayAuthResponse != null) {
                aud = wPayAuthResponse.getAdditionalUserInputData();
            }
            formInputs = aud.getFormInput();
            // When formInputs is null nothing is drawn and the tag stays unset, so a later call
            // tries again.
            if (formInputs != null || isWebView) {
                if (!isWebView) {
                    findViewById(R.id.data_view).setVisibility(View.VISIBLE);
                    fundInputs = new FundInput[formInputs.size()];
                    // infoOnly stays true only while every row is MSG, KVP or WEB_FORM_EMBEDDED. A
                    // list of [MSG, KVP] keeps it true, and any other type anywhere in the list
                    // makes it false.
                    boolean infoOnly = true;
                    for (int i = 0; i < formInputs.size(); i++) {
                        FundInput fundInput = FundInput.load(formInputs.get(i));
                        fundInputs[i] = fundInput;
                        // Rows are added in list order, so table row i matches fundInputs[i].
                        UiUtils.addFundInputRow(this, myTableLayout, fundInput, context, 1000 + i * gap);
                        // Once a row has made infoOnly false, the later rows skip the type check.
                        if (infoOnly) {
                            if (fundInput.getType() == FundInput.MSG
                                    || fundInput.getType() == FundInput.KVP
                                    || fundInput.getType() == FundInput.WEB_FORM_EMBEDDED) {
                                // OK
                            } else {
                                infoOnly = false;
                            }
                        }
                    }

                    TextView cancelTB = findViewById(R.id.cancel_textbutton);
                    cancelTB.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmCancel();
                        }
                    });

                    TextView approveTB = findViewById(R.id.approve_textbutton);
                    if (!infoOnly) {
                        approveTB.setVisibility(View.VISIBLE);
                        approveTB.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                postData();
                            }
                        });
                    } else approveTB.setVisibility(View.GONE);
                }
                // Set after the rows and buttons are in place, so the guard above skips the whole
                // build on later calls.
                myTableLayout.setTag("Done");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Collects each row's value into valueMap, turns every map entry into a FormInput whose id is
     * the map key, and sends them in the pending auth request. A value that fails validation shows
     * its message as a long toast and blocks sending, but every row is still checked, so each
     * message appears.
     */
    public void postData() {
        boolean saveFail = false;
        ArrayList<FormInput> formInputs = null;
        // These response inputs are used only in the kvForPost branch below. The pay response wins
        // when both responses are present.
        if (w2faAuthResponse != null) {
            formInputs = w2faAuthResponse.getAdditionalUserInputData().getFormInput();
        }
        if (wPayAuthResponse != null) {
            formInputs = wPayAuthResponse.getAdditionalUserInputData().getFormInput();
        }
        // Nothing is sent when neither source is set, for example when drawScreen found no form
        // inputs.
        if (fundInputs != null || kvForPost != null) {
            ArrayList<FormInput> formInputList = new ArrayList<>();
            if (fundInputs != null) {
                Map<String, String> valueMap = new HashMap<>();
                for (int i = 0; i < fundInputs.length; i++) {
                    FundInput fundInput = fundInputs[i];
                    // A validation error is caught per row, so the loop goes on and collects the
                    // remaining rows.
                    try {
                        UiUtils.collectFundInputValue(this, valueMap, fundInput, myTableLayout, i);
                    } catch (IllegalArgumentException iae) {
                        UiUtils.showLongToast(this, iae.getMessage());
                        saveFail = true;
                    }
                }
                // valueMap is a HashMap, so the order of the sent inputs need not match the order
                // on screen.
                for (String key : valueMap.keySet()) {
                    FormInput formInput = new FormInput();
                    formInput.setId(key);
                    formInput.setInputValue(valueMap.get(formInput.getId()));
                    formInputList.add(formInput);
                }
            }

            if (kvForPost != null) {
                // Action code 1 appends the response's original form inputs after the collected
                // values.
                if (w2faAuthResponse != null && w2faAuthResponse.getActionCode() == 1) {
                    formInputList.addAll(formInputs);
                }
                if (wPayAuthResponse != null && wPayAuthResponse.getActionCode() == 1) {
                    formInputList.addAll(formInputs);
                }
            }

            // The request goes out only if every row passed validation and the click guard allows
            // it. A blocked attempt leaves the timer running and the user on the form.
            if (!saveFail && doubleClickGuard.check(this)) {
                AdditionalUserInputData post = new AdditionalUserInputData();
                post.setFormInput(formInputList);
                // kvForPost takes priority. Otherwise the browser key values come from whichever
                // auth response carries them, and the pay response wins because it is checked
                // second.
                if (kvForPost != null) {
                    post.setBrowserKeyValue(kvForPost);
                } else {
                    if (w2faAuthResponse != null && w2faAuthResponse.getAdditionalUserInputData().getBrowserKeyValue() != null) {
                        post.setBrowserKeyValue(w2faAuthResponse.getAdditionalUserInputData().getBrowserKeyValue());
                    }
                    if (wPayAuthResponse != null && wPayAuthResponse.getAdditionalUserInputData().getBrowserKeyValue() != null) {
                        post.setBrowserKeyValue(wPayAuthResponse.getAdditionalUserInputData().getBrowserKeyValue());
                    }
                }

                // The timer is stopped only on a path that actually sends, so a failed validation
                // keeps the inactivity timeout active.
                stopInactivityCancel();
                // Each non-null auth request gets the same post object and is sent.
                if (w2faAuthRequest != null) {
                    w2faAuthRequest.setAdditionalUserInputData(post);
                    doAuth2FAReq(w2faAuthRequest);
                }
                if (wPayAuthRequest != null) {
                    wPayAuthRequest.setAdditionalUserInputData(post);
                    doAuthPayReq(wPayAuthRequest);
                }

            }
        }
    }

    /**
     * User abort from the confirmation dialog or from a failed dialog show, reported as code 204.
     */
    private void sendAbort() {
        sendAbort("204", "InAppMoreData - User Abort");
    }

    /**
     * Returns RESULT_CANCELED with the given code and description. It adds the transaction ids
     * from the 2FA init response, or from the pay init response when the 2FA one is absent; with
     * neither, only the code and description are sent.
     */
    private void sendAbort(String resCode, String resDesc) {
        Intent intent = new Intent();
        intent.putExtra("ResCode", resCode);
        intent.putExtra("ResDesc", resDesc);
        if (w2faInitResponse != null) {
            intent.putExtra("WibmoTxnId", w2faInitResponse.getWibmoTxnId());
            intent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
            intent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
        } else if (wPayInitResponse != null) {
            intent.putExtra("WibmoTxnId", wPayInitResponse.getWibmoTxnId());
            intent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
            intent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
        }
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Uses the same result shape and id rules as sendAbort, but the code comes from the response
     * and its description gets the screen prefix.
     */
    private void sendFailure(W2faAuthResponse response) {
        Intent intent = new Intent();
        intent.putExtra("ResCode", response.getResCode());
        intent.putExtra("ResDesc", "InAppMoreData - " + response.getResDesc());
        if (w2faInitResponse != null) {
            intent.putExtra("WibmoTxnId", w2faInitResponse.getWibmoTxnId());
            intent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
            intent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
        } else if (wPayInitResponse != null) {
            intent.putExtra("WibmoTxnId", wPayInitResponse.getWibmoTxnId());
            intent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
            intent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
        }
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Returns RESULT_OK with the response's code, description, data pickup code, transaction id
     * and hash. Unlike the cancel paths, WibmoTxnId here comes from the auth response, and only
     * the merchant ids are read from an init response.
     */
    private void sendSuccess(W2faAuthResponse response) {
        Intent intent = new Intent();
        intent.putExtra("ResCode", response.getResCode());
        intent.putExtra("ResDesc", response.getResDesc());
        intent.putExtra("DataPickUpCode", response.getDataPickUpCode());
        intent.putExtra("WibmoTxnId", response.getWibmoTxnId());
        intent.putExtra("MsgHash", response.getMsgHash());
        if (w2faInitResponse != null) {
            intent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
            intent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
        } else if (wPayInitResponse != null) {
            intent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
            intent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Runs the blocking IAPAppHandlerV2.iap2FA call on an RxJava IO thread and handles the result
     * on the main thread. A thrown error hides the wait panel and passes control to
     * WibmoSDKEnquiryHelper.doIAPEnquiry with the 2FA init objects. A code other than "000" ends
     * through sendFailure. A code of "000" with action code 1 or 2 returns RESULT_OK carrying the
     * action code, response and request; any other action code ends through sendSuccess.
     */
    private void doAuth2FAReq(final W2faAuthRequest req) {
        // This final local lets the anonymous classes below reach the activity. It shadows the
        // activity field.
        final InAppMoreDataActivity activity = this;
        final Observable authDo = Observable.create(new Observable.OnSubscribe<W2faAuthResponse>() {
            @Override
            public void call(final Subscriber<? super W2faAuthResponse> subscriber) {
                try {
                    W2faAuthResponse response = IAPAppHandlerV2.iap2FA(activity, req);
                    subscriber.onNext(response);
                } catch (Throwable t) {
                    subscriber.onError(t);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        // Calls showWait directly rather than startWait, so waitCount is not involved here.
        showWait(true);
        final Subscription subscription = authDo.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<W2faAuthResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(final Throwable t) {
                        showWait(false);
                        WibmoSDKEnquiryHelper.doIAPEnquiry(activity, compositeSubscription, t, w2faInitRequest, w2faInitResponse);
                    }

                    @Override
                    public void onNext(final W2faAuthResponse response) {
                        showWait(false);
                        // The new response replaces the stored one, so the result paths below read
                        // the latest data.
                        w2faAuthResponse = response;
                        String resCode = w2faAuthResponse.getResCode();
                        if (!"000".equals(w2faAuthResponse.getResCode())) {
                            sendFailure(w2faAuthResponse);
                        } else {
                            int actionCode = w2faAuthResponse.getActionCode();
                            if (w2faAuthResponse.getActionCode() == 1
                                    || w2faAuthResponse.getActionCode() == 2) {
                                Intent intent = new Intent();
                                intent.putExtra("ActionCode", w2faAuthResponse.getActionCode());
                                intent.putExtra("W2faAuthResponse", w2faAuthResponse);
                                intent.putExtra("W2faAuthRequest", req);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                sendSuccess(w2faAuthResponse);
                            }
                        }
                    }
                });

        // Added so that onDestroy unsubscribes it, and a result arriving after destruction is
        // dropped.
        compositeSubscription.add(subscription);
    }

    /**
     * Pay version of doAuth2FAReq with the same flow. It calls iapPay, passes the pay init objects
     * to the enquiry helper, and uses the WPay extra keys in the action-code result.
     */
    private void doAuthPayReq(final WPayAuthRequest req) {
        final InAppMoreDataActivity activity = this;
        final Observable authDo = Observable.create(new Observable.OnSubscribe<WPayAuthResponse>() {
            @Override
            public void call(final Subscriber<? super WPayAuthResponse> subscriber) {
                try {
                    WPayAuthResponse response = IAPAppHandlerV2.iapPay(activity, req);
                    subscriber.onNext(response);
                } catch (Throwable t) {
                    subscriber.onError(t);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        showWait(true);
        final Subscription subscription = authDo.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WPayAuthResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(final Throwable t) {
                        showWait(false);
                        WibmoSDKEnquiryHelper.doIAPEnquiry(activity, compositeSubscription, t, wPayInitRequest, wPayInitResponse);
                    }

                    @Override
                    public void onNext(final WPayAuthResponse response) {
                        showWait(false);
                        wPayAuthResponse = response;
                        String resCode = wPayAuthResponse.getResCode();
                        if (!"000".equals(wPayAuthResponse.getResCode())) {
                            sendFailure(wPayAuthResponse);
                        } else {
                            int actionCode = wPayAuthResponse.getActionCode();
                            if (wPayAuthResponse.getActionCode() == 1
                                    || wPayAuthResponse.getActionCode() == 2) {
                                Intent intent = new Intent();
                                intent.putExtra("ActionCode", wPayAuthResponse.getActionCode());
                                intent.putExtra("WPayAuthResponse", wPayAuthResponse);
                                intent.putExtra("WPayAuthRequest", req);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                sendSuccess(wPayAuthResponse);
                            }
                        }
                    }
                });

        compositeSubscription.add(subscription);
    }

    /**
     * Fired by the inactivity timer. It returns RESULT_CANCELED with code 203 and the same
     * transaction id rules as sendAbort.
     */
    private void sendTimeout() {
        Intent intent = new Intent();
        intent.putExtra("ResCode", "203");
        intent.putExtra("ResDesc", "InAppMoreData - User Timeout");
        if (w2faInitResponse != null) {
            intent.putExtra("WibmoTxnId", w2faInitResponse.getWibmoTxnId());
            intent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
            intent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
        } else if (wPayInitResponse != null) {
            intent.putExtra("WibmoTxnId", wPayInitResponse.getWibmoTxnId());
            intent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
            intent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
        }
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unsubscribing first cancels the timer and any auth observer, so no callback runs on the
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        compositeSubscription.unsubscribe();
        super.onDestroy();
    }
}
