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
import com.telrovan.helper.TelroVanClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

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

    /** The chat's REST server answering every call with the given status; counts the logins. */
    private static HttpServer answering(int status, AtomicInteger logins) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("api/login")) logins.incrementAndGet();
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        TelroVanClient.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        TelroVanClient.callRestClient();
        KiaskIntializer.initialise(app, app.getString(R.string.kiask_api_key), app.getString(R.string.kiask_api_secret));
        return server;
    }

    @Test
    @Config(application = Application.class)
    public void loginAnsweredWithAnErrorClosesTheWaitScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = answering(503, new AtomicInteger());
        try {
            Activity auth = Robolectric.buildActivity(AuthActivity.class, new Intent(app, AuthActivity.class).putExtra("userId", "acct-1002")).setup().get();
            KiaskHost.await("the wait screen closed", auth::isFinishing);
        } finally {
            server.stop(0);
            KiaskHost.freshProcess();
        }
    }

    @Test
    @Config(application = Application.class)
    public void expiredSessionWhoseLoginIsRejectedLogsInOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicInteger logins = new AtomicInteger();
        HttpServer server = answering(401, logins);
        try {
            KiaskData.getInstance(app).setUserName(APIHelper.generateMd5("acct-1003"));
            TelroVanClient.get().fetchProfile("x").execute();
            KiaskHost.idle(2000);
            assertEquals(1, logins.get());
        } finally {
            server.stop(0);
            KiaskHost.freshProcess();
        }
    }
}
