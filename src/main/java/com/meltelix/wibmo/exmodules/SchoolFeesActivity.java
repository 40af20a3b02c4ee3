/*
 * Shows a one-page pager in a logged-in, non-top-level screen. Its only page is a partners web
 * list for web id "010", with a coming-soon message and a school icon for the empty case. onCreate
 * runs the base class pre-checks, sets the layout, runs the post-checks, then wires the pager. The
 * Up button closes the screen.
 */
package com.meltelix.wibmo.exmodules;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.other.club.PartnersWebListFragment;

public class SchoolFeesActivity extends WibmoLoggedinNonTopLevelActivity {

    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        setContentView(R.layout.activity_school_fees);
        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new SchoolFeesPagerAdapter(getSupportFragmentManager()));

        doHouseKeeping();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        // Up simply finishes this activity; every other item goes to the base class.
        if (itemId == android.R.id.home) {
            // This ID represents the Home or Up button.
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // Nested in activity

    final class SchoolFeesPagerAdapter extends FragmentPagerAdapter {

        /**
         * With a count of 1, the pager asks only for position 0; getItem throws for any other
         * position.
         */
        private final int pageCount = 1;

        public SchoolFeesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {

            Fragment toReturn = null;

            switch (position) {
                case 0:
                    // The web id, empty message and placeholder are set as fields on the new
                    // fragment before the pager receives it.
                    PartnersWebListFragment pwlFragment = new PartnersWebListFragment();
                    pwlFragment.webId = "010";
                    pwlFragment.emptyMessage = getString(R.string.label_coming_soon);
                    pwlFragment.placeholderImage = R.drawable.icon_school;

                    toReturn = pwlFragment;
                    break;

                default:
                    throw new IllegalArgumentException("Fragment Argument Wrong1");
            }
            return toReturn;
        }

        @Override
        public final int getCount() {
            return pageCount;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // The title comes from the string array by index, so the array needs at least
            // pageCount entries or this throws ArrayIndexOutOfBoundsException.
            return getResources().getStringArray(R.array.array_school_fees_activity)[position];
        }
    }
}
