/*
 * Hosts the promo code layout as a logged-in, non-top-level screen. setContentView runs between
 * the base class pre-checks and post-checks, and the action bar is set up after both.
 */
package com.meltelix.wibmo.setting;

import android.os.Bundle;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class PromoCodeActivity extends WibmoLoggedinNonTopLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        setContentView(R.layout.activity_promo_code);

        doOnCreatePostChecks();

        initCustomActionBar(false, true);
        doHouseKeeping();
    }
}
