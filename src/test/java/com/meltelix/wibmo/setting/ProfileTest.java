package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The profile screen shows the account holder's details from the server and saves changes to them. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    private ManageProfileActivity screen;

    @After
    public void restore() throws Exception {
        if (screen != null) { // the seed's name back for the other tests
            com.meltelix.wibmo.core.pojo.UserProfile profile = UserProfileApi.fetchUserProfile(screen);
            profile.setLastName("Rao");
            UserProfileApi.updateUserProfile2(screen, profile);
        }
        SettingsHost.logout();
    }

    private static ManageProfileActivity open() throws Exception {
        final ManageProfileActivity screen = Robolectric.buildActivity(ManageProfileActivity.class).setup().get();
        SettingsHost.await("the profile", () -> ((EditText) screen.findViewById(R.id.main_fname_edit)).length() > 0);
        return screen;
    }

    @Test
    public void profileIsShownAndEdited() throws Exception {
        SettingsHost.login();
        screen = open();
        EditText first = screen.findViewById(R.id.main_fname_edit);
        EditText last = screen.findViewById(R.id.main_lname_edit);
        assertEquals("Asha", first.getText().toString());
        assertEquals("Rao", last.getText().toString());
        assertEquals(2, ((Spinner) screen.findViewById(R.id.main_gender_spinner)).getSelectedItemPosition()); // F
        SettingsHost.phone(screen, "profile");

        first.setText("");
        screen.findViewById(R.id.main_btnSave).performClick();
        SettingsHost.await("the blank name refused", () -> screen.getString(R.string.label_enter_first_name).equals(ShadowToast.getTextOfLatestToast()));

        first.setText("Asha");
        last.setText("Menon");
        screen.findViewById(R.id.main_btnSave).performClick();
        SettingsHost.await("the profile saved", () -> screen.getString(R.string.label_profile_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Menon", ((EditText) open().findViewById(R.id.main_lname_edit)).getText().toString());
    }

    @Test
    public void profileIsSavedAfterTheScreenIsRecreated() throws Exception {
        SettingsHost.login();
        org.robolectric.android.controller.ActivityController<ManageProfileActivity> controller = Robolectric.buildActivity(ManageProfileActivity.class).setup();
        final EditText shown = controller.get().findViewById(R.id.main_fname_edit);
        SettingsHost.await("the profile", () -> shown.length() > 0);
        screen = controller.recreate().get(); // e.g. the phone turned
        SettingsHost.await("the profile again", () -> screen.findViewById(R.id.main_btnSave).isShown());
        ((EditText) screen.findViewById(R.id.main_lname_edit)).setText("Menon");
        screen.findViewById(R.id.main_btnSave).performClick();
        SettingsHost.await("the profile saved", () -> screen.getString(R.string.label_profile_changed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
