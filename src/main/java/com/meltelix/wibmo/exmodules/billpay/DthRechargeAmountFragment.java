/*
 * Collects a subscriber id, recharge amount and operator, asks the server to validate the
 * consumer, and hands the server-built payment request to the in-app payment SDK. On view creation
 * the operator map is loaded on an IO thread and bound to a spinner whose first entry is a
 * placeholder, after which a one-time server ping is fired. Tapping pay checks the inputs, builds
 * the request parameters and an attempt event off the main thread, then calls the validate API;
 * response code "00" starts the SDK, and other codes show the server message. All background work
 * goes into one CompositeSubscription that onDestroyView clears, and a PreventDoubleClick guard
 * blocks overlapping validate calls until a result or error resets it.
 */
package com.meltelix.wibmo.exmodules.billpay;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.meltelix.wibmo.backend.pojo.retail.billpay.ValidateConsumerResponse;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.exmodules.billpay.pojo.Operator;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.pojo.CustomerInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.MerchantInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.TransactionInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class DthRechargeAmountFragment extends Fragment {
    @BindView(R.id.input_amount)
    EditText amountEditText;
    @BindView(R.id.main_btn_pay)
    Button payButton;
    @BindView(R.id.processingScreen)
    LinearLayout processingLayout;
    @BindView(R.id.rechargeAmountScreen)
    LinearLayout mainLayout;
    @BindView(R.id.recharge_footer_tv)
    TextView rechargeFooterTextView;
    @BindView(R.id.ll_view_plan)
    View viewPlan;
    /**
     * Set only by the spinner listener, and only when an earlier selection exists; it is true when
     * the new operatorId differs from the previous one.
     */
    boolean operatorChanged = false;
    /**
     * Filled on an IO thread by loadOperatorMap and read on the main thread in
     * showOperatorSpinner; null means loading produced nothing usable.
     */
    Map<String, Operator> operatorMap = null;
    /**
     * Spinner position p (p > 0) maps to operatorArray[p - 1], because position 0 holds
     * defaultOperator.
     */
    Operator[] operatorArray = null;
    ArrayAdapter<Operator> operatorAdapter = null;
    private int defaultPosition = -1;
    WPayInitRequest initRequest = null;
    private View loadingView = null;
    /**
     * Shared by the attempt event and the result event, so subscriberId, service and operatorName
     * put during validation are still present when logTransactionEvent sends its event; EventDesc
     * is overwritten each time.
     */
    Map<String, Object> eventParams = new HashMap<String, Object>(7);
    /**
     * savedOperatorKey is matched against operatorMap keys to preselect an operator;
     * rechargeAmount and subscriberNumber are captured from the inputs in doPay.
     */
    String savedOperatorKey, service, rechargeAmount, subscriberNumber;
    @BindView(R.id.operatorSpinner)
    Spinner operatorSpinner = null;
    @BindView(R.id.edtTxtSubscriberId)
    EditText subScriberId;
    Gson gson;
    ValidateConsumerResponse validateResponse;
    /**
     * Milliseconds from System.currentTimeMillis; startTime is set again just before the SDK is
     * launched.
     */
    long startTime, endTime;
    Map<String, String> requestParams;
    @BindView(R.id.layoutContactIcon)
    FrameLayout layoutContact;
    /**
     * The attempt event is enqueued as "Recharge_1" and the result event as "Recharge_2"; neither
     * counter changes in this class.
     */
    int eventCounter = 1;
    private int statusEventCounter = 2;
    /**
     * Static, so it is shared by all instances; it is reassigned from ServiceApiClient on each
     * successful validate response.
     */
    static JsonParser jsonParser;
    private View rootView = null;
    Activity activity;
    Operator selectedOperator;
    Operator defaultOperator = null;
    /**
     * Holds every Rx subscription started here so that onDestroyView can cancel them together.
     */
    CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Ensures the server ping in showOperatorSpinner is sent at most once per fragment instance.
     */
    boolean operatorsLoaded;


    /**
     * Runs on an IO thread from doPay and needs selectedOperator to be non-null, which doPay
     * ensures by rejecting spinner position 0. The capacity of 9 covers the five optional session
     * fields plus the four fields that are always added.
     */
    private void prepareValidateRequest() {

        requestParams = new HashMap<String, String>(9);
        // Each session value is added only when non-null, so the request carries just the fields
        // the session has.
        if (UserSession.getDefaultEmail(getActivity()) != null) {

            requestParams.put("customerEmailId", UserSession.getDefaultEmail(getActivity()));
        }
        if (UserSession.getFirstName(getActivity()) != null) {
            requestParams.put("customerName", UserSession.getFirstName(getActivity()));
        }
        if (UserSession.getPcAccountNumber2() != null) {
            requestParams.put("wibmoAccountNumber", UserSession.getPcAccountNumber2());
        }
        if (UserSession.getDefaultMobile(getActivity()) != null) {
            requestParams.put("customerMobileNumber", UserSession.getDefaultMobile(getActivity()));

        }
        if (UserSession.getProgramIdValue() != null) {
            requestParams.put("programId", UserSession.getProgramIdValue());
        }
        requestParams.put("subscriberId", subscriberNumber);
        requestParams.put("rechargeAmount", rechargeAmount);
        // Concatenating with an empty string turns the operatorId into its text form.
        requestParams.put("operatorId", "" + selectedOperator.operatorId);
        requestParams.put("service", service);


        new StringBuilder("subscriberId").append(requestParams.get("subscriberId"));
        new StringBuilder("rechargeAmount").append(requestParams.get("rechargeAmount"));
        new StringBuilder("operatorId").append(requestParams.get("operatorId"));
        new StringBuilder("service").append(requestParams.get("service"));

        /* To log Events for Validate Consumer Attempt */
        WibmoEvent event = new WibmoEvent();
        event.setEventType(WibmoEvent.TYPE_TXN);
        event.setStatus("Attempt");
        // The currency code and the amount are joined by one space; for example, code "ABC" and
        // amount "250" give "ABC 250".
        event.setFormattedAmount(UserSession.getCurrencyAlfCode() + " " + rechargeAmount);
        event.setDateTime(new Date());
        eventParams.put("subscriberId", subscriberNumber);
        eventParams.put("service", service);
        eventParams.put("operatorName", "" + selectedOperator.operatorName);
        eventParams.put("EventDesc", "Validate Consumer Attempt");
        event.setExtraData(eventParams);
        // The event name is "Recharge_" plus eventCounter, which is "Recharge_1" here.
        WibmoEventService.enqueueEvent(getActivity().getApplicationContext(), "Recharge_" + eventCounter, event);

    }


    /**
     * Does nothing when the guard's check returns false, so a second tap while a call is in flight
     * does not show progress or start another request. The context argument is used only by the
     * background call; the guard check uses the current activity.
     */
    private void startValidateConsumer(Context context) {


        final FragmentActivity activity = getActivity();
        startTime = System.currentTimeMillis();

        final PreventDoubleClick guard = doubleClickGuard;

        if (guard.check(activity)) {

            Observable validateObservable = Observable.create(new Observable.OnSubscribe() {

                @Override
                public void call(Object o) {
                    // The OnSubscribe is raw, so the subscriber arrives as Object and has to be
                    // cast.
                    Subscriber<? super Boolean> subscriber = (Subscriber<? super Boolean>) o;
                    try {
                        // Runs on the IO scheduler and stores the result in the validateResponse
                        // field, which onNext later reads on the main thread through
                        // handleValidateResponse.
                        validateResponse = BillPayRequests.validateConsumer2(context, requestParams);
                        subscriber.onNext(new Boolean(true));

                    } catch (Throwable e) {
                        subscriber.onError(e);
                    } finally {
                        // onCompleted also runs after onError; RxJava 1 wraps subscribers so that
                        // calls after a terminal event are ignored.
                        subscriber.onCompleted();
                    }
                }
            });

            showProgress(true);

            // Work runs on the IO scheduler and callbacks arrive on the main thread, so the
            // observers can update views directly.
            Subscription subscription = validateObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            try {

                                // The reset sits in finally so that the guard is released even if
                                // showing the error dialog throws; otherwise Try again and later
                                // taps would be blocked.
                                showProgress(false);

                                // show an error alert and take action!
                                showConnectionError(e.toString());

                            } finally {
                                doubleClickGuard.reset();
                            }
                        }

                        @Override
                        public void onNext(Boolean response) {
                            try {
                                showProgress(false);

                                // time taken for Validate Consumer API
                                endTime = System.currentTimeMillis();
                                // Elapsed whole seconds from integer division; for example, 2500
                                // ms gives 2.
                                new StringBuilder("Time Differencez:").append((endTime - startTime) / 1000L);

                                handleValidateResponse();

                            } finally {
                                doubleClickGuard.reset();
                            }
                        }
                    });

            subscriptions.add(subscription);
        }

    }

    /**
     * Operators and circles are loaded before the DTH subset is read from the same client. Any
     * exception reaches the onError observer in onCreateView.
     */
    private void loadOperatorMap() throws Exception {
        RetailOperatorClient.loadOperators(getActivity());
        RetailOperatorClient.loadCircles(getActivity());

        operatorMap = RetailOperatorClient.getDthOperators();
        new StringBuilder("mapOfOperator:dth").append(operatorMap.toString());
    }

    /**
     * Must run on the main thread after loadOperatorMap. A null map shows a toast and closes the
     * host activity instead of building the spinner.
     */
    private void showOperatorSpinner() {

        if (operatorMap == null) {
            UiUtils.showErrorToast(getActivity(), getString(com.telrovan.R.string.error_generic_try_after_st));
            getActivity().finish();
        } else {
            // operatorArray comes from values() and the preselection loop walks keySet() of the
            // same map, so both follow that map's iteration order.
            operatorArray = operatorMap.values().toArray(new Operator[0]);
            //set the spinner adapter
            operatorAdapter = new ArrayAdapter<Operator>(getActivity(), android.R.layout.simple_spinner_item);
            // The placeholder goes first, which shifts every real operator up by one position.
            operatorAdapter.add(defaultOperator);
            operatorAdapter.addAll(operatorArray);
            operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            operatorSpinner.setAdapter(operatorAdapter);
            if (selectedOperator != null) {
                new StringBuilder("operator: ").append(selectedOperator.operatorName);
            }
            // Selects the index that savedOperatorKey has in keySet order; if the key is not
            // found, the position stays 0, the placeholder.
            if (savedOperatorKey != null) {
                int position = 0;
                int i = -1;
                for (String eachKey : operatorMap.keySet())
                {
                    i++;
                    if (savedOperatorKey.equals(eachKey))
                        position = i;
                }
                operatorSpinner.setSelection(position);
            }

            operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                    // Position 0 is ignored, so choosing the placeholder again keeps the previous
                    // selectedOperator; for example, position 3 selects operatorArray[2].
                    if (operatorSpinner.getSelectedItemPosition() != 0) {
                        i = i - 1;
                        if (selectedOperator != null) {
                            new StringBuilder("operatorSpinner is not first").append(i).append("operator name:")
                                    .append(operatorArray[i].operatorName);
                            // operatorChanged is compared only when there was an earlier
                            // selection, so the first pick leaves it false.
                            if (selectedOperator.operatorId == operatorArray[i].operatorId)
                                operatorChanged = false;
                            else operatorChanged = true;
                        }

                        selectedOperator = operatorArray[i];


                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // Fire-and-forget: both the result and any error of the ping are discarded.
            if (operatorsLoaded == false) {
                operatorsLoaded = true;
                final FragmentActivity activity = getActivity();
                Observable pingObservable = Observable.create(new Observable.OnSubscribe() {
                    @Override
                    public void call(Object o) {
                        Subscriber<? super Boolean> subscriber = (Subscriber<? super Boolean>) o;
                        try {
                            BillPayRequests.pingServer(activity);
                            subscriber.onNext(new Boolean(true));

                        } catch (Throwable e) {
                            subscriber.onError(e);
                        } finally {
                            subscriber.onCompleted();
                        }
                    }
                });

                Subscription subscription = pingObservable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                //Do Nothing
                            }

                            @Override
                            public void onNext(Boolean response) {
                                //Do Nothing
                            }
                        });
                subscriptions.add(subscription);

            }
        }
    }

    /**
     * Runs on the main thread after a successful validate call. On "00", the payload's JSON string
     * supplies the four parts of a WPayInitRequest: msgHash, transactionInfo, customerInfo and
     * merchantInfo.
     */
    private void handleValidateResponse() {
        String responseCode = validateResponse.getResponseCode();
        if (responseCode.equals("00")) {
            String jsonReq = validateResponse.getPayload().getJsonReq();
            jsonParser = ServiceApiClient.getJsonParser();
            JsonObject jsonObject = jsonParser.parse(jsonReq).getAsJsonObject();
            String msgHash = gson.fromJson(jsonObject.get("msgHash"), String.class);
            TransactionInfo transactionInfo = gson.fromJson(jsonObject.get("transactionInfo"), TransactionInfo.class);
            CustomerInfo customerInfo = gson.fromJson(jsonObject.get("customerInfo"), CustomerInfo.class);
            MerchantInfo merchantInfo = gson.fromJson(jsonObject.get("merchantInfo"), MerchantInfo.class);

            initRequest = new WPayInitRequest();
            initRequest.setMsgHash(msgHash);
            initRequest.setTransactionInfo(transactionInfo);
            initRequest.setCustomerInfo(customerInfo);
            initRequest.setMerchantInfo(merchantInfo);

            // startTime is reset so that it marks the SDK launch rather than the start of the
            // validate call.
            startTime = System.currentTimeMillis();
            WibmoSDK.startForInApp(getActivity(), initRequest);


        } else if (responseCode.equals("1110") || responseCode.equals("1151") || responseCode.equals("1152") || responseCode.equals("1153")) {
            String responseMessage = validateResponse.getResponseMessage();
            // Shows only the text between the first '[' and the first ']'. For example, "E1151
            // [Invalid subscriber]" shows "Invalid subscriber". A message without both brackets in
            // that order is shown whole.
            int index1 = responseMessage.indexOf("["), index2 = responseMessage.indexOf("]");
            String displayMessage = (index1 >= 0 && index2 > index1) ? responseMessage.substring(index1 + 1, index2) : responseMessage;
            UiUtils.showErrorToast(getActivity(), displayMessage);
        } else {
            // Any other response code shows the server message in full.
            UiUtils.showErrorToast(getActivity(), validateResponse.getResponseMessage());
        }

    }


    /**
     * A call to super and the placeholder operator must come before the operator load completes,
     * because showOperatorSpinner adds defaultOperator to the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        rootView = inflater.inflate(R.layout.activity_dth_recharge_amount, container, false);
        ButterKnife.bind(this, rootView);
        defaultOperator = new Operator();
        defaultOperator.operatorName = getResources().getString(R.string.label_squestion_default);
        rechargeFooterTextView.setText(RemoteConfigFlags.getRechargeFooterMessage());
        layoutContact.setVisibility(View.GONE);
        gson = ServiceApiClient.getGson();
        // The service is fixed to "dth" and sent unchanged in every validate request.
        service = "dth";
        UiUtils.styleButton(getActivity(), payButton, true);

        final FragmentActivity activity = getActivity();

        Observable operatorsObservable = Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                Subscriber<? super Boolean> subscriber = (Subscriber<? super Boolean>) o;
                try {
                    loadOperatorMap();
                    subscriber.onNext(new Boolean(true));

                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        // The wait indicator is shown before subscribing, and the onError and onNext paths both
        // hide it.
        showWaitIndicator(true);

        Subscription subscription = operatorsObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showWaitIndicator(false);
                        UiUtils.handleError(activity, e, true);
                    }

                    @Override
                    public void onNext(Boolean response) {
                        showWaitIndicator(false);
                        showOperatorSpinner();
                    }
                });

        subscriptions.add(subscription);

        return rootView;

    }

    @Override
    public void onDestroyView() {
        // clear() unsubscribes the pending work without closing the composite, so callbacks no
        // longer touch destroyed views and a recreated view can still add subscriptions. Resetting
        // the guard lets the next view instance start a validate call.
        subscriptions.clear();
        doubleClickGuard.reset();
        super.onDestroyView();
    }

    /**
     * Armed by check in startValidateConsumer and released by reset in that call's observers and
     * in onDestroyView.
     */
    final PreventDoubleClick doubleClickGuard = new PreventDoubleClick();

    /*
       This is called when the user clicks on the PAY button..
   */
    @OnClick(R.id.main_btn_pay)
    void doPay() {
        // Inputs are checked in order and only the first failure is shown: subscriber id length
        // from 3 to 15 inclusive (2 characters are rejected, 15 are accepted), then a non-blank
        // amount, then a non-placeholder operator. The amount is only checked for blankness after
        // trimming; the untrimmed text is what gets sent.
        rechargeAmount = amountEditText.getText().toString();
        subscriberNumber = subScriberId.getText().toString();
        int length = subscriberNumber.length();
        if (length > 15 || length < 3) {
            UiUtils.showErrorToast(getActivity(), getString(R.string.error_subscriber_id_valid));

        } else if (rechargeAmount.trim().isEmpty()) {
            UiUtils.showErrorToast(getActivity(), getString(R.string.error_amount_valid));
        } else if (operatorSpinner.getSelectedItemPosition() == 0) {
            UiUtils.showErrorToast(getActivity(), getString(R.string.error_operator_valid));
        } else {

            final FragmentActivity activity = getActivity();
            // Building the parameters runs on an IO thread, and startValidateConsumer is then
            // called from the main thread in onNext.
            Observable prepareObservable = Observable.create(new Observable.OnSubscribe() {

                @Override
                public void call(Object o) {
                    Subscriber<? super Boolean> subscriber = (Subscriber<? super Boolean>) o;
                    try {

                        prepareValidateRequest();
                        subscriber.onNext(new Boolean(true));

                    } catch (Throwable e) {
                        subscriber.onError(e);
                    } finally {
                        subscriber.onCompleted();
                    }
                }
            });

            // The progress screen is shown here, and startValidateConsumer shows it again when the
            // guard allows the call.
            showProgress(true);
            Subscription subscription = prepareObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            UiUtils.handleError(activity, e, true);
                        }

                        @Override
                        public void onNext(Boolean response) {
                            startValidateConsumer(activity);
                        }
                    });

            subscriptions.add(subscription);
        }


    }


    /**
     * Takes the SDK result parameters and reads the transaction reference and transaction id keys
     * from them. Because eventParams is reused, the subscriber, service and operator from the
     * attempt event go out with this event as well, under the name "Recharge_2".
     */
    public final void logTransactionEvent(Map<String, String> parametersMap, boolean success) {


        eventParams.put("txnRefNumber", parametersMap.get("transactionReferenceNumber"));
        WibmoEvent event = new WibmoEvent();

        event.setDateTime(new Date());
        event.setTxnId(parametersMap.get("wibmoTxnId"));

        // success picks both EventDesc ("IAP SUCCESS" or "IAP FAIL") and the status ("Pass" or
        // "Failed").
        if (success) {
            eventParams.put("EventDesc", "IAP SUCCESS");
            event.setStatus("Pass");
        } else {
            eventParams.put("EventDesc", "IAP FAIL");
            event.setStatus("Failed");
        }

        event.setFormattedAmount(UserSession.getCurrencyAlfCode() + " " + rechargeAmount);
        event.setEventType(WibmoEvent.TYPE_TXN);
        event.setExtraData(eventParams);
        WibmoEventService.enqueueEvent(getActivity().getApplicationContext(), "Recharge_" + statusEventCounter, event);

    }

    /**
     * Orientation is locked while processing so that a rotation does not recreate the screen
     * mid-request. INVISIBLE, unlike GONE, keeps each layout's space, so swapping the two does not
     * shift the layout.
     */
    public final void showProgress(boolean show) {
        if (show) {


            UiUtils.lockOrientation(getActivity());
            mainLayout.setVisibility(View.INVISIBLE);
            processingLayout.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            processingLayout.setVisibility(View.INVISIBLE);
            UiUtils.resetOrientation(getActivity());
        }

    }

    /**
     * When the host activity implements WaitView, its wait display is used; otherwise showing only
     * locks orientation and hiding only resets it, with nothing visible on screen.
     */
    public final void showWaitIndicator(boolean show) {
        final FragmentActivity activity = getActivity();
        WaitView waitView = null;
        if (activity instanceof WaitView) {
            waitView = (WaitView) activity;
        }

        if (show) {
            if (waitView != null)
                waitView.startWait();
            else
                UiUtils.lockOrientation(activity);

        } else {
            if (waitView != null)
                waitView.stopWait();
            else
                UiUtils.resetOrientation(activity);
        }
    }

    final void showGenericError() {



        Toast.makeText(getActivity(), getString(com.telrovan.R.string.error_generic_try_after_st),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The result is always RESULT_CANCELED whatever resCode is; ResDesc is prefixed, so desc "x"
     * becomes "Recharge StatusCheck - x".
     */
    private void finishWithResult(String resCode, String desc) {
        Intent returnIntent = new Intent();

        returnIntent.putExtra("ResCode", resCode);
        returnIntent.putExtra("ResDesc", "Recharge StatusCheck - " + desc);
        getActivity().setResult(Activity.RESULT_CANCELED, returnIntent);
        getActivity().finish();
    }


    /**
     * The dialog cannot be dismissed by tapping outside, so the user has to choose. Try again
     * reruns the validate call with the existing requestParams, which works because the guard was
     * reset after this dialog was built. Cancel closes the activity with code "051" and the error
     * detail.
     */
    private void showConnectionError(final String errorDetail) {
        String message = getString(com.telrovan.R.string.msg_internet_issue);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(com.telrovan.R.string.label_try_again),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                startValidateConsumer(getActivity());
                            }
                        })
                .setNegativeButton(getActivity().getString(com.telrovan.R.string.label_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (dialog != null) {
                                    try {
                                        // An IllegalArgumentException from dismiss is ignored so
                                        // that the toast and finishWithResult still run.
                                        dialog.dismiss();
                                    } catch (IllegalArgumentException iae) {
                                    }

                                }
                                showGenericError();

                                finishWithResult("051", "validate consumer failed with server error.. chk logs " + errorDetail);


                            }
                        });


        Dialog dialog = builder.create();

        // If the dialog cannot be shown, the same exit happens without asking: a generic toast,
        // then a finish with code "051".
        try {
            dialog.show();
        } catch (Throwable th) {
            showGenericError();

            finishWithResult("051", "init failed with server error.. chk logs " + errorDetail);

        }
    }

}
