/*
 * Collects a recipient name, a phone number or email, an amount and a description for a new
 * contact, checks them and the wallet balance, then sends the money off the main thread. The
 * submit listener copies the fields into instance fields and stops at the first failed check with
 * an alert. It then builds a SendMoneyReqV2 whose routing depends on whether the entry holds "@".
 * FundTransferService.sendMoney runs on an io thread and its result comes back on the main thread,
 * where a response opens SendMoneyStatusActivity. The wait view is shown before the call and
 * hidden on either result, and a PreventDoubleClick guard shared with Cancel gates repeat taps.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.SendMoneyReqV2;
import com.meltelix.wibmo.core.pojo.SendMoneyRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.meltelix.wibmo.wallet.FundTransferService;
import com.google.android.gms.analytics.Tracker;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The instance is retained across configuration changes, so its fields, including rootView and
 * waitCallback, can outlive a single onCreateView call.
 */
public class SendMoneyV2NewContactFragment extends Fragment {

    @BindView(R.id.sendmoney_rec_name) EditText edtTxtName;
    @BindView(R.id.sendmoney_phone_email) EditText edtTxtPhone;
    @BindView(R.id.sendmoney_amount) EditText edtTxtAmount;
    @BindView(R.id.sendmoney_txtAmntDesc) EditText edtTxtAmountDesc;

    @BindView(R.id.button_cancel)  Button btnCancel;
    @BindView(R.id.button_send_money)  Button btnSubmit;

    private View rootView = null;
    private Tracker tracker = null;

    private String amountDescription ;
    private String phoneOrEmail;
    private String amountText;
    private String recipientName;
    /**
     * Written only by isAmountInvalid; the balance check and the request both read this parsed
     * value rather than the raw text.
     */
    private double amount = 0;
    /**
     * The host activity cast to WaitView; it is taken in onCreateView only while null, and
     * onDetach clears it when it is the departing activity.
     */
    WaitView waitCallback;

    /**
     * Collects each send's subscription so onDestroy can cancel any that are still pending.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Shared by both buttons; submit resets it when the send ends, while cancel never does because
     * the activity finishes.
     */
    final PreventDoubleClick clickGuard = new PreventDoubleClick();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setRetainInstance(true);
        // A retained instance may still hold the view from the last call, attached to an old
        // parent, so it is detached before a new one is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }

        try {
            rootView = inflater.inflate(R.layout.fragment_sendmoney_new_contact_v2, container, false);
            ButterKnife.bind(this, rootView);
        } catch (InflateException e) {
            Bugsnag.notify(e);
            // Returning null leaves the fragment without a view, and none of the listeners below
            // get attached.
            return null;
        }

        if(waitCallback == null) {
            waitCallback = (WaitView)getActivity();
        }

        tracker = ((MyApplication)getActivity().getApplication()).getTracker();

        // ignore taps while another window obscures the button
        btnSubmit.setFilterTouchesWhenObscured(AppPreferenceUtils.isPreventTapjackingEnabled(getContext()));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountDescription = edtTxtAmountDesc.getText().toString();
                phoneOrEmail = edtTxtPhone.getText().toString().trim();
                recipientName = edtTxtName.getText().toString();
                amountText = edtTxtAmount.getText().toString();

                boolean errorFlag = false;
                // first check empty
                if(recipientName.equals("")) {
                    errorFlag = true;
                    showMessage(getActivity().getString(R.string.label_enter_name));
                }
                else if(phoneOrEmail.equals("")) {
                    errorFlag = true;
                    showMessage(getActivity().getString(R.string.label_enter_valid_ph_or_email));
                }
                else {
                    // With no "@" the entry is treated as a phone number: any letter rejects it,
                    // as does a length under 10, so "98765" fails while "9876543210" passes.
                    if(phoneOrEmail.indexOf("@") == -1) {  // check for phone
                        if(phoneOrEmail.matches(".*[a-zA-Z]+.*")) {
                            errorFlag = true;
                            showMessage("Please enter valid phone number/email id!");
                        }
                        else if(phoneOrEmail.length() < 10) {
                            errorFlag = true;
                            showMessage(getActivity().getString(R.string.label_enter_valid_num));
                        }
                    }
                    else { // check for email
                        if(!UiUtils.isValidEmail(phoneOrEmail)) {
                            errorFlag = true;
                            showMessage(getActivity().getString(R.string.label_enter_valid_email_id));
                        }
                    }
                }
                if(!errorFlag && amountText.equals("")) {
                    errorFlag = true;
                    showMessage(getString(R.string.label_enter_valid_amount_exlm));
                }

                if(errorFlag) return;
                // isAmountInvalid reads the field again and stores the parsed value in amount;
                // zero, negative or unparsable input stops here.
                if(isAmountInvalid()) {
                    showMessage(getString(R.string.label_enter_valid_amount_exlm));
                    return;
                }

                double amountDdouble = amount;
                // An available balance of null or "NA" skips this check. A parsed value of zero or less
                // opens the load-money prompt with 0 and stops the send. An unparsable value shows a
                // toast and stops the send too.
                if (UserSession.getAvailableBalance() != null && !"NA".equals(UserSession.getAvailableBalance())) {
                    try {
                        if (ServiceApiClient.parseAmount(UserSession.getAvailableBalance()) <= 0) {
                            CoreHelper.showLoadMoneyPrompt(getActivity(), 0);
                            return;
                        }
                    } catch (NumberFormatException nfe) {
                        UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_amount_valid));
                        return;
                    }
                    catch (IllegalStateException e) {
                        UiUtils.showLongToast(getActivity().getApplicationContext(), e.getMessage());
                        return;
                    }
                }
                try {
                    // A negative result opens the load-money prompt with its magnitude; for
                    // example, -250 asks for 250.
                    long diff = ServiceApiClient.differenceFromCurrent(amountDdouble);
                    if (diff < 0) {
                        CoreHelper.showLoadMoneyPrompt(getActivity(), -1 * diff);
                        return;
                    }
                }
                catch (IllegalStateException e) {
                    UiUtils.showLongToast(getActivity().getApplicationContext(), e.getMessage());
                    return;
                }

                final SendMoneyReqV2 req = new SendMoneyReqV2();
                // Uses the same "@" test as the validation: an email goes out with the email
                // dfgpId, and anything else goes out as a normalized mobile number with the mobile
                // dfgpId in both id fields.
                if (phoneOrEmail.contains("@")) {
                    req.setDfGpId(getResources().getString(R.string.send_money_email_dfgpId));
                    req.setDestinationOfFundId(getResources().getString(R.string.send_money_email_dfgpId));
                    req.setEmail(phoneOrEmail);
                }
                else {
                    req.setDfGpId(getResources().getString(R.string.send_money_mobile_dfgpId));
                    req.setDestinationOfFundId(getResources().getString(R.string.send_money_mobile_dfgpId));
                    req.setMobile(UiUtils.normalizePhone(phoneOrEmail));
                }
                req.setNewSourceFund("true");
                req.setIsSaveToFav(false);
                req.setDestinationOfFundAliasName(recipientName);
                req.setTransactionDescription(amountDescription);
                req.setAlias(recipientName);
                // String.valueOf on a double keeps a decimal part, so 250 is sent as "250.0".
                req.setAmount(String.valueOf(amountDdouble));
                req.setGiftOrCash("1");
                req.setRecName(recipientName);

                final FragmentActivity activity = getActivity();

                // The guard is checked only after every check above has passed; past this point,
                // only the onNext or onError callbacks reset it.
                if (!clickGuard.check(getActivity())) {
                    return;
                }

                // Runs the blocking send once per subscription and turns any throwable into
                // onError; onCompleted in finally comes after either one, and RxJava's subscribe
                // drops it after onError.
                Observable<SendMoneyRes> observable = Observable.create(new Observable.OnSubscribe<SendMoneyRes>() {
                    @Override
                    public void call(Subscriber<? super SendMoneyRes> sub) {
                        try {
                            sub.onNext(FundTransferService.sendMoney(activity, req));
                        }
                        catch(Throwable e) {
                            sub.onError(e);
                        }
                        finally {
                            sub.onCompleted();
                        }
                    }
                });

                if(waitCallback != null)
                    waitCallback.startWait();

                // The send runs on the io scheduler and the callbacks on the main thread, so the
                // UI calls in onNext and onError happen on the UI thread.
                Subscription subscription = observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Observer<SendMoneyRes>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Failures while showing the error are swallowed, and the
                                        // finally still resets the guard so the user can tap Send
                                        // again.
                                        try {
                                            if(waitCallback != null)
                                                waitCallback.stopWait();
                                            UiUtils.handleError(activity, e, true);
                                        }
                                        catch (Exception uie) {  // ui failure don't crash
                                        }
                                        finally {
                                            clickGuard.reset();
                                        }

                                    }

                                    @Override
                                    public void onNext(SendMoneyRes response) {
                                        // The wait view is stopped before the try, so it is hidden
                                        // even if opening the status screen throws.
                                        if(waitCallback != null)
                                            waitCallback.stopWait();
                                        try {
                                            if (response != null) {

                                                // The host activity starts the status screen with
                                                // request code 101 and passes the response under
                                                // this extra key, so the result goes to the host's
                                                // onActivityResult.
                                                Intent intent = new Intent(getActivity().getApplicationContext(), SendMoneyStatusActivity.class);
                                                intent.putExtra("com.meltelix.pc.android.sendmoney.SendMoneyRes", response);
                                                getActivity().startActivityForResult(intent, 101);
                                            }
                                            else {
                                                UiUtils.showAlert(getActivity(), "We had an error, please try after some time.");
                                            }
                                        }
                                        catch (Exception e)  {  // ui failure don't crash
                                        }
                                        finally {
                                            clickGuard.reset();
                                        }
                                    }
                                }
                        );
                subscriptions.add(subscription);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickGuard.check(getActivity())) {
                    return;
                }
                getActivity().finish();
            }
        });

        UiUtils.styleButtonByType(getActivity(), btnCancel, 'N');
        UiUtils.styleButtonByType(getActivity(), btnSubmit, 'P');

        return rootView;
    }

    /**
     * Returns false only when the freshly read text parses to a value above zero; empty text, "0"
     * or a parse failure return true, and after a parse failure amount keeps its previous value.
     */
    private boolean isAmountInvalid() {
        amountText = edtTxtAmount.getText().toString();
        if (!amountText.equals("")) {
            try {
                amount = ServiceApiClient.parseAmount(amountText);
                if (amount > 0) {
                    return false;
                }
            }
            catch (NumberFormatException nfe) {}
        }
        return true;
    }

    private void showMessage(String message) {
        UiUtils.showAlert(getActivity(), message);
    }

    @Override
    public void onDetach() {
        // The callback is cleared only if it is the departing activity, so the retained fragment
        // stops referencing it; the next onCreateView picks up the new host because the field is
        // null again.
        if(waitCallback == getActivity()) {
            waitCallback = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending send so its callbacks no longer run once the fragment is gone.
        subscriptions.unsubscribe();
        super.onDestroy();
    }
}
