/*
 * Shows a two-page ViewPager of BusinessPagerFragment pages under a SlidingTabLayout and sends the
 * action bar search text to those pages. Page 0 is built with HAS_HEADER false and page 1 with
 * HAS_HEADER true. BusinessPagerAdapter stores each page it creates or restores in
 * noHeaderFragment or headerFragment. The search callbacks write searchQuery and call search on
 * both stored pages. When the user switches tabs, SearchPageChangeListener reads searchQuery and
 * re-applies it to the newly selected page only.
 */
package com.telrovan.activity.homeScreen;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrovan.R;
import com.telrovan.customViews.SlidingTabLayout;
import com.telrovan.helper.APIHelper;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.TelroVanConstants;

public final class FindBusinessFragment extends Fragment {
    /**
     * Last query sent to the pages. It is null until the first submit or until a change longer
     * than two characters, and it is set to "" whenever the search is cleared.
     */
    String searchQuery;
    /**
     * Assigned in BusinessPagerAdapter.instantiateItem, so this stays null until the pager builds
     * or restores page 0.
     */
    BusinessPagerFragment noHeaderFragment;
    /**
     * Assigned in BusinessPagerAdapter.instantiateItem, so this stays null until the pager builds
     * or restores page 1.
     */
    BusinessPagerFragment headerFragment;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_find_business, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.tabViewPager);
        // The child fragment manager makes the pages belong to this fragment, and the activity
        // supplies the tab title array.
        BusinessPagerAdapter businessPagerAdapter = new BusinessPagerAdapter(getActivity(), getChildFragmentManager());
        viewPager.setAdapter(businessPagerAdapter);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabLayout);
        slidingTabLayout.tabViewLayoutId = R.layout.row_tab_view;
        slidingTabLayout.tabViewTextViewId = R.id.tvTabTitle;
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.color_switch_thumb));
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(viewPager);
        // The listener is registered on the tab layout, not on the pager, and it only refreshes
        // the selected page.
        slidingTabLayout.setOnPageChangeListener(new SearchPageChangeListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onPrepareOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(true).setEnabled(true);
        menu.findItem(R.id.action_more).setVisible(false).setEnabled(false);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Returning true from both callbacks lets the item expand and collapse. On collapse, the
        // pages are reloaded with "" only if a non-empty query was active, so a collapse with no
        // query triggers no extra search.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                TelroVanConstants.logInfo("SearchView", "Expanded");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                TelroVanConstants.logInfo("SearchView", "Collapsed");
                if(!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    noHeaderFragment.search(searchQuery);
                    headerFragment.search(searchQuery);
                }
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The submitted text is stored even when it is empty, but it is only sent when it
                // has at least one character. Returning false leaves the SearchView's default
                // submit handling in place.
                searchQuery = query;
                if(searchQuery.length() > 0) {
                    noHeaderFragment.search(searchQuery);
                    headerFragment.search(searchQuery);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // There are two cases. If a query such as "pizza" was active and the field becomes
                // "", the query resets to "" and both pages reload. Text of three or more
                // characters, such as "piz", is searched as the user types. One or two characters,
                // such as "pi", change nothing, and neither does an empty field before any query
                // exists.
                if(searchQuery != null && newText != null && !searchQuery.equals(newText) && newText.length() == 0) {
                    searchQuery = "";
                    noHeaderFragment.search(searchQuery);
                    headerFragment.search(searchQuery);
                } else if(newText != null && newText.length() > 2){
                    searchQuery = newText;
                    noHeaderFragment.search(searchQuery);
                    headerFragment.search(searchQuery);
                }
                return false;
            }
        });
        ImageView closeButton = (ImageView)searchView.findViewById(R.id.search_close_btn);
        // Replaces the close button's own click handling. It empties the field without submitting,
        // then resets both pages whether or not a query was active.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setQuery("", false);
                searchQuery = "";
                noHeaderFragment.search(searchQuery);
                headerFragment.search(searchQuery);
            }
        });
        // Both passes walk the whole SearchView tree, so the query field and its hint pick up the
        // action bar colours.
        tintTextViews(searchView);
        tintImageViews(searchView);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Recursive depth-first walk. Each TextView found, including EditText subclasses, gets
     * ACTIONBAR_TITLE_COLOR. ViewGroups are descended into, and any other view is left untouched.
     */
    private void tintTextViews(View searchView) {
        if (searchView != null) {
            if (searchView instanceof TextView) {
                ((TextView) searchView).setTextColor(KiaskIntializer.ACTIONBAR_TITLE_COLOR);
            } else if (searchView instanceof ViewGroup) {
                ViewGroup viewGroupTextViews = (ViewGroup) searchView;

                for (int i = 0; i < viewGroupTextViews.getChildCount(); i++) {
                    tintTextViews(viewGroupTextViews.getChildAt(i));
                }
            }
        }
    }
    /**
     * Same walk for icons. Each ImageView gets a black filter when APIHelper.isColorDark reports
     * the title colour as dark, and white otherwise.
     */
    private void tintImageViews(View searchView) {
        if (searchView != null) {
            if (searchView instanceof ImageView) {
                ((ImageView) searchView).setColorFilter(APIHelper.isColorDark(KiaskIntializer.ACTIONBAR_TITLE_COLOR) ? Color.BLACK : Color.WHITE);
            } else if (searchView instanceof ViewGroup) {
                ViewGroup viewGroupTextViews = (ViewGroup) searchView;

                for (int i = 0; i < viewGroupTextViews.getChildCount(); i++) {
                    tintImageViews(viewGroupTextViews.getChildAt(i));
                }
            }
        }
    }
    /**
     * The page count comes from the length of the tab_titles array, but getItem only builds
     * positions 0 and 1. Any further position would get a null fragment.
     */
    public final class BusinessPagerAdapter extends FragmentPagerAdapter {

        private String[] tabTitles;

        public BusinessPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            // The titles are read once here, and getPageTitle indexes into them directly.
            tabTitles = context.getResources().getStringArray(R.array.tab_titles);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int i) {
            // Each call creates a new page, passes its header flag in the arguments, and
            // overwrites the matching field with the new instance.
            Fragment fragment = null;
            if (i == 0) {
                Bundle noHeaderFragmentData = new Bundle();
                noHeaderFragmentData.putBoolean("HAS_HEADER", false);
                noHeaderFragment = new BusinessPagerFragment();
                noHeaderFragment.setArguments(noHeaderFragmentData);
                fragment = noHeaderFragment;
            } else if (i == 1) {
                Bundle headerFragmentData = new Bundle();
                headerFragmentData.putBoolean("HAS_HEADER", true);
                headerFragment = new BusinessPagerFragment();
                headerFragment.setArguments(headerFragmentData);
                fragment = headerFragment;
            }
            return fragment;
        }

        /**
         * Pages restored by the fragment manager skip getItem, so the fields are set here as well.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either the fragment the manager already holds for this
            // position or a new one from getItem. Storing the result here keeps the fields
            // pointing at the page actually on screen.
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                noHeaderFragment = (BusinessPagerFragment) item;
            } else if (position == 1) {
                headerFragment = (BusinessPagerFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }
    }

    /**
     * This is a static class, so it reaches the host's fields only through the explicit fragment
     * reference.
     */
    static final class SearchPageChangeListener implements ViewPager.OnPageChangeListener {
        final FindBusinessFragment fragment;

        SearchPageChangeListener(FindBusinessFragment fragment1) {
            fragment=fragment1;
        }
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public final void onPageSelected(int position) {
            TelroVanConstants.logInfo("onPageSelected", "Position : " + position);
            // The null checks cover a selection that arrives before instantiateItem has stored
            // that page. searchQuery is passed as it is, so it is null if no query has been made
            // yet.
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
}
