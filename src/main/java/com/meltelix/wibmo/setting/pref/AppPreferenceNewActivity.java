/*
 * Hosts the preferences layout inside the app's logged-in base activity for Honeycomb and later,
 * where AppPreferenceUtils.openPreferences sends users; the base class checks run before and after
 * the layout is set, and the home item closes the screen.
 */
package com.meltelix.wibmo.setting.pref;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.MenuItem;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

@TargetApi(11)
public class AppPreferenceNewActivity extends WibmoLoggedinNonTopLevelActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();
        
        setContentView(R.layout.activity_app_preference);
        
    	doOnCreatePostChecks();
    	
    	initCustomActionBar(false, true);

    	doHouseKeeping();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

}
