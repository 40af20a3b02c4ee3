package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bank chosen after login becomes the session's program (and the default one when ticked), then the app goes on. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SelectBankTest {
    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void chosenBankIsUsedAndRemembered() throws Exception {
        UserSession.setAppType(SettingsHost.login(), "Wallet"); // as MainActivity sets it at start: the choice checks the wallet account
        Intent asLoginStartsIt = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SelectWibmoBankActivity.class)
                .putExtra("caller", "LoginActivity").putExtra("requestCode", 0);
        final SelectWibmoBankActivity screen = Robolectric.buildActivity(SelectWibmoBankActivity.class, asLoginStartsIt).setup().get();
        ((CheckBox) screen.findViewById(R.id.default_bank)).setChecked(true);
        SettingsHost.phone(screen, "select-bank");
        screen.findViewById(R.id.button_continue).performClick();
        SettingsHost.await("the app going on after the choice", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SettingsHost.PROGRAM, UserSession.getProgramIdValue());
        assertNotNull(UserSession.getDefaultProgram(screen));
        assertEquals(SettingsHost.PROGRAM, UserSession.getDefaultProgram(screen).getProgramId());
    }

    @Test
    public void aLinkWithNoExtrasIsCarriedOn() throws Exception {
        UserSession.setAppType(SettingsHost.login(), "Wallet");
        android.net.Uri link = android.net.Uri.parse("http://127.0.0.1:18080/web/offers");
        Intent withALink = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SelectWibmoBankActivity.class).setData(link);
        final SelectWibmoBankActivity screen = Robolectric.buildActivity(SelectWibmoBankActivity.class, withALink).setup().get();
        screen.findViewById(R.id.button_continue).performClick();
        SettingsHost.await("the app going on after the choice", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(link, shadowOf(screen).getNextStartedActivity().getData());
    }
}
