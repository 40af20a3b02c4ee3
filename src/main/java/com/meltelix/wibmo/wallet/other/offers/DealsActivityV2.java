/*
 * Hosts a three-tab deals screen: a ViewPager fed by TabPagerAdapter, with a TabLayout bound to it
 * so that tab titles come from getPageTitle. The adapter builds OfferFragment, DealsFragment and
 * PartnerClubFragmentV3LargeIcons for positions 0 to 2, and takes each title from
 * array_deals_activity_v2 at the same index.
 */
package com.meltelix.wibmo.wallet.other.offers;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.other.club.PartnerClubFragmentV3LargeIcons;

public class DealsActivityV2 extends WibmoLoggedinTopLevelActivity {

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_deals_v2);

        doOnCreatePostChecks();

        initCustomActionBar(true, false);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Binding after setAdapter lets the tab strip be built from the adapter's three pages and
        // their titles.
        tabLayout.setupWithViewPager(viewPager);

        doHouseKeeping();
    }

    final class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        /**
         * Fixed at 3. It must match the cases in getItem and the length of
         * array_deals_activity_v2; otherwise getItem throws IllegalArgumentException or
         * getPageTitle throws ArrayIndexOutOfBoundsException.
         */
        private final int pageCount = 3;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final Fragment fragment;

            switch (position) {
                case 0:
                    fragment = new OfferFragment();
                    break;
                case 1:
                    fragment = new DealsFragment();
                    break;
                case 2:
                    fragment = new PartnerClubFragmentV3LargeIcons();
                    break;
                default:
                    throw new IllegalArgumentException("Fragment Argument Wrong3");
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            final String pageTitle;

            // The index maps straight into the array; for example, position 1, the DealsFragment
            // tab, takes the second entry.
            pageTitle = getResources().getStringArray(R.array.array_deals_activity_v2)[position];

            return pageTitle;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
