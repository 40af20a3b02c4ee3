/*
 * Hosts the referral code layout as a logged-in, non-top-level screen. It runs the base
 * pre-checks, sets the content view, runs the post-checks, sets up the action bar, then does
 * housekeeping.
 */
package com.meltelix.wibmo.setting;

import android.os.Bundle;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class ReferralCodeActivity extends WibmoLoggedinNonTopLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        setContentView(R.layout.activity_referral_code);

        doOnCreatePostChecks();

        initCustomActionBar(false, true);
        doHouseKeeping();
    }
}
