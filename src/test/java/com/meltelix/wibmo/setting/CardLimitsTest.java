package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.wallet.WalletServer;

/** A card's daily transaction and ITP limits lowered from settings, confirmed with the OTP sent by SMS. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class CardLimitsTest {
    @After
    public void restore() {
        SettingsHost.logout();
        WalletServer.stop(); // the next start loads the seed's limits again
    }

    @Test
    public void walletCardLimitIsChangedWithTheOtp() throws Exception {
        SettingsHost.login();
        lowerDayLimitWithTheOtp(Robolectric.buildActivity(ManageCardLimitsActivity.class).setup().get());
    }

    @Test
    public void itpLimitIsChangedFromSettingsWithTheOtp() throws Exception {
        SettingsHost.login();
        SettingActivity hub = Robolectric.buildActivity(SettingActivity.class).setup().get();
        hub.findViewById(R.id.button_itp_limits).performClick();
        Intent open = SettingsHost.nextStarted(hub);
        assertTrue(open.getBooleanExtra("limitITP", false));
        // the ITP limits go to their own endpoint, and the reload shows the ITP limit the server holds
        int before = lowerDayLimitWithTheOtp(Robolectric.buildActivity(ManageCardLimitsActivity.class, open).setup().get());
        // while the card's transaction limit stays as it was
        assertEquals(before, walletCardDayAmount(Robolectric.buildActivity(ManageCardLimitsActivity.class).setup().get()).getProgress());
    }

    private static SeekBar walletCardDayAmount(ManageCardLimitsActivity screen) throws Exception {
        final Spinner cards = screen.findViewById(R.id.spinner_card_list);
        SettingsHost.await("the cards", () -> cards.getAdapter() != null);
        cards.setSelection(cards.getAdapter().getCount() - 1); // the program's own card comes last
        final SeekBar dayAmount = screen.findViewById(R.id.day_limit_value_seekbar);
        SettingsHost.await("the card's limits", () -> dayAmount.getMax() > 0);
        return dayAmount;
    }

    private static int lowerDayLimitWithTheOtp(final ManageCardLimitsActivity screen) throws Exception {
        final SeekBar dayAmount = walletCardDayAmount(screen);
        final Spinner cards = screen.findViewById(R.id.spinner_card_list);
        final int wallet = cards.getSelectedItemPosition();
        final int before = dayAmount.getProgress();
        final int lowered = before / 2;
        dayAmount.setProgress(lowered);
        SettingsHost.phone(screen, screen.getIntent().getBooleanExtra("limitITP", false) ? "itp-limits" : "card-limits");

        screen.findViewById(R.id.btn_update).performClick();
        SettingsHost.await("the OTP screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent started = shadowOf(screen).getNextStartedActivity();
        VerifyOTPActivity otp = Robolectric.buildActivity(VerifyOTPActivity.class, started).setup().get();
        ((EditText) otp.findViewById(R.id.main_mbOtp_edit)).setText(WalletServer.lastCode(SettingsHost.MOBILE));
        SettingsHost.phone(otp, "card-limits-otp");
        otp.findViewById(R.id.main_btnUpdate).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(otp).getResultCode());
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, shadowOf(otp).getResultIntent());

        // the screen reloads the cards with the limit the server now holds
        SettingsHost.await("the new limit", () -> cards.getAdapter() != null && cards.getSelectedItemPosition() == wallet
                && String.valueOf(lowered).equals(((EditText) screen.findViewById(R.id.day_limit_value_input)).getText().toString()));
        return before;
    }
}
