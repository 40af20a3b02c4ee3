package com.telrovan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.meltelix.wibmo.hdfc.R;
import com.telrovan.activity.AuthActivity;
import com.telrovan.activity.ChatScreenActivity;
import com.telrovan.activity.FindBusinessActivity;
import com.telrovan.core.ChatNotifier;
import com.telrovan.core.KiaskDatabase;
import com.telrovan.helper.APIHelper;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.KiaskMessenger;
import com.telrovan.helper.TelroVanClient;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.xmpp.XmppConnectionManager;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.chat.ChatServer;

/**
 * Test helper: the chat stand-in and prosody, the chat set up as MyApplication sets it up when the
 * remote config enables it, and what Android itself does for the chat (running started services,
 * binding KiaskService, reporting the top activity).
 */
public final class KiaskHost {

    private static KiaskService kiaskService;
    private static final List<XMPPTCPConnection> businesses = new CopyOnWriteArrayList<>();

    private KiaskHost() {
    }

    /** A fresh process (the chat's singletons of an earlier test are dropped), the user logged in to the chat. */
    public static Application start(String userId) {
        ChatServer.start();
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        // MyApplication, chat enabled:
        TelroVanConstants.HOST = app.getString(R.string.host);
        TelroVanConstants.KIASK_HOST = app.getString(R.string.kiask_host);
        TelroVanConstants.USER_SUFFIX = "@" + TelroVanConstants.HOST;
        TelroVanClient.BASE_URL = app.getString(R.string.kiask_base_url);
        TelroVanClient.callRestClient();
        TelroVanConstants.iskiaskaboutshown = app.getResources().getBoolean(R.bool.enable_kiask_about);
        KiaskIntializer.initialise(app, app.getString(R.string.kiask_api_key), app.getString(R.string.kiask_api_secret));
        com.meltelix.wibmo.core.android.util.UiHelper.applyKiaskTheme(app);
        login(userId);
        return app;
    }

    /** The chat's singletons of an earlier test are dropped, as in a new process. */
    public static void freshProcess() {
        kiaskService = null;
        try {
            if (XmppConnectionManager.getConnection().isConnected()) {
                XmppConnectionManager.disconnect();
            }
            if (KiaskDatabase.instance != null) {
                KiaskDatabase.instance.close();
            }
            reset(KiaskData.class, "mInstance");
            reset(KiaskIntializer.class, "mKiaskInitializer");
            reset(KiaskIntializer.class, "mContext");
            reset(NotificationRegistry.class, "instance");
            reset(XmppConnectionManager.class, "connection");
            reset(ChatNotifier.class, "instance");
            reset(KiaskMessenger.class, "mKiaskMessenger");
            com.telrovan.activity.FindBusinessActivity.businessCache.clear();
            KiaskMessenger.mCallback.clear();
            KiaskMessenger.mStatusCallbacks.clear();
            KiaskMessenger.mMessageUnreadCallback.clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends a test: the businesses and the chat connection close and the stand-in frees its port for other test runs. */
    public static void stop() {
        for (XMPPTCPConnection business : businesses) business.disconnect();
        businesses.clear();
        XmppConnectionManager.disconnect();
        ChatServer.stop();
    }

    private static void reset(Class<?> type, String field) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Android's part: the top activity, which ChatNotifier asks for. */
    public static void topActivity(Class<?> activity) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Android's part: creates and starts every service started so far; KiaskService is also bound. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (type == KiaskService.class && kiaskService != null) {
                    continue; // running already (started and bound)
                }
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                if (service instanceof KiaskService) {
                    kiaskService = (KiaskService) service;
                    shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers and logs the user in as the dashboard tile does, through AuthActivity. */
    private static void login(String userId) {
        Application app = RuntimeEnvironment.getApplication();
        KiaskMessenger.getInstance().registerUserWithUserId(userId);
        Robolectric.buildActivity(AuthActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        await("login", () -> KiaskData.getInstance(app).getLoginStatus());
        await("business search opened", () -> shadowOf(app).getNextStartedActivity() != null);
    }

    /** Opens a chat screen as Android does: created, service bound, resumed; connected to the chat server. */
    public static <T extends android.app.Activity> T open(Class<T> activity, Intent intent) {
        return launch(activity, intent).get();
    }

    /** As open, keeping the activity's controller (to pause and resume it). */
    public static <T extends android.app.Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).create();
        runStartedServices();
        controller.start().postCreate(null).resume().visible();
        await("chat connection", () -> NotificationRegistry.getInstance(RuntimeEnvironment.getApplication()).isConnected
                && XmppConnectionManager.getConnection().isAuthenticated());
        return controller;
    }

    /** Opens the business search, taps the business in the given row and opens the chat that starts. */
    public static ChatScreenActivity chatWith(int row) {
        return chatFrom(open(FindBusinessActivity.class, null), row).get();
    }

    /** On the open business search: taps the business in the given row and opens the chat that starts. */
    public static ActivityController<ChatScreenActivity> chatFrom(FindBusinessActivity home, int row) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rvNearbyBusiness);
        await("businesses listed", () -> list.getChildCount() > row);
        list.getChildAt(row).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatScreenActivity.class.getName(), chat.getComponent().getClassName());
        topActivity(ChatScreenActivity.class);
        return launch(ChatScreenActivity.class, chat);
    }

    /** The user's chat address, as the app registers it. */
    public static String jid(String userId) {
        return APIHelper.generateMd5(userId) + "@localhost";
    }

    /** A business of the seed, logged in to the chat server with its own client (it receipts messages). */
    public static XMPPTCPConnection business(String username) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(TelroVanConstants.HOST).setHost("127.0.0.1").setPort(TelroVanConstants.PORT)
                .setResource("desk").build());
        connection.connect();
        connection.login(username, username);
        DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        businesses.add(connection);
        return connection;
    }

    /** The chat messages with a body that the given businesses receive, as they come in. */
    public static List<Message> received(XMPPTCPConnection... at) {
        List<Message> received = new CopyOnWriteArrayList<>();
        for (XMPPTCPConnection business : at) {
            business.addAsyncStanzaListener(p -> received.add((Message) p), new AndFilter(MessageTypeFilter.CHAT, MessageWithBodiesFilter.INSTANCE));
        }
        return received;
    }

    /** Runs the main looper for the given time. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and the started services until the condition holds (15 s at most). */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
