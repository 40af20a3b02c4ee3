/*
 * Hosts the SIM verification fragment declared in its layout and handles the result of the verify
 * screen that the fragment starts with request code 104. A successful result sets the fragment's
 * shared static verified flag. The disclaimer text's visibility then follows that flag, and the
 * fragment reloads the SIM status. Other request codes go to the base class.
 */
package com.meltelix.wibmo.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class SimVerificationIndicatorActivity extends WibmoLoggedinNonTopLevelActivity {
    private SimVerificationIndicatorFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.doOnCreatePreChecks();
        setContentView(R.layout.activity_sim_veri_indicator);
        this.doOnCreatePostChecks();
        this.initCustomActionBar(false, true);
        this.doHouseKeeping();
        // Looked up after setContentView because the fragment comes from the layout; it may be
        // null, which the result handler checks.
        this.fragment = (SimVerificationIndicatorFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        StringBuilder sb = new StringBuilder();
        sb.append("onActivityResult: requestCode: ").append(requestCode).append("; resultCode: ").append(resultCode);
        if (requestCode == 104) {
            // A non-OK result leaves the shared flag as it was rather than clearing it, and the
            // status is still reloaded.
            if (resultCode == RESULT_OK) {
                SimVerificationIndicatorFragment.verified = true;
            }
            if (this.fragment != null) {
                if (SimVerificationIndicatorFragment.verified) {
                    this.fragment.verificationDiscText.setVisibility(View.VISIBLE);
                } else {
                    this.fragment.verificationDiscText.setVisibility(View.GONE);
                }
                this.fragment.loadSimStatus();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
