/*
 * Routes taps on navigation drawer menu items to the matching app screens. Every selection first
 * closes the drawer, then the item id is compared against an if/else chain. A matched id opens its
 * screen through UiUtils, UiHelper, CoreHelper or an explicit intent and returns straight away.
 * Three cases instead fall out of the chain and hand the raw id to
 * DashItemRouter.navigateToCategory: the shopping entry, a pay-merchants tap while mVisa is
 * disabled, and any id not listed. Every path returns true.
 */
package com.meltelix.wibmo.wallet.navdrawer;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.util.UiHelper;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.AccountQRActivity;
import com.meltelix.wibmo.wallet.other.DashItemRouter;
import com.meltelix.wibmo.wallet.other.NetSafeShellActivity;

public final class NavDrawerItemListener implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Drawer that hosts the menu; it is closed before any screen is opened.
     */
    final DrawerLayout drawerLayout;
    final Activity activity;

    public NavDrawerItemListener(DrawerLayout drawerLayout, Activity activity) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Runs for every id, including those only the category router handles, so the drawer is
        // shut whichever screen ends up on top.
        drawerLayout.closeDrawers();

        // The first matching id wins; two different ids (ac_billpayment_img and bill_pay) both
        // lead to the bill-pay screen.
        if (item.getItemId() == R.id.home_img) {
            UiUtils.redirectToDashboard(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_deals_img) {
            UiUtils.openOfferConfirm(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_billpayment_img) {
            UiUtils.openBillpay(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_wallet_home) {
            UiUtils.openWallet(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_wallet_qrcode) {
            // The account QR screen is started with an explicit intent rather than a UiUtils
            // helper, as is the NetSafe shell below.
            Intent intent = new Intent(activity, AccountQRActivity.class);
            activity.startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.ac_wallet_req_money) {
            UiUtils.openMakeQrCode(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_sendmoney_img) {
            UiUtils.openSendMoney(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_loadmoney_img) {
            UiUtils.openLoadMoney(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_virtualcard_img) {
            Intent intent = new Intent(activity, NetSafeShellActivity.class);
            activity.startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.ac_pay_merchants) {
            // Remote config can switch mVisa off; when it is off the merchant home is skipped and
            // a try-later screen opens instead.
            if (!RemoteConfigFlags.isMvisaDisabled()) {
                UiUtils.openMVisaMerchantHome(activity);
                return true;
            }
            // There is no return after this call, so control leaves the chain and the same id is
            // also passed to DashItemRouter at the end.
            UiUtils.openTryLater(activity);
        } else if (item.getItemId() == R.id.ac_manage_cards_img) {
            UiUtils.openManageCards(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_linkedcard_img) {
            UiUtils.openAccountCard(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_history_img) {
            UiUtils.openAccountHistory(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_setting_img) {
            UiUtils.openSettings(activity);
            return true;
        } else if (item.getItemId() == R.id.nav_shopping) {
            // handled by the category router below
        } else if (item.getItemId() == R.id.bill_pay) {
            UiUtils.openBillpay(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_demo_img) {
            // An empty demo_url resource turns the demo entry into a no-op, but the tap is still
            // reported as handled.
            if (!"".equals(activity.getString(R.string.demo_url))) {
                UiUtils.openLink(activity, activity.getString(R.string.demo_url));
            }
            return true;
        } else if (item.getItemId() == R.id.ac_about_img) {
            UiUtils.openAbout(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_feedback_img) {
            UiUtils.openFeedback(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_logout_img) {
            // Logout goes through a dialog; the session is not ended directly here.
            CoreHelper.showLogoutDialog(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_wm_club_img) {
            UiUtils.openPartnerClub(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_offers_img) {
            UiUtils.openOffer(activity);
            return true;
        } else if (item.getItemId() == R.id.nav_promo_referral) {
            UiUtils.openReferralCode(activity);
            return true;
        } else if (item.getItemId() == R.id.nav_promo_code) {
            UiUtils.openPromoCode(activity);
            return true;
        } else if (item.getItemId() == R.id.nav_referral_code) {
            UiUtils.openReferralPlain(activity);
            return true;
        } else if (item.getItemId() == R.id.ac_notification_img) {
            UiUtils.openSavedNotifications(activity);
            return true;
        } else if (item.getItemId() == R.id.nav_kiask) {
            UiHelper.openDashboardItem(activity);
            return true;
        }

        // Reached for nav_shopping, the disabled-mVisa case and any id not matched above; the
        // router decides which screen the id maps to.
        DashItemRouter.navigateToCategory(activity, item.getItemId());

        // NavigationView treats a true result as "show this item as selected", so every tapped
        // item, routed or not, becomes the selected one.
        return true;
    }
}
