package com.meltelix.wibmo.wallet.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.util.UiHelper;
import com.meltelix.wibmo.core.pojo.DashItemInfo;
import com.meltelix.wibmo.exmodules.SmartBuyShellActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SettingsHost;
import com.meltelix.wibmo.wallet.other.club.PartnerClubWSearchActivityV3;
import com.meltelix.wibmo.wallet.other.offers.DealsActivityV2;
import com.meltelix.wibmo.wallet.other.offers.KiaskConfirmActivity;
import com.meltelix.wibmo.wallet.other.offers.OfferConfirmActivity;
import com.meltelix.wibmo.wallet.other.offers.OfferConfirmFragment;
import com.telrovan.KiaskHost;
import com.telrovan.activity.FindBusinessActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The offer confirm screen, the deals it leads to, and the chat's confirm screen (kiask). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DealsTest {
    @After
    public void logout() {
        OfferConfirmFragment.clearConfirmedOffers();
        UiHelper.themeApplied = false;
        SettingsHost.logout();
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void offersConfirmedFromTheDrawerOpenTheDealsAndEachDealOpensItsShop() throws Exception {
        SettingsHost.login();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.openOfferConfirm(home); // the drawer's offers entry
        OfferConfirmActivity confirm = next(home, OfferConfirmActivity.class);
        SettingsHost.phone(confirm, "offer-confirm");
        confirm.findViewById(R.id.btn_confirm_offers).performClick();
        assertTrue(confirm.isFinishing());
        DealsActivityV2 deals = next(confirm, DealsActivityV2.class);
        TabLayout tabs = deals.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Deals", tabs.getTabAt(1).getText().toString());
        ((ViewPager) deals.findViewById(R.id.pager)).setCurrentItem(1);
        SettingsHost.await("the deals page", () -> deals.findViewById(R.id.ll_shopping) != null);
        SettingsHost.phone(deals, "deals"); // each tile shows at phone size
        for (int tile : new int[] {R.id.ll_shopping, R.id.ll_airticket, R.id.ll_hotel, R.id.ll_dining, R.id.ll_bustickets, R.id.ll_cinema,
                R.id.ll_music, R.id.ll_gifting, R.id.ll_more_offers}) {
            assertTrue(deals.findViewById(tile).getHeight() > 40 && deals.findViewById(tile).getWidth() > 40);
        }
        deals.findViewById(R.id.ll_shopping).performClick();
        Intent shop = shadowOf(deals).getNextStartedActivity();
        assertEquals(SmartBuyShellActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(deals.getString(R.string.ex_module_smartbuy_shopping), shop.getStringExtra("service_url"));
        deals.findViewById(R.id.ll_hotel).performClick();
        assertEquals(deals.getString(R.string.ex_module_smartbuy_hotels), shadowOf(deals).getNextStartedActivity().getStringExtra("service_url"));
    }

    @Test
    public void anOfferWithADisclaimerIsConfirmedOnceThenOpensAtOnce() throws Exception {
        SettingsHost.login();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DashItemInfo item = new DashItemInfo();
        item.setId("travel-offer");
        item.setActionCode(13);
        item.setActionData("Travel|http://127.0.0.1:18080/web/wdocs/in/6019/partners/2/apps.json");
        item.setShowDisclaimer(true);
        DashItemRouter.openDashItem(home, item);
        OfferConfirmActivity confirm = next(home, OfferConfirmActivity.class);
        assertEquals(null, shadowOf(confirm).getNextStartedActivity()); // it asks first
        confirm.findViewById(R.id.btn_confirm_offers).performClick();
        Intent club = shadowOf(confirm).getNextStartedActivity();
        assertEquals(PartnerClubWSearchActivityV3.class.getName(), club.getComponent().getClassName());
        assertEquals("Travel", club.getStringExtra("categorytitle"));

        DashItemRouter.openDashItem(home, item);
        OfferConfirmActivity again = next(home, OfferConfirmActivity.class);
        assertTrue(again.isFinishing());
        assertEquals(PartnerClubWSearchActivityV3.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theChatIsConfirmedOnceThenOpensItsBusinesses() throws Exception {
        SettingsHost.login();
        Application app = KiaskHost.start(UserSession.getPcAccountNumber2()); // chat set up, its user signed in
        try {
            Activity home = Robolectric.buildActivity(Activity.class).setup().get();
            UiHelper.openDashboardItem(home); // the drawer's chat entry
            KiaskConfirmActivity confirm = next(home, KiaskConfirmActivity.class);
            SettingsHost.phone(confirm, "kiask-confirm");
            confirm.findViewById(R.id.btn_confirm).performClick();
            assertTrue(confirm.isFinishing());
            assertEquals(FindBusinessActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

            UiHelper.openDashboardItem(home); // no confirm screen the second time
            assertEquals(FindBusinessActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            KiaskHost.stop();
        }
    }
}
