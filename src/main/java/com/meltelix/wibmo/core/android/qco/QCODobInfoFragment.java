/*
 * Shows the user's date of birth from checkoutReq.userData, with a checkbox whose state is written
 * to checkoutRes.dobFlag as "1" or "0". It follows the same level-driven checkbox pattern as the
 * billing step.
 */
package com.meltelix.wibmo.core.android.qco;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;

public class QCODobInfoFragment extends QCOBaseFragment
{
  public QCODobInfoFragment() {
    super();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.restoreState(savedInstanceState);

    View fragView = inflater.inflate(R.layout.fragment_qco_dob, null);
    CheckBox checkBox = (CheckBox) fragView.findViewById(R.id.qco_dob_check);

    // "M" locks the box checked. Any other level, null included, leaves it checked and editable,
    // so dobFlag always starts at "1".
    String level = checkoutReq.requiredData.get("w.ds.dob");
    if ("M".equals(level)) {
      checkBox.setChecked(true);
      checkBox.setEnabled(false);
    }
    else {
      checkBox.setChecked(true);
      checkBox.setEnabled(true);
    }

    // Set here because the listener is registered only after the initial setChecked call and would
    // not see it.
    if (checkBox.isChecked()) {
      checkoutRes.dobFlag = "1";
    }
    else {
      checkoutRes.dobFlag = "0";
    }

    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked) {
          checkoutRes.dobFlag = "1";
        }
        else {
          checkoutRes.dobFlag = "0";
        }
      }
    });

    TextView text = (TextView) fragView.findViewById(R.id.pi_data_dob);
    // A null dob leaves the text empty.
    text.setText(checkoutReq.userData.dob);
    return fragView;
  }

}
