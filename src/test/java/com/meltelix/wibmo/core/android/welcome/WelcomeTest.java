package com.meltelix.wibmo.core.android.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.login.LoginTest;
import com.meltelix.wibmo.core.android.login.FirstLoginActivity;
import com.meltelix.wibmo.core.android.reg.RegisterPreActivity;
import com.meltelix.wibmo.core.android.reg.SelectWibmoProgram;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class WelcomeTest {
    /** The session lives in static fields that outlast the test's application. */
    @org.junit.After
    public void clear() {
        UserSession.clearSession();
        UserSession.setProgramId(null);
    }

    static Intent nextStarted(int seconds) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(100);
        }
        return null;
    }

    /** A new user on the welcome pages: Login leads to the first login, Register through the program selection to registration. */
    @Test
    public void welcomeButtonsLeadToFirstLoginAndThroughProgramSelectionToRegistration() throws Exception {
        stubs.wallet.WalletServer.start();
        Application app = LoginTest.newUser();

        WelcomeActivityV2 welcome = Robolectric.buildActivity(WelcomeActivityV2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        com.meltelix.wibmo.setting.SettingsHost.phone(welcome, "welcome");
        welcome.findViewById(R.id.textbutton_login).performClick();
        assertEquals(FirstLoginActivity.class.getName(), nextStarted(5).getComponent().getClassName());

        welcome.findViewById(R.id.textbutton_reg).performClick();
        Intent select = nextStarted(5);
        assertEquals(SelectWibmoProgram.class.getName(), select.getComponent().getClassName());

        // the build's program is picked at once and its registration opens
        SelectWibmoProgram programs = Robolectric.buildActivity(SelectWibmoProgram.class, select).setup().get();
        Intent reg = nextStarted(20);
        com.meltelix.wibmo.setting.SettingsHost.phone(programs, "select-program"); // the list the program was picked from
        assertNotNull("program selection opened nothing", reg);
        assertEquals(RegisterPreActivity.class.getName(), reg.getComponent().getClassName());
        assertEquals(BuildConfig.PROGRAM_ID, ((WibmoProgram) reg.getSerializableExtra("WibmoProgram")).getProgramId());
    }
}
