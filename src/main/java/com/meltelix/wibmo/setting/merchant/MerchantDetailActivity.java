/*
 * Shows a merchant confirmation screen outside the signup flow: onCreate places a
 * MerchantConfirmationFragment in the merchantFragment container, gives it every intent extra as
 * its arguments, and puts it on the back stack. Back and the action-bar home button both close the
 * activity.
 */
package com.meltelix.wibmo.setting.merchant;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class MerchantDetailActivity extends WibmoLoggedinNonTopLevelActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();

		setContentView(R.layout.activity_merchant_detail_view);

        FrameLayout merchantConfirmFrameLayout = (FrameLayout) findViewById(R.id.merchantFragment);
        MerchantConfirmationFragment merchantConfirmFragment = new MerchantConfirmationFragment();

        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        // The tag is the fragment's class name. The transaction does nothing until commit, so
        // setting the arguments after replace is still in time.
        fragTransaction.replace(merchantConfirmFrameLayout.getId(), merchantConfirmFragment, MerchantConfirmationFragment.class.getName());

        Bundle args = getIntent().getExtras();
        if (args != null) {
            merchantConfirmFragment.setArguments(args);
        }
        fragTransaction.addToBackStack(MerchantConfirmationFragment.class.getName());
        fragTransaction.commit();


		doOnCreatePostChecks();

		initCustomActionBar(false, true);
        ButterKnife.bind(this);
		doHouseKeeping();
	}

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // The fragment entry was added to the back stack in onCreate. Finishing after super makes
        // one back press close the screen, instead of popping that entry and leaving an empty
        // container.
        getActivity().finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
