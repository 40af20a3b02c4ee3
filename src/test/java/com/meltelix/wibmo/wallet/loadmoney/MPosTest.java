package com.meltelix.wibmo.wallet.loadmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.wallet.WalletServer;

/** mPOS: from the load-money sources, a card payment is taken for an amount, signed for, and its receipt sent. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MPosTest {
    @After
    public void logout() {
        SettingsHost.logout();
        WalletServer.stop(); // the next start loads the seed again
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        SettingsHost.await(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The load-money sources after a login, with the named one tapped. */
    private static LoadMoneyListSourceActivity openSource(String name) throws Exception {
        Context ctx = SettingsHost.login();
        LoadMoneyListSourceActivity source = Robolectric.buildActivity(LoadMoneyListSourceActivity.class, UiUtils.loadMoneyIntent(ctx)).setup().get();
        GridView grid = source.findViewById(R.id.loadMoneySrcGridview);
        int[] at = {-1};
        SettingsHost.await("the sources", () -> {
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                TextView label = grid.getAdapter().getView(i, null, grid).findViewById(R.id.lmsg_name);
                if (name.contentEquals(label.getText())) at[0] = i;
            }
            return at[0] >= 0;
        });
        SettingsHost.phone(source, "loadmoney-sources");
        grid.performItemClick(grid.getAdapter().getView(at[0], null, grid), at[0], at[0]);
        return source;
    }

    @Test
    public void aCardBillIsShownAsAQrCodeLink() throws Exception {
        LoadMoneyListSourceActivity source = openSource("Card bill");
        LoadMoneyMPosBillActivity bill = next(source, LoadMoneyMPosBillActivity.class);
        ((TextView) bill.findViewById(R.id.lm_mkqr_amount_value)).setText("120");
        ((TextView) bill.findViewById(R.id.lm_mkqr_td_value)).setText("Dinner");
        SettingsHost.phone(bill, "mpos-bill");
        bill.findViewById(R.id.lm_mqrbBtn).performClick();
        SettingsHost.await("the QR code", () -> shadowOf(bill).peekNextStartedActivity() != null);
        Intent qr = shadowOf(bill).getNextStartedActivity();
        assertEquals(com.meltelix.wibmo.wallet.ShowQRCodeActivity.class.getName(), qr.getComponent().getClassName());
        assertTrue(qr.getStringExtra("qrData"), qr.getStringExtra("qrData").startsWith("http://127.0.0.1:18080/post/r/"));
        assertTrue(qr.getStringExtra("qrMsg").endsWith("120"));
    }

    @Test
    public void aCardPaymentIsTakenSignedForAndItsReceiptSent() throws Exception {
        LoadMoneyListSourceActivity source = openSource("Accept card");

        LoadMoneyMPosAmtActivity amt = next(source, LoadMoneyMPosAmtActivity.class);
        ((TextView) amt.findViewById(R.id.lm_mposamt_amount_value)).setText("250");
        ((TextView) amt.findViewById(R.id.lm_mposamt_td_value)).setText("Two shirts");
        SettingsHost.phone(amt, "mpos-amount");
        amt.findViewById(R.id.lm_nextBtn).performClick();

        LoadMoneyMPosCardActivity card = next(amt, LoadMoneyMPosCardActivity.class);
        ((TextView) card.findViewById(R.id.lm_mposcrd_noc_value)).setText("Asha Rao");
        ((TextView) card.findViewById(R.id.lm_mposcrd_pan_value)).setText("4111111111111111");
        assertEquals("4111 1111 1111 1111", ((TextView) card.findViewById(R.id.lm_mposcrd_pan_value)).getText().toString());
        Spinner year = card.findViewById(1051);
        year.setSelection(3); // three years ahead; the month spinner stays on 01
        SettingsHost.phone(card, "mpos-card");
        card.findViewById(R.id.lm_chargeBtn).performClick();

        LoadMoneyMPosSignActivity sign = next(card, LoadMoneyMPosSignActivity.class);
        assertEquals("250.00", ((TextView) sign.findViewById(R.id.lm_mpossign_amount_text)).getText().toString());
        SettingsHost.phone(sign, "mpos-sign");
        android.view.View pad = sign.findViewById(R.id.lm_mpossig_sig_value);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 20, 0));
        sign.findViewById(R.id.lm_continueBtn).performClick();

        LoadMoneyMPosReceiptActivity receipt = next(sign, LoadMoneyMPosReceiptActivity.class);
        ((TextView) receipt.findViewById(R.id.lm_mposrec_receipt_value)).setText("98765 01234");
        SettingsHost.phone(receipt, "mpos-receipt");
        receipt.findViewById(R.id.lm_continueBtn).performClick();

        SettingsHost.await("the status", () -> shadowOf(receipt).peekNextStartedActivity() != null);
        Intent status = shadowOf(receipt).getNextStartedActivity();
        assertEquals(LoadMoneyStatusActivity.class.getName(), status.getComponent().getClassName());
        LoadMoneyRes res = (LoadMoneyRes) status.getSerializableExtra("wibmo.wallet.loadmoney.LoadMoneyRes");
        assertEquals("Receipt sent to 9876501234", res.getHeaderMessage());
        assertEquals("250.00", res.getAmount());
    }
}
