/*
 * Hosts the trusted-device list layout as a logged-in, non-top-level screen, running the base
 * class pre-checks before and post-checks after setting the content view.
 */
package com.meltelix.wibmo.setting.device;

import android.os.Bundle;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class ListDeviceActivity extends WibmoLoggedinNonTopLevelActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        setContentView(R.layout.activity_list_devices);

        rightIconVisibility = false;
        doOnCreatePostChecks();
        initCustomActionBar(false, true);
        doHouseKeeping();
    }

}
