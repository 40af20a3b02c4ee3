/*
 * Collects the beneficiary details and amount, validates them and hands a SendMoneyToBankRequest
 * to the confirm screen. onCreateView inflates and binds the form, wires submit and cancel, and
 * fills the account-type spinner from a label array with position 1 preselected. submitTransfer is
 * called from the submit button or by the host activity after a QR pre-fill. It reads every field
 * into instance fields, checks them in a fixed order, then checks the amount and the wallet
 * balance before building the request. The label and value arrays are read by the same spinner
 * position, so both resources must keep the same length and order.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import rx.subscriptions.CompositeSubscription;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.pojo.SendMoneyToBankRequest;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.google.android.gms.analytics.Tracker;

/**
 *  Fragment for displaying the New Account Form
 */
public class SendMoney2NewAccountFragment extends Fragment {

 /*
    *********************************************************************************
    * Injected Fields
    *********************************************************************************
    */

    @BindView(R.id.sendmoney_rec_name)
    EditText edtTxtName;

    @BindView(R.id.sendmoney_account_number)
    EditText edtTxtAccount;

    @BindView(R.id.sendmoney_bankbranch_code)
    EditText edtTxtBankBranchCode;

    @BindView(R.id.accountTypeSpinner)
    Spinner spinnerAccountType;

    @BindView(R.id.sendmoney_amount)
    EditText edtTxtAmount;

    @BindView(R.id.sendmoney_txtAmntDesc)
    EditText edtTxtAmountDesc;

    @BindView(R.id.button_cancel)
    Button btnCancel;

    @BindView(R.id.button_send_money)
    Button btnSubmit;

    /*
    *********************************************************************************
    * Local Fields
    *********************************************************************************
     */

    private double amountValue = 0;
    private String recipientName;
    private String accountNumber;
    private String bankBranchCode;
    private String amountText;
    private String description;

    /**
     * Holds an entry from the value array, not the label the spinner displays.
     */
    private String accountType;

    private View rootView = null;
    private WaitView callback;
    private Tracker tracker = null;

    private CompositeSubscription subscriptions = new CompositeSubscription();


    final PreventDoubleClick clickGuard = new PreventDoubleClick();


 /*
    *********************************************************************************
    * Local Methods
    *********************************************************************************
    */

    public SendMoney2NewAccountFragment() {
        // required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The instance is retained across configuration changes, and a retained rootView is
        // detached from its old parent before the new one is inflated.
        setRetainInstance(true);

        if (rootView != null) {
            final ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // If inflation fails, the error goes to Bugsnag and null is returned, leaving every bound
        // field unset.
        try {
            rootView = inflater.inflate(R.layout.fragment_sendmoney_new_account, container, false);
            ButterKnife.bind(this, rootView);

        } catch (InflateException e) {
            Bugsnag.notify(e);
            return null;
        }

        // The host must implement WaitView, or this cast throws ClassCastException.
        if ( callback == null ) {
            callback = (WaitView) getActivity();
        }

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getActivity().getApplication();
        tracker = application.getTracker();

        // With the preference on, taps are dropped while another window covers the submit button.
        btnSubmit.setFilterTouchesWhenObscured(AppPreferenceUtils.isPreventTapjackingEnabled(getContext()));
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                //Checks if fields are populated correctly and then submits to payment flow
                submitTransfer();
            }
        });

        //Cancels the wallet flow
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {

                if (clickGuard.check(getActivity())) {
                    // finish activity
                    getActivity().finish();
                }
            }
        });

        UiUtils.styleButtonByType(getActivity(), btnCancel, 'N');
        UiUtils.styleButtonByType(getActivity(), btnSubmit, 'P');

        // create account list
        ArrayAdapter<CharSequence> accountTypeAdapter = ArrayAdapter.createFromResource(getContext(), R.array.array_account_type_label, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        accountTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinnerAccountType.setAdapter(accountTypeAdapter);
        // Setting defalt selection to "Saving A/C type"
        spinnerAccountType.setSelection(1);

        // force capitals for bank branch code
        edtTxtBankBranchCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        return rootView;
    }

    /**
     *  Checks if fields are populated correctly
     * and then submits to payment flow
     */
    final void submitTransfer() {

        // hasError stays true unless every check passes, and only the first failing check raises
        // an alert. For example, name "A" with account "12345" (5 characters) shows the
        // account-number error, and the branch code is never examined.
        boolean hasError = true;

        description = edtTxtAmountDesc.getText().toString().trim();
        recipientName = edtTxtName.getText().toString().trim();
        accountNumber = edtTxtAccount.getText().toString().trim();
        // The selected position indexes the value array; a "--" entry there is rejected below.
        accountType = getResources().getStringArray(R.array.array_account_type_value)[spinnerAccountType.getSelectedItemPosition()];
        bankBranchCode = edtTxtBankBranchCode.getText().toString().trim();
        amountText = edtTxtAmount.getText().toString().trim();

        // Rules after trimming: name non-empty, account number at least 6 characters, branch code
        // exactly 11 characters, account type not "--", amount non-empty.
        if (recipientName.equals("")) {

            showError(getActivity().getString(R.string.label_enter_name));

        } else if (accountNumber.equals("") || (accountNumber.length() < 6)) {

            showError(getActivity().getString(R.string.label_enter_valid_account_number));

        } else if (bankBranchCode.equals("") || (bankBranchCode.length() != 11)) {

            showError(getActivity().getString(R.string.label_enter_valid_bank_branch_code));

        } else if (accountType.equals("--")) {

            showError(getActivity().getString(R.string.label_enter_valid_account_type));

        } else if (amountText.equals("")) {
            showError(getString(R.string.label_enter_valid_amount_exlm));

        } else {
            // all values valid
            hasError = false;
        }

        // isAmountInvalid re-reads the raw amount text and parses it, so a value below 1 or an
        // unparseable value fails. For example, "0.5" is rejected, while "1" passes and sets
        // amountValue to 1.
        if (!hasError) {
            // find invalid amount
            if (isAmountInvalid()) {
                showError(getString(R.string.label_enter_valid_amount_exlm));
                return;
            }

            // check balance for sufficiency
            try {
                // A negative difference means the balance falls short. With the add-money flag on,
                // the shortfall is passed as a positive number, so -250 becomes 250, and
                // submission stops; with the flag off, a shortfall does not block the request
                // here.
                long diff = ServiceApiClient.differenceFromCurrent(amountValue);
                if (diff < 0 && getResources().getBoolean(R.bool.enable_prompt_add_money_w2a)) {
                    // display Add money prompt
                    CoreHelper.showLoadMoneyPrompt(getActivity(), diff * -1);
                    return;
                }
            } catch (IllegalStateException ex) {
                UiUtils.showLongToast(getActivity(), ex.getMessage());
                return;
            }

            // The request is built only when clickGuard.check returns true. The amount is parsed
            // again from the trimmed text, and the branch code is upper-cased before it is stored.
            if (clickGuard.check(getActivity())) {
                double amount = ServiceApiClient.parseAmount(amountText);
                SendMoneyToBankRequest sendMoneyToBankRequest = new SendMoneyToBankRequest();
                sendMoneyToBankRequest.setAmount(amount);
                sendMoneyToBankRequest.setBeneficiaryName(recipientName);
                sendMoneyToBankRequest.setBeneficiaryAccountNumber(accountNumber);
                sendMoneyToBankRequest.setBeneficiaryAccountType(accountType);
                sendMoneyToBankRequest.setBeneficiaryBankBranchCode(bankBranchCode.toUpperCase());
                sendMoneyToBankRequest.setTransferDescription(description);

                Intent intent = new Intent(getActivity(), SendMoney2AccountConfirmActivity.class);
                intent.putExtra("SendMoneyToBankRequest", sendMoneyToBankRequest);

                // Started from the host with code 101, so the result goes to the host activity;
                // the guard is then reset so a later submit can pass it again.
                getActivity().startActivityForResult(intent, 101);

                clickGuard.reset();
            }
        }
    }

    /**
     * Every validation message in submitTransfer goes through this one alert.
     */
    private void showError(String str) {
        UiUtils.showAlert(getActivity(), str);
    }

    /**
     *  To find invalid amount
     * @return boolean
     */
    private boolean isAmountInvalid() {
        // Overwrites amountText with the untrimmed text; an empty string and a
        // NumberFormatException both end at return true.
        amountText = edtTxtAmount.getText().toString();
        // checking value
        if (!amountText.equals("")) {
            try {
                amountValue = ServiceApiClient.parseAmount(amountText);
                if (amountValue >= 1) {
                    return false;
                }

            } catch (NumberFormatException nfe) {
                //fall through to return isAmountInvalid = true
            }
        }
        return true;
    }
}
