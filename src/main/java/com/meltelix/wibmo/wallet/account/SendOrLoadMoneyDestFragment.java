/*
 * Shows two wallet actions, adding money and sending money, plus an optional wallet-cards
 * shortcut, in one of two layouts. onCreateView inflates the layout, binds views and click
 * handlers through ButterKnife, and saves the host activity that both handlers use to open their
 * screens. Sending money first checks the host status and the balance, and shows the load-money
 * prompt instead when the balance is zero or less.
 */
package com.meltelix.wibmo.wallet.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;

public class SendOrLoadMoneyDestFragment extends Fragment {


    private View rootView;
    private Activity activity;

    @BindView(R.id.add_money_iv)
    ImageView imgAddMoney;

    @BindView(R.id.send_money_iv)
    ImageView imgSendMoney;

    @BindView(R.id.wallet_cards)
    ImageView walletCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();

        // get the view and bind the data
        int wallet_var = getActivity().getResources().getInteger(R.integer.ui_var_wallet);

        // Value 4 of the integer resource picks the second layout; every other value falls back to
        // the first one.
        switch (wallet_var) {
            case 4:
                rootView = inflater.inflate(R.layout.fragment_wallet_send_load_money_v2, container, false);
                break;
            default:
                rootView = inflater.inflate(R.layout.fragment_wallet_send_load_money, container, false);
                break;
        }

        // Binding looks views up in rootView, so it must follow inflation; it also wires the two
        // click handlers below.
        ButterKnife.bind(this, rootView);

        // on click of the wallet cards button
        if (null != walletCard) {
            walletCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    UiUtils.openAccountCard(getActivity());
                }
            });
        }

        return rootView;
    }

    @OnClick(R.id.add_money_iv)
    public void loadMoney() {
        UiUtils.openLoadMoney(activity);
    }

    @OnClick(R.id.send_money_iv)
    public void sendMoney() {
        if (UserSession.isHostDown()) {
            UiUtils.showLongToast(getActivity(), getString(R.string.error_cms_down));
        } else {
            boolean isLoadMoneyRequired = false;

            // A balance that parseAmount cannot read raises IllegalStateException and gets the
            // same message as a host outage, opening no screen.
            try {
                double amount = ServiceApiClient.parseAmount(UserSession.getAvailableBalance());
                // For example, a balance that parses to 0.0 or to a negative number goes to the
                // load-money prompt.
                if (amount <= 0.0)
                    isLoadMoneyRequired = true;
            } catch (IllegalStateException e) {
                UiUtils.showLongToast(getActivity(), getString(R.string.error_cms_down));
                return;
            }

            if (isLoadMoneyRequired) {
                // load money first,  then send money

                CoreHelper.showLoadMoneyPrompt(activity, 0L);
            } else {
                // send money straight away
                UiUtils.openSendMoney(activity);
            }
        }
    }
}
