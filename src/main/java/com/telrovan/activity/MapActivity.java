/*
 * Shows a business location on a Google map with a single marker. onCreate styles the toolbar,
 * reads a serialized UserData from the "data" extra, titles the screen with its business name and
 * then requests the map asynchronously. When the map is ready, onMapReady reads the same userData
 * field for its coordinates. It therefore relies on onCreate having stored that field first.
 */
package com.telrovan.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telrovan.R;
import com.telrovan.helper.APIHelper;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.WindowCustomising;
import com.telrovan.models.SubCategory;
import com.telrovan.models.UserData;

public final class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    private Toolbar toolbar;
    private TextView titleText;

    /**
     * Set only in onCreate from the intent extras; onMapReady reads its latitude, longitude and
     * businessName.
     */
    private UserData userData;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);

        WindowCustomising.setStatusBarTint(this);

        toolbar = (Toolbar) findViewById(R.id.appToolbar);
        titleText = (TextView) this.toolbar.findViewById(R.id.tvToolbarTitle);
        setSupportActionBar(toolbar);
        this.toolbar.setBackgroundColor(KiaskIntializer.ACTIONBAR_BACKGROUND_COLOR);
        titleText.setTextColor(KiaskIntializer.ACTIONBAR_TITLE_COLOR);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(APIHelper.isColorDark(KiaskIntializer.ACTIONBAR_TITLE_COLOR) ? R.drawable.back_black : R.drawable.back_white);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Sets the class loader the bundle uses for unmarshalling before the object is read
            // out.
            extras.setClassLoader(SubCategory.class.getClassLoader());
            userData = (UserData) extras.getSerializable("data");
            titleText.setText(userData.businessName);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The callback arrives later in this activity's onMapReady, once the map can be used.
        mapFragment.getMapAsync(this);

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {

            finish();

        }

        // Home also falls through to the superclass after finish(), so the superclass result is
        // what is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {

        // New marker
        double latitude = Double.parseDouble(userData.latitude);
        double longitude = Double.parseDouble(userData.longitude);
        LatLng latLng = new LatLng(latitude, longitude);
        googleMap.addMarker(new MarkerOptions().position(latLng).title(userData.businessName));

        // Updating the Camera Position
        CameraUpdate yourLocation = CameraUpdateFactory.newLatLng(latLng);
        // CameraUpdate objects only describe a move; nothing happens until they are passed to the
        // map below.
        CameraUpdate zoomLocation = CameraUpdateFactory.zoomTo(15);

        // Moving the camera with user defined location
        googleMap.moveCamera(yourLocation);
        // Animating the map
        googleMap.animateCamera(zoomLocation);
    }
}
