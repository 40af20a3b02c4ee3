/*
 * Shows a promo code page and a referral code page as tabs, using a ViewPager fed by a
 * FragmentPagerAdapter and a TabLayout that takes its labels from the adapter's page titles. A
 * page change listener keeps currentTab in step with the selected page. onSaveInstanceState writes
 * that value together with a "wasSaved" flag, and onCreate reads both back to reselect the tab
 * after the activity is recreated.
 */
package com.meltelix.wibmo.setting;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class PromoReferralCodeActivity extends WibmoLoggedinNonTopLevelActivity {

    private ViewPager pager;
    /**
     * Index of the selected page, 0 for promo code and 1 for referral code; it starts at 0.
     */
    private int currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        setContentView(R.layout.activity_promo_referral_code);

        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PromoReferralPagerAdapter(getSupportFragmentManager()));
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // The tabs take their count and labels from the adapter, so the adapter must be set before
        // this call.
        tabs.setupWithViewPager(pager);

        // currentTab is updated only in onPageSelected, and onSaveInstanceState stores that value for
        // restoring.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                currentTab = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        doHouseKeeping();

        // restore the previously selected tab, if any
        if (savedInstanceState != null) {
            // The flag tells a bundle saved by this class apart from one that holds no tab; in
            // that second case the pager stays on page 0.
            final boolean wasSaved = savedInstanceState.getBoolean("wasSaved", false);
            if (wasSaved) {
                currentTab = savedInstanceState.getInt("lastTab");
                // Example: if the referral tab was selected before recreation, lastTab is 1 and
                // the pager reopens on that page.
                pager.setCurrentItem(currentTab);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // remember the selected tab
        outState.putBoolean("wasSaved", true);
        // Stores the value tracked by the listener rather than reading it from the pager.
        outState.putInt("lastTab", currentTab);
    }

    /**
     * Pager adapter for the promo code and referral code pages.
     */
    final class PromoReferralPagerAdapter extends FragmentPagerAdapter {

        /**
         * Must match the number of cases in getItem and the length of the titles array, because
         * getPageTitle indexes that array directly.
         */
        private final int pageCount = 2;
        private String[] titles;

        public PromoReferralPagerAdapter(FragmentManager fm) {
            super(fm);
            // Read once per adapter: entry 0 labels the promo page and entry 1 labels the referral
            // page.
            titles = getResources().getStringArray(R.array.array_promo_referral_activity);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            switch (position) {
                case 0:
                    frag = new PromoCodeFragment();
                    break;
                case 1:
                    frag = new ReferralCodeFragment();
                    break;
                default:
                    // Any position outside 0 to 1 throws.
                    throw new IllegalArgumentException("Fragment Argument Wrong2");
            }
            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

}
