package com.meltelix.wibmo.exmodules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.exmodules.billpay.BillpayActivity;
import com.meltelix.wibmo.exmodules.billpay.RechargeShellActivity;
import com.meltelix.wibmo.setting.SettingsHost;
import com.meltelix.wibmo.wallet.other.NetSafeTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The bill pay hub's web tiles: utility bills and SmartBuy's bill services open their partner pages in the shell. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetSafeTest.PostingWebView.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class BillpayShellsTest {
    @After
    public void logout() {
        SettingsHost.logout();
        NetSafeTest.PostingWebView.postedTo = null;
    }

    @Test
    public void webTilesOpenTheirPages() throws Exception {
        SettingsHost.login();
        Activity dashboard = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.openBillpay(dashboard);
        BillpayActivity hub = RechargeTest.next(dashboard, BillpayActivity.class);
        // the hub's tiles get their icons, with no error alert
        SettingsHost.await("the tiles' icons", () -> ((android.widget.ImageView) hub.findViewById(com.meltelix.wibmo.hdfc.R.id.image_mobile)).getDrawable() != null);
        assertEquals(null, org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        SettingsHost.phone(hub, "billpay"); // each tile shows at phone size
        for (int tile : new int[] {com.meltelix.wibmo.hdfc.R.id.ll_mobile, com.meltelix.wibmo.hdfc.R.id.ll_datacard, com.meltelix.wibmo.hdfc.R.id.ll_dth,
                com.meltelix.wibmo.hdfc.R.id.ll_bill_pay, com.meltelix.wibmo.hdfc.R.id.ll_more_billpay, com.meltelix.wibmo.hdfc.R.id.ll_school}) {
            android.view.View view = hub.findViewById(tile);
            org.junit.Assert.assertTrue(view.getVisibility() != android.view.View.VISIBLE || view.getHeight() > 40 && view.getWidth() > 40);
        }

        hub.findViewById(com.meltelix.wibmo.hdfc.R.id.ll_bill_pay).performClick();
        RechargeShellActivity bills = RechargeTest.next(hub, RechargeShellActivity.class);
        SettingsHost.await("the utility bill page", () -> NetSafeTest.PostingWebView.postedTo != null);
        SettingsHost.phone(bills, "billpay-utility");
        assertEquals(hub.getString(com.meltelix.wibmo.hdfc.R.string.api_for_bill_pay), NetSafeTest.PostingWebView.postedTo);

        hub.findViewById(com.meltelix.wibmo.hdfc.R.id.ll_more_billpay).performClick();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) // "welcome to SmartBuy": proceed
            if (d.isShowing() && d instanceof AlertDialog && hub.getString(com.meltelix.wibmo.hdfc.R.string.label_offers_confirm_sbbill)
                    .contentEquals(shadowOf((AlertDialog) d).getMessage())) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SmartBuyShellActivity smartBuy = RechargeTest.next(hub, SmartBuyShellActivity.class);
        WebView page = smartBuy.findViewById(com.telrovan.R.id.webView);
        assertEquals(hub.getString(com.meltelix.wibmo.hdfc.R.string.ex_module_smartbuy_more_bill), shadowOf(page).getLastLoadedUrl());
        SettingsHost.phone(smartBuy, "billpay-smartbuy");
    }
}
