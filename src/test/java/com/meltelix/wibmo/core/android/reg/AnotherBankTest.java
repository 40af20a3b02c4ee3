package com.meltelix.wibmo.core.android.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AnotherBankTest {
    static final String MEERA = "9988776655"; // a user of the other seeded bank only

    @After
    public void logout() {
        UserSession.clearSession();
        UserSession.setProgramId(null);
    }

    /** Meera's mobile entered on the registration's first screen: it leads to the screen for a user of another bank. */
    private static RegWithAnotherBankActivity anotherBankScreen(WibmoProgram program) throws Exception {
        RegisterPreActivity pre = Robolectric.buildActivity(RegisterPreActivity.class,
                new Intent().putExtra("WibmoProgram", program)).setup().get();
        ((EditText) pre.findViewById(R.id.mobile_edit)).setText(MEERA);
        pre.findViewById(R.id.main_btnSubmit).performClick();
        Intent another = RegistrationTest.nextStarted(20);
        assertNotNull(another);
        assertEquals(RegWithAnotherBankActivity.class.getName(), another.getComponent().getClassName());
        return Robolectric.buildActivity(RegWithAnotherBankActivity.class, another).setup().get();
    }

    /** A user of another bank registers here (the title names this bank) with the PIN already held (a wrong one refused), then logs in to this bank. */
    @Test
    public void aUserOfAnotherBankJoinsWithTheirPin() throws Exception {
        WibmoProgram program = RegistrationTest.program();
        RegWithAnotherBankActivity reg = anotherBankScreen(program);
        EditText pin = reg.findViewById(R.id.main_pwd_edit);
        pin.setText("1111");
        reg.findViewById(R.id.main_btnReg).performClick();
        assertNull("a wrong PIN joined", RegistrationTest.nextStarted(5));
        assertEquals(reg.getString(R.string.label_register_for, program.getProgramName()),
                ((TextView) reg.findViewById(R.id.main_title)).getText().toString());
        pin.setText("2468");
        com.meltelix.wibmo.setting.SettingsHost.phone(reg, "reg-another-bank");
        reg.findViewById(R.id.main_btnReg).performClick();
        Intent done = RegistrationTest.nextStarted(20);
        assertNotNull("joining went nowhere: " + ShadowToast.getTextOfLatestToast(), done);
        assertEquals(RegisterAnotherBankDoneActivity.class.getName(), done.getComponent().getClassName());
        com.meltelix.wibmo.setting.SettingsHost.phone(Robolectric.buildActivity(RegisterAnotherBankDoneActivity.class, done).setup().get(), "reg-another-bank-done");

        UserSession.switchUser(RuntimeEnvironment.getApplication(), MEERA);
        assertTrue(WibmoApi.loginWithPassword(RuntimeEnvironment.getApplication(), "2468", program.getProgramId()));
    }

    /** The same join while the app's client is not set up yet (its setup at start has not run, or failed): the request sets it up and is sent. */
    @Test
    public void aUserOfAnotherBankJoinsBeforeTheClientIsSetUp() throws Exception {
        stubs.wallet.WalletServer.stop(); // from the seed: this user has not joined yet
        RegWithAnotherBankActivity reg = anotherBankScreen(RegistrationTest.program());
        for (String name : new String[] {"initialized", "client"}) {
            java.lang.reflect.Field f = com.meltelix.wibmo.core.ServiceApiClient.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, "initialized".equals(name) ? (Object) false : null); // as the class starts in a new process
        }
        ((EditText) reg.findViewById(R.id.main_pwd_edit)).setText("2468");
        reg.findViewById(R.id.main_btnReg).performClick();
        Intent done = RegistrationTest.nextStarted(20);
        assertNotNull("joining went nowhere: " + ShadowToast.getTextOfLatestToast(), done);
        assertEquals(RegisterAnotherBankDoneActivity.class.getName(), done.getComponent().getClassName());
        stubs.wallet.WalletServer.stop(); // the next test begins from the seed again
    }
}
