/*
 * Supplies a ViewPager with one DealItemFragment per deal, with the page count following the size
 * of the deals list.
 */
package com.telrovan.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telrovan.activity.deal.DealItemFragment;
import com.telrovan.models.Deal;

import java.util.ArrayList;

/**
 * Pager adapter showing one DealItemFragment per deal
 */
public final class DealPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Deal> deals;
    private Context context = null;

    public DealPagerAdapter(FragmentManager fm, Context context, ArrayList<Deal> data) {
        super(fm);
        this.context = context;
        this.deals = data;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built for each requested page, and the deal travels in its arguments
        // under "deals" so the framework can recreate the fragment with it after a state restore.
        Fragment fragment = new DealItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("deals", this.deals.get(position));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return deals.size();
    }
}
