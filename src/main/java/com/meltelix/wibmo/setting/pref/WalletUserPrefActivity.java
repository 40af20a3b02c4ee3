/*
 * Sets its layout between the base activity's pre- and post-checks, hooks the app_pref view to
 * AppPreferenceUtils.openPreferences, then opens the preferences itself and finishes within the
 * same onCreate. The options menu inflates ok_menu, and both its close item and the home item only
 * finish the activity.
 */
package com.meltelix.wibmo.setting.pref;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

/**
 * An empty activity which, when launched, opens the app preferences and closes itself.
 */

public class WalletUserPrefActivity extends WibmoLoggedinNonTopLevelActivity {

    private View activityContainerView = null;
    private Context contextRef = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();
        
        contextRef = this;
        setContentView(R.layout.activity_wallet_user_pref);
        activityContainerView = activityContainer;

        doOnCreatePostChecks();
        
        initCustomActionBar(false, true);

        View prefView = activityContainerView.findViewById(R.id.app_pref);
        prefView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferenceUtils.openPreferences(activity);
            }
        });

        // Finishing right after the preferences start takes this activity off the back stack, so
        // backing out of the preferences returns to whatever launched it.
        AppPreferenceUtils.openPreferences(activity);
        finish();
        
        doHouseKeeping();
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        	// Inflate the menu; this adds items to the action bar if it is present.
        	getMenuInflater().inflate(R.menu.ok_menu, menu);
        	return true;
   	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else if (item.getItemId() == R.id.menu_close) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    
}
