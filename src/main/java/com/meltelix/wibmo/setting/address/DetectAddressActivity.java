/*
 * Gathers an address for AddAddressActivity either from the device location or from a typed zip
 * code, then hands AddAddressActivity's result back to its own caller. When fine location
 * permission is missing, the detect button asks for it. Otherwise it toggles LocationTracker,
 * reads the last known location through DeviceInfo2 and passes the address lines, city, state, zip
 * and country in a "bundle" extra. The continue button, shown once the zip field changes, geocodes
 * the zip into city and state. Both paths start AddAddressActivity with request code 121, and
 * tracking is stopped in onStop.
 */
package com.meltelix.wibmo.setting.address;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.LocationTracker;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;
import java.util.List;

public class DetectAddressActivity extends WibmoLoggedinNonTopLevelActivity {
    @BindView(R.id.zipcode)
    EditText zipcode;

    @BindView(R.id.detect_address)
    Button detectAddress;
    @BindView(R.id.continue_btn)
    Button continueBtn;
    @BindView(R.id.or)
    TextView orView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        // The layout must be set before ButterKnife.bind, which looks up the bound views in it;
        // the listeners below use those fields.
        setContentView(R.layout.activity_detect_address);
        ButterKnife.bind(this);
        doOnCreatePostChecks();
        initCustomActionBar(false,true);

        detectAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The permission branch runs only when permission is missing and
                // consumeFirstPrompt returns true; when permission is missing and it returns
                // false, the else branch still tries the location path.
                if (PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && PermissionUtils.consumeFirstPrompt(activity,
                        getString(
                                R.string.location_geo_tag_permission_rationale))) {

                    // When a rationale should be shown, nothing is requested here; the request
                    // code 11 is matched in onRequestPermissionsResult.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {


                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                11);


                    }
                } else {

                    LocationTracker.toggleTracking(getActivity());
                    // DeviceInfo2 is built from LocationTracker's last known location; a null
                    // result means no location info and only shows a toast.
                    DeviceInfo2 phoneInfo = DeviceInfo2.updateLocation(getActivity(), LocationTracker.lastKnownLocation);
                    if (phoneInfo == null) {
                        UiUtils.showLongToast(activity, getString(R.string.label_no_location_info));
                    } else {
                        try {
                            // Any exception while reading the address, such as from a null
                            // address, is swallowed and no screen opens.
                            android.location.Address address =
                                    phoneInfo.address;


                            Intent intent = new Intent(getActivity(), AddAddressActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("addressL1", address.getAddressLine(0));

                            // addressL2 is always put. It is the second line only when
                            // getMaxAddressLineIndex is at least 1, and an empty string otherwise.
                            if(address.getMaxAddressLineIndex() >= 1) {
                                bundle.putString("addressL2", address.getAddressLine(1));
                            } else {
                                bundle.putString("addressL2", "");
                            }

                            // The Address getters may return null, and null strings are stored as
                            // they are.
                            bundle.putString("city", address.getLocality());
                            bundle.putString("state", address.getAdminArea());
                            bundle.putString("zip",address.getPostalCode());
                            bundle.putString("countryName",address.getCountryName());

                            intent.putExtra("bundle", bundle);
                            // Code 121 is matched in onActivityResult, which forwards the result
                            // and closes this screen.
                            startActivityForResult(intent, 121);


                        } catch (Exception e) {
                            // Ignored
                        }
                    }
                }
            }
        });

        zipcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change, including clearing the field, shows the button; nothing hides it
                // again.
                continueBtn.setVisibility(View.VISIBLE);
            }
        });



        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String zip = zipcode.getText().toString().trim();
                String city = null;
                String state = null;
                try {
                    // A null list from getAddressFromZip makes the get below throw, which the
                    // catch absorbs.
                    List<String> address = getAddressFromZip(zip);
                    city = address.get(0);
                    state = address.get(1);
                } catch (Exception e) {
                    // No address found for the zip; city and state stay empty
                }
                Intent intent = new Intent(getActivity(), AddAddressActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("city", city);
                bundle.putString("state", state);
                bundle.putString("zip", zip);
                // The country that getAddressFromZip puts at index 2 is not passed on.
                bundle.putString("countryName", null);

                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, 121);
            }
        });
        doHouseKeeping();

    }

    /**
     * Geocodes the zip with at most one match and returns [city, state, country] from it. It
     * returns null when the geocoder finds nothing or throws, for example when no geocoding
     * service is reachable.
     */
    private List<String> getAddressFromZip(String zip) {

        Geocoder gcd = new Geocoder(this);
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocationName(zip, 1);
            if (addresses != null && !addresses.isEmpty()) {
                String city = addresses.get(0).getLocality();
                String state = addresses.get(0).getAdminArea();
                String country = addresses.get(0).getCountryName();
                // The capacity of 1 is only a starting size; each add at the current size appends,
                // so the list ends with three entries.
                List<String> mList = new ArrayList<>(1);
                mList.add(0,city);
                mList.add(1,state);
                mList.add(2,country);
                return mList;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 11) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant, tracking is started but no address is read; the user has to press
                // detect again.
                LocationTracker.toggleTracking(DetectAddressActivity.this);
                new LocationTracker();
                getActivity();
                LocationTracker.isLocationFresh();
            }
        } else {
            // Other request codes are left to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    protected void onStop() {
        // Stops the tracking that toggleTracking started so it does not run while this screen is
        // hidden.
        LocationTracker.stopTracking(DetectAddressActivity.this);

        super.onStop();

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 121) {
                // Whatever code AddAddressActivity returned, including a cancel, becomes this
                // activity's result; the returned intent data is not passed on.
                getActivity().setResult(resultCode);
                getActivity().finish();
        }
    }
}
