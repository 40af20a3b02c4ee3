/*
 * Lets the user choose whether to share a shipping address and which of the request's addresses to
 * share. The checkbox sets checkoutRes.emailFlag to "1" or "0". Picking an address shows its
 * formatted text and stores its id in checkoutRes.cardId, on the response shared with the host
 * activity.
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
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;

import java.util.List;

/** Shipping info fragment. */
public class QCOShippingInfoFragment extends QCOBaseFragment {
    @SuppressWarnings("boxing")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreState(savedInstanceState);

        final View returnedView = inflater.inflate(R.layout.fragment_qco_shipping, null);

        final CheckBox checkBox = (CheckBox) returnedView.findViewById(R.id.qco_shipping_check);

        // Both branches start the box checked. "M" for "w.ds.add_shipping" only disables it, so
        // emailFlag starts as "1".
        if ("M".equals(checkoutReq.requiredData.get("w.ds.add_shipping"))) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
        } else {
            checkBox.setChecked(true);
            checkBox.setEnabled(true);
        }

        if (checkBox.isChecked()) {
            checkoutRes.emailFlag = "1";
        } else {
            checkoutRes.emailFlag = "0";
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    checkoutRes.emailFlag = "1";
                } else {
                    checkoutRes.emailFlag = "0";
                }
            }
        });

        final List<QCOAddrData> shippingAddresses = checkoutReq.userData.shippingAddressList;

        final Spinner spinner = (Spinner) returnedView.findViewById(R.id.shipping_options);

        final ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, shippingAddresses);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerArrayAdapter);

        final TextView shippingView = (TextView) returnedView.findViewById(R.id.shipping_data);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 indexes shippingAddresses, the list behind the adapter, so both reads here
                // get the same address.
                QCOAddrData qcoAddrData = shippingAddresses.get(arg2);
                shippingView.setText(qcoAddrData.formatAddress());
                checkoutRes.cardId = shippingAddresses.get(arg2).id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // ignored
            }
        });
        // Shows the first address straight away, before the spinner's selection callback runs.
        // This guard covers only the preview; the adapter above already needs a non-null list.
        if (shippingAddresses != null && !shippingAddresses.isEmpty()) {
            QCOAddrData qcoAddrData = shippingAddresses.get(0);
            shippingView.setText(qcoAddrData.formatAddress());
        }

        return returnedView;
    }
}
