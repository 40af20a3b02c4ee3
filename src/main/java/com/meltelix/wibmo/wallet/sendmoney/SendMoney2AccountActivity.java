/*
 * Hosts the send-to-bank screen: a balance fragment and a new-account form fragment declared in
 * the layout, inside a pull-to-refresh container. onCreate runs the base class checks around
 * setContentView, binds views, then looks up both fragments by id. A pull to refresh sets the
 * session's history-cache flag and asks the balance fragment to reload. When started with an
 * "inputQrCode" extra, the decoded fields are written straight into the form fragment's views, and
 * a non-empty amount also submits the form. Results from screens started later arrive in
 * onActivityResult, which either reloads the balance or passes the result up and closes.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.WibmoQRHelper;
import com.meltelix.wibmo.wallet.account.DashboardBalanceOnlyFragment;

import java.util.Map;

/**
 * Send Money to Other Bank Activity
 *
 */
public class SendMoney2AccountActivity extends WibmoLoggedinNonTopLevelActivity {

 /*
      *********************************************************************************
      * Injected Fields
      *********************************************************************************
      */

    @BindView(R.id.balSwipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;


    /*
    *********************************************************************************
    * Local Fields
    *********************************************************************************
    */

    private SendMoney2NewAccountFragment newAccountFragment;
    private DashboardBalanceOnlyFragment balanceFragment;
    private String qrCode;
    private Map<String, String> qrParams = null;

    /*
      *********************************************************************************
      * Local Methods
      *********************************************************************************
      */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_wallet_send_2_account);

        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        doHouseKeeping();

        // Binding must follow setContentView, because the views it looks up exist only once the
        // layout is inflated; swipeRefreshLayout is null before this point.
        ButterKnife.bind(this);

        setActionBarSubTitle(getString(R.string.label_to_bank));

        // Both fragments are declared in the layout, so they are found by id rather than added in
        // a transaction; the casts throw if these ids hold fragments of other types.
        balanceFragment = (DashboardBalanceOnlyFragment) getSupportFragmentManager().findFragmentById(R.id.balanceFragment);
        newAccountFragment = (SendMoney2NewAccountFragment) getSupportFragmentManager().findFragmentById(R.id.sendMoney2NewAccount);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(com.telrovan.R.color.logo_color_blue), getResources().getColor(com.telrovan.R.color.logo_color_green), getResources().getColor(com.telrovan.R.color.logo_color_orange));
        // Each pull sets the history-cache flag before reloading the balance, the same two steps
        // onActivityResult takes after a successful transfer.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public final void onRefresh() {
                // Reset history cache
                UserSession.setHistoryCacheFresh(true);

                // fetch refreshed balance
                balanceFragment.fetchBalance(swipeRefreshLayout);
            }
        });

        // A missing extra gives null, and both null and empty skip the QR pre-fill, leaving the
        // form with its own defaults.
        this.qrCode = getIntent().getStringExtra("inputQrCode");

        if (qrCode != null && !qrCode.isEmpty()) {
            // pre-fill the new account form from the scanned QR code
            SendMoney2NewAccountFragment form = newAccountFragment;
            String code = this.qrCode;
            if (code != null) {
                // The writes below go straight into the form fragment's bound views, so they
                // depend on that fragment's view already existing after inflation. A null decode
                // result leaves the form untouched, and each absent key leaves its field as it
                // was.
                Map<String, String> qrData = WibmoQRHelper.decodePayQrCode(form.getContext(), code);
                if (qrData != null) {
                    String account = qrData.get("ac");
                    if (account != null) {
                        form.edtTxtAccount.setText(account);
                    }
                    String type = qrData.get("ty");
                    if (type != null) {
                        // Only "sa" and "ca" change the spinner, to positions 1 and 2; any other
                        // type keeps the default selection the form set in onCreateView.
                        if (type.equals("sa")) {
                            form.spinnerAccountType.setSelection(1);
                        } else if (type.equals("ca")) {
                            form.spinnerAccountType.setSelection(2);
                        }
                    }
                    String branchCode = qrData.get("ifsc");
                    if (branchCode != null) {
                        form.edtTxtBankBranchCode.setText(branchCode);
                    }
                    qrData.get("mo");
                    String description = qrData.get("td");
                    if (description != null) {
                        form.edtTxtAmountDesc.setText(description);
                    }
                    String name = qrData.get("pa");
                    if (name != null) {
                        form.edtTxtName.setText(name);
                    }
                    // A non-empty amount completes the form and submits it at once. Validation,
                    // the balance check and the confirm screen then follow without a tap, while
                    // with no amount the user finishes the form by hand.
                    String amount = qrData.get("am");
                    if (amount != null && !amount.isEmpty()) {
                        form.edtTxtAmount.setText(amount);
                        form.submitTransfer();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 100 with RESULT_OK reloads the balance and keeps this screen open. Any
        // other code or result, a cancel included, is forwarded to this screen's caller and the
        // screen finishes.
        if ((requestCode == 100) && (resultCode == RESULT_OK)) {
            // send money to bank successful, re-fetch balance
            UserSession.setHistoryCacheFresh(true);
            balanceFragment.fetchBalance(swipeRefreshLayout);
        } else {
            activity.setResult(resultCode, data);
            finish();
        }
    }
}
