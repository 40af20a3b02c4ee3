/*
 * Shows the offers screen. The base activity's pre-checks run after super.onCreate and before the
 * layout is set, followed by the post-checks, a custom action bar titled with the offers label,
 * and housekeeping last.
 */
package com.meltelix.wibmo.julymx;

import android.os.Bundle;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class MxDealsActivity extends WibmoLoggedinTopLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_mx_deals);

        doOnCreatePostChecks();

        // setup title bar
        initCustomActionBar(true, false);
        setActionBarTitle(getString(R.string.label_offers));

        doHouseKeeping();
    }

}
