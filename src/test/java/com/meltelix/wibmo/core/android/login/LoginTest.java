package com.meltelix.wibmo.core.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.prefs.PrefsEditorHolder;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @BeforeClass
    public static void server() {
        stubs.wallet.WalletServer.start();
    }

    /** Signs out, so later tests in this process start logged out. */
    @After
    public void signOut() {
        UserSession.clearSession();
        new PrefsEditorHolder(RuntimeEnvironment.getApplication());
        PrefsEditorHolder.editor().remove("USER_NAME").commit();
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

    /** The seed user of the wallet stand-in, as the first login leaves it saved. */
    public static Application savedUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION);
        UserSession.setCountryCode(app, "IN");
        new PrefsEditorHolder(app);
        PrefsEditorHolder.editor().putString("USER_NAME", "9876543210").commit();
        ServiceApiClient.initialize(app);
        WibmoApi.refreshProgramList(app);
        // the program and theme MainActivity's routing resolves
        WibmoProgram program = UserSession.getProgramById(BankLogoHelper.resolveProgramId(app));
        ThemeHelper.applyTheme(program != null ? program.getThemeId() : "HDFC");
        return app;
    }

    /** The text of the latest alert or toast, to tell why a step stopped. */
    static String shownMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.support.v7.app.AlertDialog) {
            android.widget.TextView t = d.findViewById(android.R.id.message);
            if (t != null) return "alert: " + t.getText();
        }
        return "toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void emptyAndWrongPinAreRefusedAndTheRightPinLogsIn() throws Exception {
        savedUser();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull("login screen left at once", nextStarted(3));
        EditText pin = login.findViewById(R.id.l_passwordEditText);

        login.findViewById(R.id.login_button).performClick();
        assertNotNull("empty PIN not refused", ShadowDialog.getLatestDialog());
        ShadowDialog.reset();

        pin.setText("9999");
        login.findViewById(R.id.login_button).performClick();
        assertNull("wrong PIN logged in", nextStarted(10));
        assertNull(UserSession.getUserId());

        pin.setText("1234");
        login.findViewById(R.id.login_button).performClick();
        Intent next = nextStarted(30);
        assertNotNull("right PIN went nowhere: " + shownMessage(), next);
        assertNotNull(UserSession.getUserId());
        assertEquals(UserSession.getThemeActivityClass(login).getName(), next.getComponent().getClassName());
    }
}
