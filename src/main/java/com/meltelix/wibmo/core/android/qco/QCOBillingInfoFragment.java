/*
 * Shows the billing-address step of checkout. A checkbox writes "1" or "0" into
 * checkoutRes.billingFlag. A spinner of the user's billing addresses shows the chosen address's
 * formatted text and stores its id in checkoutRes.billingAddressId. Both checkoutReq and
 * checkoutRes must already be set, either directly or through restoreState.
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

public class QCOBillingInfoFragment extends QCOBaseFragment
{
  public QCOBillingInfoFragment() {
    super();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.restoreState(savedInstanceState);

    View fragView = inflater.inflate(R.layout.fragment_qco_billing, null);
    CheckBox checkBox = (CheckBox) fragView.findViewById(R.id.qco_billing_check);
    // A level of "M" locks the box checked. Any other level, null included, leaves it checked but
    // editable, so both paths start with billingFlag "1".
    String level = checkoutReq.requiredData.get("w.ds.add_billing");

    if ("M".equals(level)) {
      checkBox.setChecked(true);
      checkBox.setEnabled(false);
    }
    else {
      checkBox.setChecked(true);
      checkBox.setEnabled(true);
    }

    // The initial flag is written here because the listener is attached only after setChecked and
    // never sees that first change.
    if (checkBox.isChecked()) {
      checkoutRes.billingFlag = "1";
    }
    else {
      checkoutRes.billingFlag = "0";
    }

    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked) {
          checkoutRes.billingFlag = "1";
        }
        else {
          checkoutRes.billingFlag = "0";
        }
      }
    });

    final List<QCOAddrData> billingAddresses = checkoutReq.userData.billingAddressList;
    Spinner spinner = (Spinner) fragView.findViewById(R.id.billing_options);
    ArrayAdapter<QCOAddrData> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, billingAddresses);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(dataAdapter);

    final TextView addressText = (TextView) fragView.findViewById(R.id.billing_data);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        addressText.setText(billingAddresses.get(pos).formatAddress());
        // This is the only place this fragment sets billingAddressId; until a selection callback
        // runs it keeps its previous value.
        checkoutRes.billingAddressId = billingAddresses.get(pos).id;
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // Fills the text with the first address straight away; an empty or null list leaves it blank.
    if (billingAddresses != null && !billingAddresses.isEmpty()) {
      addressText.setText(billingAddresses.get(0).formatAddress());
    }

    return fragView;
  }

}
