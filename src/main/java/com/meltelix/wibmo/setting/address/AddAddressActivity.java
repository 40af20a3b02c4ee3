/*
 * A screen where a signed-in user enters a new postal address and saves it, optionally pre-filled
 * from a "bundle" extra in the launching intent. The country comes from a spinner backed by the
 * country_names array. Saving, from the button or the OK menu item, builds an Address from the
 * fields, checks the required fields in a fixed order and shows a toast for the first missing one.
 * A valid address is sent through AddressService.addAddress on an io thread, and the returned code
 * becomes this activity's result before it finishes. The pending save is held in
 * compositeSubscription and cancelled in onDestroy.
 */
package com.meltelix.wibmo.setting.address;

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

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class AddAddressActivity extends WibmoLoggedinNonTopLevelActivity {

    /**
     * ButterKnife injects these views after setContentView, so they are null until bind() runs in
     * onCreate.
     */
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

    private AddressService addressApi;
    /**
     * The field is static, so the last address built by saveAddress is shared across instances of
     * this screen.
     */
    private static Address currentAddress;
    private String logTag = "AddAddressActivity";
    /**
     * Written on the io thread by the save call and read on the main thread in onNext to set the
     * activity result. It stays 0 if the call throws.
     */
    int resultCode = 0;
    /**
     * Updated by the spinner listener, and empty until a selection is delivered.
     */
    private String selectedCountry="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here. The pre-checks run before the layout is set, ButterKnife binds only
        // after setContentView so the views exist, and the post-checks run once the fields are
        // bound.
        doOnCreatePreChecks();
        setContentView(R.layout.activity_add_address);
        ButterKnife.bind(getActivity());
        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        addressApi=new AddressService();

        Bundle bundle=getIntent().getBundleExtra("bundle");
        // Each value defaults to an empty string when its key is missing, so setText never
        // receives null.
        if(bundle!=null){

            String addressl1 = (bundle.getString("addressL1") != null) ? bundle.getString("addressL1") : "";
            String addressl2 = (bundle.getString("addressL2") != null) ? bundle.getString("addressL2") : "";
            String addresscity = (bundle.getString("city") != null) ? bundle.getString("city") : "";
            String addressstate = (bundle.getString("state") != null) ? bundle.getString("state") : "";
            String zip = (bundle.getString("zip") != null) ? bundle.getString("zip") : "";
            String countryname = (bundle.getString("countryName") != null) ? bundle.getString("countryName") : "";

            line_1.setText(addressl1);
            line_2.setText(addressl2);
            city.setText(addresscity);
            state.setText(addressstate);
            zipcode.setText(zip);
        }

       ArrayAdapter<CharSequence> adapter= ArrayAdapter.createFromResource(this,R.array.country_names,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner countrySpinner=(Spinner)findViewById(R.id.country_spinner);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedCountry=parent.getItemAtPosition(position).toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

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
        boolean retVal = true;
        // Home and close both leave without saving. OK saves and then also passes the item to the
        // superclass, whose return value is used.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if(item.getItemId() == R.id.menu_close) {
            finish();
        }
        else {
            if(item.getItemId() == R.id.menu_ok) {
                saveAddress();
            }
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    public void saveAddress() {

        currentAddress=new Address();
        currentAddress.setAliasName(alias_name.getText().toString());
        currentAddress.setLine1(line_1.getText().toString());
        currentAddress.setLine2(line_2.getText().toString());
        currentAddress.setStreetInfo(street_info.getText().toString());
        currentAddress.setLandmark(land_mark.getText().toString());
        currentAddress.setCity(city.getText().toString());
        currentAddress.setDistrict(district.getText().toString());
        currentAddress.setState(state.getText().toString());
        currentAddress.setZipCode(zipcode.getText().toString());
        currentAddress.setRecipientContactNumber(null);
        currentAddress.setRecipientName(null);
        // Only the India label sets a country code. The comparison uses the localized label
        // string, so the spinner item must match it exactly.
        if(selectedCountry.equals(getActivity().getResources().getString(R.string.label_india)))
        currentAddress.setCountryCode("in");
        currentAddress.setAddressType(zipcode.getText().toString());
        if(currentAddress.getAliasName().toString().isEmpty()){
            UiUtils.showLongToast(getActivity(),getString(R.string.label_enter_address_alias));
        }else
        if (currentAddress.getLine1().toString().isEmpty()) {
            UiUtils.showLongToast(getActivity(),getString(R.string.label_enter_add_l1));
        }
        else if(currentAddress.getZipCode().toString().isEmpty()){
            UiUtils.showLongToast(getActivity(),getString(R.string.label_enter_zip));
        }
        else if(currentAddress.getCity().toString().isEmpty()){
            UiUtils.showLongToast(getActivity(),getString(R.string.label_enter_city_name));
        }
        else if(currentAddress.getDistrict().toString().isEmpty()){
            UiUtils.showLongToast(getActivity(),getString(R.string.label_enter_district_name));
        }
        else if(currentAddress.getState().toString().isEmpty()){
            UiUtils.showLongToast(getActivity(),getString(R.string.label_enter_state_name));
        }
        else if(currentAddress.getCountryCode().toString().isEmpty()){
            UiUtils.showLongToast(getActivity(),getString(R.string.label_enter_country_name));
        }
        else {
            // Captured in a final local so the background call uses this address even if another
            // save replaces the static field.
            final Address addressToSave = currentAddress;
            Observable                           saveObservable = Observable.create(new Observable.OnSubscribe() {
                @Override
                public void call(Object arg0) {
                    Subscriber subscriber = (Subscriber) arg0;
                    // onNext(true) signals success, and the finally block reports completion after
                    // either onNext or onError.
                    try {
                        resultCode = AddressService.addAddress(getActivity(), addressToSave);
                        subscriber.onNext(true);
                    } catch (Exception ex) {
                        subscriber.onError(ex);
                    } finally {
                        subscriber.onCompleted();
                    }
                }

            });
            // The wait indicator is shown before subscribing and hidden by each observer callback.
            showWait(true);
            Subscription saveSubscription = saveObservable
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Observer() {

                        // On success the code from addAddress becomes the activity result before
                        // finishing, so the launching screen can read it in onActivityResult.
                        @Override
                        public final void onNext(Object arg0) {
                            showWait(false);
                            getActivity().setResult(resultCode);
                            getActivity().finish();

                        }

                        @Override
                        public final void onCompleted() {
                            showWait(false);
                            getActivity().finish();
                        }

                        @Override
                        public final void onError(Throwable ex) {
                            showWait(false);
                            // The error is shown through UiUtils and the screen still closes,
                            // without setting a result.
                            UiUtils.handleError(activity, ex, false);
                            getActivity().finish();
                        }

                    });
            // Tracked so onDestroy can unsubscribe and drop callbacks that would touch a destroyed
            // activity.
            compositeSubscription.add(saveSubscription);
        }

    }


    @Override
    protected void onDestroy() {
        if(compositeSubscription != null) {
            compositeSubscription.unsubscribe();
        }

        super.onDestroy();
    }
}
