/*
 * Lets the user choose whether to share a mobile number and which of the request's numbers to
 * share. The checkbox drives checkoutRes.phoneFlag ("1" when checked, "0" when unchecked). The
 * spinner writes the chosen number into checkoutRes.message. Both values go into the response
 * shared with the host activity.
 */
package com.meltelix.wibmo.core.android.qco;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.meltelix.wibmo.hdfc.R;

import java.util.List;

/** Mobile info fragment. */
public class QCOMobileInfoFragment extends QCOBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreState(savedInstanceState);

        View returnedView = inflater.inflate(R.layout.fragment_qco_mob, null);

        final CheckBox checkBox = (CheckBox) returnedView.findViewById(R.id.qco_mob_check);

        // Both branches start the box checked. A requiredData value of "M" for "w.ds.mob" only
        // disables it so it cannot be cleared.
        if ("M".equals(checkoutReq.requiredData.get("w.ds.mob"))) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
        } else {
            checkBox.setChecked(true);
            checkBox.setEnabled(true);
        }

        // The box always starts checked, so phoneFlag starts as "1" until the user unchecks it.
        if (checkBox.isChecked()) {
            checkoutRes.phoneFlag = "1";
        } else {
            checkoutRes.phoneFlag = "0";
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkoutRes.phoneFlag = "1";
                } else {
                    checkoutRes.phoneFlag = "0";
                }
            }
        });

        final List<QCOMobileData> mobiles = checkoutReq.userData.mobileList;

        Spinner spinner = (Spinner) returnedView.findViewById(R.id.mob_options);

        // Application of the Array to the Spinner
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, mobiles);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerArrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is a position in mobiles, the same list the adapter shows, so the indices
                // match. The spinner also fires this for its initial selection, so the first
                // number is stored without a tap.
                QCOMobileData mobileData = mobiles.get(arg2);
                checkoutRes.message = mobileData.mobileNumber;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing
            }
        });

        return returnedView;

    }
}
