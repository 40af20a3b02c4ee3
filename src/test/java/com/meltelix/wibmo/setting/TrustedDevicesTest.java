package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.device.ListDeviceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The trusted devices of the account, listed from the server and deleted one by one. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TrustedDevicesTest {
    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void devicesAreListedAndOneCanBeDeleted() throws Exception {
        SettingsHost.login();
        ListDeviceActivity screen = Robolectric.buildActivity(ListDeviceActivity.class).setup().get();
        final ListView list = screen.findViewById(R.id.deviceListView);
        SettingsHost.await("the device list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        final int before = list.getAdapter().getCount();
        SettingsHost.phone(screen, "devices");

        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.card_img_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        SettingsHost.phone(confirm.getWindow(), "device-delete");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsHost.await("the list without the deleted device",
                () -> list.getAdapter() == null || list.getAdapter().getCount() == before - 1);
        assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == before - 1);
    }
}
