/*
 * Shows a transfer request for confirmation and relays the device-authentication outcome. onCreate
 * reads the SendMoneyToBankRequest extra put by the form fragment, hands it to the confirm
 * fragment declared in the layout, and fills that fragment's text views from it. The fragment's
 * confirm button either opens the status screen itself or prompts for device credentials.
 * onActivityResult opens the status screen when request code 1 returns RESULT_OK.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meltelix.wibmo.backend.pojo.SendMoneyToBankRequest;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.hdfc.R;

public class SendMoney2AccountConfirmActivity extends WibmoLoggedinNonTopLevelActivity {

 /*
    *********************************************************************************
    * Fields
    *********************************************************************************
    */

    private SendMoney2NewAccountConfirmFragment confirmFragment;
    private SendMoneyToBankRequest request;

    /*
    *********************************************************************************
    * Methods
    *********************************************************************************
    */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_wallet_send_2_account_confirm);

        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        doHouseKeeping();

        // A missing extra yields null; the fragment then gets a null request and its views keep
        // their layout text.
        request = (SendMoneyToBankRequest) getIntent().getSerializableExtra("SendMoneyToBankRequest");
        confirmFragment = (SendMoney2NewAccountConfirmFragment) getSupportFragmentManager().findFragmentById(R.id.sendMoney2NewAccountConfirm);

        // show the request details on the confirmation screen
        SendMoney2NewAccountConfirmFragment fragment = confirmFragment;
        SendMoneyToBankRequest transfer = request;
        fragment.request = transfer;
        if (transfer != null) {
            fragment.viewName.setText(transfer.getBeneficiaryName());
            fragment.viewAccount.setText(transfer.getBeneficiaryAccountNumber());
            // Labels and values are parallel arrays: the label shown is the one at the index whose
            // value equals the request's account type, so a match at index 2 shows the third
            // label. With no match the view keeps its layout text, and the loop needs the value
            // array at least as long as the label array.
            String[] accountTypeLabels = fragment.getResources().getStringArray(R.array.array_account_type_label);
            String[] accountTypeValues = fragment.getResources().getStringArray(R.array.array_account_type_value);
            for (int i = 0; i < accountTypeLabels.length; i++) {
                if (accountTypeValues[i].equals(transfer.getBeneficiaryAccountType())) {
                    fragment.viewAccountType.setText(accountTypeLabels[i]);
                    break;
                }
            }
            fragment.viewBankBranchCode.setText(transfer.getBeneficiaryBankBranchCode());
            fragment.viewDesc.setText(transfer.getTransferDescription());
            // When the session currency code equals the currency_rs_text string, the amount is
            // prefixed with the currency_rs_symbol string; otherwise it is prefixed with the code
            // itself. The return ends onCreate, so code added after this block would be skipped on
            // that path.
            if (fragment.getString(R.string.currency_rs_text).equals(UserSession.getCurrencyCode())) {
                fragment.viewAmount.setText(fragment.getString(R.string.currency_rs_symbol) + " " + ServiceApiClient.formatAmount(transfer.getAmount()));
                return;
            }
            fragment.viewAmount.setText(UserSession.getCurrencyCode() + " " + ServiceApiClient.formatAmount(transfer.getAmount()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Success records the activity time before opening the status screen; failure shows a
        // toast and leaves the user here to try again. Every other code, such as 105 from the
        // status screen, is forwarded to the caller and this screen closes.
        if (requestCode == 1) {
            // perform transaction
            if (resultCode == RESULT_OK) {
                UserSession.setLastActivity(System.currentTimeMillis());
                // Successful authentication, perform transaction
                confirmFragment.openStatusScreen();
            } else {
                UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_device_auth_failed));
            }

        } else {
            activity.setResult(resultCode, data);
            finish();
        }
    }
}
