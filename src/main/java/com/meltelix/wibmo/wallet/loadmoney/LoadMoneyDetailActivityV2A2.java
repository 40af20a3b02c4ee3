/*
 * Shows the recent-card load-money fragment declared in the layout and fills its amount field from
 * the "amount" extra, which is 0 when the extra is absent. It then relays results from child
 * screens. A successful request 200 reloads the fragment's cards, and request 100 passes its
 * result code back to the caller and closes this screen.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.content.Intent;
import android.os.Bundle;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class LoadMoneyDetailActivityV2A2 extends WibmoLoggedinTopLevelActivity {
    private LoadMoneyRecentCardFragmentV2A2 fragment;
    private long amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        setContentView(R.layout.activity_wallet_load_money_detailv2a2);
        doOnCreatePostChecks();
        initCustomActionBar(true, false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            amount = extras.getLong("amount");
        }
        // The fragment is looked up in the layout set just above, so this must follow
        // setContentView. The cast fails if that id holds another fragment type.
        fragment = (LoadMoneyRecentCardFragmentV2A2) getSupportFragmentManager()
                .findFragmentById(R.id.loadMoneyfragment);
        if (fragment.inputAmount != null) {
            fragment.inputAmount.setText(String.valueOf(amount));
        }

        doHouseKeeping();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                fragment.loadCards();
            }
        }else if (requestCode == 100)
        {
            // Any result code, including cancel, is forwarded as it is, so the screen that opened
            // this one decides what happens next.
            setResult(resultCode);
            finish();
        }
    }

}
