/*
 * Logged-in screen showing the change-secret-question layout. Base-class pre-checks run before
 * setContentView and post-checks after it, followed by the custom action bar and housekeeping.
 */
package com.meltelix.wibmo.setting;

import android.os.Bundle;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class ChangeSecurityQActivity extends WibmoLoggedinNonTopLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_change_secret_q);

        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        doHouseKeeping();
    }
}
