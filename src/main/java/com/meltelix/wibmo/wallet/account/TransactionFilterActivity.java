/*
 * Lets the user pick a fund-flow direction and a set of transaction types for the account history,
 * then returns them to the caller as an activity result. One listener class, attached to every
 * checkbox, turns check changes into the fundFlow code and the txnTypes list by reading each
 * checkbox's tag. Apply packs both into the result intent and finishes. Cancel and the home button
 * finish without setting a result, first going home when this is the top activity.
 */
package com.meltelix.wibmo.wallet.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;

public class TransactionFilterActivity extends WibmoLoggedinTopLevelActivity {

    private String fundFlow = "A";
    private String selectedTag = "A";
    /**
     * Tags of the checked transaction-type boxes, in the order they were checked.
     */
    private ArrayList txnTypes;

    @BindView(R.id.credit)
    CheckBox ffCredit;

    @BindView(R.id.debit)
    CheckBox ffDebit;

    @BindView(R.id.card)
    CheckBox ttCard;

    @BindView(R.id.wallet)
    CheckBox ttWallet;

    @BindView(R.id.iap)
    CheckBox ttIAP;

    @BindView(R.id.mVisa)
    CheckBox ttMVisa;

    @BindView(R.id.masterQr)
    CheckBox ttMasterPassQR;

    @BindView(R.id.rupayQr)
    CheckBox ttRupayQR;

    @BindView(R.id.btnApply)
    Button btnApply;

    @BindView(R.id.btnCancel)
    Button btnCancel;

    /**
     * Dispatches on the checkbox tag, so each box's tag in the layout must equal one of the
     * strings compared here; a box with any other tag changes nothing.
     */
    private final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public final void onCheckedChanged(CompoundButton button, boolean isChecked) {

            if (isChecked == true) {
                // fund flow
                if (button.getTag().equals("cr")) {
                    // Checking one direction clears the other. Clearing debit fires this listener
                    // again with isChecked false, which resets fundFlow to A, so fundFlow must be
                    // assigned after these calls; going from debit to credit ends with I, not A.
                    ffCredit.setChecked(true);
                    ffDebit.setChecked(false);
                    fundFlow = "I";
                } else if (button.getTag().equals("dr")) {
                    ffCredit.setChecked(false);
                    ffDebit.setChecked(true);
                    fundFlow = "O";
                }

                // transaction types
                if (button.getTag().equals("C")) {
                    // The box is already checked here, so setChecked(true) fires no further event
                    // and the tag is appended once per check.
                    ttCard.setChecked(true);
                    selectedTag = button.getTag().toString();
                    txnTypes.add(selectedTag);
                } else if (button.getTag().equals("W")) {
                    ttWallet.setChecked(true);
                    selectedTag = button.getTag().toString();
                    txnTypes.add(selectedTag);
                } else if (button.getTag().equals("I")) {
                    ttIAP.setChecked(true);
                    selectedTag = button.getTag().toString();
                    txnTypes.add(selectedTag);
                } else if (button.getTag().equals("MVISA")) {
                    ttMVisa.setChecked(true);
                    selectedTag = button.getTag().toString();
                    txnTypes.add(selectedTag);
                } else if (button.getTag().equals("MasterPass Qr")) {
                    ttMasterPassQR.setChecked(true);
                    selectedTag = button.getTag().toString();
                    txnTypes.add(selectedTag);
                } else if (button.getTag().equals("Rupay Qr")) {
                    ttRupayQR.setChecked(true);
                    selectedTag = button.getTag().toString();
                    txnTypes.add(selectedTag);
                }

            } else {
                // Unchecking either direction means no direction filter.
                if (button.getTag().equals("cr")) {
                    fundFlow = "A";
                } else if (button.getTag().equals("dr")) {
                    fundFlow = "A";
                }

                // remove(Object) drops only the first match, which pairs with the single add made
                // when the same box was checked.
                if (txnTypes.contains(button.getTag())) {
                    txnTypes.remove(button.getTag());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // populate members
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();
        setContentView(R.layout.activity_wallet_account_history_filter);
        // Binding looks views up in the activity's content, so it must follow setContentView.
        ButterKnife.bind(getActivity());
        doOnCreatePostChecks();
        initCustomActionBar(false, true);
        doHouseKeeping();
        ffCredit.setOnCheckedChangeListener(new CheckedChangeListener());
        ffDebit.setOnCheckedChangeListener(new CheckedChangeListener());

        ttCard.setOnCheckedChangeListener(new CheckedChangeListener());
        ttIAP.setOnCheckedChangeListener(new CheckedChangeListener());
        ttWallet.setOnCheckedChangeListener(new CheckedChangeListener());
        ttMVisa.setOnCheckedChangeListener(new CheckedChangeListener());
        ttMasterPassQR.setOnCheckedChangeListener(new CheckedChangeListener());
        ttRupayQR.setOnCheckedChangeListener(new CheckedChangeListener());


        UiUtils.styleButtonByType(getActivity(), btnCancel, 'N');
        UiUtils.styleButtonByType(getActivity(), btnApply, 'P');
        // The listeners read txnTypes, so it must exist before the first check change; user clicks
        // only arrive after onCreate returns.
        txnTypes = new ArrayList(6);

        // The same remote flag controls both QR boxes.
        if (!RemoteConfigFlags.isMastercardQrEnabled())
            ttMasterPassQR.setVisibility(View.GONE);
        if (!RemoteConfigFlags.isMastercardQrEnabled())
            ttRupayQR.setVisibility(View.GONE);
    }

    @OnClick(R.id.btnApply)
    void applyTxnFilter() {
        Intent intent = new Intent();
        intent.putExtra("fundFlow", fundFlow);
        // Sent as a list of tag strings, which is empty when no type box is checked.
        intent.putExtra("txnType", txnTypes);

        setResult(Activity.RESULT_OK, intent);

        getActivity().finish();
    }

    @OnClick(R.id.btnCancel)
    void doCancel() {
        // Opens home first only when this is the top activity, then always finishes.
        if (UiUtils.isTopActivity(activity))
            UiUtils.goToHome(activity, null);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean shouldCascade = false;
        if (item.getItemId() == android.R.id.home) {
            if (UiUtils.isTopActivity(activity))
                UiUtils.goToHome(activity, null);
            finish();
            // Returning true marks the home press as handled.
            shouldCascade = true;
        } else {
            shouldCascade = super.onOptionsItemSelected(item);
        }
        return shouldCascade;
    }
}
