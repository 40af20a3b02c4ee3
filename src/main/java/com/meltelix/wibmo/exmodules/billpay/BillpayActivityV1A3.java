/*
 * Sets up a logged-in top-level screen from the activity_billpay_v1a3 layout, running the base
 * class pre-checks, layout, post-checks, action bar and housekeeping in that order, with no other
 * logic.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.os.Bundle;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class BillpayActivityV1A3 extends WibmoLoggedinTopLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_billpay_v1a3);

        doOnCreatePostChecks();

        initCustomActionBar(true, false);

        doHouseKeeping();
    }
}
