/*
 * Shows one partner club category as two swipeable tabs, both built for the category id passed in
 * the launching intent. The id and title are read from the extras before the layout is set. The
 * title goes to the action bar, and the pager adapter hands the id to an app-partner list on tab 0
 * and a web-partner list on tab 1. The home button closes the screen.
 */
package com.meltelix.wibmo.wallet.other.club;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class PartnerClubDetailsActivity extends WibmoLoggedinNonTopLevelActivity {
  private String category;
  private String categoryTitle;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    doOnCreatePreChecks();

    // If the intent has no extras, category and categoryTitle stay null and are passed on as null
    // to the title and to both tabs.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      category = extras.getString("category");
      categoryTitle = extras.getString("categorytitle");
    }

    setContentView(R.layout.activity_deals_v2);
    initCustomActionBar(false, true);
    doOnCreatePostChecks();

    setActionBarTitle(categoryTitle);

    viewPager = (ViewPager) findViewById(R.id.pager);
    viewPager.setAdapter(new ClubTabsAdapter(getSupportFragmentManager()));
    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
    tabLayout.setupWithViewPager(viewPager);

    this.doHouseKeeping();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home/up button finishes this activity and consumes the event; every other item goes to
    // the base class.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  private ViewPager viewPager;

  /**
   * Fixed two-page adapter; each page reads category from the enclosing activity when the pager
   * first asks for it, so it sees the value set in onCreate.
   */
  final class ClubTabsAdapter extends FragmentPagerAdapter {
    private final int pageCount = 2;

    public ClubTabsAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public final Fragment getItem(int position) {
      switch (position) {
        case 0:
          PartnersAppListFragment partnersAppFragment = new PartnersAppListFragment();
          partnersAppFragment.partnerId = category;
          partnersAppFragment.emptyMessage = getString(R.string.label_coming_soon);
          return partnersAppFragment;
        case 1:
          PartnersWebListFragment partnersWebFragment = new PartnersWebListFragment();
          partnersWebFragment.webId = category;
          partnersWebFragment.emptyMessage = getString(R.string.label_coming_soon);
          return partnersWebFragment;
      }
      // Reached only for positions other than 0 and 1, which the pager does not request while
      // getCount returns 2.
      throw new IllegalArgumentException("Fragment Argument Wrong2");
    }

    @Override
    public final CharSequence getPageTitle(int position) {
      // The titles array is indexed by position, so it needs at least pageCount entries or this
      // throws ArrayIndexOutOfBoundsException.
      String[] title = getResources().getStringArray(R.array.array_partner_club_details_act);
      return title[position];
    }

    @Override
    public final int getCount() {
      return this.pageCount;
    }
  }
}
