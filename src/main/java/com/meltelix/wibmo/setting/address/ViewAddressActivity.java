/*
 * Shows one saved address as text and, once the map is ready, geocodes it and places a marker. The
 * address comes in a bundle extra, either alone from the card flow, which hides editing, or as a
 * list plus position from ListAllAddressActivity. Editing opens EditAddressActivity with request
 * 111, and a result of 1 there is passed back as 1 so the list screen reloads. The geocoding runs
 * on the io scheduler, and its result is applied on the main thread through a subscription kept in
 * compositeSubscription.
 */
package com.meltelix.wibmo.setting.address;

import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.backend.pojo.Address;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ViewAddressActivity extends WibmoLoggedinNonTopLevelActivity {

    private GoogleMap map;
    /**
     * Stays null on the card path; otherwise it holds the full list received, which is forwarded
     * unchanged to the edit screen.
     */
    private List<Address> addresses = null;
    Address address;
    /**
     * Index of the shown address in addresses; it is forwarded to the edit screen.
     */
    private int position = 0;
    @BindView(R.id.alias_name)
    TextView alias;
    @BindView(R.id.address_alias_name)
    TextView addL1;
    @BindView(R.id.address_line_2)
    TextView addL2;
    @BindView(R.id.street_info)
    TextView streetInfo;
    @BindView(R.id.land_mark)
    TextView landMark;
    @BindView(R.id.zipcode)
    TextView zipcode;
    @BindView(R.id.city)
    TextView city;
    @BindView(R.id.state)
    TextView state;
    @BindView(R.id.map_frame_lyt)
    LinearLayout mapLyt;
    @BindView(R.id.edit_address)
    FrameLayout editAddress;
    @BindView(R.id.map_note)
    TextView mapNote;

    /**
     * Read by the map lookup to turn the address text into coordinates; it is assigned in onCreate
     * after showAddress has started the map request.
     */
    Geocoder geocoder;

    MapFragment mapFragment = null;

    private boolean mapLoaded = false;
    /**
     * True when the bundle carries FROM_CARD_ACTIVITY; the address then arrives alone and cannot
     * be edited.
     */
    private boolean fromCardActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();
        setContentView(R.layout.activity_view_address);
        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        ButterKnife.bind(this);
        // Hide/show based on featureFlag
        if(RemoteConfigFlags.remoteConfig.getBoolean("is_map_note_enabled", "configns:firebase")) {
            mapNote.setVisibility(View.VISIBLE);
        } else {
            mapNote.setVisibility(View.GONE);
        }
        Intent intent = getIntent();

        Bundle bundle = intent.getBundleExtra("bundle");

        // Without a bundle there is nothing to show, so the screen closes.
        if (null != bundle) {

            fromCardActivity = bundle.getBoolean("FROM_CARD_ACTIVITY", false);
            if (fromCardActivity) {
                // we should not allow any edit address
                editAddress.setVisibility(View.GONE);
                address = (Address) bundle.getSerializable("ADDRESS");
                showAddress(address);

            } else {
                // The list path needs both addressList and position; the shown address is the
                // element at that position.
                addresses = (List<Address>) bundle.getSerializable("addressList");
                position = bundle.getInt("position");
                address = addresses.get(position);
                showAddress(address);
            }

            //creating a new instance of geocoder
            geocoder = new Geocoder(this);


            // Edit sends the whole list and the index to EditAddressActivity with request 111. On
            // the card path the button is hidden, so this listener cannot be reached there.
            editAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(),EditAddressActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("addressList", (Serializable) addresses);
                    bundle.putInt("position", position);
                    intent.putExtra("bundle", bundle);

                    startActivityForResult(intent, 111);
                }
            });
            doHouseKeeping();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.close_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_close) {
            finish();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void showAddress(Address address) {

        // A null address closes the screen instead of showing empty fields.
        if(null != address) {

            alias.setText(address.getAliasName());
            addL1.setText(address.getLine1());

            if (!address.getLine2().isEmpty()) {
                addL2.setVisibility(View.VISIBLE);
                addL2.setText(address.getLine2());
            }
            if (!address.getStreetInfo().isEmpty()) {
                streetInfo.setVisibility(View.VISIBLE);
                streetInfo.setText(address.getStreetInfo());
            }
            if (!address.getLandmark().isEmpty()) {
                landMark.setVisibility(View.VISIBLE);
                landMark.setText(address.getLandmark());
            }
            // Each piece carries its own separator: city "Pune" becomes "Pune-", zip "411001"
            // becomes "411001," and state "Maharashtra" becomes " Maharashtra".
            city.setText(address.getCity() +"-");
            zipcode.setText(address.getZipCode()+",");
            state.setText(" " +address.getState());

            // The map comes from the map fragment in this layout and is set up asynchronously; the
            // lookup starts only once onMapReady hands over the GoogleMap.
            if (null == map) {
                mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap googleMap) {

                        // The lookup goes over the network, so it runs on the io scheduler and its
                        // result is placed on the map on the main thread.
                        Observable<List<android.location.Address>> lookupObservable = Observable.create(new Observable.OnSubscribe<List<android.location.Address>>() {
                            @Override
                            public void call(Subscriber<? super List<android.location.Address>> subscriber) {
                                try {
                                    // The parts are joined with commas. "12 MG Road" + "Block B" + "Pune"
                                    // gives "12 MG Road, Block B, Pune". Only one match is requested.
                                    subscriber.onNext(geocoder.getFromLocationName(address.getLine1() + ", " + address.getLine2() + ", " + address.getCity(),
                                            1));
                                } catch (Throwable t) {
                                    subscriber.onError(t);
                                } finally {
                                    subscriber.onCompleted();
                                }
                            }
                        });

                        Subscription lookupSubscription = lookupObservable.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<List<android.location.Address>>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // the map stays without a marker when the address can't be located
                                    }

                                    @Override
                                    public void onNext(List<android.location.Address> addresses) {
                                        try {
                                            android.location.Address addr = null;
                                            if (null != addresses && !addresses.isEmpty()) {
                                                addr = addresses.get(0);
                                            } else {
                                                getFragmentManager().beginTransaction().remove(mapFragment).commit();
                                                mapLyt.setVisibility(View.GONE);
                                            }

                                            double lat = addr.getLatitude();
                                            double lon = addr.getLongitude();
                                            // A coordinate of exactly zero on either axis counts
                                            // as no location. Lat 18.52 with lon 73.85 gets a
                                            // marker, while lat 0 does not.
                                            if (0 != lat && 0 != lon) {
                                                LatLng markerLoc = new LatLng(lat, lon);

                                                googleMap.addMarker(new MarkerOptions().position(markerLoc).title(activity.getResources().getString(R.string.label_address_linked)));
                                                googleMap.animateCamera(CameraUpdateFactory
                                                        .newLatLngZoom(markerLoc, 17));
                                            }
                                        } catch (Exception e) {
                                            // the map stays without a marker when the address can't be located
                                        }
                                    }
                                });
                        // Stored so the lookup is unsubscribed together with the activity's other
                        // subscriptions.
                        compositeSubscription.add(lookupSubscription);

                    }
                });
            }
        } else {
            getActivity().finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 111 is the edit screen. A result of 1 means saved: the toast confirms it, and 1 is
        // passed back so ListAllAddressActivity's request 193 reloads. RESULT_OK returns quietly,
        // and any other code shows the generic error.
        if (requestCode == 111) {
            if (resultCode == 1) {
                UiUtils.showLongToast(activity, getActivity().getString(R.string.label_address_updated));
                getActivity().setResult(1);
                getActivity().finish();
            } else if (resultCode != RESULT_OK) {
                UiUtils.showErrorToast(activity, activity.getString(com.telrovan.R.string.error_generic_try_after_st));
            }
        }
    }

    @Override
    public void onBackPressed() {

        // The list screen reloads only on 1, so going back with RESULT_OK leaves the list
        // unchanged.
        getActivity().setResult(RESULT_OK);
        super.onBackPressed();
    }
}
