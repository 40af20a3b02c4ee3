package com.meltelix.wibmo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.meltelix.wibmo.exmodules.billpay.ProgramSplashLoader;
import com.meltelix.wibmo.exmodules.billpay.RechargeActivity;
import com.meltelix.wibmo.wallet.mvisa.MVisaMerchantHomeV2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
    /** MainActivity publishes the recharge and mVisa shortcuts; each one, launched, opens its screen. */
    @Test
    public void theTwoAppShortcutsOpenRechargeAndMVisa() throws Exception {
        stubs.wallet.WalletServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).create();
        Map<String, Intent> shortcuts = new HashMap<>();
        for (ShortcutInfo s : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) shortcuts.put(s.getId(), s.getIntent());
        assertEquals(2, shortcuts.size());
        // MainActivity routes on (to the welcome screen) a second after it is created: let that end first,
        // or its start lands in a shortcut's launch
        assertNotNull("MainActivity routed nowhere", StartApp.nextStarted());

        assertEquals(RechargeActivity.class.getName(), launch(shortcuts.get("direct_recharge")));
        assertEquals(MVisaMerchantHomeV2Activity.class.getName(), launch(shortcuts.get("direct_mvisa")));
    }

    private static String launch(Intent shortcut) throws Exception {
        assertEquals(ProgramSplashLoader.class.getName(), shortcut.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Robolectric.buildActivity(ProgramSplashLoader.class, shortcut).setup();
        Intent next = StartApp.nextStarted();
        assertNotNull("shortcut opened nothing", next);
        return next.getComponent().getClassName();
    }
}
