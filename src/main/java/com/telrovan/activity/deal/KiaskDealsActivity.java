/*
 * Shows a user's active deals as pages of a MultiViewPager. The deal list comes from the UserData
 * object passed in the launching intent under "deals". DealPagerAdapter builds the pages from that
 * list. Tapping the root layout closes the screen.
 */
package com.telrovan.activity.deal;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.telrovan.R;
import com.telrovan.adapter.DealPagerAdapter;
import com.telrovan.models.Deal;
import com.telrovan.models.UserData;
import com.pixplicity.multiviewpager.MultiViewPager;

import java.util.ArrayList;

public class KiaskDealsActivity extends AppCompatActivity {

    private MultiViewPager dealsPager;
    private DealPagerAdapter dealsAdapter;
    private ArrayList<Deal> deals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiask_deals);

        if (getIntent().getExtras() != null) {
            UserData intentData = (UserData) getIntent().getExtras().getSerializable("deals");

            if (intentData != null) {
                // Only the active deals of the passed user are shown. If the extra is missing, an
                // empty list is used so the adapter still gets a list.
                deals = intentData.activeDeals;
            } else {
                deals = new ArrayList<Deal>();
            }
        }

        dealsPager = (MultiViewPager) findViewById(R.id.mvpFragmentPager);
        dealsAdapter = new DealPagerAdapter(getSupportFragmentManager(), this, deals);
        dealsPager.setAdapter(dealsAdapter);

        // A click that reaches the root layout, rather than being handled by a card, works like
        // the back key.
        findViewById(R.id.llRoot).setOnClickListener(v -> onBackPressed());
    }
}
