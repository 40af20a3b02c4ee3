/*
 * Hosts the change-PIN fragment inside the changePwdLayout container of a logged-in screen. Any
 * intent extras are taken to mean the screen was opened from login. In that case the fragment
 * receives a callBackActivity argument, and both back and the home button log the user out instead
 * of only finishing.
 */
package com.meltelix.wibmo.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class ChangePasswordActivity extends WibmoLoggedinNonTopLevelActivity {

    /**
     * Null when the launching intent had no extras; this one null test drives both the fragment
     * argument and the back and home behaviour.
     */
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        useDialogForWait = true;
        setContentView(R.layout.activity_change_password);

        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        FrameLayout mainDataLayout = (FrameLayout) findViewById(R.id.changePwdLayout);
        ChangePassswordFragment nativeMainFragment = new ChangePassswordFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Replaced under its class name as the tag and added to the back stack under the same
        // name.
        fragmentTransaction.replace(mainDataLayout.getId(), nativeMainFragment, ChangePassswordFragment.class.getName());
        fragmentTransaction.addToBackStack(ChangePassswordFragment.class.getName());
        fragmentTransaction.commit();

        extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.keySet() != null) {
                new StringBuilder("Intent extras: ").append(extras.keySet().iterator());
            }
            // commit only schedules the transaction on the main thread, so these arguments are in
            // place before the fragment's onCreateView reads them.
            Bundle b = new Bundle();
            // The fragment checks only that this value is non-null.
            b.putString("callBackActivity", "LoginActivity");
            nativeMainFragment.setArguments(b);
        }
        doHouseKeeping();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home logs out when the screen was opened with extras and otherwise just finishes; either
        // way the event is consumed.
        if (item.getItemId() == android.R.id.home) {
            if (extras != null) //came from login page
                UiUtils.logoutNow(activity);
            else
                activity.finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back follows the same extras rule as home, then the default back handling still runs.
        if (extras != null)
            UiUtils.logoutNow(activity);
        else
            activity.finish();
        super.onBackPressed();
    }
}
