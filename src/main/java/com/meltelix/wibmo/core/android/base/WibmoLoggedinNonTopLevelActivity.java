/*
 * Base class for logged-in screens that are not top level. Before create it sends the user to
 * login when the session is not logged in. Its options menu adds a switch-bank item to the shared
 * items. Selection tries switch bank, then CoreHelper, then the platform default, and returns
 * whether any of them handled the item.
 */
package com.meltelix.wibmo.core.android.base;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SelectWibmoBankActivity;
import com.meltelix.wibmo.wallet.navdrawer.OptionsMenuHelper;

public abstract class WibmoLoggedinNonTopLevelActivity extends WibmoNonLoggedinActivity {

    private static final String TAG = "WibmoLoggedinNonTLA";

    @Override
    public void doOnCreatePreChecks() {
        super.doOnCreatePreChecks();

        if (!UserSession.isLoggedIn()) {
            UiUtils.goToLogin(this);
        }
    }

    @Override
    public void doOnCreatePostChecks() {
        super.doOnCreatePostChecks();
    }

    @Override
    public void doHouseKeeping() {
        super.doHouseKeeping();
    }


    // --------------------- OPTIONS MENU -------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        OptionsMenuHelper.tintMenuIcons(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts false and becomes true at the first handler that claims the item, so an item that
        // no handler claims returns false.
        boolean menuHandled = false;

        int itemId = item.getItemId();

        if (itemId == R.id.menu_switch_bank) {
            switchBank();
            menuHandled = true;
        } else {
            menuHandled = CoreHelper.handleMenuItem(item, this);
            if (!menuHandled) {
                menuHandled = super.onOptionsItemSelected(item);
            }
        }

        return menuHandled;
    }

    // ------------------ SWITCH BANK ---------------------

    private void switchBank() {
        Intent intent = new Intent(this, SelectWibmoBankActivity.class);
        // The caller extra tells the bank picker which screen started it, with the same value the
        // top-level base passes.
        intent.putExtra("caller", "WalletActivityV2");

        startActivity(intent);
    }

}
