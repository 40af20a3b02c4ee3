/*
 * Collects a phone number, amount and operator for a mobile or data-card recharge, then either
 * checks the consumer with the server and starts an in-app payment, or hands the inputs to a shell
 * activity. loadOperators fetches the operator list for the current serviceType on an io thread,
 * fills the spinner, and preselects the operator detected or remembered for the number. doPay
 * validates the inputs and builds request data in the background, then routes to validateConsumer
 * or the shell activity. All of this shares mutable fields (selectedOperator, operatorChanged,
 * serviceType, plansAvailable) that background callables and main-thread listeners both write.
 * Each Rx subscription is added to one composite that onDestroyView clears, and the plans bus
 * subscriber is registered only between onResume and onPause.
 */
package com.meltelix.wibmo.exmodules.billpay;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.pojo.retail.billpay.ValidateConsumerResponse;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.Base64Hasher;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.util.MainThreadBus;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.exmodules.billpay.pojo.Operator;
import com.meltelix.wibmo.exmodules.billpay.pojo.PlansResult;
import com.meltelix.wibmo.exmodules.billpay.pojo.RechargePlans;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.pojo.CustomerInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.MerchantInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.TransactionInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.intent.WibmoLogin;
import com.meltelix.wibmo.setting.email.AccessStringService2;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;


/**
 * Fragment to handle amount, mobile and operator inputs.
 */
public class RechargeAmountFragment extends Fragment {
    /**
     * Host activity, captured in onCreateView. Background callables, dialogs, preferences and
     * event logging all use it because getActivity() may not be usable from those contexts.
     */
    Activity activity;

    /**
     * Read from a boolean resource in onCreateView. In doPay's onNext it chooses between the
     * server validation path and launching RechargeAmountShellActivity.
     */
    boolean nativeRechargeEnabled;

    /**
     * setProcessing toggles the visibility of mainLayout and processingLayout, so exactly one of
     * them is visible.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @BindView(R.id.rechargeAmountScreen) LinearLayout mainLayout;
    @BindView(R.id.processingScreen) LinearLayout processingLayout;
    @BindView(R.id.ll_rc_type) View rcTypeLinearLayout;
    @BindView(R.id.input_amount) EditText amountEditText;
    @BindView(R.id.recharge_mobile_num) EditText mobileNumberEdt;
    @BindView(R.id.input_label) TextView txtLabel;
    @BindView(R.id.service_group) RadioGroup serviceGroup;
    @BindView(R.id.main_btn_pay) Button payButton;
    @BindView(R.id.select_contact) Button selectButton;
    @BindView(R.id.view_plan) Button viewPlan;
    /**
     * Position 0 always holds defaultOperator as a placeholder, so spinner position p maps to
     * operators[p - 1]. Every read and write of this spinner applies that offset of one.
     */
    @BindView(R.id.operatorSpinner) Spinner operatorSpinner = null;
    /**
     * Filled only when the selected operator has more than one recharge type. Its selected
     * position is used as an index into selectedOperator.rechargeTypes.
     */
    @BindView(R.id.rcTypeSpinner) Spinner rcTypeSpinner = null;

    @BindView(R.id.rd_prepaid) RadioButton radioPrepaid;
    @BindView(R.id.rd_postpaid) RadioButton radioPostPaid;
    @BindView(R.id.recharge_footer_tv) TextView rechargeFooterTextView;

    /**
     * The code here sets one of "rc-pre", "data-pre", "rc-post" or "data-post". It selects the
     * operator map in loadOperators, decides whether the plans button can show, and is sent as the
     * "service" value.
     */
    String serviceType;
    String amount;
    /**
     * Stays null until the number field reaches 10 characters or doPay reads it. While it is null,
     * loadOperators skips operator detection.
     */
    String mobileNumber = null;
    /**
     * Set when the chosen operator differs from the detected or stored one. While it is true,
     * doPay stores the mapping from number to operator and showPlans reloads plans instead of
     * using the cache. onPause resets it.
     */
    boolean operatorChanged = false;
    /**
     * Written on the io thread in loadOperators and read on the main thread in onNext. Its values
     * become the operators array.
     */
    private Map<String, Operator> operatorsById = null;
    /**
     * Operators in spinner order without the placeholder.
     */
    Operator[] operators = null;
    private ArrayAdapter<Operator> operatorAdapter = null;

    private ArrayAdapter<String> rcTypeAdapter = null;

    /**
     * Built on the io thread in doPay and read by validateConsumer. A retry from the error dialog
     * sends the same map again.
     */
    Map<String, String> validateParams;
    ValidateConsumerResponse validateResponse;
    /**
     * Timing marks around the validation call and the payment launch; they are used only to build
     * throwaway strings.
     */
    long startTimeMillis, responseTimeMillis;
    Gson gson;
    /**
     * Static, and reassigned from ServiceApiClient on every successful validation before it parses
     * the payload.
     */
    static JsonParser jsonParser;

    /**
     * Operator id that fetchOperator detected for the current number. Both the stored preference
     * and the spinner choice are compared against it to decide whether the operator changed.
     */
    private int savedOperatorId;

    /**
     * Defaults to "All" and is replaced by the detected operator's circle. It is passed to plan
     * loading and to the plans screen.
     */
    private String circlePrefix = "All";

    /**
     * Spinner operator index taken from intent extras; -1 leaves the spinner untouched.
     */
    private int operatorPosition = -1;
    private String pendingAmount;
    /**
     * 1 selects mobile-number entry with "rc-pre". Any other value selects data-card entry with
     * "data-pre". setInputMode changes it.
     */
    private int inputMode = 1;

    private LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> plansByCircle;

    /**
     * 1 allows the plans button for "rc-pre". loadOperators sets it to 1 for rc types, then
     * overwrites it with the detected operator's value when detection runs.
     */
    private int plansAvailable;

    /**
     * Makes the server ping in loadOperators run only after the first successful load in this
     * fragment instance, not on every reload.
     */
    private boolean spinnerLoaded;

    WPayInitRequest payRequest = null;
    /**
     * Appended to "Recharge_" to name events. Validation attempts log under code 1 and payment
     * results under code 2.
     */
    int validateEventCode = 1;
    private int statusEventCode = 2;
    /**
     * Shared by the attempt event in doPay and by logTransactionEvent, so the result event also
     * carries subscriberId, service and operatorName from the last attempt.
     */
    Map<String, Object> eventExtras = new HashMap<>(7);

    /**
     * Placeholder for spinner position 0. Its name comes from a string resource set in
     * onCreateView.
     */
    private Operator defaultOperator = null;

    /**
     * Kept so the radio group listener can look up the checked button by id.
     */
    private View rootView = null;

    /**
     * Name of the shared preferences that map a mobile number
     * to the persisted operator id.
     */
    static String operatorPrefsName = "operatorIDPref";

    /**
     * Key prefix for sharedpreference that will map mobile number
     * to persisted operator id.
     */
    static String operatorKeyPrefix = "operatorID|";

    /**
     * Set by detection, by the spinner listener and by selectSavedOperator. It is cleared when a
     * new 10-digit number is typed or a contact is picked, so the operator is detected again for
     * that number.
     */
    Operator selectedOperator;
    /**
     * Base64Hasher hash of the mobile number, computed in selectSavedOperator. It is the
     * preference key suffix after operatorKeyPrefix.
     */
    private String normalizedMobile;

    /**
     * Holds every Rx subscription this fragment starts. clear() in onDestroyView unsubscribes them
     * all, and the composite stays usable for later adds.
     */
    CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Receives the loaded recharge plans and opens the plans screen,
     * or shows the error when no plans are available.
     */
    private Object eventSubscriber = new Object() {
        // Otto delivers this only while the subscriber is registered, that is between onResume and
        // onPause. MainThreadBus suggests delivery on the main thread.
        @com.squareup.otto.Subscribe
        public final void onViewPlansReceived(PlansResult result) {
            // Ends the processing screen that showPlans started, whether or not plans arrived.
            setProcessing(false);
            plansByCircle = result.plans;
            // A null selectedOperator also takes the error path, because the plans intent needs
            // the operator id.
            if (plansByCircle == null || selectedOperator == null) {
                UiUtils.handleError(getActivity(), result.error, true);
            } else {
                // Plans go to RechargePlansActivity as a JSON string made with the shared Gson.
                // They are started for result with request code 201 on the host activity, so that
                // activity receives the result, not this fragment.
                String planData = gson.toJson(plansByCircle);
                Intent plansIntent = new Intent(activity, RechargePlansActivity.class);
                plansIntent.putExtra("planData", planData);
                plansIntent.putExtra("operatorID", String.valueOf(selectedOperator.operatorId));
                plansIntent.putExtra("circlePrefix", circlePrefix);
                plansIntent.putExtra("service_type", serviceType);
                activity.startActivityForResult(plansIntent, 201);
            }
        }
    };

    /**
     * Guard to prevent double tap on pay button.
     */
    final PreventDoubleClick clickGuard = new PreventDoubleClick();

    /**
     * Called when pay button is tapped.
     */
    @OnClick(R.id.main_btn_pay)
    void doPay() {
        // Checks run in order: amount not blank, then the number is 10 characters after trimming,
        // then a real operator is chosen. The first failure shows a toast and stops. Example: "
        // 98765 " trims to length 5 and is rejected.
        amount = amountEditText.getText().toString();
        if (amount.trim().isEmpty()) {
            UiUtils.showErrorToast(getActivity(), getString(R.string.error_amount_valid));
        } else {
            mobileNumber = mobileNumberEdt.getText().toString();
            if (mobileNumber.trim().isEmpty() || mobileNumber.trim().length() != 10) {
                UiUtils.showErrorToast(getActivity(), getString(R.string.error_mobile_number));
            } else if (operatorSpinner.getSelectedItemPosition() == 0) {
                UiUtils.showErrorToast(getActivity(), getString(R.string.error_operator_valid));
            } else {
                // A user who is not logged in is sent to WibmoLogin for result with request code
                // 24673 through the host activity, and this tap starts no payment work.
                if (!UserSession.isLoggedIn()) {
                    Intent loginIntent = new Intent(getActivity(), WibmoLogin.class);
                    activity.startActivityForResult(loginIntent, 24673);
                } else {
                    // Captured on the main thread so the Rx callbacks use the same activity
                    // reference.
                    final FragmentActivity fragmentActivity = getActivity();
                    Observable<Boolean> o = Observable.create(new Observable.OnSubscribe<Boolean>() {
                        @Override
                        public void call(Subscriber<? super Boolean> subscriber) {
                            try {
                                long t1 = System.currentTimeMillis();
                                // If no operator was detected yet, detection is tried again on the
                                // io thread. A null result emits false, and onNext then only hides
                                // the processing screen.
                                if (selectedOperator == null) {
                                    try {
                                        selectedOperator = RetailOperatorClient.fetchOperator(activity, serviceType, mobileNumber);
                                    } catch (Exception e) {
                                        UiUtils.showLongToast(activity.getApplicationContext(), getString(R.string.label_select_operator));
                                    }
                                    if (selectedOperator == null) {
                                        UiUtils.showLongToast(activity.getApplicationContext(), getString(R.string.label_select_operator));
                                        subscriber.onNext(false);
                                        return;
                                    }
                                }
                                // Stores the chosen operator id under operatorKeyPrefix plus the
                                // hashed number, so selectSavedOperator preselects it next time
                                // this number is entered. commit() writes synchronously, which is
                                // acceptable on this io thread.
                                if (operatorChanged) {
                                    SharedPreferences prefs = activity.getSharedPreferences(operatorPrefsName, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt(operatorKeyPrefix + normalizedMobile, selectedOperator.operatorId);
                                    editor.commit();
                                }
                                // Only the native path needs validateParams. Each profile field is
                                // added only when UserSession returns it non-null.
                                if (nativeRechargeEnabled) {
                                    validateParams = new HashMap<>(9);
                                    // When either the default mobile or email is missing, both
                                    // access-string routines run before the values are read again
                                    // below.
                                    if (UserSession.getDefaultMobile(activity) == null || UserSession.getDefaultEmail(activity) == null) {
                                        AccessStringService2.initAccessStrings(activity.getApplicationContext());
                                        com.meltelix.wibmo.setting.mobile.AccessStringService2.ensureAccessStrings(activity.getApplicationContext());
                                    }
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
                                    validateParams.put("subscriberId", mobileNumber);
                                    validateParams.put("rechargeAmount", amount);
                                    validateParams.put("operatorId", "" + selectedOperator.operatorId);
                                    validateParams.put("service", serviceType);

                                    // An operator with one recharge type sends that type.
                                    // Otherwise the spinner position indexes rechargeTypes, and
                                    // with no spinner selection no "rechargeType" key is sent.
                                    if (selectedOperator.rechargeTypes.size() == 1) {
                                        validateParams.put("rechargeType", (String) selectedOperator.rechargeTypes.get(0));
                                    } else {
                                        if (rcTypeSpinner != null && rcTypeSpinner.getSelectedItem() != null) {
                                            validateParams.put("rechargeType", (String) selectedOperator.rechargeTypes.get(rcTypeSpinner.getSelectedItemPosition()));
                                        }
                                    }

                                    // Queues an "Attempt" transaction event named "Recharge_1".
                                    // The amount is prefixed by the currency code, for example
                                    // "INR 100" when that code is INR.
                                    WibmoEvent event = new WibmoEvent();
                                    event.setEventType(WibmoEvent.TYPE_TXN);
                                    event.setStatus("Attempt");
                                    event.setFormattedAmount(UserSession.getCurrencyAlfCode() + " " + amount);
                                    event.setDateTime(new Date());
                                    eventExtras.put("subscriberId", mobileNumber);
                                    eventExtras.put("service", serviceType);
                                    eventExtras.put("operatorName", "" + selectedOperator.operatorName);
                                    eventExtras.put("EventDesc", "Validate Consumer Attempt");
                                    event.setExtraData(eventExtras);
                                    WibmoEventService.enqueueEvent(activity.getApplicationContext(), "Recharge_" + validateEventCode, event);
                                    long t2 = System.currentTimeMillis();
                                    new StringBuilder("time diff:").append(t2 - t1);
                                }
                                // true tells onNext to continue. Failures go to onError, and
                                // onCompleted runs in finally but the observer ignores it.
                                subscriber.onNext(true);
                            } catch (Throwable t) {
                                subscriber.onError(t);
                            } finally {
                                subscriber.onCompleted();
                            }
                        }
                    });

                    // The processing screen is shown before the work is subscribed. onError and a
                    // false result hide it. The native path hands it over to validateConsumer.
                    setProcessing(true);
                    Subscription subscription = o
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Boolean>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    setProcessing(false);
                                    UiUtils.handleError(fragmentActivity, e, true);
                                }

                                @Override
                                public void onNext(Boolean aBoolean) {
                                    if (!aBoolean) {
                                        setProcessing(false);
                                        return;
                                    }
                                    // The native path calls the server. The shell path passes the
                                    // raw inputs and the Operator object, which must be Parcelable
                                    // or Serializable to fit putExtra.
                                    if (nativeRechargeEnabled) {
                                        validateConsumer(fragmentActivity);
                                    } else {
                                        Intent shellIntent = new Intent(fragmentActivity, RechargeAmountShellActivity.class);
                                        shellIntent.putExtra("action_data", mobileNumber);
                                        shellIntent.putExtra("service", serviceType);
                                        shellIntent.putExtra("amount", amount);
                                        shellIntent.putExtra("operator", selectedOperator);
                                        // Chooses the recharge type by the same rule as the native
                                        // parameters above.
                                        if (selectedOperator.rechargeTypes.size() == 1) {
                                            shellIntent.putExtra("operatorRcType", (String) selectedOperator.rechargeTypes.get(0));
                                        } else {
                                            if (rcTypeSpinner != null && rcTypeSpinner.getSelectedItem() != null) {
                                                shellIntent.putExtra("operatorRcType", (String) selectedOperator.rechargeTypes.get(rcTypeSpinner.getSelectedItemPosition()));
                                            }
                                        }
                                        fragmentActivity.startActivity(shellIntent);
                                        // After the shell activity starts, a main-looper Handler
                                        // waits 10000 ms, then resets clickGuard and finishes the
                                        // host activity. Any exception from finish is swallowed.
                                        fragmentActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        clickGuard.reset();
                                                        try {
                                                            fragmentActivity.finish();
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }, 10000L);
                                            }
                                        });
                                    }
                                }
                            });

                    // Adding it to the composite lets onDestroyView cancel a pending result before
                    // it touches views.
                    subscriptions.add(subscription);
                }
            }
        }
    }


    /**
     * Requires a real operator, not the placeholder. Otherwise it shows the same operator error as
     * doPay.
     */
    @OnClick(R.id.view_plan)
    void showPlans() {
        Resources resources = getActivity().getResources();
        int planUIvar = resources.getInteger(R.integer.plan_ui_var);
        if (operatorSpinner.getSelectedItemPosition() != 0) {
            if (getActivity() != null) {
                try {
                    // With no cached plans, or after an operator change, plans load asynchronously
                    // and the result arrives through eventSubscriber. Otherwise the cached
                    // RechargePlans.plansByCategory opens the plans screen directly.
                    if (RechargePlans.plansByCategory == null || operatorChanged) {

                        setProcessing(true);
                        // Service type and mode come from RetailOperatorClient's static fields,
                        // not from this fragment's serviceType.
                        ViewPlansHandler.lastOperatorId = String.valueOf(selectedOperator.operatorId);
                        ViewPlansHandler.loadPlans(activity, subscriptions, RetailOperatorClient.serviceType,
                                String.valueOf(selectedOperator.operatorId), circlePrefix, RetailOperatorClient.serviceMode);
                    } else {
                        plansByCircle = RechargePlans.plansByCategory;
                        String planData = gson.toJson(plansByCircle);
                        Intent plansIntent = new Intent(activity, RechargePlansActivity.class);
                        plansIntent.putExtra("planData", planData);
                        plansIntent.putExtra("service_type", serviceType);
                        plansIntent.putExtra("operatorID", String.valueOf(selectedOperator.operatorId));
                        plansIntent.putExtra("circlePrefix", circlePrefix);
                        activity.startActivityForResult(plansIntent, 201);
                    }
                } catch (Throwable e) {
                    // Any throwable is reported to Bugsnag and not rethrown, so a failed tap shows
                    // nothing. If it happens after setProcessing(true), the processing screen
                    // stays visible.
                    Bugsnag.notify(e);
                }
            }
        } else {
            UiUtils.showErrorToast(getActivity(), getString(R.string.error_operator_valid));
        }
    }

    /**
     * Processing also locks screen orientation, and ending it restores the orientation. Each true
     * call needs a later false call, or the form stays hidden.
     */
    public final void setProcessing(boolean isProcessing) {
        if (isProcessing) {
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
     * clickGuard.check gates the call; when it refuses, nothing happens. Every completion path
     * resets the guard in a finally block, which lets the retry button call this method again.
     */
    private void validateConsumer(final Context context) {
        if (clickGuard.check(activity)) {
            startTimeMillis = System.currentTimeMillis();
            Observable<Boolean> obx = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    try {
                        // Blocking server call on the io thread. The response is handed to onNext
                        // through the validateResponse field.
                        validateResponse = BillPayRequests.validateConsumer2(context, validateParams);
                        subscriber.onNext(true);
                    } catch (Throwable t) {
                        subscriber.onError(t);
                    } finally {
                        subscriber.onCompleted();
                    }
                }
            });

            setProcessing(true);
            Subscription subscription = obx
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure, shows a non-cancelable dialog. "Try again" repeats the
                            // call with the same parameters. "Cancel" shows a generic toast and
                            // finishes the host activity with code "051" and the error text. If
                            // the dialog cannot be shown, that finish path runs directly.
                            try {
                                setProcessing(false);
                                final String errorMessageToDebug = e.toString();
                                String retryString = getString(com.telrovan.R.string.msg_internet_issue);
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(retryString)
                                        .setCancelable(false)
                                        .setPositiveButton(activity.getString(com.telrovan.R.string.label_try_again), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // retry path
                                                validateConsumer(activity);
                                            }
                                        })
                                        .setNegativeButton(activity.getString(com.telrovan.R.string.label_cancel),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        try {
                                                            if (dialog != null) {
                                                                dialog.dismiss();
                                                            }
                                                        } catch (IllegalArgumentException iae) {
                                                        }
                                                        showGenericError();
                                                        finishWithResult("051",
                                                                "validate consumer failed with server error.. chk logs " + errorMessageToDebug);
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                try {
                                    alert.show();
                                } catch(Throwable th) {
                                    showGenericError();
                                    finishWithResult("051",
                                            "init failed with server error.. chk logs " + errorMessageToDebug);
                                }
                            } finally {
                                clickGuard.reset();
                            }
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            try {
                                setProcessing(false);
                                responseTimeMillis = System.currentTimeMillis();
                                new StringBuilder("Time Differencez:").append((responseTimeMillis - startTimeMillis) / 1000L); //Time Diff In Seconds

                                // For code "00", the payload's jsonReq string is parsed. msgHash,
                                // transactionInfo, customerInfo and merchantInfo are read with
                                // Gson into a WPayInitRequest, and the SDK's in-app payment is
                                // started. startTimeMillis is reset to time that step.
                                String resCode = validateResponse.getResponseCode();
                                if ("00".equals(resCode)) {
                                    String jsonReq = validateResponse.getPayload().getJsonReq();
                                    jsonParser = ServiceApiClient.getJsonParser();
                                    JsonObject jsonObject = jsonParser.parse(jsonReq).getAsJsonObject();
                                    String msgHash = gson.fromJson(jsonObject.get("msgHash"), String.class);
                                    TransactionInfo transactionInfo = gson.fromJson(jsonObject.get("transactionInfo"), TransactionInfo.class);
                                    CustomerInfo customerInfo = gson.fromJson(jsonObject.get("customerInfo"), CustomerInfo.class);
                                    MerchantInfo merchantInfo = gson.fromJson(jsonObject.get("merchantInfo"), MerchantInfo.class);
                                    payRequest = new WPayInitRequest();
                                    payRequest.setMsgHash(msgHash);
                                    payRequest.setTransactionInfo(transactionInfo);
                                    payRequest.setCustomerInfo(customerInfo);
                                    payRequest.setMerchantInfo(merchantInfo);
                                    startTimeMillis = System.currentTimeMillis();
                                    WibmoSDK.startForInApp(activity, payRequest);
                                } else if (resCode.equals("1110") || resCode.equals("1151")
                                        || resCode.equals("1152") || resCode.equals("1153")) {
                                    String custMsg = validateResponse.getResponseMessage();
                                    int index1 = custMsg.indexOf("["), index2 = custMsg.indexOf("]");
                                    String errorMessage = (index1 >= 0 && index2 > index1) ? custMsg.substring(index1 + 1, index2) : custMsg;
                                    UiUtils.showErrorToast(activity, errorMessage);
                                } else {
                                    UiUtils.showErrorToast(activity, validateResponse.getResponseMessage());
                                }
                            } finally {
                                clickGuard.reset();
                            }
                        }
                    });

            subscriptions.add(subscription);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered while the fragment is resumed, so plan results that arrive while paused are
        // not handled here.
        MainThreadBus.getInstance().register(eventSubscriber);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag here means that after a pause, doPay does not store the preference and
        // showPlans uses the cache until the operator is changed again.
        operatorChanged = false;
        MainThreadBus.getInstance().unregister(eventSubscriber);
    }

    @Override
    public void onDestroyView() {
        // Unsubscribes all pending work before the bound views go away, so late callbacks do not
        // touch destroyed views.
        subscriptions.clear();
        super.onDestroyView();
    }

    /**
     * Chooses the spinner position for the current number. A stored operator id for the hashed
     * number wins over the detected one. It also sets operatorChanged when the stored id differs
     * from the detected savedOperatorId.
     */
    private void selectSavedOperator() {
        int operatorIdNew = -1;
        if (selectedOperator != null) {
            new StringBuilder("operator: ").append(selectedOperator.operatorName);
        }

        // Any failure in hashing or reading preferences is swallowed, leaving -1, so the detected
        // operator is used.
        try {
            normalizedMobile = Base64Hasher.hashBase64(mobileNumber);
            final SharedPreferences prefs = activity.getSharedPreferences(operatorPrefsName,
                    Context.MODE_PRIVATE);

            operatorIdNew = prefs.getInt(operatorKeyPrefix + normalizedMobile, -1);
        } catch (Exception e) {
        }

        int savedPosition = 0;
        // Runs only when an operator was detected. With none, the spinner stays on the placeholder
        // at position 0.
        if (selectedOperator != null) {
            for (int i = 0; i < operators.length; i++) {
                if (operatorIdNew != -1) {
                    if (operatorIdNew == operators[i].operatorId) {
                        new StringBuilder("operatorID11:").append(operators[i].operatorId);
                        if (operatorIdNew != savedOperatorId) {
                            operatorChanged = true;
                        }
                        selectedOperator = operators[i];
                        savedPosition = i;
                        break;
                    }
                } else {
                    if (selectedOperator.operatorId == operators[i].operatorId) {
                        new StringBuilder("operatorID1:").append(operators[i].operatorName);
                        savedPosition = i;
                        break;
                    }
                }
            }
        }

        // Example: the stored id matches operators[2], so selectedOperator becomes operators[2]
        // and the spinner moves to position 3.
        if (selectedOperator != null) {
            // Spinner frame position 0 is for default option.
            operatorSpinner.setSelection(1 + savedPosition);
        } else {
            operatorSpinner.setSelection(savedPosition);
        }


        // Refreshes the plans button and the recharge type selector for the operator chosen here.
        updateRcTypeUi();
    }

    /**
     * Logs the payment result as "Recharge_2". It reuses eventExtras from the last attempt, adds
     * the reference number from txnRes, and uses the amount field from the last doPay.
     */
    public final void logTransactionEvent(final Map<String, String> txnRes, final boolean success) {
        eventExtras.put("txnRefNumber", txnRes.get("transactionReferenceNumber"));
        WibmoEvent event = new WibmoEvent();
        event.setDateTime(new Date());
        event.setTxnId(txnRes.get("wibmoTxnId"));
        if (success) {
            eventExtras.put("EventDesc", "IAP SUCCESS");
            event.setStatus("Pass");
        } else {
            eventExtras.put("EventDesc", "IAP FAIL");
            event.setStatus("Failed");
        }
        event.setFormattedAmount(UserSession.getCurrencyAlfCode() + " " + amount);
        event.setEventType(WibmoEvent.TYPE_TXN);
        event.setExtraData(eventExtras);
        WibmoEventService.enqueueEvent(activity.getApplicationContext(), "Recharge_" + statusEventCode, event);
    }

    //For Recharge Screen UI To Change Rc Type Spinner.
    final void updateRcTypeUi() {
        // The plans button shows only for "rc-pre" with an operator. Unchanged operator: visible
        // when plansAvailable is 1. Changed back to the detected one: same rule. Changed to a
        // different one: always visible.
        if ("rc-pre".equals(serviceType)) {
            if (selectedOperator != null) {
                new StringBuilder("OperatorName: ->").append(selectedOperator.operatorName).append("<-");
                if(!operatorChanged){
                    if (plansAvailable == 1) {
                        viewPlan.setVisibility(View.VISIBLE);
                    } else {
                        viewPlan.setVisibility(View.GONE);
                    }
                } else {
                    if (selectedOperator.operatorId == savedOperatorId) {
                        if (plansAvailable == 1) {
                            viewPlan.setVisibility(View.VISIBLE);
                        } else {
                            viewPlan.setVisibility(View.GONE);
                        }
                    } else {
                        viewPlan.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                viewPlan.setVisibility(View.GONE);
            }
        } else {
            viewPlan.setVisibility(View.GONE);
        }

        // The type selector shows only for an operator with two or more recharge types. Each label
        // keeps its first character and lowercases the rest, so "TOPUP" becomes "Topup". Order
        // matches rechargeTypes, which the pay path relies on for indexing.
        if (selectedOperator == null || selectedOperator.rechargeTypes.size() <= 1) {
            rcTypeLinearLayout.setVisibility(View.GONE);
        }else {
            rcTypeLinearLayout.setVisibility(View.VISIBLE);

            if (null != selectedOperator) {
                String[] rechargeTypes = (String[]) selectedOperator.rechargeTypes.toArray(new String[]{});
                for (int i = 0; i < rechargeTypes.length; i++) {
                    rechargeTypes[i] = rechargeTypes[i].substring(0,1) + rechargeTypes[i].substring(1).toLowerCase();
                }
                rcTypeAdapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_spinner_item, rechargeTypes);
                rcTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                rcTypeSpinner.setAdapter(rcTypeAdapter);
            }
        }
    }

    /**
     * Fetch operator list.
     */
    private void loadOperators() {
        // On an io thread, loads operators and circles, then takes the operator map for
        // serviceType. An unmatched type leaves the previous map in place. With a known number and
        // no operator, it detects the operator and copies its id, plansAvailable and circlePrefix.
        Observable<Boolean> obx = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    RetailOperatorClient.loadOperators(activity);
                    RetailOperatorClient.loadCircles(activity);
                    if ("rc-pre".equals(serviceType)) {
                        operatorsById = RetailOperatorClient.getRcPreOperators();
                        plansAvailable = 1;
                    } else if ("data-pre".equals(serviceType)) {
                        operatorsById = RetailOperatorClient.getDataPreOperators();
                    } else if ("rc-post".equals(serviceType)) {
                        operatorsById = RetailOperatorClient.getRcPostOperators();
                        plansAvailable = 1;
                    } else if ("data-post".equals(serviceType)) {
                        operatorsById = RetailOperatorClient.getDataPostOperators();
                    }
                    if (mobileNumber != null) {
                        if (selectedOperator == null) {
                            try {
                                selectedOperator = RetailOperatorClient.fetchOperator(activity, serviceType, mobileNumber);
                                savedOperatorId = selectedOperator.operatorId;
                                new StringBuilder("getIsPlansAvailable: ").append(selectedOperator.plansAvailable);
                                plansAvailable = selectedOperator.plansAvailable;
                                circlePrefix = selectedOperator.circlePrefix;
                            } catch (Exception e) {
                                UiUtils.showLongToast(activity.getApplicationContext(), getString(R.string.label_select_operator));
                            }
                        } else {
                        }
                    }
                    subscriber.onNext(true);
                } catch (Throwable t) {
                    subscriber.onError(t);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });


        // Delegates wait feedback to the host for the whole load. onNext and onError both end it.
        setWaitState(true);
        Subscription subscription = obx
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        setWaitState(false);
                        UiUtils.handleError(activity, e, true);
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        setWaitState(false);
                        // No map for the service type shows a generic error and closes the host
                        // activity.
                        if (operatorsById == null) {
                            UiUtils.showErrorToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
                            activity.finish();
                        } else {
                            // Fill operator UI
                            operators = operatorsById.values().toArray(new Operator[]{});
                            // The placeholder is added before the operators, in the map's
                            // iteration order, so operators[i] sits at spinner position i + 1.
                            operatorAdapter = new ArrayAdapter<Operator>(activity, android.R.layout.simple_spinner_item);

                            operatorAdapter.add(defaultOperator);
                            operatorAdapter.addAll(operators);
                            operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            operatorSpinner.setAdapter(operatorAdapter);


                            // Pre-select saved operator
                            selectSavedOperator();
                            // The listener is attached after the preselection. Position 0 is
                            // ignored; any other position indexes operators[pos - 1].
                            // operatorChanged records whether that differs from the operator held
                            // before, and updateRcTypeUi runs.
                            operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                    new StringBuilder("operator.getSelectedItem:").append(operatorSpinner.getSelectedItemPosition());
                                    if (operatorSpinner.getSelectedItemPosition() != 0) {
                                        int selecteditem = pos - 1;
                                        if (selectedOperator != null) {
                                            new StringBuilder("operatorSpinner is not first").append(selecteditem)
                                                    .append("operator name:").append(operators[selecteditem].operatorName);
                                            if (selectedOperator.operatorId == operators[selecteditem].operatorId) {
                                                operatorChanged = false;
                                            } else {
                                                operatorChanged = true;
                                            }
                                        }
                                        selectedOperator = operators[selecteditem];
                                        updateRcTypeUi();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                            // One background ping to the server after the first successful
                            // operator load. Both its result and any error are ignored.
                            if (!spinnerLoaded) {
                                spinnerLoaded = true;
                                final FragmentActivity fragmentActivity = getActivity();
                                Observable<Boolean> obx = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                    @Override
                                    public void call(Subscriber<? super Boolean> subscriber) {
                                        try {
                                            BillPayRequests.pingServer(fragmentActivity);
                                            subscriber.onNext(true);
                                        } catch (Throwable t) {
                                            subscriber.onError(t);
                                        } finally {
                                            subscriber.onCompleted();
                                        }
                                    }
                                });

                                Subscription subscription = obx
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
                                            public void onNext(Boolean aBoolean) {

                                            }
                                        });

                                subscriptions.add(subscription);
                            }
                        }
                    }
                });

        subscriptions.add(subscription);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Order matters: views must be bound before the placeholder, labels and listeners use
        // them, and updateInputLabel must set serviceType before loadOperators reads it.
        super.onCreateView(inflater, container, savedInstanceState);
        this.activity = getActivity();

        rootView = inflater.inflate(R.layout.fragment_recharge_amount, container, false);
        gson = ServiceApiClient.getGson();

        // Resource flag that chooses native validation over the shell activity in doPay.
        nativeRechargeEnabled = getResources().getBoolean(R.bool.enable_native_recharge);
        ButterKnife.bind(this, rootView);

        defaultOperator = new Operator();
        defaultOperator.operatorName = getResources().getString(R.string.label_squestion_default);

        rechargeFooterTextView.setText(RemoteConfigFlags.getRechargeFooterMessage());
        selectButton.setBackgroundResource(R.drawable.button_boarder);
        viewPlan.setBackgroundResource(R.drawable.button_boarder);
        UiUtils.styleButton(activity, payButton, true);
        updateInputLabel();

        loadOperators();

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the phone contact picker through the host activity with request code 1.
                // handleContactResult writes the chosen number.
                UiUtils.pickContact(activity, "vnd.android.cursor.dir/phone_v2", 1);
            }
        });

        // Index 0 means prepaid and any other index means postpaid. The rc or data family is kept
        // from the current serviceType and only the pre/post part switches. Example: "data-pre"
        // plus the postpaid button gives "data-post". Operators reload only when the type actually
        // changes.
        serviceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressWarnings({"ConstantConditions", "PointlessBooleanExpression"})
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                int index = serviceGroup.indexOfChild(rootView.findViewById(checkedId));
                if (index == 0) { // checkedId is the RadioButton selected
                    if(serviceType.startsWith("rc")){
                        plansAvailable = 1;
                        if(!"rc-pre".equals(serviceType)) {
                            serviceType = "rc-pre";
                            loadOperators();
                        }
                    } else {
                        if(!"data-pre".equals(serviceType)) {
                            serviceType = "data-pre";
                            loadOperators();
                        }
                    }
                } else {
                    if(serviceType.startsWith("rc")){
                        if(!"rc-post".equals(serviceType)) {
                            serviceType = "rc-post";
                            loadOperators();
                        }
                    } else {
                        if(!"data-post".equals(serviceType)) {
                            serviceType = "data-post";
                            loadOperators();
                        }
                    }
                }
            }
        });

        // Checked buttons get white text and unchecked ones black, for both radio buttons.
        radioPrepaid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    radioPrepaid.setTextColor(getResources().getColor(R.color.white_color));
                }else{
                    radioPrepaid.setTextColor(getResources().getColor(R.color.black_color));
                }

            }
        });

        radioPostPaid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    radioPostPaid.setTextColor(getResources().getColor(R.color.white_color));
                }else{
                    radioPostPaid.setTextColor(getResources().getColor(R.color.black_color));
                }
            }
        });

        // Fires only when the text is exactly 10 characters. It stores the number, clears the
        // operator and reloads operators so detection runs for the new number. An 11th character
        // does not trigger it.
        mobileNumberEdt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                new StringBuilder("Len: ").append(mobileNumberEdt.getText().length());
                if(mobileNumberEdt.getText().length() ==10){
                    mobileNumber = mobileNumberEdt.getText().toString();
                    selectedOperator = null;
                    loadOperators();
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            public void  onTextChanged(CharSequence s, int start, int before, int count){
            }
        });
        return rootView;
    }

    // Update label based on current inputMode.
    private void updateInputLabel() {
        // Returns without changes when detached. Otherwise it sets both the label and the matching
        // prepaid serviceType for the input mode.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (inputMode == 1) {
            serviceType = "rc-pre";
            txtLabel.setText(activity.getResources()
                    .getString(R.string.label_enter_mobile_num));
        } else {
            serviceType = "data-pre";
            txtLabel.setText(getResources()
                    .getString(R.string.label_enter_data_card_num));
        }
    }

    /**
     * Clears the operator before writing the number. If that makes the text 10 characters, the
     * text watcher reloads operators and detection runs fresh.
     */
    public final void handleContactResult(Intent data) {
        selectedOperator = null;
        UiUtils.readPhoneToView(data, null, null, mobileNumberEdt, activity);
    }

    final void showGenericError() {
        Toast.makeText(activity, getString(com.telrovan.R.string.error_generic_try_after_st), Toast.LENGTH_LONG).show();
    }

    /**
     * Always returns RESULT_CANCELED, whatever resCode is. resDesc is prefixed with "Recharge
     * StatusCheck - ".
     */
    final void finishWithResult(String resCode, String resDesc) {
        Intent callbackIntent = new Intent();
        callbackIntent.putExtra("ResCode", resCode);
        callbackIntent.putExtra("ResDesc", "Recharge StatusCheck - " + resDesc);
        activity.setResult(Activity.RESULT_CANCELED, callbackIntent);
        activity.finish();
    }

    // Accepts plain text strings and fills the fields.
    public final void prefillFields(final String amount, final String phoneNumber) {
        // Values are trimmed, and the cursor moves to the end in a posted runnable once the view
        // has taken the new text. A 10-character phone number also triggers the text watcher and
        // operator reload.
        if (phoneNumber != null) {
            mobileNumberEdt.setText(phoneNumber.trim());
            mobileNumberEdt.post(new Runnable() {
                @Override
                public void run() {
                    mobileNumberEdt.setSelection(phoneNumber.trim().length());
                }
            });
        }
        if (amount != null) {
            amountEditText.setText(amount.trim());
            amountEditText.post(new Runnable() {
                @Override
                public void run() {
                    amountEditText.setSelection(amount.trim().length());
                }
            });
        }
    }

    public final void applyIntentExtras(Intent data) {
        // "Amount" is read as a string. "OperatorSel" is read with getInt, which gives 0 when the
        // key is missing. -1 leaves the spinner alone; any other value is shifted by one past the
        // placeholder.
        pendingAmount = data.getExtras().getString("Amount");

        operatorPosition = data.getExtras().getInt("OperatorSel");
        if (operatorPosition != -1) {
            operatorSpinner.setSelection(operatorPosition + 1);
        }

        amountEditText.setText(pendingAmount.trim());
        amountEditText.post(new Runnable() {
            @Override
            public void run() {
                amountEditText.setSelection(pendingAmount.trim().length());
            }
        });
        // Runs after the explicit selection, so a stored or detected operator can replace the
        // position taken from the extras.
        selectSavedOperator();
    }

    public final void setInputMode(int mode) {
        // Sets the mode and refreshes the label and prepaid serviceType.
        this.inputMode = mode;
        updateInputLabel();
    }

    /**
     * A host that implements WaitView shows its own wait state. Otherwise only screen orientation
     * is locked during the wait and reset afterwards.
     */
    public final void setWaitState(boolean isWaiting) {
        Activity activity = getActivity();
        WaitView waitView = null;
        if (activity instanceof WaitView) {
            waitView = (WaitView) activity;
        }

        if (isWaiting) {
            if (waitView != null) {
                waitView.startWait();
            } else {
                UiUtils.lockOrientation(activity);
            }
        } else {
            if (waitView != null) {
                waitView.stopWait();
            } else {
                UiUtils.resetOrientation(activity);
            }
        }
    }

}
