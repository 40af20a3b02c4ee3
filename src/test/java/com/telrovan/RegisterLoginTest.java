package com.telrovan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telrovan.activity.AuthActivity;
import com.telrovan.activity.FindBusinessActivity;
import com.telrovan.helper.APIHelper;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.KiaskMessenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegisterLoginTest {

    @After
    public void stop() {
        KiaskHost.stop();
    }

    @Test
    public void registrationLogsInOpensBusinessSearchAndUpdatesTheProfile() {
        Application app = KiaskHost.start();
        KiaskMessenger.getInstance().setUserAttributes("Asha Verma", "9876543210", "asha@example.com", "", "12.97", "77.59");
        KiaskMessenger.getInstance().registerUserWithUserId("acct-1001");

        Intent auth = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        Robolectric.buildActivity(AuthActivity.class, auth).setup();
        KiaskHost.await("login", () -> KiaskData.getInstance(KiaskIntializer.getContext()).getLoginStatus());
        KiaskHost.await("business search", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && FindBusinessActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals(APIHelper.generateMd5("acct-1001"), KiaskData.getInstance(app).getUserData().username);

        KiaskMessenger.getInstance().setUserAttributes("Asha V", "", "", "", "", "");
        KiaskHost.await("profile update", () -> "Asha V".equals(KiaskData.getInstance(app).getUserData().name));
    }
}
