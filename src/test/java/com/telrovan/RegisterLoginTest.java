package com.telrovan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.wallet.other.offers.KiaskConfirmActivity;
import com.telrovan.activity.AuthActivity;
import com.telrovan.activity.FindBusinessActivity;
import com.telrovan.helper.APIHelper;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.KiaskMessenger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import stubs.chat.ChatServer;

/** From the app's start: MyApplication sets the chat up (its remote config default is on), the wallet user taps the dashboard's chat tile. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class RegisterLoginTest {

    /** Before MyApplication sets the chat up: no chat singletons of an earlier test class. */
    @BeforeClass
    public static void freshProcess() {
        KiaskHost.freshProcess();
    }

    @After
    public void stop() throws Exception {
        KiaskHost.stop();
        wallet("logout");
    }

    /** The wallet's test login (the app's LoginCall steps against the wallet stand-in). */
    private static void wallet(String step) throws Exception {
        Method m = Class.forName("com.meltelix.wibmo.wallet.WalletLogin").getDeclaredMethod(step);
        m.setAccessible(true);
        m.invoke(null);
    }

    @Test
    public void dashboardTileRegistersLogsInOpensBusinessSearchAndUpdatesTheProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatServer.start();
        wallet("login");
        KiaskHost.await("the chat set up by MyApplication", () -> KiaskIntializer.mContext != null);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> dashboard = UserSession.getThemeActivityClass(app);
        Activity home = Robolectric.buildActivity(dashboard).setup().get();
        home.findViewById(R.id.ll_kiaskchat).performClick();
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals(KiaskConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        KiaskConfirmActivity confirmScreen = Robolectric.buildActivity(KiaskConfirmActivity.class, confirm).setup().get();
        com.meltelix.wibmo.setting.SettingsHost.phone(confirmScreen, "chat-confirm");
        confirmScreen.findViewById(R.id.btn_confirm).performClick();

        Intent auth = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        Robolectric.buildActivity(AuthActivity.class, auth).setup();
        KiaskHost.await("login", () -> KiaskData.getInstance(app).getLoginStatus());
        KiaskHost.await("business search", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && FindBusinessActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals(APIHelper.generateMd5(UserSession.getPcAccountNumber2()), KiaskData.getInstance(app).getUserData().username);

        KiaskMessenger.getInstance().setUserAttributes("Asha V", "", "", "", "", "");
        KiaskHost.await("profile update", () -> "Asha V".equals(KiaskData.getInstance(app).getUserData().name));
    }
}
