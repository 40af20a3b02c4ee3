/*
 * Collects the first signup step, the store and business details, and passes them to the
 * listener's showStep to move on to bank details. onCreateView inflates and binds the form, fills
 * the business-type spinner from a string array, prefills the fields from an "mDetails" argument
 * when present, and wires Next and Cancel. Next validates the form and writes the fields into the
 * existing details or a new MerchantSignupDetails before calling showStep. Cancel finishes the
 * host activity.
 */
package com.meltelix.wibmo.setting.merchant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.pojo.MerchantAddressDetails;
import com.meltelix.wibmo.backend.pojo.MerchantSignupDetails;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.TextEditor;

public class MerchantStoreDetailsFragment extends Fragment {

    /**
     * The host activity assigns this directly, both when it creates the fragment and after
     * recreation. It must be set before Next is tapped.
     */
    SignupStepListener listener;

    private View rootView = null;

    /**
     * Null until an "mDetails" argument supplies it or Next builds one.
     */
    private MerchantSignupDetails signupDetails;

    @BindView(R.id.storeName)
    TextEditor storeName;

    @BindView(R.id.registeredName)
    TextEditor regBusinessName;

    @BindView(R.id.Addr)
    TextEditor regBusinessAddr;

    @BindView(R.id.pincode)
    TextEditor pinCode;

    @BindView(R.id.city)
    TextEditor city;

    @BindView(R.id.business_type_spinner)
    Spinner businessTypeSpinner;

    @BindView(R.id.main_btnNext)
    Button btnNext;

    @BindView(R.id.main_btnCancel)
    Button btnCancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The fragment instance and its fields survive activity recreation, which is why the host
        // reassigns listener in its onCreate.
        setRetainInstance(true);

        // A view kept from an earlier call is removed from its old parent; a new view is inflated
        // below in any case.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_merchant_store_details, container,
                    false);
            ButterKnife.bind(this, rootView);
        } catch (InflateException e) {
            /* inflation failed: report it and return no view */
            Bugsnag.notify(e);

            return null;
        }

        Bundle args = this.getArguments();
        if (args != null) {
            signupDetails = (MerchantSignupDetails) args.get("mDetails");
        }

        ArrayAdapter businessArrayAdapter = null;

        try {
            String[] businessTypeList = getResources().getStringArray(R.array.array_merchant_business_type);
            businessArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.multiline_spinner_dropdown_item, businessTypeList);
        } catch (Exception e) {
            UiUtils.handleError(getActivity(), e);
        }

        businessArrayAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        businessTypeSpinner.setAdapter(businessArrayAdapter);

        UiUtils.styleButtonByType(getActivity(), btnNext, 'P');
        UiUtils.styleButtonByType(getActivity(), btnCancel, 'N');

        if (signupDetails != null) {
            storeName.setText(signupDetails.getStoreName());
            // The business type is stored as the spinner position. It is therefore an index into
            // the string array and depends on the array's order.
            businessTypeSpinner.setSelection(signupDetails.getBusinessType());
            regBusinessName.setText(signupDetails.getRegBusinessName());
            // When details are present, their address details must be non-null, because all three
            // address fields are read from them.
            regBusinessAddr.setText(signupDetails.getMerchantAddressDetails().getLine1());
            pinCode.setText(signupDetails.getMerchantAddressDetails().getZipCode());
            city.setText(signupDetails.getMerchantAddressDetails().getCity());
        }

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (validateStoreDetails()) {

                    MerchantAddressDetails merchantAddressDetails = new MerchantAddressDetails()
                            .setCity(city.getText().toString())
                            .setLine1(regBusinessAddr.getText().toString())
                            .setZipCode(pinCode.getText().toString());

                    // Validation trims the text, but the stored text is not trimmed, so " Shop "
                    // is saved with its spaces.
                    if (signupDetails != null) {
                        // The setters return the details object so the calls chain. An existing
                        // object is updated rather than replaced, so other fields it already holds
                        // are kept.
                        signupDetails.setStoreName(storeName.getText().toString()).
                                setBusinessType(businessTypeSpinner.getSelectedItemPosition()).
                                setRegBusinessName(regBusinessName.getText().toString()).
                                setMerchantAddressDetails(merchantAddressDetails);
                    } else {
                        signupDetails = new MerchantSignupDetails()
                                .setStoreName(storeName.getText().toString()).
                                        setBusinessType(businessTypeSpinner.getSelectedItemPosition()).
                                        setRegBusinessName(regBusinessName.getText().toString()).
                                        setMerchantAddressDetails(merchantAddressDetails);
                    }
                    // With MerchantSignupActivity as the listener, this replaces the fragment with
                    // the bank step and pushes that step on the back stack.
                    listener.showStep(MerchantSignupDetails.BANK_DETAILS, signupDetails);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity ends the whole signup, not just this step.
                getActivity().finish();
            }
        });

        return rootView;
    }

    private boolean validateStoreDetails() {

        // The first check rejects the spinner's placeholder entry, matched case-insensitively
        // against the label_select string. The checks stop at the first failure, so only one toast
        // shows. For example, a real business type with city "   " trims to empty and returns
        // false with the blank-fields toast.
        if (businessTypeSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.label_select))) {
            UiUtils.showErrorToast(getActivity(), getResources().getString(R.string.error_invalid_business_type));
            return false;
        } else if (storeName.getText().toString().trim().equalsIgnoreCase("") || regBusinessName.getText().toString().trim().equalsIgnoreCase("")
                || regBusinessAddr.getText().toString().trim().equalsIgnoreCase("") || pinCode.getText().toString().trim().equalsIgnoreCase("")
                || city.getText().toString().trim().equalsIgnoreCase("")) {
            UiUtils.showErrorToast(getActivity(), getString(R.string.error_fields_blank));
            return false;
        }
        return true;
    }
}
