package com.meltelix.wibmo.exmodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.exmodules.billpay.BillpayActivity;
import com.meltelix.wibmo.exmodules.billpay.DthRechargeAmountActivity;
import com.meltelix.wibmo.exmodules.billpay.RechargeActivity;
import com.meltelix.wibmo.exmodules.billpay.RechargeAmountActivity;
import com.meltelix.wibmo.exmodules.billpay.RechargePlansActivity;
import com.meltelix.wibmo.exmodules.billpay.RechargeProcessActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.wallet.WalletServer;

/** Bill pay hub and native mobile recharge: number, operator, plan, payment from the wallet, status, the hub's history. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class RechargeTest {
    @After
    public void logout() {
        SettingsHost.logout();
        WalletServer.stop(); // a recharge is paid from the wallet: the next start loads the seed again
    }

    /** The screen the app started last, built; started for a result or not (both are recorded). */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
        if (forResult != null && forResult.intent.filterEquals(i)) shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    static double balance() throws Exception {
        WibmoApi.fetchAccountBalance(RuntimeEnvironment.getApplication());
        return Double.parseDouble(UserSession.getAvailableBalance().replace(",", ""));
    }

    @Test
    public void mobileRechargeWithAPlanIsPaidFromTheWallet() throws Exception {
        SettingsHost.login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        double before = balance();
        Activity dashboard = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.openBillpay(dashboard);
        BillpayActivity hub = next(dashboard, BillpayActivity.class);
        hub.findViewById(R.id.ll_mobile).performClick();
        RechargeActivity number = next(hub, RechargeActivity.class);
        SettingsHost.phone(number, "recharge-number");
        ((TextView) number.findViewById(R.id.main_mobile)).setText("9812345678");

        RechargeAmountActivity amount = next(number, RechargeAmountActivity.class);
        final Spinner operator = amount.findViewById(R.id.operatorSpinner);
        SettingsHost.await("the number's operator", () -> operator.getSelectedItemPosition() > 0);
        assertEquals("Airtel", operator.getSelectedItem().toString());
        SettingsHost.phone(amount, "recharge-amount");
        amount.findViewById(R.id.ll_view_plan).performClick();
        final ShadowActivity amountShadow = shadowOf(amount);
        SettingsHost.await("the plans", () -> amountShadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult plansStart = amountShadow.getNextStartedActivityForResult();
        RechargePlansActivity plans = Robolectric.buildActivity(RechargePlansActivity.class, plansStart.intent).setup().get();
        final View plansRoot = plans.getWindow().getDecorView();
        SettingsHost.await("the operator's plans", () -> plansRoot.findViewById(R.id.planAmount) != null);
        SettingsHost.phone(plans, "recharge-plans");
        plansRoot.findViewById(R.id.planAmount).performClick();
        amountShadow.receiveResult(plansStart.intent, shadowOf(plans).getResultCode(), shadowOf(plans).getResultIntent());
        assertEquals("199", ((TextView) amount.findViewById(R.id.input_amount)).getText().toString());

        amount.findViewById(R.id.main_btn_pay).performClick();
        PayFromWallet.approve(amount);
        SettingsHost.await("the recharge's status screen", () -> amountShadow.peekNextStartedActivityForResult() != null);
        final RechargeProcessActivity status = Robolectric.buildActivity(RechargeProcessActivity.class,
                amountShadow.getNextStartedActivityForResult().intent).setup().get();
        final TextView result = status.findViewById(R.id.rechargeStatusTxt);
        SettingsHost.await("the recharge's result", () -> result.length() > 0 && !status.getString(R.string.label_pending).contentEquals(result.getText()));
        assertEquals(status.getString(R.string.label_success), result.getText().toString());
        SettingsHost.phone(status, "recharge-status");
        assertEquals(before - 199, balance(), 0.001);

        // the bill pay hub's history now lists the recharge
        UiUtils.openBillpay(dashboard);
        BillpayActivity again = next(dashboard, BillpayActivity.class);
        final RecyclerView rows = again.findViewById(R.id.rechargeListView);
        SettingsHost.await("the recharge history", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        ((android.support.v4.view.ViewPager) again.findViewById(R.id.pager)).setCurrentItem(1, false); // the history tab
        SettingsHost.phone(again, "billpay-history"); // lays the rows out
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.rcSubscriberID)).getText().toString().startsWith("9812345678"));
    }

    /** The plans screen is rotated once its plans show: a plan tapped then still comes back as the amount. */
    @Test
    public void aPlanTappedAfterARotationIsTheAmount() throws Exception {
        SettingsHost.login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Activity dashboard = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.openBillpay(dashboard);
        BillpayActivity hub = next(dashboard, BillpayActivity.class);
        hub.findViewById(R.id.ll_mobile).performClick();
        RechargeActivity number = next(hub, RechargeActivity.class);
        ((TextView) number.findViewById(R.id.main_mobile)).setText("9812345678");
        RechargeAmountActivity amount = next(number, RechargeAmountActivity.class);
        final Spinner operator = amount.findViewById(R.id.operatorSpinner);
        SettingsHost.await("the number's operator", () -> operator.getSelectedItemPosition() > 0);
        amount.findViewById(R.id.ll_view_plan).performClick();
        final ShadowActivity amountShadow = shadowOf(amount);
        SettingsHost.await("the plans", () -> amountShadow.peekNextStartedActivityForResult() != null);
        ActivityController<RechargePlansActivity> screen = Robolectric.buildActivity(RechargePlansActivity.class,
                amountShadow.getNextStartedActivityForResult().intent).setup();
        SettingsHost.await("the operator's plans", () -> screen.get().findViewById(R.id.planAmount) != null);
        screen.recreate();
        final RechargePlansActivity plans = screen.get();
        SettingsHost.await("the plans again", () -> plans.findViewById(R.id.planAmount) != null);
        plans.findViewById(R.id.planAmount).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(plans).getResultCode());
    }

    @Test
    public void dthRechargeIsPaidFromTheWallet() throws Exception {
        SettingsHost.login();
        double before = balance();
        Activity dashboard = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.openBillpay(dashboard);
        BillpayActivity hub = next(dashboard, BillpayActivity.class);
        hub.findViewById(R.id.ll_dth).performClick();
        DthRechargeAmountActivity dth = next(hub, DthRechargeAmountActivity.class);
        final Spinner operator = dth.findViewById(R.id.operatorSpinner);
        SettingsHost.await("the DTH operators", () -> operator.getCount() > 1);
        operator.setSelection(1);
        ((TextView) dth.findViewById(R.id.edtTxtSubscriberId)).setText("1234567890");
        ((TextView) dth.findViewById(R.id.input_amount)).setText("300");
        SettingsHost.phone(dth, "recharge-dth");
        dth.findViewById(R.id.main_btn_pay).performClick();
        PayFromWallet.approve(dth);
        final ShadowActivity dthShadow = shadowOf(dth);
        SettingsHost.await("the recharge's status screen", () -> dthShadow.peekNextStartedActivityForResult() != null);
        final RechargeProcessActivity status = Robolectric.buildActivity(RechargeProcessActivity.class,
                dthShadow.getNextStartedActivityForResult().intent).setup().get();
        final TextView result = status.findViewById(R.id.rechargeStatusTxt);
        SettingsHost.await("the recharge's result", () -> result.length() > 0 && !status.getString(R.string.label_pending).contentEquals(result.getText()));
        assertEquals(status.getString(R.string.label_success), result.getText().toString());
        assertEquals(before - 300, balance(), 0.001);
    }
}
