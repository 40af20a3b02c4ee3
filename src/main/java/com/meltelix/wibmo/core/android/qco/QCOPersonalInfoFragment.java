/*
 * Shows the request's personal details as a name line and a "(gender, age range)" summary, and
 * lets the user pick which email to share. The checkbox sets checkoutRes.shippingFlag to "1" or
 * "0". The email spinner stores the chosen emailId in checkoutRes.status. Both values go into the
 * response shared with the host activity.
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

/** Personal info fragment. */
public class QCOPersonalInfoFragment extends QCOBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreState(savedInstanceState);

        final View returnedView = inflater.inflate(R.layout.fragment_qco_pi, null);

        final CheckBox checkBox = (CheckBox) returnedView.findViewById(R.id.qco_pi_check);

        // Both branches start the box checked. "M" for "w.ds.pi" only disables it, so shippingFlag
        // starts as "1".
        if ("M".equals(checkoutReq.requiredData.get("w.ds.pi"))) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
        } else {
            checkBox.setChecked(true);
            checkBox.setEnabled(true);
        }

        if (checkBox.isChecked()) {
            checkoutRes.shippingFlag = "1";
        } else {
            checkoutRes.shippingFlag = "0";
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkoutRes.shippingFlag = "1";
                } else {
                    checkoutRes.shippingFlag = "0";
                }
            }
        });

        final TextView viewOne = (TextView) returnedView.findViewById(R.id.pi_data_name);
        // userData.personalInformation must be non-null, but any of its name fields may be null.
        final QCOPiData piData = checkoutReq.userData.personalInformation;
        final StringBuilder stringBuilder = new StringBuilder();
        // Joins the name parts that are present with single spaces and skips null ones. First "A",
        // middle null and last "B" gives "A B". A middle name alone gives just that name, with no
        // leading space.
        if (piData.firstName != null) {
            stringBuilder.append(piData.firstName);
        }
        if (piData.middleName != null) {
            if (stringBuilder.length() != 0) {
                stringBuilder.append(" ");
            }
            stringBuilder.append(piData.middleName);
        }
        if (piData.lastName != null) {
            if (stringBuilder.length() != 0) {
                stringBuilder.append(" ");
            }
            stringBuilder.append(piData.lastName);
        }

        viewOne.setText(stringBuilder.toString());

        TextView viewTwo = (TextView) returnedView.findViewById(R.id.pi_data_summery);
        QCOUserData userData = checkoutReq.userData;
        final StringBuilder summaryBuilder = new StringBuilder();
        summaryBuilder.append('(');
        // A null gender or any code other than "M", "F" or "O" shows label_na.
        final String gender = userData.personalInformation.gender;
        if ("M".equals(gender)) {
            summaryBuilder.append(getString(R.string.gender_male));
        } else if ("F".equals(gender)) {
            summaryBuilder.append(getString(R.string.gender_female));
        } else if ("O".equals(gender)) {
            summaryBuilder.append(getString(R.string.gender_other));
        } else {
            summaryBuilder.append(getString(R.string.label_na));
        }
        // For example, gender "F" gives "(" + gender_female text + ", " + ageRange + ")". ageRange
        // is appended as is, so a null value shows as "null".
        summaryBuilder.append(", ").append(userData.ageRange).append(')');
        viewTwo.setText(summaryBuilder.toString());

        final List<QCOEmailData> emails = checkoutReq.userData.personalInformation.emails;

        final Spinner spinner = (Spinner) returnedView.findViewById(R.id.pi_email_list);

        final ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, emails);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerArrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The spinner also reports its initial selection, so the first email is stored
                // without a tap. emails must be non-null for the adapter to count its items.
                QCOEmailData qcoEmailData = emails.get(arg2);
                checkoutRes.status = qcoEmailData.emailId;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing
            }
        });

        return returnedView;
    }
}
