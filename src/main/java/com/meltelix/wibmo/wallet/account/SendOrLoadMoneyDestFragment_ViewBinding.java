/*
 * Connects the fragment's fields and click handlers to views in its inflated layout and later
 * disconnects them. The constructor looks up the add-money and send-money views as required views,
 * stores them in the target's fields and gives each a debouncing listener that calls loadMoney or
 * sendMoney. The wallet cards view is looked up as optional. unbind reverses this and works only
 * once.
 */
package com.meltelix.wibmo.wallet.account;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SendOrLoadMoneyDestFragment_ViewBinding<T extends SendOrLoadMoneyDestFragment> implements Unbinder {
    protected T target;

    private View addMoneyView;
    private View sendMoneyView;

    public SendOrLoadMoneyDestFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.add_money_iv, "field 'imgAddMoney' and method 'loadMoney'");
        target.imgAddMoney = Utils.castView(view, R.id.add_money_iv, "field 'imgAddMoney'", ImageView.class);
        addMoneyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.loadMoney();
            }
        });

        view = Utils.findRequiredView(source, R.id.send_money_iv, "field 'imgSendMoney' and method 'sendMoney'");
        target.imgSendMoney = Utils.castView(view, R.id.send_money_iv, "field 'imgSendMoney'", ImageView.class);
        sendMoneyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.sendMoney();
            }
        });

        // An optional lookup leaves walletCard null when the layout has no such view, instead of
        // throwing.
        target.walletCard = Utils.findOptionalViewAsType(source, R.id.wallet_cards, "field 'walletCard'", ImageView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        target.imgAddMoney = null;
        target.imgSendMoney = null;
        target.walletCard = null;

        // The clicked views are kept in their own fields, so their listeners can still be cleared
        // after the target's fields are nulled.
        addMoneyView.setOnClickListener(null);
        addMoneyView = null;

        sendMoneyView.setOnClickListener(null);
        sendMoneyView = null;

        this.target = null;
    }

}
