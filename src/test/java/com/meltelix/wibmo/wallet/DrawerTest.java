package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MenuItem;

import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The theme's home and each entry of its navigation drawer, which opens its screen. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DrawerTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    @Test
    public void everyDrawerEntryOfTheHomeOpensItsScreen() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        ((android.support.v4.widget.DrawerLayout) home.findViewById(R.id.nav_view).getParent()).openDrawer(android.view.Gravity.START, false);
        com.meltelix.wibmo.setting.SettingsHost.phone(home, "drawer"); // its header and entries at phone size
        StringBuilder failed = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // log out asks first, in a dialog; the bank switch has its own tests; the demo entry opens nothing while
            // demo_url is empty (as the code means)
            if (!item.isVisible() || item.getItemId() == R.id.ac_logout_img || item.getItemId() == R.id.menu_switch_bank
                    || item.getItemId() == R.id.ac_demo_img) continue;
            menu.performIdentifierAction(item.getItemId(), 0);
            Intent next = shadowOf(home).getNextStartedActivity();
            String name = ctx.getResources().getResourceEntryName(item.getItemId());
            if (next == null || next.getComponent() == null) {
                failed.append(name).append(": nothing opened ").append(next).append('\n');
                continue;
            }
            try {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                WalletLogin.track(Robolectric.buildActivity(screen, next).setup());
                // what the screen itself starts (a permission request...) is not the next entry's
                while (shadowOf(home).getNextStartedActivity() != null) ;
            } catch (Throwable t) {
                failed.append(name).append(": ").append(next.getComponent().getShortClassName()).append(' ').append(t).append('\n');
            }
        }
        assertEquals("", failed.toString());
    }
}
