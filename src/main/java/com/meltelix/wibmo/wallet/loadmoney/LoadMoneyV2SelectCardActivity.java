/*
 * Shows a tabbed pager where the user picks the card used to load money: recent cards, optionally
 * a saved-card page, and a new-card form. onCreate reads the amount, a card-selection flag and the
 * allowed card types from the intent. It then picks a two- or three-page adapter and builds the
 * recent-card and new-card fragments with listeners. Those listeners write the chosen card id into
 * both the activity and the recent-card fragment and move the pager. The adapter hands back these
 * same fragment instances by position. Results from child screens are either passed back as this
 * activity's own result or forwarded to the new-card fragment.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.ui.OverlayHelper;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.CardFragment;
import com.meltelix.wibmo.wallet.cards.CardActionListener;

import java.util.ArrayList;

public class LoadMoneyV2SelectCardActivity extends WibmoLoggedinNonTopLevelActivity
{
    //~ Instance fields .............................................................................................................
    @BindView(R.id.pager_addmoney_base)
    ViewPager viewPager;

    @BindView(R.id.tabs)
    TabLayout slidingTab;

    /**
     * Shared with both card listeners, which write the selected card id into it and ask it to
     * reload its cards.
     */
    LoadMoneyRecentCardFragmentV2 recentCardFragment;

    private CardFragment cardFragment;
    private LoadMoneyNewCardFragmentV2 newCardFragment;
    /**
     * Stays 0.0 when the intent has no extras, and getDouble also yields 0.0 when the key is
     * absent.
     */
    private double amount;

    String cardId;
    /**
     * Decides between the three-page and two-page layouts and picks the action bar title.
     */
    boolean reqForCardSel;
    private ArrayList cardTypes;

    //~ Methods .....................................................................................................................
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_manage_cards_v2);

        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        // Binding must come after setContentView so the annotated views exist in the inflated
        // layout.
        ButterKnife.bind(this);

        final Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            amount = extras.getDouble("amount");
            // Defaults to false, which always selects the two-page layout.
            reqForCardSel = extras.getBoolean("reqForCardSel", false);
            cardTypes = extras.getStringArrayList("cardTypePassed");
        }

        // The adapter's variant is also its page count. For example, reqForCardSel true with
        // cardTypes ["*"] gives three pages (recent, saved cards, new card). With reqForCardSel
        // false, the && stops before cardTypes is read, so two pages (recent, new card) result.
        if (reqForCardSel && (cardTypes.contains("*") || cardTypes.contains("w.ds.pt.card_wallet")))
            viewPager.setAdapter(new LoadMoneyPagerAdapter(getSupportFragmentManager(), 3));
        else
            viewPager.setAdapter(new LoadMoneyPagerAdapter(getSupportFragmentManager(), 2));

        recentCardFragment = new LoadMoneyRecentCardFragmentV2();
        recentCardFragment.amount = amount;
        recentCardFragment.cardTypes = cardTypes;
        // Selecting a recent card stores the id in both places and returns to the first page.
        recentCardFragment.cardSelector = new CardActionListener()
        {
            @Override
            public void onCardSelected(String selectedCardId)
            {
                LoadMoneyV2SelectCardActivity.this.cardId = selectedCardId;
                recentCardFragment.cardId = selectedCardId;
                viewPager.setCurrentItem(0);
            }

            @Override
            public void onRefresh()
            {
                // Returning to the first page before reloading makes the refreshed recent-card
                // list the visible one.
                viewPager.setCurrentItem(0);

                LoadMoneyV2SelectCardActivity.this.getActivity();
                recentCardFragment.loadCards();
            }

            @Override
            public void onNoCards()
            {
                // Page 1 is the new-card form in the two-page layout but the saved-card page in
                // the three-page layout.
                viewPager.setCurrentItem(1);
            }
        };

        newCardFragment = new LoadMoneyNewCardFragmentV2();
        // Starts as not ready to pay, so the new-card form only collects or saves a card here.
        newCardFragment.readyToPay = false;
        newCardFragment.amount = amount;
        newCardFragment.cardManager = new CardActionListener()
        {
            @Override
            public void onCardSelected(String tokenId)
            {
                // A card added through the form becomes the selected card and the pager jumps back
                // to the recent-card page.
                LoadMoneyV2SelectCardActivity.this.cardId = tokenId;
                recentCardFragment.cardId = tokenId;
                viewPager.setCurrentItem(0);
            }

            @Override
            public void onRefresh()
            {
                viewPager.setCurrentItem(0);

                LoadMoneyV2SelectCardActivity.this.getActivity();
                recentCardFragment.loadCards();
            }

            @Override
            public void onNoCards()
            {
                // Don't do anything
            }
        };

        // Tabs are built from the adapter's page titles, so the adapter must be set before this
        // call.
        slidingTab.setupWithViewPager(viewPager);
        // With at most three pages, a limit of 3 keeps every page's fragment alive while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(slidingTab));
        // Replaces the default tab listener. Tab clicks still move the pager, and the add-card
        // coach mark is shown as a side effect.
        slidingTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                viewPager.setCurrentItem(tab.getPosition());

                // The add-card coach mark follows the new-card tab: it shows on tab 2 when three
                // pages are present, otherwise on tab 1.
                if (viewPager.getAdapter().getCount() == 3)
                {
                    if (tab.getPosition() == 2) OverlayHelper.showOverlay(getActivity(), R.layout.coach_mark_view_addcard_v2);
                }
                else
                {
                    if (tab.getPosition() == 1) OverlayHelper.showOverlay(getActivity(), R.layout.coach_mark_view_addcard_v2);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        doHouseKeeping();

        // The title reflects whether the caller only wants a card chosen or wants money added.
        if (reqForCardSel)
            setActionBarTitle(getString(R.string.label_sel_card));
        else
            setActionBarTitle(getString(R.string.label_add_money));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        /*
         * if camera permission for scanning is given call startCardScan() function
         */
        if (requestCode == 16)
        {
            // Only a single granted result starts the scan; a denial or an empty result array
            // shows a snackbar pointing to settings.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (newCardFragment != null) newCardFragment.startCardScan();
            }
            else
            {
                PermissionUtils.showSettingsSnackbar(activity, getString(R.string.camera_scan_card_permission_missing_msg));
            }
        }
        else
        {
            // Any other request code gets the base activity's handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.close_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;

        // Both the up button and the close menu item simply finish without setting a result.
        if (item.getItemId() == android.R.id.home)
            finish();
        else if (item.getItemId() == R.id.menu_close)
            finish();
        else
            ret = super.onOptionsItemSelected(item);

        return ret;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 passes the child's result code back to this activity's caller without data
        // and closes this screen.
        if (requestCode == 100)
        {
            setResult(resultCode);
            finish();
        }
        else
        {
            // A successful request 205 refreshes the saved-card page. It then also falls through
            // to the 204 check below and, since it is not 204, is forwarded to the new-card
            // fragment as well.
            if (requestCode == 205)
            {
                if (resultCode == RESULT_OK)
                {
                    cardFragment.refreshBalance();
                }
            }

            if (requestCode == 204)
            {
                if (data != null) data.getSerializableExtra("qcoCardData");

                // Request 204 returns the child's result and data to this activity's caller and
                // closes.
                setResult(resultCode, data);
                finish();
            }
            else
            {
                // Every other request code goes to the new-card fragment, which may have launched
                // the child screen.
                if (newCardFragment != null)
                    newCardFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    //~ Inner Classes ...............................................................................................................

    final class LoadMoneyPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        //~ Instance fields .........................................................................................................

        private int variant;

        //~ Constructors ............................................................................................................

        public LoadMoneyPagerAdapter(FragmentManager fm, int variant)
        {
            super(fm);
            // Holds 2 or 3 and serves as both the page count and the switch between the two page
            // arrangements.
            this.variant = variant;
        }

        //~ Methods .................................................................................................................

        @Override
        public CharSequence getPageTitle(int position)
        {
            CharSequence pageTitle;

            // Titles are indexed by position, so each string array needs at least as many entries
            // as its variant has pages.
            if (variant == 2)
                pageTitle = getResources().getStringArray(R.array.array_load_money_v2_sel_card_act)[position];
            else
                pageTitle = getResources().getStringArray(R.array.array_load_money_v3_sel_card_act)[position];

            return pageTitle;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Positions 0 and the last page return the fragments built in onCreate, so the same
            // instances come back whenever the adapter asks again.
            Fragment frag = null;

            if (variant == 2)
            {
                switch (position)
                {
                case 0:
                    frag = recentCardFragment;
                    break;

                case 1:
                    frag = newCardFragment;
                    break;

                // Any position outside the two pages throws instead of returning a null fragment.
                default:
                    new StringBuilder("Illegal arguments exception").append(variant);
                    throw new IllegalArgumentException("Fragment Argument Wrong" + variant);
                }
            }
            else
            {
                switch (position)
                {
                case 0:
                    frag = recentCardFragment;
                    break;

                case 1:

                    // Created lazily on first request and reused afterwards, so repeated getItem
                    // calls return one instance with one listener.
                    if (cardFragment == null)
                    {
                        cardFragment = new CardFragment();
                        cardFragment.amount = amount;
                        cardFragment.fromDashboard = true;
                        cardFragment.cardManager = new CardActionListener()
                        {
                            @Override
                            public void onCardSelected(String tokenId)
                            {
                                // Imp - Don't do anything
                            }

                            @Override
                            public void onRefresh()
                            {
                                // Imp - Don't do anything
                            }

                            @Override
                            public void onNoCards()
                            {
                                // An empty saved-card page sends the user to the new-card form on
                                // page 2.
                                viewPager.setCurrentItem(2);
                            }
                        };
                    }

                    frag = cardFragment;
                    break;

                case 2:
                    frag = newCardFragment;
                    break;

                default:
                    new StringBuilder("Illegal arguments exception").append(variant);
                    throw new IllegalArgumentException("Fragment Argument Wrong" + variant);
                }
            }

            return frag;
        }

        @Override
        public int getCount()
        {
            // The page count is the variant itself: 2 or 3.
            return variant;
        }
    }
}
