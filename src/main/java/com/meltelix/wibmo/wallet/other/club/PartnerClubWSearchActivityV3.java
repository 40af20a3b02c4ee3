/*
 * Hosts the merchant search screen and holds the values its fragment reads: category,
 * categorytitle, url_to_use and slide_json_url. On a fresh start they come from the launching
 * intent's extras; after recreation they come from the saved state, which onSaveInstanceState
 * writes under the same keys. The category title becomes the action bar title.
 */
package com.meltelix.wibmo.wallet.other.club;

import android.os.Bundle;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class PartnerClubWSearchActivityV3 extends WibmoLoggedinNonTopLevelActivity {
    private String categoryTitle;
	String category;
	String urlToUse;
	String slideJsonUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
        // All four values are filled before setContentView; on a fresh start without extras they
        // all stay null.
        if(savedInstanceState == null) {
            if(b != null) {
                category = b.getString("category");
                categoryTitle = b.getString("categorytitle");
                urlToUse = b.getString("url_to_use");
                slideJsonUrl = b.getString("slide_json_url");
            }
        } else {
            // Recovering the instance state
            category = savedInstanceState.getString("category");
            categoryTitle = savedInstanceState.getString("categorytitle");
            urlToUse = savedInstanceState.getString("url_to_use");
            slideJsonUrl = savedInstanceState.getString("slide_json_url");
        }

		doOnCreatePreChecks();
		setContentView(R.layout.activity_partner_club_listv3);
		doOnCreatePostChecks();
		
		initCustomActionBar(false, true);
    	setActionBarTitle(categoryTitle);

        doHouseKeeping();
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved under the same keys that onCreate reads, so recreation restores the values from
        // the bundle rather than from the intent.
        savedInstanceState.putString("category", category);
        savedInstanceState.putString("categorytitle", categoryTitle);
        savedInstanceState.putString("url_to_use", urlToUse);
        savedInstanceState.putString("slide_json_url", slideJsonUrl);
        super.onSaveInstanceState(savedInstanceState);
 
    }
    
}
