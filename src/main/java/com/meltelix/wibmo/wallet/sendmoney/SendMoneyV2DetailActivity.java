/*
 * Shows the confirmation screen for sending wallet money to one recipient, then submits the
 * transfer. onCreate fills the recipient display from one of three intent sources, checked in this
 * order: a pay QR code string, a prior WibmoTxn, or a SendMoneyContactBean whose phones and emails
 * become the contacts list. Pressing send, or the send key on the description field, goes through
 * an optional device-credential step and then sendMoney. sendMoney validates the amount, gates on
 * balance, builds a SendMoneyReqV2 from whichever source filled the screen, and posts it on an IO
 * thread. The response opens SendMoneyStatusActivity, and onActivityResult relays that screen's
 * result back, refreshes the balance, or calls sendMoney after an authentication result.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoTxn;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.pojo.SendMoneyContactBean;
import com.meltelix.wibmo.core.pojo.SendMoneyReqV2;
import com.meltelix.wibmo.core.pojo.SendMoneyRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.DeviceAuthHelper;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.meltelix.wibmo.util.WibmoQRHelper;
import com.meltelix.wibmo.wallet.FundTransferService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Relies on members it does not declare (compositeSubscription, showWait, getActivity, the
 * activity field and the pre- and post-create checks), so they come from its superclass chain.
 */
public class SendMoneyV2DetailActivity extends WibmoLoggedinNonTopLevelActivity {


    @BindView(R.id.profile_img)
    CircleImageView profImg;

    @BindView(R.id.value_phone_number)
    TextView phoneNumOrEmail;

    @BindView(R.id.value_phone_name)
    TextView contactName;

    @BindView(R.id.button_send_money)
    Button btnSubmit;

    @BindView(R.id.button_cancel)
    Button btnCancel;

    @BindView(R.id.sendmoney_amount)
    EditText sendMoneyAmount;

    @BindView(R.id.sendmoney_description)
    EditText sendMoneyDescription;

    @BindView(R.id.iputSpinner)
    Spinner spinnerContacts;

    @BindView(R.id.textView_details)
    TextView sendMoneyWarningTxt;

    /**
     * Raw amount text, read from the input on each sendMoney call. An empty string skips parsing
     * and ends in the invalid-amount alert.
     */
    private String amountText;

    private Context appContext;

    private SendMoneyContactBean contactBean;

    /**
     * Amount parsed in the latest sendMoney call. Only a value above zero lets a transfer go past
     * validation.
     */
    private double amount = 0.0;

    /**
     * Normalized phone numbers followed by email ids from the contact bean. It is built only when
     * no transaction extra arrived, so it stays null on the transaction path. Its size chooses
     * spinner or single text view in onCreate, and the same size test chooses where sendMoney
     * reads the destination.
     */
    ArrayList<String> contacts;

    private String description;

    private ArrayAdapter<String> contactAdapter;

    /**
     * Prior transaction from the "sendMoneyData" extra. When set, the recipient shown and sent
     * comes from its fields instead of a contact bean.
     */
    private WibmoTxn transaction;

    private String qrCode;


    /**
     * Key-value pairs decoded from the QR string. A non-null map makes sendMoney build the
     * destination from these keys rather than from the other sources.
     */
    private Map<String, String> qrParams = null;

    /**
     * Shared by submit and cancel. sendMoney checks it just before the network call and skips the
     * call when check returns false. Both response handlers reset it in finally, so another
     * transfer can be tried after each outcome.
     */
    final PreventDoubleClick doubleClickGuard = new PreventDoubleClick();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        setContentView(R.layout.fragment_sendmoney_detail_v2);
        // Must follow setContentView so the binder can find every required view by id in the
        // inflated layout.
        ButterKnife.bind(this);
        this.transaction = (WibmoTxn) getIntent().getSerializableExtra("sendMoneyData");
        this.contactBean = (SendMoneyContactBean) getIntent().getSerializableExtra("sendMoneyContactData");
        this.qrCode = getIntent().getStringExtra("inputQrCode");
        this.appContext = getApplicationContext();

        // Contacts are collected only when there is no transaction. Phones come first after
        // normalization, then emails, so a bean with two phones and one email gives three entries
        // with the email last.
        if (null == this.transaction) {
            contacts = new ArrayList<String>();
            if (null != this.contactBean) {
                if (null != this.contactBean.getPhoneNo()) {
                    for (String s : this.contactBean.getPhoneNo()) {
                        contacts.add(UiUtils.normalizePhone(s));
                    }
                }
                if (null != this.contactBean.getEmailId()) {
                    for (String e : this.contactBean.getEmailId()) {
                        contacts.add(e);
                    }
                }
            }
        }
        Context ctx = this.appContext;

            // A QR code takes precedence over the other sources on screen. If decoding returns
            // null, nothing is filled from it and qrParams stays null, so sendMoney builds the
            // request from the other branches.
            if (null != qrCode) {
                qrParams = WibmoQRHelper.decodePayQrCode(ctx, qrCode);
                if (qrParams != null) {
                    String name = qrParams.get("pn");
                    if (name != null) {
                        contactName.setText(name);
                    } else {
                        contactName.setText(R.string.label_no_name_in_brakets);
                    }
                    // An "ac" value is shown in preference to "mo". If neither key exists, the
                    // number field keeps its layout text.
                    String ac = qrParams.get("ac");
                    if (ac != null) {
                        phoneNumOrEmail.setText(ac);
                    } else {
                        String mo = qrParams.get("mo");
                        if (mo != null) {
                            phoneNumOrEmail.setText(mo);
                        }
                    }
                    // Prefilled amount and description move the cursor to the end of the text so
                    // the user edits from there.
                    String amount = qrParams.get("am");
                    if (amount != null) {
                        sendMoneyAmount.setText(amount);
                        sendMoneyAmount.setSelection(sendMoneyAmount.getText().length());
                    }
                    String description = qrParams.get("td");
                    if (description != null) {
                        sendMoneyDescription.setText(description);
                        sendMoneyDescription.setSelection(sendMoneyDescription.getText().length());
                    }
                }

            } else {
                if (this.transaction != null) {
                    UiUtils.setTxnImage(ctx, transaction, profImg, false);
                    // Remarks equal to "I" read the name and number from walletId and authCode.
                    // Any other value, including null, reads callbackUrl and gateway instead.
                    if ("I".equals(this.transaction.remarks)) {
                        contactName.setText(this.transaction.walletId);
                        phoneNumOrEmail.setText(this.transaction.authCode);
                    } else {
                        contactName.setText(this.transaction.callbackUrl);
                        phoneNumOrEmail.setText(this.transaction.gateway);
                    }

                    if ("null".equals(contactName.getText())) {
                        contactName.setText(R.string.label_no_name_in_brakets);
                    }
                } else {

                    contactName.setText(contactBean.getName());
                    // With more than one entry, the spinner replaces the text view and starts on
                    // the first entry, and the profile image is loaded for that first entry only.
                    // One entry uses the plain text view. An empty list leaves both views as laid
                    // out.
                    if (contacts != null && !contacts.isEmpty()) {

                        if (contacts.size() > 1) {
                            phoneNumOrEmail.setVisibility(View.GONE);
                            spinnerContacts.setVisibility(View.VISIBLE);
                            contactAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout_center_align_text, contacts);
                            contactAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center_align_txt);
                            spinnerContacts.setAdapter(contactAdapter);
                            spinnerContacts.setSelection(0);
                            UiUtils.loadContactImage(ctx, profImg, contacts.get(0));
                        } else {
                            spinnerContacts.setVisibility(View.GONE);
                            phoneNumOrEmail.setVisibility(View.VISIBLE);
                            phoneNumOrEmail.setText(contacts.get(0));
                            UiUtils.loadContactImage(ctx, profImg, contacts.get(0));
                        }
                    }

                }
        }

        doOnCreatePostChecks();
        initCustomActionBar(false, true);


        sendMoneyWarningTxt.setText(getResources().getString(R.string.send_money_warning_when_transfer_to_bank_enabled));
        // Whether taps are filtered while another window covers the button follows the tapjacking
        // preference.
        btnSubmit.setFilterTouchesWhenObscured(AppPreferenceUtils.isPreventTapjackingEnabled(getActivity()));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When device-auth sessions are enabled and isAuthValid returns true, the device
                // credential prompt is shown instead of sending. In every other case sendMoney
                // runs at once.
                if(getResources().getBoolean(R.bool.enable_device_auth_session))
                {
                    if(DeviceAuthHelper.isAuthValid())
                    {
                        DeviceAuthHelper.promptDeviceCredential(SendMoneyV2DetailActivity.this.activity);
                    }
                    else
                    {
                        sendMoney();
                    }
                }
                else {
                    sendMoney();
                }
            }
        });

        sendMoneyDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the send IME action is consumed. Other actions return false so the default
                // editor handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    UiUtils.hideKeyboard(SendMoneyV2DetailActivity.this.activity);
                    if(getResources().getBoolean(R.bool.enable_device_auth_session))
                    {
                        if(DeviceAuthHelper.isAuthValid())
                        {
                            DeviceAuthHelper.promptDeviceCredential(SendMoneyV2DetailActivity.this.activity);
                        }
                        else
                        {
                            sendMoney();
                        }
                    }
                    else {
                        sendMoney();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is ignored whenever the shared guard's check returns false.
                if (!doubleClickGuard.check(getActivity())) {
                    return;
                }

                SendMoneyV2DetailActivity.this.finish();
            }
        });
        UiUtils.styleButtonByType(getActivity(), btnCancel, 'N');
        UiUtils.styleButtonByType(getActivity(), btnSubmit, 'P');
    }


    /**
     * Validates and submits one transfer in a fixed order: parse amount, balance gate, shortfall
     * gate, request build, guard check, async call. Each gate returns early with its own prompt or
     * toast. Only empty, unparsable or non-positive amounts reach the invalid-amount alert at the
     * bottom.
     */
    private void sendMoney() {
        amountText = sendMoneyAmount.getText().toString();
        description = sendMoneyDescription.getText().toString();
        boolean invalid = true;
        if (!amountText.equals("")) {


                            try {
                                // For example "250" parses to 250.0 and continues. Text that
                                // throws NumberFormatException leaves invalid true, and only that
                                // exception is caught here.
                                amount = ServiceApiClient.parseAmount(amountText);
                                invalid = false;
                            } catch (NumberFormatException nfe) {
                                /* Do nothing */
                            }

                            if (!invalid && amount > 0) {
                                // Copied into a final local so the gates and the request all use
                                // the value parsed in this call.
                                final double amountValue = amount;
                                        // The value of UserSession.getAvailableBalance() is parsed as an
                                        // amount into bal; null or "NA" skips this check. A bal at
                                        // or below zero opens the load-money prompt with 0 and
                                        // does not send. A value that fails to parse shows a
                                        // toast and does not send either.
                                        if(UserSession.getAvailableBalance()!=null && !"NA".equals(UserSession.getAvailableBalance()))
                                        {
                                            try {
                                                double bal = ServiceApiClient.parseAmount(UserSession.getAvailableBalance());

                                                if(bal <= 0)
                                                {
                                                    CoreHelper.showLoadMoneyPrompt(this,0);
                                                    return;
                                                }
                                            }
                                            catch (NumberFormatException nfe) {
                                                UiUtils.showLongToast(getActivity(),getActivity().getString(R.string.error_amount_valid));
                                                return;
                                            }
                                            catch (IllegalStateException ilse) {
                                                UiUtils.showLongToast(this,ilse.getMessage());
                                                return ;
                                            }
                                        }

                                    try
                                    {
                                        // A negative diff opens the load-money prompt with its
                                        // magnitude and sends nothing, so a diff of -150 prompts
                                        // with 150. An IllegalStateException shows its message as
                                        // a toast and also stops the send.
                                        long diff = ServiceApiClient.differenceFromCurrent(amountValue);
                                        if(diff <0)
                                        {
                                            CoreHelper.showLoadMoneyPrompt(this, -1 * diff);
                                            return;
                                        }
                                    }
                                    catch (IllegalStateException ilse) {
                                        UiUtils.showLongToast(this,ilse.getMessage());
                                        return ;
                                    }
                                    final SendMoneyReqV2 req = new SendMoneyReqV2();
                                    // The destination follows the same precedence as the screen:
                                    // QR params first, then the transaction, then the contact
                                    // bean.
                                    if (null != qrParams) {
                                        String ac = qrParams.get("ac");
                                        // An "ac" value is sent as the account number with no
                                        // dfgpId set. Otherwise the mobile dfgpId resource is used
                                        // together with the "mo" value.
                                        if (ac != null) {
                                            req.setResWibmoAcNum(ac);
                                        } else {
                                            String mo = qrParams.get("mo");
                                            req.setDfGpId(getResources().getString(R.string.send_money_mobile_dfgpId));
                                            req.setDestinationOfFundId(getResources().getString(R.string.send_money_mobile_dfgpId));
                                            req.setMobile(mo);
                                        }
                                        req.setDestinationOfFundAliasName(contactName.getText().toString());
                                        req.setAlias(contactName.getText().toString());
                                        req.setRecName(contactName.getText().toString());
                                    } else if (transaction != null) {
                                        // Recipient type is taken from the displayed text: any "@"
                                        // makes it an email destination, anything else a mobile
                                        // one. dfgpId and destination-of-fund id always receive
                                        // the same resource string.
                                        if (phoneNumOrEmail.getText().toString().contains("@")) {
                                            req.setDfGpId(getResources().getString(R.string.send_money_email_dfgpId));
                                            req.setDestinationOfFundId(getResources().getString(R.string.send_money_email_dfgpId));
                                            req.setEmail(phoneNumOrEmail.getText().toString());
                                        } else {
                                            req.setDfGpId(getResources().getString(R.string.send_money_mobile_dfgpId));
                                            req.setDestinationOfFundId(getResources().getString(R.string.send_money_mobile_dfgpId));
                                            req.setMobile(phoneNumOrEmail.getText().toString());
                                        }
                                        req.setDestinationOfFundAliasName(contactName.getText().toString());
                                        req.setAlias(contactName.getText().toString());
                                        req.setRecName(contactName.getText().toString());
                                    } else {
                                        // Reaching here without a contact bean means no source
                                        // filled the screen, so a generic alert is shown and
                                        // nothing is sent.
                                        if (null == contactBean) {
                                            UiUtils.showAlert(getActivity(), "We had an error, please try after some time.");
                                            return;
                                        }

                                        // Mirrors the choice made in onCreate. With several
                                        // contacts the trimmed spinner selection is the
                                        // destination; with one, the text view holds it.
                                        if (contacts.size() > 1) {
                                            if (spinnerContacts.getSelectedItem().toString().contains("@")) {
                                                req.setDfGpId(getResources().getString(R.string.send_money_email_dfgpId));
                                                req.setDestinationOfFundId(getResources().getString(R.string.send_money_email_dfgpId));
                                                req.setEmail(spinnerContacts.getSelectedItem().toString().trim());
                                            } else {
                                                req.setDfGpId(getResources().getString(R.string.send_money_mobile_dfgpId));
                                                req.setDestinationOfFundId(getResources().getString(R.string.send_money_mobile_dfgpId));
                                                req.setMobile(spinnerContacts.getSelectedItem().toString().trim());
                                            }
                                        } else {
                                            if (phoneNumOrEmail.getText().toString().contains("@")) {
                                                req.setDfGpId(getResources().getString(R.string.send_money_email_dfgpId));
                                                req.setDestinationOfFundId(getResources().getString(R.string.send_money_email_dfgpId));
                                                req.setEmail(phoneNumOrEmail.getText().toString());
                                            } else {
                                                req.setDfGpId(getResources().getString(R.string.send_money_mobile_dfgpId));
                                                req.setDestinationOfFundId(getResources().getString(R.string.send_money_mobile_dfgpId));
                                                req.setMobile(phoneNumOrEmail.getText().toString());
                                            }
                                        }
                                        req.setDestinationOfFundAliasName(contactBean.getName());
                                        req.setAlias(contactBean.getName());
                                        req.setRecName(contactBean.getName());
                                    }
                                    // These fields are set the same way for every source. The
                                    // amount is sent as String.valueOf of the double, so 250
                                    // becomes "250.0".
                                    req.setNewSourceFund("true");
                                    req.setIsSaveToFav(false);
                                    req.setTransactionDescription(description);
                                    req.setAmount(String.valueOf(amountValue));
                                    req.setGiftOrCash("1");

                                    // Checked only after all validation and request building, so
                                    // an input rejected earlier never reaches the guard.
                                    if (!doubleClickGuard.check(getActivity())) {
                                        return;
                                    }


                                    // The blocking FundTransferService.sendMoney call runs inside
                                    // the observable, and any throwable it raises is passed to
                                    // onError.
                                    Observable<SendMoneyRes> observablePull = Observable.create(
                                            new Observable.OnSubscribe<SendMoneyRes>() {
                                                @Override
                                                public void call(Subscriber<? super SendMoneyRes> subscriber) {


                                                    try {

                                                        subscriber.onNext(FundTransferService.sendMoney(SendMoneyV2DetailActivity.this, req));

                                                    } catch (Throwable t) {
                                                        subscriber.onError(t);
                                                    } finally {
                                                        subscriber.onCompleted();
                                                    }
                                                }
                                            }
                                    );


                                    // The wait indicator is shown before subscribing and hidden
                                    // again in both onError and onNext.
                                    showWait(true);
                                    // Subscribed on the IO scheduler so the network call runs off
                                    // the main thread, with callbacks observed on the main thread
                                    // where views are touched.
                                    Subscription subscription =
                                            observablePull
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(
                                                            new Observer<SendMoneyRes>() {
                                                                @Override
                                                                public void onCompleted() {
                                                                }

                                                                @Override
                                                                public void onError(Throwable e) {
                                                                    try {
                                                                        showWait(false);
                                                                        UiUtils.handleError(SendMoneyV2DetailActivity.this, e, true);
                                                                    } finally {
                                                                        // Reset in finally so the guard is cleared even if
                                                                        // error handling throws.
                                                                        doubleClickGuard.reset();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onNext(SendMoneyRes res) {
                                                                    showWait(false);
                                                                    try {
                                                                        // A null response shows the generic alert. The early
                                                                        // return still runs the finally reset.
                                                                        if(res==null)
                                                                        {
                                                                            UiUtils.showAlert(getActivity(), "We had an error, please try after some time.");
                                                                            return;
                                                                        }
                                                                        if (res != null) {

                                                                            // Any action other than 8 opens the status screen
                                                                            // with the response under request code 101, whose
                                                                            // result onActivityResult passes back to this
                                                                            // activity's caller.
                                                                            if(res.getAction() ==  8)
                                                                            {
                                                                                // nothing to show for action 8
                                                                            } else {
                                                                                final Intent intent = new Intent(getActivity(), SendMoneyStatusActivity.class);
                                                                                intent.putExtra("com.meltelix.pc.android.sendmoney.SendMoneyRes", res);
                                                                                startActivityForResult(intent, 101);
                                                                            }
                                                                        }
                                                                    }
                                                                    catch (Exception t)
                                                                    {
                                                                    }
                                                                    finally {
                                                                        doubleClickGuard.reset();
                                                                    }
                                                                }
                                                            });
                                    // Added to the inherited composite so onDestroy can
                                    // unsubscribe it.
                                    compositeSubscription.add(subscription);
                            } else {
                                // A zero or negative amount is treated the same as unparsable
                                // text.
                                invalid = true;
                            }


        }

        if (invalid) {
            UiUtils.showAlert(getActivity(), getString(R.string.label_enter_valid_amount_exlm));
        }

    }

    /**
     * Handles three request codes. Code 100 with RESULT_OK refreshes the balance in the
     * background. Code 101 copies the status screen's result code to this activity's caller and
     * closes. Code 1 calls sendMoney on RESULT_OK and shows a failure toast otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 100 && resultCode == Activity.RESULT_OK)
        {
            final Activity activity  = getActivity();


            Observable<Boolean> observablePull = Observable.create(
                    new Observable.OnSubscribe<Boolean>() {
                        @Override
                        public void call(Subscriber<? super Boolean> subscriber) {


                            try {

                                // The emitted Boolean only signals that the fetch returned; onNext
                                // just hides the wait indicator.
                                WibmoApi.fetchAccountBalance(activity);
                                subscriber.onNext(new Boolean(true));

                            } catch (Throwable t) {
                                subscriber.onError(t);
                            } finally {
                                subscriber.onCompleted();
                            }
                        }
                    }
            );
            showWait(true);

            final Activity finalActivity = activity;
            Subscription subscription =
                    observablePull
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    new Observer<Boolean>() {
                                        @Override
                                        public void onCompleted() {
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            showWait(false);
                                            UiUtils.handleError(finalActivity, e, true, false);
                                        }

                                        @Override
                                        public void onNext(Boolean res) {
                                            showWait(false);
                                        }
                                    });
            compositeSubscription.add(subscription);
        }
        else if(requestCode == 101)
        {
            setResult(resultCode);
            finish();
        }
        else if (requestCode == 1)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // The current time is recorded as last activity before sendMoney runs.
                UserSession.setLastActivity(System.currentTimeMillis());
                sendMoney();
            }
            else
            {
                UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_device_auth_failed));
            }

        }

    }

    @Override
    public void onDestroy() {
        // Unsubscribing before super.onDestroy stops pending transfer or balance callbacks from
        // reaching this activity's views after it is destroyed.
        compositeSubscription.unsubscribe();
        super.onDestroy();
    }


}
