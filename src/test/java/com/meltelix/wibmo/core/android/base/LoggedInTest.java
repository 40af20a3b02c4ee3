package com.meltelix.wibmo.core.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.login.LoginActivity;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LoggedInTest {
    @After
    public void logout() {
        SettingsHost.logout();
    }

    private WibmoLoggedinTopLevelActivity home() throws Exception {
        Context context = SettingsHost.login();
        Class<?> home = UserSession.getThemeActivityClass(context);
        WibmoLoggedinTopLevelActivity a = (WibmoLoggedinTopLevelActivity) Robolectric.buildActivity(home.asSubclass(android.app.Activity.class)).setup().get();
        a.mDrawerLayout.openDrawer(GravityCompat.START, false);
        return a;
    }

    /** The home's drawer opens with a header naming the logged-in user and the number used to log in. */
    @Test
    public void theDrawerHeaderNamesTheUser() throws Exception {
        WibmoLoggedinTopLevelActivity home = home();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(home.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        android.view.View header = home.navigationView.getHeaderView(0);
        String name = ((TextView) header.findViewById(R.id.sm_username_value_text)).getText().toString();
        assertTrue(name, name.startsWith("Asha ")); // the seed user, whose last name another test may change
        assertEquals(UserSession.getFullName(home), name);
        assertEquals(SettingsHost.MOBILE, ((TextView) header.findViewById(R.id.sm_userlogin_value_text)).getText().toString());
    }

    /** Log out in the drawer, confirmed: the session ends and the welcome or login screen opens. */
    @Test
    public void logoutFromTheDrawerEndsTheSession() throws Exception {
        WibmoLoggedinTopLevelActivity home = home();
        shadowOf(home).clearNextStartedActivities();
        home.navigationView.getMenu().performIdentifierAction(R.id.ac_logout_img, 0);
        SettingsHost.phone(ShadowDialog.getLatestDialog().getWindow(), "logout-confirm"); // its don't-ask-again box says so
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsHost.await("logged out", () -> !UserSession.isLoggedIn() && shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        String target = next.getComponent().getClassName();
        assertTrue(target, target.equals(LoginActivity.class.getName()) || target.equals(WelcomeActivityV2.class.getName()));
        assertFalse(UserSession.isLoggedIn());
    }
}
