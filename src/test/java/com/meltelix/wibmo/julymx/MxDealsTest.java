package com.meltelix.wibmo.julymx;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The deals screen opens for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MxDealsTest {
    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void dealsScreenOpens() throws Exception {
        Context ctx = SettingsHost.login();
        MxDealsActivity deals = Robolectric.buildActivity(MxDealsActivity.class, new Intent(ctx, MxDealsActivity.class)).setup().get();
        assertFalse(deals.isFinishing());
        SettingsHost.phone(deals, "mx-deals");
    }
}
