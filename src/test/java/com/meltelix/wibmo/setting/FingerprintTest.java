package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.EditText;

import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** Fingerprint login enrolled from settings: a device key signs the server's salt after a touch, with the PIN checked. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class FingerprintTest {
    @After
    public void restore() {
        SettingsHost.logout();
        DeviceKeyStore.uninstall();
    }

    @Test
    public void fingerprintIsEnrolledWithThePin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceKeyStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        FingerprintManager sensor = app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager finger = Shadow.extract(sensor);
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        SettingsHost.login();

        final ManageFingerprintActivity screen = Robolectric.buildActivity(ManageFingerprintActivity.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.deactivate_button).getVisibility());
        screen.findViewById(R.id.enroll_button).performClick();
        SettingsHost.await("the blank PIN refused", () -> screen.getString(R.string.label_current_pin_blank).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) screen.findViewById(R.id.main_pwd_edit)).setText(SettingsHost.PIN);
        SettingsHost.phone(screen, "fingerprint");
        screen.findViewById(R.id.enroll_button).performClick();
        finger.authenticationSucceeds(); // the user touches the sensor
        SettingsHost.await("the enrolment", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        SettingsHost.phone(ShadowAlertDialog.getLatestAlertDialog().getWindow(), "fingerprint-enrolled");
        assertEquals(screen.getString(R.string.label_enroll_good), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deactivate_button).getVisibility());
    }

    @Test
    public void enrolmentIsOfferedOnceThePermissionAskedOnOpeningIsGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceKeyStore.install();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        SettingsHost.login();

        ManageFingerprintActivity screen = Robolectric.buildActivity(ManageFingerprintActivity.class).setup().get();
        assertEquals(false, screen.findViewById(R.id.enroll_button).isEnabled()); // the permission is asked first
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        screen.onRequestPermissionsResult(17, new String[]{Manifest.permission.USE_FINGERPRINT}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(true, screen.findViewById(R.id.enroll_button).isEnabled());
    }
}
