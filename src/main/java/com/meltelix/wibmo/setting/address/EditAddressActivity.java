/*
 * Lets the user change one saved address taken from the list passed in the "bundle" extra and
 * sends the change to AddressService. onCreate fills the form from addressList at position, and a
 * country spinner keeps the chosen label in country. Both the save button and the menu ok item
 * call saveAddress. It builds a new Address from the form plus the original's hidden values,
 * checks the required fields and runs editAddress on an IO thread behind a wait indicator. A
 * service result of 1 sets result code 1, and the activity closes when the call completes; back
 * and the close item set RESULT_OK instead.
 */
package com.meltelix.wibmo.setting.address;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.backend.pojo.Address;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditAddressActivity extends WibmoLoggedinNonTopLevelActivity {
    private static String TAG = EditAddressActivity.class.getSimpleName();

    @BindView(R.id.line_1)
    EditText line_1;
    @BindView(R.id.line_2)
    EditText line_2;
    @BindView(R.id.street_info)
    EditText street_info;
    @BindView(R.id.land_mark)
    EditText land_mark;
    @BindView(R.id.city)
    EditText city;
    @BindView(R.id.district)
    EditText district;
    @BindView(R.id.state)
    EditText state;
    @BindView(R.id.zipcode)
    EditText zipcode;
    @BindView(R.id.alias_name)
    EditText alias_name;
    @BindView(R.id.btn_save)
    Button save_btn;

    private List<Address> addressList;
    private AddressService addressService;
    private int position;
    private Address editedAddress;
    /**
     * Written by editAddress on the IO thread and read in onNext on the main thread.
     */
    int result = 0;
    /**
     * Empty until the spinner reports a selection; saveAddress compares it with label_india.
     */
    private String country = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        setContentView(R.layout.activity_edit_address);
        ButterKnife.bind(this);
        doOnCreatePostChecks();
        initCustomActionBar(false, true);

        addressService = new AddressService();
        editedAddress = new Address();
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null) {
            addressList = (List<Address>) bundle.getSerializable("addressList");
            position = bundle.getInt("position");
            // getInt gives 0 when "position" is absent, so in that case the first entry fills the
            // form.
            line_1.setText(addressList.get(position).getLine1());
            line_2.setText(addressList.get(position).getLine2());
            street_info.setText(addressList.get(position).getStreetInfo());
            land_mark.setText(addressList.get(position).getLandmark());
            city.setText(addressList.get(position).getCity());
            district.setText(addressList.get(position).getDistrict());
            state.setText(addressList.get(position).getState());
            zipcode.setText(addressList.get(position).getZipCode());
            alias_name.setText(addressList.get(position).getAliasName());

            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.country_names, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            Spinner spinner = (Spinner) findViewById(R.id.country_spinner);
            spinner.setAdapter(adapter);


            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Here position is the spinner index, shadowing the field of the same name.
                    country = parent.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            // Without a bundle there is no address to edit, so the activity closes before
            // doHouseKeeping and the save listener are set up.
            getActivity().finish();
            return;
        }
        doHouseKeeping();
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddress();
            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok_close_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Home closes without setting a result, while the close item reports RESULT_OK.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else if (item.getItemId() == R.id.menu_close) {
            getActivity().setResult(Activity.RESULT_OK);
            finish();
            handled = true;
        } else if (item.getItemId() == R.id.menu_ok) {
            // handled stays false here, so the base class also receives the ok item after the save
            // starts.
            saveAddress();
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public final void saveAddress() {

                final int position = this.position;
                // A new Address is built so the form does not change the entry in addressList.
                Address address = new Address();
                address.setAliasName(alias_name.getText().toString());
                address.setLine1(line_1.getText().toString());
                address.setLine2(line_2.getText().toString());
                address.setStreetInfo(street_info.getText().toString());
                address.setLandmark(land_mark.getText().toString());
                address.setCity(city.getText().toString());
                address.setDistrict(district.getText().toString());
                address.setState(state.getText().toString());
                address.setZipCode(zipcode.getText().toString());

                // The country code is set only when the chosen label equals label_india; for any
                // other label it keeps whatever a new Address holds.
                if (country.equals(getActivity().getResources().getString(R.string.label_india))){
                    address.setCountryCode("in");
                }
                // The fields the form does not show are copied from the original, so saving keeps
                // its id, GPS data, type, owner, shipping flag and recipient details.
                address.setAddressId(addressList.get(position).getAddressId());
                address.setGpsLat(addressList.get(position).getGpsLat());
                address.setGpsLon(addressList.get(position).getGpsLon());
                address.setGpsAccuracy(addressList.get(position).getGpsAccuracy());
                address.setAddressType(addressList.get(position).getAddressType());
                address.setUserId(addressList.get(position).getUserId());
                address.setShippingAddressEnabled(addressList.get(position).isShippingAddressEnabled());
                address.setRecipientContactCountryCode(addressList.get(position).getRecipientContactCountryCode());
                address.setRecipientName(addressList.get(position).getRecipientName());
                address.setRecipientContactNumber(addressList.get(position).getRecipientContactNumber());
                editedAddress = address;
                if (editedAddress.getAliasName().toString().isEmpty()) {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_enter_alias_text));
                } else if (editedAddress.getLine1().toString().isEmpty()) {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_enter_add_l1));
                } else if (editedAddress.getZipCode().toString().isEmpty()) {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_enter_zip_text));
                } else if (editedAddress.getCity().toString().isEmpty()) {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_enter_city_name));
                } else if (editedAddress.getDistrict().toString().isEmpty()) {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_enter_district_name));
                } else if (editedAddress.getState().toString().isEmpty()) {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_enter_state_name));
                } else if (editedAddress.getCountryCode().toString().isEmpty()) {
                    UiUtils.showLongToast(getActivity(), getString(R.string.label_enter_country_name));
                } else {
                    // A final local lets the anonymous class below capture the address.
                    final Address ad = editedAddress;
                    final Observable<Boolean> closingObservable =
                            Observable.create(new Observable.OnSubscribe<Boolean>() {
                                @Override
                                public void call(final Subscriber<? super Boolean> subscriber) {
                                    try {
                                        result = addressService.editAddress(getActivity(), ad, ad.getAddressId());
                                        subscriber.onNext(Boolean.TRUE);
                                    } catch (Throwable e) {
                                        subscriber.onError(e);
                                    } finally {
                                        subscriber.onCompleted();
                                    }
                                }
                            });

                    // The indicator is turned off again in onNext or onError.
                    showWait(true);
                    Subscription s = closingObservable
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Boolean>() {
                                @Override
                                public void onCompleted() {
                                    // On success this runs after onNext and closes the screen.
                                    getActivity().finish();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // RxJava's subscriber wrapper ignores the onCompleted that
                                    // follows an error, so after a failed save the screen stays
                                    // open.
                                    showWait(false);
                                    UiUtils.handleError(activity, e, false);
                                }

                                @Override
                                public void onNext(final Boolean result) {
                                    showWait(false);
                                    // Reads the outer field, not the shadowing parameter; the code
                                    // set is 1, which differs from the RESULT_OK that back and the
                                    // close item use.
                                    if (EditAddressActivity.this.result == 1) {
                                        activity.setResult(1);
                                    }

                                }
                            });
                    // Held so onDestroy can cancel a save that is still running.
                    compositeSubscription.add(s);
                }




    }

    @Override
    protected void onDestroy() {
        if (compositeSubscription != null) {
            compositeSubscription.unsubscribe();
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK, whether or not anything was saved.
        getActivity().setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

}
