package com.telrovan.activity.homeScreen;

import android.support.v4.view.ViewPager;

import com.telrovan.helper.TelroVanConstants;

/**
 * Page-change listener that applies the fragment's shared searchQuery to the newly selected page.
 * A page whose field is still null is skipped.
 */
final class FindBusinessFragment$1 implements ViewPager.OnPageChangeListener {
    final FindBusinessFragment fragment;

    FindBusinessFragment$1(FindBusinessFragment fragment1) {
        fragment=fragment1;
    }
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public final void onPageSelected(int position) {
        TelroVanConstants.logInfo("onPageSelected", "Position : " + position);
        if(position == 0) {
            if(fragment.noHeaderFragment != null) {
                fragment.noHeaderFragment.search(fragment.searchQuery);
            }
        } else if(position == 1) {
            if(fragment.headerFragment != null) {
                fragment.headerFragment.search(fragment.searchQuery);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }
}
