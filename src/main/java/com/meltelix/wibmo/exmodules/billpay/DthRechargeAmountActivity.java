/*
 * Collects a DTH subscriber ID, amount and operator, checks them with the bill-pay backend, and on
 * success starts the in-app payment SDK, then hands the payment result to RechargeProcessActivity.
 * onCreate reads optional intent extras, loads operators on an io thread, fills the spinner with a
 * placeholder followed by the operators, and pings the server once. doPay checks the inputs,
 * builds validateParams and queues an attempt event, then calls validateConsumer2; a "00" reply's
 * JSON request becomes a WPayInitRequest for WibmoSDK.startForInApp. onActivityResult logs the
 * payment event, forwards the transaction data under request code 202, and finishes with that
 * screen's result code. Fields such as selectedOperator, validateParams, eventExtraData and
 * startTimeMillis carry state from one stage to the next.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.meltelix.wibmo.backend.pojo.retail.billpay.ValidateConsumerResponse;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.exmodules.billpay.pojo.Operator;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.pojo.CustomerInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.MerchantInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.TransactionInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayResponse;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Activity that's used to receive user's recharge amount for Recharge flow
 * Also, does some of the preparatory work on screen load
 */

public class DthRechargeAmountActivity extends WibmoLoggedinNonTopLevelActivity {

    /**
     * Amount from the "amount" intent extra; when present it is also written into the amount
     * field.
     */
    private String amount;
    /**
     * Copied from the "service" extra and sent unchanged in validateParams and eventExtraData;
     * stays null when the extra is missing.
     */
    String service;
    /**
     * operatorIdArg is the operator id string from the intent, parsed once operators load in order
     * to preselect one; subscriberId starts from the "action_data" extra and doPay overwrites it
     * with the field text.
     */
    String operatorIdArg, subscriberId;
    /**
     * Raw amount text read in doPay, untrimmed; used in the validate request and in the formatted
     * amount of both the attempt and the payment events.
     */
    String rechargeAmount;
    /**
     * amountFromResult comes from a request code 201 result; savedOperatorId is restored from
     * saved state and is the fallback operator id for the process screen when selectedOperator is
     * null.
     */
    private String amountFromResult,savedOperatorId;

    @BindView(R.id.input_amount)
    EditText amountEditText;
    @BindView(R.id.edtTxtSubscriberId)
    EditText subScriberId;
    /**
     * The null initialiser is replaced when ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.operatorSpinner)
    Spinner operatorSpinner = null;
    @BindView(R.id.rcOperatorTypeImg)
    ImageView dthView;
    @BindView(R.id.main_btn_pay)
    Button payButton;
    @BindView(R.id.recharge_footer_tv)
    TextView rechargeFooterTextView;
    /**
     * mainLayout and processingLayout are swapped by setProcessing, so only one is visible at a
     * time.
     */
    @BindView(R.id.rechargeAmountScreen)
    LinearLayout mainLayout;
    @BindView(R.id.processingScreen)
    LinearLayout processingLayout;
    @BindView(R.id.ll_view_plan)
    View viewPlan;

    /**
     * DTH operators keyed by string, filled on the io thread; if it is still null when loading
     * finishes, the screen shows an error toast and closes.
     */
    Map<String, Operator> operatorMap = null;
    /**
     * Values of operatorMap in the map's iteration order; spinner position p refers to operators[p
     * - 1] because position 0 holds defaultOperator.
     */
    Operator[] operators = null;
    /**
     * Placeholder entry at spinner position 0; doPay refuses to continue while it is selected.
     */
    Operator defaultOperator = null;
    /**
     * Operator id parsed from operatorIdArg, or -1 when none was passed; the spinner listener
     * compares choices against it.
     */
    int operatorId;
    /**
     * The two ids form the event keys "Recharge_1" and "Recharge_2" with these starting values;
     * nothing in this class changes either.
     */
    int validateEventId = 1;
    private int paymentEventId = 2;
    ArrayAdapter<Operator> operatorAdapter = null;
    Operator selectedOperator;
    /**
     * Set to true when the user picks an operator whose id differs from operatorId, false when it
     * matches.
     */
    boolean operatorChanged = false;
    /**
     * Ensures the server ping runs once per activity instance; onDestroy clears it.
     */
    boolean dataLoaded;
    /**
     * Spinner position returned in a request code 201 result; -1 means keep the current selection.
     */
    private int operatorSelection = -1;
    /**
     * Built from the validation payload and passed to WibmoSDK.startForInApp.
     */
    WPayInitRequest initRequest = null;
    /**
     * The validation request is sent only when check returns true; every success and error
     * callback resets it in a finally block so the next attempt can pass.
     */
    final PreventDoubleClick clickGuard = new PreventDoubleClick();
    private View rootView = null;
    Gson gson;
    /**
     * Written on the io thread by validateConsumer2 and read afterwards in the main-thread onNext
     * callback.
     */
    ValidateConsumerResponse validateResponse;
    /**
     * Rebuilt on each doPay press and reused unchanged by the retry button in
     * showConnectionErrorDialog, so a retry resends exactly the same data.
     */
    Map<String, String> validateParams;
    /**
     * startTimeMillis is reset before validation and again before the SDK launch, so each measured
     * duration covers only its own stage.
     */
    long startTimeMillis,responseTimeMillis;
    /**
     * One map is shared by the attempt event and the payment event: doPay adds subscriberId,
     * service, operatorName and EventDesc, and logPaymentEvent adds txnRefNumber and overwrites
     * EventDesc, so the payment event still carries the attempt's fields.
     */
    Map<String,Object> eventExtraData = new HashMap<>(7);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        animateContent = false;
        setContentView(R.layout.activity_dth_recharge_amount);
        // Read before the icon is styled; the tint below is skipped only when this integer
        // resource is 4.
        int variant = activity.getResources().getInteger(R.integer.ui_var_billpay);
        doOnCreatePostChecks();
        initCustomActionBar(false, true);
        // Root container from the base activity, hidden in onPause and shown again in onResume.
        rootView = activityContainer;
        // Binding must follow setContentView and come before the first use of a bound view on the
        // next line.
        ButterKnife.bind(this);
        rechargeFooterTextView.setText(RemoteConfigFlags.getRechargeFooterMessage());
        dthView.setImageResource(R.drawable.icon_dth_rc);
        if (variant != 4) {
            dthView.setColorFilter(getResources().getColor(R.color.recharge_icon_tint));
        }
        gson = ServiceApiClient.getGson();
        // Every extra is optional; a field is only overwritten when its extra is non-null, so
        // missing extras leave the field defaults.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            String service = bundle.getString("service");
            String tempSubscriberId = bundle.getString("action_data");
            String tempOperatorId = bundle.getString("operatorId");


            if (service != null) {
                this.service = service;
            }

            // The "action_data" extra prefills the subscriber ID field.
            if (tempSubscriberId != null) {
                this.subscriberId = tempSubscriberId;
                subScriberId.setText(subscriberId);
            }

            if (tempOperatorId != null) {
                this.operatorIdArg = tempOperatorId;
            }

            String amount = bundle.getString("amount");
            if (amount != null) {
                this.amount = amount;
                amountEditText.setText(amount);
            }

        }
        setActionBarTitle(getString(R.string.label_dth));
        // Placeholder operator whose only set field is its name; it becomes spinner position 0.
        defaultOperator = new Operator();
        defaultOperator.operatorName =  getResources().getString(R.string.label_squestion_default);
        UiUtils.styleButton(activity, payButton, true);
        useDialogForWait = false;
        // Operator loading does disk or network work, so it runs on an io thread; the finally
        // block sends onCompleted after either onNext or onError, and the observer's onCompleted
        // does nothing.
        Observable<Boolean> dataLoadObs = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {

                    // Operators and circles must be loaded before getDthOperators is read.
                    RetailOperatorClient.loadOperators(activity);
                    RetailOperatorClient.loadCircles(activity);
                    operatorMap = RetailOperatorClient.getDthOperators();
                    new StringBuilder("mapOfOperator:dth").append(operatorMap.toString());
                    subscriber.onNext(true);
                }catch(Throwable t) {
                    subscriber.onError(t);
                }
                finally {
                    subscriber.onCompleted();
                }
            }
        });
        // The wait indicator is shown before subscribing and hidden in both onNext and onError.
        showWait(true);
        // Work runs on Schedulers.io and results come back on the main thread, where the adapter
        // and spinner can be touched; the subscription is added to the base activity's
        // compositeSubscription.
        Subscription subscription = dataLoadObs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }


                    @Override
                    public void onError(Throwable e) {
                        showWait(false);
                        UiUtils.handleError(DthRechargeAmountActivity.this, e, true);
                    }

                    @Override
                    public void onNext(Boolean resp) {
                        showWait(false);
                        // A null map means no operators could be obtained, so the user gets a
                        // generic error and the screen closes.
                        if (operatorMap != null) {
                            operatorAdapter = new ArrayAdapter<Operator>(DthRechargeAmountActivity.this,
                                    android.R.layout.simple_spinner_item);
                            operators = operatorMap.values().toArray(new Operator[0]);
                            // Adding the placeholder first is what makes adapter position equal
                            // operators index plus one.
                            operatorAdapter.add(defaultOperator);
                            operatorAdapter.addAll(operators);
                            operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            operatorSpinner.setAdapter(operatorAdapter);
                            // Null or empty operatorIdArg gives -1, meaning nothing to preselect.
                            if (operatorIdArg != null && !operatorIdArg.isEmpty()) {
                                operatorId = Integer.parseInt(operatorIdArg);
                            } else {
                                operatorId = -1;
                            }
                            // Example with operator ids [10, 20, 30]: "20" stops at i = 1, sets
                            // selectedOperator and selects position 2; "99" runs to i = 3, falls
                            // back to 0 and selects position 1 without setting selectedOperator;
                            // -1 breaks at i = 0 and selects the placeholder.
                            int i = 0;
                            for (i = 0; i < operators.length; i++) {
                                if (operatorId == -1)
                                    break;
                                if (operatorId == operators[i].operatorId) {
                                    selectedOperator = operators[i];
                                    break;
                                }
                            }
                            // operator not found in the list: fall back to the first entry
                            if (i >= operators.length)
                                i = 0;
                            // With no operator requested the placeholder at position 0 is
                            // selected; otherwise the +1 skips past it.
                            if (operatorId == -1)
                                operatorSpinner.setSelection(i);
                            else
                                operatorSpinner.setSelection(i + 1);
                            // The listener maps each non-zero position to operators[position - 1];
                            // choosing the placeholder leaves selectedOperator unchanged, which is
                            // why doPay checks the position rather than selectedOperator.
                            operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                    new StringBuilder("operatorSpinner.getSelectedItemPosition()").append(operatorSpinner.getSelectedItemPosition()).append("size:").append(operators.length);
                                    if (operatorSpinner.getSelectedItemPosition() != 0) {
                                        int i = position - 1;
                                        new StringBuilder("operatorSpinner is not first").append(i).append("operator name:").append(operators[i].operatorName);
                                        // Picking the operator that came in the intent does not
                                        // reassign selectedOperator; it was already set by the
                                        // preselection loop when that id was found.
                                        if (operatorId == operators[i].operatorId) {
                                            operatorChanged = false;
                                        } else {
                                            operatorChanged = true;
                                            selectedOperator = operators[i];
                                        }

                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                            // The ping's result is ignored and its errors are swallowed by the
                            // empty onError, so a failed ping never blocks the screen.
                            if(!dataLoaded) {
                                dataLoaded = true;
                                Observable<Boolean> pingServerObs = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                    @Override
                                    public void call(Subscriber<? super Boolean> subscriber) {
                                        try {

                                            BillPayRequests.pingServer(DthRechargeAmountActivity.this);
                                            subscriber.onNext(true);
                                        } catch (Throwable t) {
                                            subscriber.onError(t);
                                        } finally {
                                            subscriber.onCompleted();
                                        }
                                    }
                                });


                                Subscription subscription1 = pingServerObs
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<Boolean>() {
                                            @Override
                                            public void onCompleted() {

                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                            }

                                            @Override
                                            public void onNext(Boolean resp) {

                                            }
                                        });
                                compositeSubscription.add(subscription1);
                            }
                        } else {
                            // Reached when operatorMap is null after loading.
                            UiUtils.showErrorToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
                            finish();
                        }

                    }
                });

        compositeSubscription.add(subscription);
        doHouseKeeping();
    }

    @Override
    @SuppressLint("LongLogTag")
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays null when the payment returns a non-OK result with no data, and is then forwarded
        // as a null "rechargedata" extra.
        Map<String, String> transactionMap = null;
        // Any non-OK result other than the payment SDK's is ignored; a failed or cancelled payment
        // is still logged and passed to the process screen.
        if(resultCode != RESULT_OK) {
            if(requestCode == WibmoSDK.REQUEST_CODE_IAP_PAY) {
                StringBuilder builder = new StringBuilder();
                if(data != null){
                    data.getStringExtra("ResCode");
                    data.getStringExtra("ResDesc");
                    // The SDK parses the returned intent into a WPayResponse that holds the codes,
                    // transaction ids and hash.
                    WPayResponse response= WibmoSDK.processInAppResponseWPay(data);
                    new StringBuilder("resCode: ").append   (response.getResCode()).append("; ResDesc: ").append(response.getResDesc());
                    builder.append("resCode: " + response.getResCode()).append("\n");
                    builder.append("resDesc: " + response.getResDesc()).append("\n");
                    final String wPayTxnId = response.getWibmoTxnId();
                    transactionMap = new HashMap<String, String>(7);
                    transactionMap.put("resCode", response.getResCode());
                    transactionMap.put("resDesc", response.getResDesc());
                    // In this failure path msgHash and dataPickUpCode are added only when present,
                    // while the success path stores them even when null.
                    if (response.getMsgHash() != null) {
                        transactionMap.put("msgHash", response.getMsgHash());
                    }
                    if (response.getDataPickUpCode() != null) {
                        transactionMap.put("dataPickUpCode", response.getDataPickUpCode());
                    }
                    transactionMap.put("wibmoTxnId", response.getWibmoTxnId());
                    // The merchant transaction id is stored as transactionReferenceNumber, which
                    // logPaymentEvent reads back as txnRefNumber.
                    transactionMap.put("transactionReferenceNumber",response.getMerTxnId());
                    transactionMap.put("isAsyncRecharge", "1");
                    builder.append("wPayTxnId: " + wPayTxnId).append("\n");
                    builder.append("merAppData: " + response.getMerAppData()).append("\n");
                    builder.append("merTxnId: " + response.getMerTxnId()).append("\n");
                    builder.append("msgHash: " + response.getMsgHash()).append("\n");
                    builder.append("dataPickUpCode: " + response.getDataPickUpCode()).append("\n");
                    new StringBuilder("Result :").append(builder.toString());
                    // Logged with success false, so the event status is "Failed".
                    logPaymentEvent(transactionMap, false);
                }
                // Uses the selected operator's id, or the id restored from saved state when
                // selectedOperator is null; if both are missing the extra is null.
                Intent processIntent = new Intent(activity,RechargeProcessActivity.class);
                if(selectedOperator!=null)
                    processIntent.putExtra("operatorId", String.valueOf(selectedOperator.operatorId));
                else
                    processIntent.putExtra("operatorId", savedOperatorId);
                processIntent.putExtra("rechargedata", (java.io.Serializable) transactionMap);
                // Request code 202 makes the result of RechargeProcessActivity come back to the
                // handler at the end of this method, which finishes this screen.
                startActivityForResult(processIntent, 202);
            }
        }else {
            // A 201 result supplies an amount and a spinner position; data and its extras must be
            // non-null here, and the spinner position counts the placeholder as 0.
            if(requestCode == 201) {
                amountFromResult = data.getExtras().getString("Amount");
                operatorSelection = data.getExtras().getInt("OperatorSel");
                if(operatorSelection!=-1)
                    operatorSpinner.setSelection(operatorSelection);
                // Example: " 299 " becomes "299" and the posted task puts the cursor at index 3,
                // after the last digit, once the text change has been processed.
                amountEditText.setText(amountFromResult.trim());
                amountEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        amountEditText.setSelection(amountFromResult.trim().length());
                    }
                });
            }
            // Reached only with RESULT_OK; timeDiff measures from the timestamp taken just before
            // WibmoSDK.startForInApp.
            if(requestCode == WibmoSDK.REQUEST_CODE_IAP_PAY) {
                responseTimeMillis = System.currentTimeMillis();
                long timeDiff=responseTimeMillis-startTimeMillis;
                StringBuilder builder = new StringBuilder();
                String wPayTxnId = null;
                if(resultCode == RESULT_OK) {
                    WPayResponse response= WibmoSDK.processInAppResponseWPay(data);
                    new StringBuilder("resCode: ").append   (response.getResCode()).append("; ResDesc: ").append(response.getResDesc());
                    builder.append("resCode: " + response.getResCode()).append("\n");
                    builder.append("resDesc: " + response.getResDesc()).append("\n");
                    wPayTxnId = response.getWibmoTxnId();
                    transactionMap = new HashMap<String, String>(7);
                    transactionMap.put("resCode", response.getResCode());
                    transactionMap.put("resDesc", response.getResDesc());
                    transactionMap.put("msgHash", response.getMsgHash());
                    transactionMap.put("dataPickUpCode", response.getDataPickUpCode());
                    transactionMap.put("wibmoTxnId", response.getWibmoTxnId());
                    transactionMap.put("transactionReferenceNumber",response.getMerTxnId());
                    transactionMap.put("isAsyncRecharge", "1");
                    builder.append("wPayTxnId: " + wPayTxnId).append("\n");
                    builder.append("merAppData: " + response.getMerAppData()).append("\n");
                    builder.append("merTxnId: " + response.getMerTxnId()).append("\n");
                    builder.append("msgHash: " + response.getMsgHash()).append("\n");
                    builder.append("dataPickUpCode: " + response.getDataPickUpCode()).append("\n");
                    // Logged with success true, giving status "Pass" and EventDesc "IAP SUCCESS".
                    logPaymentEvent(transactionMap, true);
                    Intent processIntent = new Intent(activity,RechargeProcessActivity.class);
                    if(selectedOperator!=null)
                        processIntent.putExtra("operatorId", String.valueOf(selectedOperator.operatorId));
                    else
                        processIntent.putExtra("operatorId", savedOperatorId);
                    processIntent.putExtra("rechargedata", (java.io.Serializable) transactionMap);
                    startActivityForResult(processIntent, 202);
                }else {
                    if(data!=null) {
                        String resCode = data.getStringExtra("ResCode");
                        String resDesc = data.getStringExtra("ResDesc");
                        builder.append("resCode: " + resCode).append("\n");
                        builder.append("resDesc: " + resDesc).append("\n");
                    }
                }
                // Integer division truncates to whole seconds, for example 4500 ms gives 4.
                builder.append("\nTime: " + timeDiff/1000).append(" sec\n");
                new StringBuilder("Time Differencez:").append(builder.toString());
            }
        }
        // Checked for every result code, so the process screen's result, successful or not,
        // becomes this activity's result and the screen closes.
        if(requestCode == 202) {
            setResult(resultCode);
            finish();
        }
    }


    @OnClick(R.id.main_btn_pay)
    void doPay() {
        // The amount is read as typed; only the emptiness check below trims it.
        rechargeAmount = amountEditText.getText().toString();
        subscriberId = subScriberId.getText().toString();
        int length = subscriberId.length();
        // Checks run in order and only the first failure is reported: subscriber ID must be 3 to
        // 15 characters inclusive (e.g. "12" and a 16-character ID fail, "123" passes), then the
        // amount must not be blank, then a real operator must be chosen.
        if(length > 15 || length < 3) {
            UiUtils.showErrorToast(this, getString(R.string.error_subscriber_id_valid));
        } else if (rechargeAmount.trim().isEmpty()) {
            UiUtils.showErrorToast(this, getString(R.string.error_amount_valid));
        } else if (operatorSpinner.getSelectedItemPosition() == 0) {
            UiUtils.showErrorToast(this, getString(R.string.error_operator_valid));
        } else {
            // First stage, on an io thread: builds the request map from session values and the
            // inputs, and queues the "Attempt" event; its onNext then starts the actual validation
            // call.
            Observable<Boolean> validateObs = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    try {
                        // A fresh map per press; session values that are null are left out rather
                        // than sent as null.
                        validateParams = new HashMap<String, String>(9);
                        if (UserSession.getDefaultEmail(activity) != null) {
                            validateParams.put("customerEmailId", UserSession.getDefaultEmail(activity));
                        }
                        if (UserSession.getFirstName(activity) != null) {
                            validateParams.put("customerName", UserSession.getFirstName(activity));
                        }

                        if (UserSession.getPcAccountNumber2() != null) {
                            validateParams.put("wibmoAccountNumber", UserSession.getPcAccountNumber2());
                        }
                        if (UserSession.getDefaultMobile(activity) != null) {
                            validateParams.put("customerMobileNumber", UserSession.getDefaultMobile(activity));
                        }

                        if (UserSession.getProgramIdValue() != null) {
                            validateParams.put("programId", UserSession.getProgramIdValue());
                        }
                        // selectedOperator must be set by now; if it is null the dereference
                        // throws and the error reaches onError, which passes it to
                        // UiUtils.handleError.
                        new StringBuilder("operatorId").append(selectedOperator.operatorId);
                        validateParams.put("subscriberId", subscriberId);
                        validateParams.put("rechargeAmount", rechargeAmount);
                        validateParams.put("operatorId", selectedOperator.operatorId+"");
                        validateParams.put("service", service);
                        WibmoEvent rechargeEvent = new WibmoEvent();
                        rechargeEvent.setEventType(WibmoEvent.TYPE_TXN);
                        rechargeEvent.setStatus("Attempt");
                        // Formatted as the session currency code, a space, then the raw amount
                        // text.
                        rechargeEvent.setFormattedAmount(UserSession.getCurrencyAlfCode() + " " + rechargeAmount);
                        rechargeEvent.setDateTime(new Date());
                        eventExtraData.put("subscriberId",subscriberId);
                        eventExtraData.put("service",service);
                        eventExtraData.put("operatorName",selectedOperator.operatorName+"");
                        eventExtraData.put("EventDesc", "Validate Consumer Attempt");
                        rechargeEvent.setExtraData(eventExtraData);
                        // Queued under the key "Recharge_" plus validateEventId, "Recharge_1" with
                        // the initial value.
                        WibmoEventService.enqueueEvent(getApplicationContext(), "Recharge_"+validateEventId, rechargeEvent);
                        subscriber.onNext(true);
                    } catch (Throwable t) {
                        subscriber.onError(t);
                    } finally {
                        subscriber.onCompleted();
                    }
                }
            });
            // Shows the processing layout and locks the orientation for the two-stage request.
            setProcessing(true);
            Subscription subscription = validateObs.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {
                        }


                        @Override
                        public void onError(Throwable e) {
                            UiUtils.handleError(DthRechargeAmountActivity.this, e, true);
                        }

                        @Override
                        public void onNext(Boolean resp) {
                            // Timing starts before the guard check so the measured time covers the
                            // validation call.
                            startTimeMillis = System.currentTimeMillis();
                            if(clickGuard.check(DthRechargeAmountActivity.this)) {
                                Observable<Boolean> validateObs = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                    @Override
                                    public void call(Subscriber<? super Boolean> subscriber) {
                                        try {

                                            // Network call on the io thread; its response is kept
                                            // in the field for the main-thread callback.
                                            validateResponse = BillPayRequests.validateConsumer2(DthRechargeAmountActivity.this, validateParams);
                                            subscriber.onNext(true);
                                        } catch (Throwable t) {
                                            subscriber.onError(t);
                                        } finally {
                                            subscriber.onCompleted();
                                        }
                                    }
                                });

                                setProcessing(true);
                                Subscription subscription1 = validateObs.subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<Boolean>() {
                                            @Override
                                            public void onCompleted() {

                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                // A failed call hides the processing layout and
                                                // offers a retry dialog, with the exception text
                                                // kept for the cancel path; the guard is reset
                                                // either way so the retry can pass check.
                                                try {

                                                    setProcessing(false);
                                                    showConnectionErrorDialog(e.toString());
                                                } finally {
                                                    clickGuard.reset();
                                                }
                                            }

                                            @Override
                                            public void onNext(Boolean resp) {
                                                try {
                                                    setProcessing(false);
                                                    responseTimeMillis = System.currentTimeMillis();
                                                    long timeDiff = responseTimeMillis - startTimeMillis;
                                                    new StringBuilder("Time Differencez:").append(timeDiff / 1000);
                                                    // "00" proceeds to payment, the four listed codes
                                                    // show only the bracketed part of the message, and
                                                    // any other code shows the whole response message.
                                                    String resCode = validateResponse.getResponseCode();
                                                    if (resCode.equals("00")) {
                                                        // The payload's JSON request is an object whose
                                                        // msgHash, transactionInfo, customerInfo and
                                                        // merchantInfo members become the SDK init request;
                                                        // a missing member gives a null JsonElement, for
                                                        // which gson returns null.
                                                        String jsonRequest = validateResponse.getPayload()
                                                                .getJsonReq();
                                                        ServiceApiClient.getJsonParser();

                                                        final JsonElement valueJsonElement = JsonParser
                                                                .parseString(jsonRequest);
                                                        JsonObject jsonobj = valueJsonElement
                                                                .getAsJsonObject();

                                                        String msgHash = gson.fromJson(jsonobj.get("msgHash"), String.class);
                                                        TransactionInfo transactionInfo = gson.fromJson(jsonobj.get("transactionInfo"), TransactionInfo.class);
                                                        CustomerInfo customerInfo = gson.fromJson(jsonobj.get("customerInfo"), CustomerInfo.class);
                                                        MerchantInfo merchantInfo = gson.fromJson(jsonobj.get("merchantInfo"), MerchantInfo.class);
                                                        initRequest = new WPayInitRequest();
                                                        initRequest.setMsgHash(msgHash);
                                                        initRequest.setTransactionInfo(transactionInfo);
                                                        initRequest.setCustomerInfo(customerInfo);
                                                        initRequest.setMerchantInfo(merchantInfo);
                                                        // Timer restarted so onActivityResult measures the
                                                        // payment stage alone.
                                                        startTimeMillis   = System.currentTimeMillis();
                                                        // Launches the payment SDK; its result arrives in
                                                        // onActivityResult under
                                                        // WibmoSDK.REQUEST_CODE_IAP_PAY.
                                                        WibmoSDK.startForInApp(activity, initRequest);
                                                    } else if (resCode.equals("1110") || resCode.equals("1151") || resCode.equals("1152") || resCode.equals("1153")) {
                                                        String resDesc = validateResponse.getResponseMessage();
                                                        // Example: "Blocked [ABC] now" gives index1 8 and
                                                        // index2 12, so "ABC" is shown; a message with no
                                                        // brackets is shown as it is.
                                                        int index1 = resDesc.indexOf("[");
                                                        int index2 = resDesc.indexOf("]");
                                                        String operator = (index1 >= 0 && index2 > index1) ? resDesc.substring(index1 + 1, index2) : resDesc;
                                                        UiUtils.showErrorToast(activity, operator);
                                                    } else {
                                                        UiUtils.showErrorToast(activity,validateResponse.getResponseMessage());
                                                    }
                                                }finally {
                                                    // Reset in finally so a thrown exception while
                                                    // handling the response still re-arms the guard.
                                                    clickGuard.reset();
                                                }
                                            }
                                        });
                                compositeSubscription.add(subscription1);
                            }
                        }
                    });
            compositeSubscription.add(subscription);
        }
    }
    /**
     * Records the payment outcome as a transaction event under "Recharge_" plus paymentEventId;
     * callers only pass a non-null transactionMap, and the amount comes from rechargeAmount set in
     * doPay.
     */
    private void logPaymentEvent(Map<String, String> transactionMap, boolean success) {


        // Null when the response carried no merchant transaction id.
        eventExtraData.put("txnRefNumber",transactionMap.get("transactionReferenceNumber"));

        WibmoEvent paymentEvent = new WibmoEvent();
        paymentEvent.setDateTime(new Date());
        paymentEvent.setTxnId(transactionMap.get("wibmoTxnId"));
        if (success) {
            eventExtraData.put("EventDesc", "IAP SUCCESS");
            paymentEvent.setStatus("Pass");
        } else {

            eventExtraData.put("EventDesc", "IAP FAIL");
            paymentEvent.setStatus("Failed");
        }
        paymentEvent.setFormattedAmount(UserSession.getCurrencyAlfCode() + " " + rechargeAmount);
        paymentEvent.setEventType(WibmoEvent.TYPE_TXN);
        paymentEvent.setExtraData(eventExtraData);

        WibmoEventService.enqueueEvent(getApplicationContext(), "Recharge_"+paymentEventId, paymentEvent);
    }

    /**
     * Entering processing locks orientation, hides the form and shows the processing layout;
     * leaving it swaps them back and restores orientation. INVISIBLE rather than GONE keeps both
     * layouts' space reserved.
     */
    public final void setProcessing(boolean processing) {
        if (processing) {
            UiUtils.lockOrientation(this);
            mainLayout.setVisibility(View.INVISIBLE);
            processingLayout.setVisibility(View.VISIBLE);
            mainLayout.setEnabled(false);
        } else  {
            mainLayout.setVisibility(View.VISIBLE);
            processingLayout.setVisibility(View.INVISIBLE);
            UiUtils.resetOrientation(this);
        }
    }


    /**
     * Long toast with the generic try-later message, used by the dialog's cancel button and when
     * the dialog cannot be shown.
     */
    final void showGenericError() {
        Toast.makeText(activity, getString(com.telrovan.R.string.error_generic_try_after_st), Toast.LENGTH_LONG).show();
    }
    /**
     * Ends the screen as RESULT_CANCELED with ResCode and a prefixed ResDesc; for example resMsg
     * "x" gives "Recharge StatusCheck - x".
     */
    private void finishWithResult(String resCode, String resMsg) {
        Intent myIntent = new Intent();
        myIntent.putExtra("ResCode", resCode);
        myIntent.putExtra("ResDesc", "Recharge StatusCheck - " + resMsg);
        setResult(RESULT_CANCELED, myIntent);
        finish();

    }
    /**
     * The root container is hidden while paused and made visible again in onResume.
     */
    @Override
    protected void onPause() {
        rootView.setVisibility(View.INVISIBLE);
        super.onPause();
    }

    @Override
    protected void onResume() {
        rootView.setVisibility(View.VISIBLE);
        super.onResume();
    }

    /**
     * Saves a "wasSaved" flag and, when an operator is selected, its id as a string, which
     * onRestoreInstanceState reads back.
     */
    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("wasSaved", true);
        if(selectedOperator!=null) {
            new StringBuilder("operatorId").append(selectedOperator.operatorId);
            outState.putString("operatorId", String.valueOf(selectedOperator.operatorId));
        }
    }
    /**
     * The restored id becomes savedOperatorId, the fallback onActivityResult uses when
     * selectedOperator is null after the activity is recreated.
     */
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState!=null && savedInstanceState.getBoolean("wasSaved", false)) {
            savedOperatorId = savedInstanceState.getString("operatorId");
        }
    }
    /**
     * Cleared so a new instance pings the server again once operators load.
     */
    @Override
    public void onDestroy() {
        dataLoaded= false;
        super.onDestroy();
    }
    /**
     * Non-cancelable dialog with a fixed internet-issue message; resDesc is not shown and only
     * goes into the cancel result text. "Try again" resends validateParams with the same flow as
     * doPay's second stage, so a new error opens another dialog.
     */
    private void showConnectionErrorDialog(final String resDesc) {
        String message = getString(com.telrovan.R.string.msg_internet_issue);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(com.telrovan.R.string.label_try_again),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // This block mirrors doPay's second stage; changes to response
                                // handling need making in both places.
                                startTimeMillis = System.currentTimeMillis();
                                if(clickGuard.check(DthRechargeAmountActivity.this)) {
                                    Observable<Boolean> validateObs = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                        @Override
                                        public void call(Subscriber<? super Boolean> subscriber) {
                                            try {

                                                validateResponse = BillPayRequests.validateConsumer2(activity, validateParams);
                                                subscriber.onNext(true);
                                            } catch (Throwable t) {
                                                subscriber.onError(t);
                                            } finally {
                                                subscriber.onCompleted();
                                            }
                                        }
                                    });

                                    setProcessing(true);
                                    Subscription subscription1 = validateObs.subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Observer<Boolean>() {
                                                @Override
                                                public void onCompleted() {

                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    try {

                                                        setProcessing(false);
                                                        showConnectionErrorDialog(e.toString());
                                                    } finally {
                                                        clickGuard.reset();
                                                    }
                                                }

                                                @Override
                                                public void onNext(Boolean resp) {
                                                    try {
                                                        setProcessing(false);
                                                        responseTimeMillis = System.currentTimeMillis();
                                                        long timeDiff = responseTimeMillis - startTimeMillis;
                                                        new StringBuilder("Time Differencez:").append(timeDiff / 1000);
                                                        String resCode = validateResponse.getResponseCode();
                                                        if (resCode.equals("00")) {
                                                            String jsonRequest = validateResponse.getPayload()
                                                                    .getJsonReq();
                                                            ServiceApiClient.getJsonParser();

                                                            final JsonElement valueJsonElement = JsonParser
                                                                    .parseString(jsonRequest);
                                                            JsonObject jsonobj = valueJsonElement
                                                                    .getAsJsonObject();

                                                            String msgHash = gson.fromJson(jsonobj.get("msgHash"), String.class);
                                                            TransactionInfo transactionInfo = gson.fromJson(jsonobj.get("transactionInfo"), TransactionInfo.class);
                                                            CustomerInfo customerInfo = gson.fromJson(jsonobj.get("customerInfo"), CustomerInfo.class);
                                                            MerchantInfo merchantInfo = gson.fromJson(jsonobj.get("merchantInfo"), MerchantInfo.class);
                                                            initRequest = new WPayInitRequest();
                                                            initRequest.setMsgHash(msgHash);
                                                            initRequest.setTransactionInfo(transactionInfo);
                                                            initRequest.setCustomerInfo(customerInfo);
                                                            initRequest.setMerchantInfo(merchantInfo);
                                                            startTimeMillis   = System.currentTimeMillis();
                                                            WibmoSDK.startForInApp(activity, initRequest);
                                                        } else if (resCode.equals("1110") || resCode.equals("1151") || resCode.equals("1152") || resCode.equals("1153")) {
                                                            String resDesc = validateResponse.getResponseMessage();
                                                            // As in doPay, a message without "[" before "]" is
                                                            // shown whole.
                                                            int index1 = resDesc.indexOf("[");
                                                            int index2 = resDesc.indexOf("]");
                                                            String operator = (index1 >= 0 && index2 > index1) ? resDesc.substring(index1 + 1, index2) : resDesc;
                                                            UiUtils.showErrorToast(activity, operator);
                                                        } else {
                                                            UiUtils.showErrorToast(activity,validateResponse.getResponseMessage());
                                                        }
                                                    }finally {
                                                        clickGuard.reset();
                                                    }
                                                }
                                            });
                                    compositeSubscription.add(subscription1);
                                }
                            }
                        })
                .setNegativeButton(activity.getString(com.telrovan.R.string.label_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // An IllegalArgumentException from dismiss is ignored so the toast
                                // and the finish still run.
                                if (dialog != null) {
                                    try {
                                        dialog.dismiss();
                                    } catch (IllegalArgumentException ie) {
                                    }
                                }

                                // Cancelling ends the screen with code "051" and the exception
                                // text appended.
                                showGenericError();
                                finishWithResult("051", "validate consumer failed with server error.. chk logs " + resDesc);
                            }
                        }
                );
        Dialog messageDialog = builder.create();
        // If the dialog cannot be shown, the user gets the generic toast and the screen finishes
        // with code "051" and a different message.
        try {
            messageDialog.show();
        } catch (Throwable t) {
            showGenericError();
            finishWithResult("051", "init failed with server error.. chk logs " + resDesc);
        }

    }

}
