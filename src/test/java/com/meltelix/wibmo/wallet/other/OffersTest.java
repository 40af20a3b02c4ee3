package com.meltelix.wibmo.wallet.other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.DocShellActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SettingsHost;
import com.meltelix.wibmo.wallet.other.club.PartnerClubActivity;
import com.meltelix.wibmo.wallet.other.club.PartnerClubDetailsActivity;
import com.meltelix.wibmo.wallet.other.club.PartnersAppListFragment;
import com.meltelix.wibmo.wallet.other.club.PartnersWebListFragment;
import com.meltelix.wibmo.wallet.other.club.PartnerClubWSearchActivityV3;
import com.meltelix.wibmo.wallet.other.dash.DashSubItemsActivity;
import com.meltelix.wibmo.core.android.slide.SlideActionHandler;
import com.meltelix.wibmo.sdk.shell.GenericIAPShellActivity;
import com.meltelix.wibmo.wallet.other.offers.OfferActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.wallet.WalletServer;

/** Offers and partner club: the program's offers are listed and open their page; the club lists its partner categories. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class OffersTest {
    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void offersAreListedAndOneOpensItsPage() throws Exception {
        SettingsHost.login();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.openOffer(home);
        OfferActivity offers = Robolectric.buildActivity(OfferActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final RecyclerView list = offers.findViewById(R.id.cardList);
        SettingsHost.await("the offers", () -> list.getChildCount() > 0);
        SettingsHost.phone(offers, "offers");
        TextView first = list.getChildAt(0).findViewById(R.id.card_desc);
        assertEquals("Get 10% back on your first mobile recharge, up to 50.", first.getText().toString());
        first.performClick();
        Intent page = shadowOf(offers).getNextStartedActivity();
        assertEquals(DocShellActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/web/shell/offer-recharge", page.getStringExtra("urlToLoad"));
    }

    @Test
    public void aSubCategoryOpensItsPartnersAppsAndSitesAndACategoryWithoutOpensAtOnce() throws Exception {
        SettingsHost.login();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.openPartnerClub(home);
        PartnerClubActivity club = Robolectric.buildActivity(PartnerClubActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final ExpandableListView list = club.findViewById(R.id.partnerListView);
        SettingsHost.await("the categories", () -> list.getChildCount() == 2);
        assertEquals("Shopping", ((TextView) list.getChildAt(0).findViewById(R.id.txtPartnerCategory)).getText().toString());
        assertEquals("Travel", ((TextView) list.getChildAt(1).findViewById(R.id.txtPartnerCategory)).getText().toString());
        list.getChildAt(0).performClick(); // Shopping expands
        SettingsHost.await("the sub-categories", () -> list.getChildCount() == 3);
        SettingsHost.phone(club, "partner-club");
        TextView groceries = list.getChildAt(1).findViewById(R.id.textSubCategory);
        assertEquals("Groceries", groceries.getText().toString());
        list.getChildAt(1).performClick();
        Intent open = shadowOf(club).getNextStartedActivity();
        assertEquals("1/1", open.getStringExtra("category"));
        PartnerClubDetailsActivity details = Robolectric.buildActivity(PartnerClubDetailsActivity.class, open).setup().get();
        SettingsHost.await("the partners", () -> rows(details, PartnersAppListFragment.class) == 1 && rows(details, PartnersWebListFragment.class) == 2);
        SettingsHost.phone(details, "partner-details");
        // the web-only partner is listed among the sites alone
        assertEquals("Shop Local", name(details, PartnersAppListFragment.class, 0));
        assertEquals("Fresh Basket", name(details, PartnersWebListFragment.class, 1));

        list.getChildAt(2).performClick(); // Travel has no sub-categories
        open = shadowOf(club).getNextStartedActivity();
        assertEquals(PartnerClubDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("category"));
    }

    @Test
    public void aDrawerCategoryListsItsPartnersAndOneOpensItsPage() throws Exception {
        SettingsHost.login();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // the stand-in's "grocery" dash item, as the drawer's Grocery entry opens it
        SlideActionHandler.handleSlideAction(home, 13, "Grocery|http://127.0.0.1:18080/web/wdocs/in/6019/partners/1/apps.json", null);
        PartnerClubWSearchActivityV3 partners = Robolectric.buildActivity(PartnerClubWSearchActivityV3.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final RecyclerView list = partners.findViewById(R.id.partnerAppList);
        SettingsHost.await("the partners", () -> list.getChildCount() == 1);
        SettingsHost.phone(partners, "partners");
        assertEquals("Shop Local", ((TextView) list.getChildAt(0).findViewById(R.id.partner_name)).getText().toString());
        list.getChildAt(0).performClick();
        Intent page = shadowOf(partners).getNextStartedActivity();
        assertEquals(GenericIAPShellActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/web/shell/shoplocal", page.getStringExtra("url_to_post"));
    }

    @Test
    public void searchingASubItemListThatCouldNotLoadFindsNothing() throws Exception {
        SettingsHost.login();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        SlideActionHandler.handleSlideAction(home, 17, "Offers|http://127.0.0.1:18080/web/wdocs/in/6019/dash/items.json", null);
        WalletServer.stop(); // the phone lost its connection
        DashSubItemsActivity items = Robolectric.buildActivity(DashSubItemsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        SettingsHost.await("the load to fail", () -> ShadowToast.getTextOfLatestToast() != null);
        ((EditText) items.findViewById(R.id.edtSearch)).setText("bill");
        assertEquals(0, ((RecyclerView) items.findViewById(R.id.partnerAppList)).getAdapter().getItemCount());
    }

    @Test
    public void searchingPartnersThatCouldNotLoadFindsNothing() throws Exception {
        SettingsHost.login();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        SlideActionHandler.handleSlideAction(home, 13, "Grocery|http://127.0.0.1:18080/web/wdocs/in/6019/partners/1/apps.json", null);
        WalletServer.stop(); // the phone lost its connection
        PartnerClubWSearchActivityV3 partners = Robolectric.buildActivity(PartnerClubWSearchActivityV3.class, shadowOf(home).getNextStartedActivity()).setup().get();
        SettingsHost.await("the load to fail", () -> ShadowToast.getTextOfLatestToast() != null);
        ((EditText) partners.findViewById(R.id.edtSearch)).setText("shop");
        assertEquals(0, ((RecyclerView) partners.findViewById(R.id.partnerAppList)).getAdapter().getItemCount());
    }

    private static RecyclerView list(PartnerClubDetailsActivity details, Class<?> tab) {
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f) && f.getView() != null) return f.getView().findViewById(R.id.partnerAppList);
        }
        return null;
    }

    /** The rows the tab lists: its partner images are as wide as the screen, so not all rows fit on it at once. */
    private static int rows(PartnerClubDetailsActivity details, Class<?> tab) {
        RecyclerView list = list(details, tab);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The partner name of the tab's row at the position, as the tab's adapter shows it. */
    @SuppressWarnings("unchecked")
    private static String name(PartnerClubDetailsActivity details, Class<?> tab, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list(details, tab).getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list(details, tab), adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return ((TextView) row.itemView.findViewById(R.id.partner_name)).getText().toString();
    }
}
