package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.LocationTracker;
import com.meltelix.wibmo.core.android.service.LocationUpdateService;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.address.AddAddressActivity;
import com.meltelix.wibmo.setting.address.DeleteAddressActivity;
import com.meltelix.wibmo.setting.address.DetectAddressActivity;
import com.meltelix.wibmo.setting.address.EditAddressActivity;
import com.meltelix.wibmo.setting.address.ListAllAddressActivity;
import com.meltelix.wibmo.setting.address.ViewAddressActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.wallet.WalletServer;

/** The account's addresses: added from a zip code or detected from the location, listed, viewed, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AddressesTest {
    private ListAllAddressActivity list;
    private RecyclerView rows;

    private org.robolectric.android.controller.ServiceController<LocationUpdateService> tracker;

    @After
    public void restore() {
        if (tracker != null) { // the location state is static: leave none behind for later tests
            tracker.destroy();
            LocationTracker.lastKnownLocation = null;
            DeviceInfo2.getDeviceInfo(RuntimeEnvironment.getApplication()).address = null;
        }
        SettingsHost.logout();
        WalletServer.stop();
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void finished(Activity screen, Activity caller) throws Exception {
        SettingsHost.await(screen.getLocalClassName() + " done", screen::isFinishing);
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
    }

    private View row(final int count) throws Exception {
        SettingsHost.await(count + " addresses", () -> {
            rows.measure(1000, 1000);
            rows.layout(0, 0, 1000, 1000);
            return rows.getAdapter() != null && rows.getAdapter().getItemCount() == count;
        });
        return rows.getChildAt(0);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void addressIsAddedViewedEditedAndDeleted() throws Exception {
        SettingsHost.login();
        list = Robolectric.buildActivity(ListAllAddressActivity.class).setup().get();
        rows = list.findViewById(R.id.addressView);
        SettingsHost.await("the empty list", () -> list.findViewById(R.id.no_add_linked_text).getVisibility() == View.VISIBLE);

        shadowOf(list).clickMenuItem(R.id.menu_new);
        DetectAddressActivity detect = open(list, DetectAddressActivity.class);
        type(detect, R.id.zipcode, "560001");
        SettingsHost.phone(detect, "address-detect");
        detect.findViewById(R.id.continue_btn).performClick();
        AddAddressActivity add = open(detect, AddAddressActivity.class);
        assertEquals("560001", ((EditText) add.findViewById(R.id.zipcode)).getText().toString());
        type(add, R.id.alias_name, "Home");
        type(add, R.id.line_1, "12 MG Road");
        type(add, R.id.city, "Bengaluru");
        type(add, R.id.district, "Bengaluru Urban");
        type(add, R.id.state, "Karnataka");
        ((Spinner) add.findViewById(R.id.country_spinner)).setSelection(0);
        SettingsHost.phone(add, "address-add");
        add.findViewById(R.id.btn_save).performClick();
        finished(add, detect);
        finished(detect, list);
        View home = row(1);
        assertEquals("Home", ((TextView) home.findViewById(R.id.address_alias_name)).getText().toString());
        SettingsHost.phone(list, "addresses");

        home.performClick();
        ViewAddressActivity view = open(list, ViewAddressActivity.class);
        SettingsHost.phone(view, "address-view");
        view.findViewById(R.id.edit_address).performClick();
        EditAddressActivity edit = open(view, EditAddressActivity.class);
        assertEquals("12 MG Road", ((EditText) edit.findViewById(R.id.line_1)).getText().toString());
        type(edit, R.id.line_1, "14 MG Road");
        SettingsHost.phone(edit, "address-edit");
        edit.findViewById(R.id.btn_save).performClick();
        finished(edit, view);
        finished(view, list);
        SettingsHost.await("the edited address", () -> "14 MG Road".equals(((TextView) row(1).findViewById(R.id.address_line_1)).getText().toString()));

        row(1).findViewById(R.id.delete_address).performClick();
        DeleteAddressActivity delete = open(list, DeleteAddressActivity.class);
        SettingsHost.phone(ShadowAlertDialog.getLatestAlertDialog().getWindow(), "address-delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finished(delete, list);
        SettingsHost.await("the empty list again", () -> list.findViewById(R.id.no_add_linked_text).getVisibility() == View.VISIBLE);
    }

    /** The map service's answer for any place: Robolectric's geocoder keeps it per instance, and the app makes its own. */
    @Implements(Geocoder.class)
    public static class PlaceLookup {
        static List<android.location.Address> places;

        static Thread lookedUpOn;
        static String lookedUpName;

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return places;
        }

        @Implementation
        protected List<android.location.Address> getFromLocationName(String locationName, int maxResults) {
            lookedUpOn = Thread.currentThread();
            lookedUpName = locationName;
            return places;
        }
    }

    @Test
    @Config(shadows = PlaceLookup.class)
    public void addressIsDetectedFromTheLocation() throws Exception {
        SettingsHost.login();
        Application app = RuntimeEnvironment.getApplication();
        LocationManager gps = app.getSystemService(LocationManager.class);
        shadowOf(gps).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        android.location.Address here = new android.location.Address(Locale.ENGLISH);
        here.setAddressLine(0, "12 MG Road");
        here.setLocality("Bengaluru");
        here.setAdminArea("Karnataka");
        here.setPostalCode("560001");
        PlaceLookup.places = Collections.singletonList(here);

        DetectAddressActivity detect = Robolectric.buildActivity(DetectAddressActivity.class).setup().get();
        detect.findViewById(R.id.detect_address).performClick(); // starts the location service
        Intent tracking = shadowOf(app).getNextStartedService();
        tracker = Robolectric.buildService(LocationUpdateService.class, tracking).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle(); // the location client connects and asks for updates
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(12.975);
        fix.setLongitude(77.606);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(fix);
        SettingsHost.await("the place of the fix", () -> DeviceInfo2.getDeviceInfo(app).address != null);

        detect.findViewById(R.id.detect_address).performClick();
        AddAddressActivity add = open(detect, AddAddressActivity.class);
        assertEquals("12 MG Road", ((EditText) add.findViewById(R.id.line_1)).getText().toString());
        assertEquals("Bengaluru", ((EditText) add.findViewById(R.id.city)).getText().toString());
        assertEquals("560001", ((EditText) add.findViewById(R.id.zipcode)).getText().toString());
    }

    @Test
    @Config(shadows = PlaceLookup.class)
    public void viewedAddressIsPlacedOnTheMapWithoutHoldingTheScreen() throws Exception {
        SettingsHost.login();
        android.location.Address place = new android.location.Address(Locale.ENGLISH);
        place.setLatitude(12.975);
        place.setLongitude(77.606);
        PlaceLookup.places = Collections.singletonList(place);
        com.meltelix.wibmo.backend.pojo.Address linked = new com.meltelix.wibmo.backend.pojo.Address();
        linked.setAliasName("Home");
        linked.setLine1("12 MG Road");
        linked.setLine2("");
        linked.setStreetInfo("");
        linked.setLandmark("");
        linked.setCity("Bengaluru");
        linked.setZipCode("560001");
        linked.setState("Karnataka");
        android.os.Bundle bundle = new android.os.Bundle(); // as the card screen opens its linked address
        bundle.putBoolean("FROM_CARD_ACTIVITY", true);
        bundle.putSerializable("ADDRESS", linked);
        ViewAddressActivity view = Robolectric.buildActivity(ViewAddressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewAddressActivity.class).putExtra("bundle", bundle)).setup().get();
        final com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.MapFragment) view.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        SettingsHost.await("the marker on the map", () -> map[0] != null && map[0].markers.size() == 1);
        // the lookup goes over the network: the screen's thread must not wait on it
        org.junit.Assert.assertNotEquals(Looper.getMainLooper().getThread(), PlaceLookup.lookedUpOn);
    }

    @Test
    @Config(shadows = PlaceLookup.class)
    public void viewedAddressIsLookedUpWithItsPartsApart() throws Exception {
        SettingsHost.login();
        PlaceLookup.places = Collections.emptyList();
        PlaceLookup.lookedUpName = null;
        com.meltelix.wibmo.backend.pojo.Address linked = new com.meltelix.wibmo.backend.pojo.Address();
        linked.setLine1("12 MG Road");
        linked.setLine2("Block B");
        linked.setStreetInfo("");
        linked.setLandmark("");
        linked.setCity("Bengaluru");
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putBoolean("FROM_CARD_ACTIVITY", true);
        bundle.putSerializable("ADDRESS", linked);
        Robolectric.buildActivity(ViewAddressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewAddressActivity.class).putExtra("bundle", bundle)).setup();
        SettingsHost.await("the lookup", () -> PlaceLookup.lookedUpName != null);
        assertEquals("12 MG Road, Block B, Bengaluru", PlaceLookup.lookedUpName);
    }
}
